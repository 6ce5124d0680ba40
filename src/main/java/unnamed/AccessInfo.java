package unnamed;

/**
 * What the loaders need to reach the server: Downloader gives it to the state before it queues a
 * task.
 */
public final class AccessInfo {
	public String appId;
	public String baseUrl;
	public int retryCount;
	public int delaySeconds;
	// Address of the next reset GET; ResourceFetcher takes it and leaves null
	public String pendingUrl;
}
