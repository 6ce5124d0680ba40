package unnamed;

/** Identifies an application by vendor, name and tag
 * and serializes its data to XML. */
public final class MidletInfo extends ApplicationInfo {
	public String midletVendor;
	public String midletName;
	public String tag;

	public final String toXml() {
		StringBuffer ret = new StringBuffer();
		ret.append("<application>");
		ret.append("<midlet ");
		// Vendor, name, tag and the two URLs go through escapeXml. The flags and the version are
		// inserted as they are.
		ret.append("MIDlet-Vendor=\"" + ConfigXmlHandler.escapeXml(midletVendor) + "\" ");
		ret.append("MIDlet-Name=\"" + ConfigXmlHandler.escapeXml(midletName) + "\" ");
		ret.append("MIDlet-X=\"" + ConfigXmlHandler.escapeXml(tag) + "\" ");
		if (downloadUrl != null)
			ret.append("substituteURL=\"" + ConfigXmlHandler.escapeXml(downloadUrl) + "\" ");
		ret.append("LOCAL_installed=\"" + installed + "\" ");
		ret.append("LOCAL_previously_installed=\"" + confirmed + "\" ");
		
		// These two attributes are left out when null, while a null vendor, name or tag is written
		// as the text "null".
		if (version != null) {
			ret.append("LOCAL_midletversion=\"" + version + "\" ");
		}

		if (launchUrl != null) {
		    ret.append("LOCAL_updateurl=\"" + ConfigXmlHandler.escapeXml(launchUrl) + "\" ");
		}
		
		ret.append("/>");
		ret.append("</application>");
		return ret.toString();
	}

	/**
	 * Matches a MidletInfo or an AppKey on vendor, name and tag. A null field in the argument
	 * throws NullPointerException.
	 */
	public final boolean equals(Object o) {
		if (o instanceof MidletInfo) {
			MidletInfo key = (MidletInfo)o;
			boolean ret = key.midletVendor.equals(this.midletVendor) &&
					key.midletName.equals(this.midletName) &&
					key.tag.equals(this.tag);
			return ret;
		}
		if (o instanceof AppKey) {
			AppKey key = (AppKey)o;
			boolean ret = key.vendor.equals(this.midletVendor) &&
					key.appName.equals(this.midletName) &&
					key.tag.equals(this.tag);
			return ret;
		}
		return super.equals(o);
	}
}
