package unnamed;

/**
 * The overlay's strip: an image or text that opens url, and may bring an item for the list.
 */
public final class Strip extends VisualItem {
	public String url;
	public LaunchItem item;
	// 0 = teaser_image, 1 = teaser_image_text, 2 = any other
	public int type;
	// 0 = web, 1 = application, 2 = any other
	public int hrefType;

	private static final String[] TYPES = { "teaser_image", "teaser_image_text", "teaser_text" };
	private static final String[] HREF_TYPES = { "web", "application", "other" };

	public final String toXml() {
		StringBuffer xml = new StringBuffer("<strip");
		State.attribute(xml, "href", url);
		State.attribute(xml, "type", TYPES[type]);
		State.attribute(xml, "href_type", HREF_TYPES[hrefType]);
		xml.append(">\n");
		LaunchItem.describeContent(xml, this);
		if (item != null) {
			xml.append(item.describeXml());
		}
		return xml.append("</strip>\n").toString();
	}
}
