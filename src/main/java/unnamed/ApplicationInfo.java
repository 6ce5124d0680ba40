package unnamed;

public abstract class ApplicationInfo
{
	public String downloadUrl;
	
	public boolean confirmed;
	// Set this to true if this application was installed before.
	public boolean installed;

	// UPGRADE
	public String launchUrl;
	// Launch address that an appmidlet element brings for this application
	public String updatedUrl;
	
	public String version;

	
	/**
	 * LaunchItem.describeXml appends the result verbatim inside the shortcut element.
	 */
	public abstract String toXml();
}
