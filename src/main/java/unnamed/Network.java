package unnamed;

/**
 * One network of the roaming whitelist: a heartbeat is allowed while roaming on it.
 */
public final class Network {
	public int mcc;
	public int mnc;
}
