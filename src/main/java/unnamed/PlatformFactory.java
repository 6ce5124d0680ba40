package unnamed;

/**
 * Gives the Platform of the phone that the launcher runs on.
 */
public final class PlatformFactory {
	public static Platform create() {
		return new Platform();
	}
}
