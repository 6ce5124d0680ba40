package unnamed;

/**
 * The upgrade element: the address that a new state is downloaded from instead.
 */
public final class UpgradeInfo {
	public String clientUrl;
}
