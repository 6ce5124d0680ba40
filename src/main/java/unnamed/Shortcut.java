package unnamed;

/**
 * Serialises with the same element and attribute names ConfigXmlHandler reads, so LOCAL_ fields
 * are kept when the XML is parsed back.
 */
public final class Shortcut extends AppItem
{
	// Position in the list: 0 = up, 1 = down, -1 = not set.
	public int position = -1;
	// The type of this shortcut: 0 = link_image, 1 = link_image_text, 2 = link_text, -1 = not set.
	public int type = -1;				
	// Background color of shortcut box to display
	public int bgColor = 0x00FFFFFF;
	// Flag to determine if this item can be deleted
	public boolean deletable = true;
	// Flag to determine if this item should always be displayed
	public boolean alwaysDisplay = false;
	// Installer of the linked application
	public InstallerBase installer;
	// Web link of this shortcut
	public String webHref;
	// Access settings of this shortcut
	public AccessInfo accessInfo;
	// Click count on shortcut
	public int	clickCount;
	// local info for tracking where this came from
	public boolean fromTeaser;
	// local info for tracking which this is flexed
	public boolean flexed;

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
		
		xml.append("alwaysdisplay=\"" + alwaysDisplay + "\" ");
		xml.append("deletable=\"" + deletable + "\" ");
		xml.append("LOCAL_fromteaser=\"" + fromTeaser + "\" ");
		// The handler strips "0x" before parsing base 16. The default 0x00FFFFFF is written as
		// "0xffffff".
		xml.append("bgcolor=\"0x" + Integer.toHexString(bgColor) + "\" ");
		
		// 0 is written as "up", any other set value as "down". This matches the handler, which
		// maps anything but "up" to 1.
		if (position != -1)
			xml.append("position=\"" + (position==0? "up" : "down") + "\" ");
		// A count of 0 is left out. Reading back then keeps the field's default of 0.
		if (clickCount != 0)
			xml.append("LOCAL_click_count=\"" + Integer.toString(clickCount) + "\" ");
		
		xml.append("LOCAL_flexed=\"" + flexed + "\" ");
		xml.append("> \n");

		if (iconUrl != null)
		{
			xml.append("<img src=\"" + ConfigXmlHandler.escapeXml(iconUrl) + "\" ");
			if (bannerUrl != null)
				xml.append("srcdwl=\"" + ConfigXmlHandler.escapeXml(bannerUrl) + "\" ");
			switch (align)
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
		
		if (title != null)
		{
			xml.append("<title text=\"" + ConfigXmlHandler.escapeXml(title) + "\"");
			if (titleColor != -1)
				xml.append(" color=\"" + Integer.toHexString(titleColor) + "\"");
			xml.append("/> \n");
		}
		
		if (body != null)
		{
			xml.append("<body text=\"" + ConfigXmlHandler.escapeXml(body) + "\"");
			if (titleColor != -1)
				xml.append(" color=\"" + Integer.toHexString(bodyColor) + "\"");
			xml.append("/> \n");
		}

		if (roamingText != null)
		{
			xml.append("<roamingnotification disable=\"" + roamingDisable + "\" > \n");			
			// CDATA keeps the text unescaped. The handler reads it back through characters() as
			// roamingtext.
			xml.append("<roamingtext><![CDATA[" + roamingText + "]]></" + "roamingtext" + "> \n");
			xml.append("</roamingnotification> \n");
		}
		else
		{
			xml.append("<roamingnotification disable=\"" + roamingDisable + "\" /> \n");
		}
		
		// A web link takes precedence, so at most one of web or installer is written.
		if (webHref != null)
		{
			xml.append("<web ");
			attri = ConfigXmlHandler.escapeXml(webHref);
			xml.append("href=\"" + attri + "\"");
			xml.append("/> \n");
		}
		else if (installer != null)
		{
			xml.append(installer.toXml());
		}
		
		// Final info
		xml.append("</shortcut> \n");
		
		return xml.toString();
	}
	
	/**
	 * Increments the click count of this shortcut.
	 */
	public final void incrementClickCount()
	{
		clickCount++;
	}
	
	/**
	 * Two shortcuts are equal if they have the same web link
	 * or resolve to the same installer.
	 */
	public final boolean equals(Object object)
	{
		// A matching webHref wins first. Otherwise both installers must be set and are compared.
		if (object instanceof Shortcut)
		{
			Shortcut other = (Shortcut)object;
			
			if (other.webHref != null && this.webHref != null && this.webHref.equals(other.webHref))
				return true;
			
			if (other.installer != null && this.installer != null)
				return ((AppDescriptor)other.installer).equals((AppDescriptor)this.installer);
			
			return false;
		}
		
		return super.equals(object);
	}

}
