package unnamed;

import java.util.Vector;

/**
 * The launcher's data: configuration, overlay, shortcut list, the deletable list (shortcuts kept
 * aside while their application is gone, stored as LOCAL_notdeletables) and the updated
 * application addresses. toXml writes it as the instantlauncher document that ConfigXmlHandler
 * reads back.
 */
public final class State {
	public Configuration config;
	public Overlay overlay;
	public Vector items = new Vector();
	// list_version of the shortcut list
	public String catalog;
	// Address that a new state is downloaded from instead of merging this one
	public String updateUrl;
	// Set by Downloader before a task is queued
	public AccessInfo access;
	public String path;
	private Vector deletables = new Vector();
	private Vector updatedApplications = new Vector();

	public final int getItemCount() {
		return items.size();
	}

	public final LaunchItem getItem(int index) {
		return (LaunchItem)items.elementAt(index);
	}

	public final void addItem(LaunchItem item) {
		items.addElement(item);
	}

	public final void removeItem(int index) {
		items.removeElementAt(index);
	}

	// The user's delete of a list item
	public final void deleteItem(int index) {
		removeItem(index);
	}

	public final void setItems(Vector items) {
		this.items = items;
	}

	public final void clearItems() {
		items.removeAllElements();
	}

	public final int getDeletableCount() {
		return deletables.size();
	}

	public final LaunchItem getDeletable(int index) {
		return (LaunchItem)deletables.elementAt(index);
	}

	public final void addDeletable(LaunchItem item) {
		deletables.addElement(item);
	}

	public final void removeDeletable(int index) {
		deletables.removeElementAt(index);
	}

	/**
	 * Index of the deletable entry equal to the item (same web link or application), or -1.
	 */
	public final int findDeletable(LaunchItem item) {
		return deletables.indexOf(item);
	}

	/**
	 * Index of the deletable entry with the same application as the item, or -1.
	 */
	public final int findDeletableApplication(LaunchItem item) {
		for (int index = 0; item.application != null && index < deletables.size(); index++) {
			if (item.application.equals(getDeletable(index).application)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Takes the deletable entry at index out and puts the item into the list in its place.
	 */
	public final void restoreDeletable(LaunchItem item, int index) {
		removeDeletable(index);
		addItem(item);
	}

	public final int getUpdatedApplicationCount() {
		return updatedApplications.size();
	}

	public final ApplicationInfo getUpdatedApplication(int index) {
		return (ApplicationInfo)updatedApplications.elementAt(index);
	}

	public final void addAppKey(AppKey key) {
		updatedApplications.addElement(key);
	}

	/**
	 * True when an item of the state, the strip or its item shows the image stored under name.
	 */
	public final boolean usesRecord(String name) {
		Vector all = new Vector();
		if (overlay != null && overlay.strip != null) {
			all.addElement(overlay.strip);
			if (overlay.strip.item != null) {
				all.addElement(overlay.strip.item);
			}
		}
		for (int index = 0; index < items.size(); index++) {
			all.addElement(items.elementAt(index));
		}
		for (int index = 0; index < deletables.size(); index++) {
			all.addElement(deletables.elementAt(index));
		}
		for (int index = 0; index < all.size(); index++) {
			VisualItem item = (VisualItem)all.elementAt(index);
			if (name.equals(item.imageUrl) || name.equals(item.backgroundUrl)) {
				return true;
			}
		}
		return false;
	}

	public final String toXml() {
		StringBuffer xml = new StringBuffer("<instantlauncher>\n");
		if (config != null) {
			xml.append(config.toXml());
		}
		if (updateUrl != null) {
			xml.append("<upgrade");
			attribute(xml, "client_url", updateUrl);
			xml.append("/>\n");
		}
		if (overlay != null) {
			xml.append(overlay.toXml());
		}
		xml.append("<shortcuts");
		attribute(xml, "list_version", catalog);
		xml.append(">\n");
		for (int index = 0; index < items.size(); index++) {
			xml.append(getItem(index).describeXml());
		}
		xml.append("</shortcuts>\n<LOCAL_notdeletables>\n");
		for (int index = 0; index < deletables.size(); index++) {
			xml.append(getDeletable(index).describeXml());
		}
		xml.append("</LOCAL_notdeletables>\n");
		for (int index = 0; index < updatedApplications.size(); index++) {
			xml.append(getUpdatedApplication(index).toXml());
		}
		return xml.append("</instantlauncher>\n").toString();
	}

	/**
	 * Appends name="value" escaped; a null value writes nothing.
	 */
	static void attribute(StringBuffer xml, String name, Object value) {
		if (value != null) {
			xml.append(" " + name + "=\"" + ConfigXmlHandler.escapeXml(value.toString()) + "\"");
		}
	}
}
