package unnamed;

/**
 * An appmidlet element: names an application by vendor, name and tag and brings its new launch
 * address.
 */
public final class AppKey extends ApplicationInfo {
	public String vendor;
	public String appName;
	public String tag;

	public final String toXml() {
		StringBuffer xml = new StringBuffer("<appmidlet");
		State.attribute(xml, "MIDlet-Name", appName);
		State.attribute(xml, "MIDlet-Vendor", vendor);
		State.attribute(xml, "MIDlet-X", tag);
		State.attribute(xml, "updateURL", updatedUrl);
		return xml.append("/>\n").toString();
	}
}
