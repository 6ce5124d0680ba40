package unnamed;

/** Identifies an application by vendor, name and tag
 * and serializes its data to XML. */
public final class AppDescriptor extends InstallerBase {
	public String vendor;
	public String appName;
	public String tag;

	public final String toXml() {
		StringBuffer ret = new StringBuffer();
		ret.append("<application>");
		ret.append("<midlet ");
		// Only the two URL attributes go through escapeXml. The other values are inserted as they
		// are.
		ret.append("MIDlet-Vendor=\"" + vendor + "\" ");
		ret.append("MIDlet-Name=\"" + appName + "\" ");
		ret.append("MIDlet-X=\"" + tag + "\" ");
        ret.append("substituteURL=\"" + ConfigXmlHandler.escapeXml(substituteUrl) + "\" ");
		ret.append("LOCAL_installed=\"" + previouslyInstalled + "\" ");
		ret.append("LOCAL_previously_installed=\"" + enabled + "\" ");
		
		// These two attributes are left out when null, while a null vendor, name or tag is written
		// as the text "null".
		if (midletX != null) {
			ret.append("LOCAL_midletversion=\"" + midletX + "\" ");
		}

		if (updateUrl != null) {
		    ret.append("LOCAL_updateurl=\"" + ConfigXmlHandler.escapeXml(updateUrl) + "\" ");
		}
		
		ret.append("/>");
		ret.append("</application>");
		return ret.toString();
	}

	/**
	 * Matches an AppDescriptor or an AppKey on vendor, name and tag. A null field in the argument
	 * throws NullPointerException.
	 */
	public final boolean equals(Object o) {
		if (o instanceof AppDescriptor) {
			AppDescriptor key = (AppDescriptor)o;
			boolean ret = key.vendor.equals(this.vendor) &&
					key.appName.equals(this.appName) &&
					key.tag.equals(this.tag);
			return ret;
		}
		if (o instanceof AppKey) {
			AppKey key = (AppKey)o;
			boolean ret = key.vendor.equals(this.vendor) &&
					key.appName.equals(this.appName) &&
					key.tag.equals(this.tag);
			return ret;
		}
		return super.equals(o);
	}
}
