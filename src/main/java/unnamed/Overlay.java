package unnamed;

/**
 * The teaser: a strip shown above the shortcut list for duration seconds from shownAt.
 */
public final class Overlay {
	public String id;
	public int position;
	// How often the strip was opened
	public int counter;
	public int tts;
	// Seconds the overlay stays after it was first shown
	public int duration;
	// Time in milliseconds when the overlay was first shown; 0 = not yet shown
	public long shownAt;
	public Strip strip;
	// Only an overlay with status and flags both 0 is taken
	public int status;
	public int flags;

	public final void registerOpen() {
		counter++;
	}

	public final String toXml() {
		StringBuffer xml = new StringBuffer("<teaser");
		State.attribute(xml, "id", id);
		State.attribute(xml, "posn", "" + position);
		State.attribute(xml, "LOCAL_click_count", "" + counter);
		State.attribute(xml, "tts", "" + tts);
		State.attribute(xml, "ttl", "" + duration);
		State.attribute(xml, "LOCAL_teaser_appeared", "" + shownAt);
		xml.append(">\n");
		if (strip != null) {
			xml.append(strip.toXml());
		}
		return xml.append("</teaser>\n").toString();
	}
}
