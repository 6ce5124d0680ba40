package unnamed;

/**
 * Serialises with the same element and attribute names ConfigXmlHandler reads, so LOCAL_ fields
 * are kept when the XML is parsed back.
 */
public final class LaunchItem extends VisualItem
{
	// Position in the list: 0 = up, 1 = down, -1 = not set.
	public int position = -1;
	// The type of this shortcut: 0 = link_image, 1 = link_image_text, 2 = link_text, -1 = not set.
	public int type = -1;				
	// Background color of shortcut box to display
	public int bgColor = 0x00FFFFFF;
	// Flag to determine if this item can be deleted
	public boolean removable = true;
	// Flag to determine if this item should always be displayed
	public boolean forced = false;
	// Installer of the linked application
	public ApplicationInfo application;
	// Web link of this shortcut
	public String url;
	// Access settings of this shortcut
	public AccessInfo accessInfo;
	// Click count on shortcut
	public int	counter;
	// local info for tracking where this came from
	public boolean shortcut;
	// local info for tracking which this is flexed
	public boolean flexed;
	// Flag to keep this item from being deleted in delete mode
	public boolean locked;

	/**
	 * Returns a String with the XML describing this object and its children.
	 */
	public final String describeXml()
	{
		StringBuffer xml = new StringBuffer();
		String attri;
		
		// Shortcut header info - no children?  Close tag at the end.
		xml.append("<shortcut ");
		
		// A type of -1 writes no type attribute, and reading the XML back leaves -1.
		switch (type)
		{
			case 0:
				xml.append("type=\"link_image\" ");
				break;
			case 1:
				xml.append("type=\"link_image_text\" ");
				break;
			case 2:
				xml.append("type=\"link_text\" ");
				break;
		}
		
		xml.append("alwaysdisplay=\"" + forced + "\" ");
		xml.append("deletable=\"" + removable + "\" ");
		xml.append("LOCAL_fromteaser=\"" + shortcut + "\" ");
		// The handler strips "0x" before parsing base 16. The default 0x00FFFFFF is written as
		// "0xffffff".
		xml.append("bgcolor=\"0x" + Integer.toHexString(bgColor) + "\" ");
		
		// 0 is written as "up", any other set value as "down". This matches the handler, which
		// maps anything but "up" to 1.
		if (position != -1)
			xml.append("position=\"" + (position==0? "up" : "down") + "\" ");
		// A count of 0 is left out. Reading back then keeps the field's default of 0.
		if (counter != 0)
			xml.append("LOCAL_click_count=\"" + Integer.toString(counter) + "\" ");
		
		xml.append("LOCAL_flexed=\"" + flexed + "\" ");
		xml.append("> \n");

		describeContent(xml, this);

		// A web link takes precedence, so at most one of web or installer is written.
		if (url != null)
		{
			xml.append("<web ");
			attri = ConfigXmlHandler.escapeXml(url);
			xml.append("href=\"" + attri + "\"");
			xml.append("/> \n");
		}
		else if (application != null)
		{
			xml.append(application.toXml());
		}
		
		// Final info
		xml.append("</shortcut> \n");
		
		return xml.toString();
	}
	
	/**
	 * Appends the image, title, body and message elements of an item, so a strip writes them as a
	 * shortcut does.
	 */
	static void describeContent(StringBuffer xml, VisualItem item)
	{
		if (item.imageUrl != null)
		{
			xml.append("<img src=\"" + ConfigXmlHandler.escapeXml(item.imageUrl) + "\" ");
			if (item.backgroundUrl != null)
				xml.append("srcdwl=\"" + ConfigXmlHandler.escapeXml(item.backgroundUrl) + "\" ");
			switch (item.align)
			{
				case 0:
					xml.append("align=\"left\" ");
					break;
				case 1:
					xml.append("align=\"right\" ");
					break;
			}
			xml.append("/> \n");
		}
		
		if (item.title != null)
		{
			xml.append("<title text=\"" + ConfigXmlHandler.escapeXml(item.title) + "\"");
			if (item.titleColor != -1)
				xml.append(" color=\"" + Integer.toString(item.titleColor) + "\"");
			xml.append("/> \n");
		}
		
		if (item.body != null)
		{
			xml.append("<body text=\"" + ConfigXmlHandler.escapeXml(item.body) + "\"");
			if (item.bodyColor != -1)
				xml.append(" color=\"" + Integer.toString(item.bodyColor) + "\"");
			xml.append("/> \n");
		}

		if (item.message != null)
		{
			xml.append("<roamingnotification disable=\"" + item.messageShown + "\" > \n");			
			// CDATA keeps the text unescaped. The handler reads it back through characters() as
			// roamingtext.
			xml.append("<roamingtext><![CDATA[" + item.message + "]]></" + "roamingtext" + "> \n");
			xml.append("</roamingnotification> \n");
		}
		else
		{
			xml.append("<roamingnotification disable=\"" + item.messageShown + "\" /> \n");
		}
	}
	
	/**
	 * Increments the click count of this shortcut.
	 */
	public final void registerLaunch()
	{
		counter++;
	}
	
	/**
	 * Two shortcuts are equal if they have the same web link
	 * or resolve to the same installer.
	 */
	public final boolean equals(Object object)
	{
		// A matching webHref wins first. Otherwise both installers must be set and are compared.
		if (object instanceof LaunchItem)
		{
			LaunchItem other = (LaunchItem)object;
			
			if (other.url != null && this.url != null && this.url.equals(other.url))
				return true;
			
			if (other.application != null && this.application != null)
				return ((MidletInfo)other.application).equals((MidletInfo)this.application);
			
			return false;
		}
		
		return super.equals(object);
	}

}
