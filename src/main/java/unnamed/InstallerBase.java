package unnamed;

public abstract class InstallerBase
{
	public String substituteUrl;
	
	public boolean enabled;
	// Set this to true if this application was installed before.
	public boolean previouslyInstalled;

	// UPGRADE
	public String updateUrl;
	
	public String midletX;

	
	/**
	 * Shortcut.describeXml appends the result verbatim inside the shortcut element.
	 */
	public abstract String toXml();
}
