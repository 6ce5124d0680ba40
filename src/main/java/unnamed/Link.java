package unnamed;

/**
 * A page that the launcher opens before it ends.
 */
public final class Link {
	public String url;

	public Link(String url) {
		this.url = url;
	}
}
