/*
 * Builds a State object from an instantlauncher XML document fed through SAX callbacks.
 * startDocument creates three empty stacks. startElement turns each element's attributes into
 * Configuration, Network, Overlay, Strip, LaunchItem, MidletInfo and AppKey objects, and
 * characters collects roamingtext content. tagStack mirrors the open element names, so parentTag
 * can tell where a shortcut sits, and elementStack holds the Strip or LaunchItem that child
 * elements fill. Order matters: instantlauncher must open first to create the State, configuration
 * must precede roamingnetworkwhitelist, and a teaser must precede strip. escapeXml is public and
 * is used when items are written back to XML, while unescapeXml reverses it for URLs read in.
 */
package unnamed;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a State from an "instantlauncher" document. Elements are handled
 * by local name, so the parser must be namespace-aware for localName to be filled in.
 */
public final class ConfigXmlHandler extends DefaultHandler 
{    
	/**
	 * The State being built, replaced whenever an instantlauncher element opens; every other
	 * branch of startElement dereferences it and so needs that element first.
	 */
	public State m_ConfigParsed;
	/**
	 * Names of the open elements, pushed in startElement and popped in endElement, so the top is
	 * always the innermost element being read.
	 */
	private Stack tagStack;
	/**
	 * Receives each State created at an instantlauncher element.
	 */
	private Stack rootStack;
	/**
	 * Holds the Strip or LaunchItem that nested img, title, body, web, midlet, access and
	 * roamingnotification elements write into.
	 */
	private Stack elementStack;
	
	/**
	 * Creating new stacks per document keeps a reused handler from carrying entries over from an
	 * earlier parse; m_ConfigParsed is not cleared here.
	 */
	public final void startDocument() throws SAXException
	{
		tagStack = new Stack();
		rootStack = new Stack();
		elementStack = new Stack();
	}
	
	public final void startElement (String namespaceURI, String localName, String qName, Attributes atts) 
		throws SAXException
	{
		String tag = "startElement() " + localName;
		tag = localName;
		String attri, postfix;
		try
		{
	        // Pushed before any branch runs, so characters and parentTag see this element even if
	        // attribute parsing fails later; endElement pops unconditionally, which keeps the two
	        // balanced.
	        tagStack.push(tag);
	        
	        // The root name is matched case-sensitively, while configuration below is matched
	        // ignoring case.
	        if (localName.equals("instantlauncher"))
	        {
	        	m_ConfigParsed = new State();
	        	rootStack.push(m_ConfigParsed);
	        }	        
	        else
	        {
	        	if (localName.equalsIgnoreCase("configuration"))
		        {
		        	Configuration config = new Configuration();
		        	// The Configuration is attached before its attributes are read, so values
		        	// parsed before a failing attribute remain on the State.
		        	m_ConfigParsed.config = config;
		        	
		        	attri = atts.getValue("heartbeaturl");
		        	// A missing heartbeaturl passes null through unescapeXml and leaves serverUrl
		        	// null.
		        	config.serverUrl = unescapeXml(attri);
		        	
		        	attri = atts.getValue ("trusted_content_host");
		        	attri = atts.getValue ("handset_type");
		        	config.handsetType = attri;
		        	
		        	//optional
		        	attri = atts.getValue ("disableurl");
		        	if (attri != null)
		        		config.resetData = unescapeXml(attri);
		        	attri = atts.getValue ("home_network_mcc");
		        	if (attri != null)
		        		config.homeMcc = Integer.parseInt(attri);
		        	attri = atts.getValue ("home_network_mnc");
		        	if (attri != null)
		        		config.homeMnc = Integer.parseInt(attri);
		        	attri = atts.getValue ("heartbeatinterval");
		        	if (attri != null)
		        		config.heartbeatInterval = Integer.parseInt(attri); 
		        	
		        	attri = atts.getValue ("LOCAL_previousHBinterval");
		        	if (attri != null)
		        		config.previousInterval = Integer.parseInt(attri);
		        	attri = atts.getValue ("disable");
		        	if (attri != null)
		        		config.reset = new Boolean(attri.equalsIgnoreCase("true"));
		        	attri = atts.getValue ("numretries");
		        	if (attri != null)
		        		config.heartbeatRetries = Integer.parseInt(attri); 
		        	attri = atts.getValue ("retryinterval");
		        	if (attri != null)
		        		config.retryInterval = Integer.parseInt(attri);
		        	attri = atts.getValue ("roaming_gprs_teasers");
		        	if (attri != null)
		        		config.roamingGprsTeasers = new Boolean(attri.equalsIgnoreCase("true"));
		        	attri = atts.getValue ("roaming_gprs_heartbeat");
		        	// The gprs heartbeat flag is stored in voiceRoamingAllowed and the 3g
		        	// heartbeat flag below in dataRoamingAllowed.
		        	if (attri != null)
		        		config.voiceRoamingAllowed = new Boolean(attri.equalsIgnoreCase("true"));
		        	attri = atts.getValue ("roaming_3g_teasers");
		        	if (attri != null)
		        		config.roaming3gTeasers = new Boolean(attri.equalsIgnoreCase("true"));
		        	attri = atts.getValue ("roaming_3g_heartbeat");
		        	if (attri != null)
		        		config.dataRoamingAllowed = new Boolean(attri.equalsIgnoreCase("true"));
		        	
		        }
		        else if (localName.equals("upgrade"))
		        {
		        	UpgradeInfo upgrade = new UpgradeInfo();
		        	
		        	attri = atts.getValue("client_version");
		        	
		        	attri = atts.getValue("client_url");
		        	upgrade.clientUrl = unescapeXml(attri);
		        	// Only the URL string is kept on the State; the UpgradeInfo object is not
		        	// stored anywhere else.
		        	m_ConfigParsed.updateUrl = upgrade.clientUrl;
		        }
		        else if (localName.equals("roamingnetworkwhitelist"))
		        {
		        	// Each whitelist element appends one Network, and a missing mcc or mnc leaves
		        	// that field at its default. Without an earlier configuration element, config
		        	// is null and the append throws into the catch.
		        	Network network = new Network();
		        	attri = atts.getValue ("mcc");
		        	if (attri != null)
		        		network.mcc = Integer.parseInt(attri);
		        	attri = atts.getValue ("mnc");
		        	if (attri != null)
		        		network.mnc = Integer.parseInt(attri);
		        	
		        	Configuration config = m_ConfigParsed.config;
		        	config.networks.addElement(network);
		        }
		        else if (localName.equals("teaser"))
		        {
		        	Overlay teaser = new Overlay();
		        	teaser.id = atts.getValue("id");
		        	attri = atts.getValue("buy_url");
		        	attri = atts.getValue("posn");
		        	if (attri != null)
		        		teaser.position = Integer.parseInt(attri);
		        	attri = atts.getValue("LOCAL_click_count");
		        	if (attri != null)
		        		teaser.counter = Integer.parseInt(attri);
		        	attri = atts.getValue("tts");
		        	if (attri != null)
		        		teaser.tts = Integer.parseInt(attri);
		        	attri = atts.getValue("ttl");
		        	if (attri != null)
		        		teaser.duration = Integer.parseInt(attri);
		        	attri = atts.getValue("default");
		        	if (attri != null)
		        		new Boolean(attri.equals("true"));
		        	attri = atts.getValue("LOCAL_teaser_appeared");
		        	if (attri != null)
		        		teaser.shownAt = Long.parseLong(attri);
		        	
		        	// A later teaser replaces an earlier one, because the State holds a single
		        	// overlay.
		        	m_ConfigParsed.overlay = teaser;
		        }
		        else if (localName.equals("strip"))
		        {
		        	Strip strip = new Strip();
		        	// Needs an earlier teaser. The strip is pushed first, so its children attach to
		        	// it and endElement pops it even when there is no teaser.
		        	elementStack.push(strip);
		        	// With no earlier teaser this throws after the push, so the rest of the
		        	// strip's attributes are skipped.
		        	m_ConfigParsed.overlay.strip = strip;
		        	
		        	attri = atts.getValue("href");
		        	strip.url = unescapeXml(attri);
		        	
		        	attri = atts.getValue("type");
		        	if (attri != null)
		        		strip.type = 	(attri.equals("teaser_image")) ? 0 :
		        						(attri.equals("teaser_image_text")) ? 1 : 
		        						2;
		        	
		        	attri = atts.getValue("href_type");
		        	if (attri != null)
		        		strip.hrefType = (attri.equals("web")) ? 0 :
		        						(attri.equals("application")) ? 1 : 
		        						2;
		        }
		        else if (tag.equals("shortcuts"))
		        {
		        	// The list_version attribute of the shortcuts element is stored as the catalog
		        	// string.
		        	m_ConfigParsed.catalog = atts.getValue("list_version");
		        }
		        else if (tag.equals("shortcut"))
		        {
		        	//determine if we are parsing a shortcut contained within ShortcutList,
		        	//or in teaser/strip
		        	LaunchItem shortcut = new LaunchItem();
		        	// Pushed first and even when not attached, because endElement pops for every
		        	// shortcut.
		        	elementStack.push(shortcut);
		        	
		        	// The enclosing element decides ownership: under strip the item becomes the
		        	// strip's icon, under shortcuts it joins the main list, and under
		        	// LOCAL_notdeletables it joins the deletable list. Under any other parent it
		        	// is filled by its children but attached nowhere.
		        	if (parentTag().equals("strip"))
		        	{
		        		//it's a teaser icon, so add it to teaser icon field
		        		m_ConfigParsed.overlay.strip.item = shortcut;
		        		shortcut.shortcut = true;
		        	}
		        	else if (parentTag().equals("shortcuts"))
		        	{
		        		//this is a shortcut list item
		        		m_ConfigParsed.addItem(shortcut);
		        	}
		        	else if (parentTag().equals("LOCAL_notdeletables"))
		        	{
		        		//this is a not-deletable list item
		        		m_ConfigParsed.addDeletable(shortcut);
		        	}
			        
			        attri = atts.getValue("type");
			        if (attri != null)
			        	shortcut.type = 	(attri.equals("link_image")) ? 0 :
				        		 			(attri.equals("link_image_text")) ? 1 :
				        		 			2;
			        
			        
			        attri = atts.getValue("position");
			        // "up" gives 0 and any other present value gives 1.
			        if (attri != null)
			        	shortcut.position = 	(attri.equals("up")) ? 0 :
			        							1;
			        
			        attri = atts.getValue("LOCAL_click_count");
			        if (attri != null)
			        	shortcut.counter = Integer.parseInt(attri);

			        attri = atts.getValue("deletable");
			        if (attri != null)
			        	shortcut.removable = attri.equals("true");
			        
			        attri = atts.getValue("alwaysdisplay");
			        if (attri != null)
			        	shortcut.forced = attri.equals("true");
			        
			        
			        attri = atts.getValue("bgcolor");
			        if (attri != null)
			        {
			        	// Only a lowercase 0x prefix is removed, so "0XFF" reaches parseInt
			        	// unchanged, throws, and the catch skips the remaining attributes.
			        	if (attri.startsWith("0x"))
			        	{
			        		attri = attri.substring(2);    	
			        	}
			        	// Read as hexadecimal: "0xFF00FF" becomes "FF00FF", which is 16711935.
			        	shortcut.bgColor = Integer.parseInt(attri, 16);
			        }
			        
			        attri = atts.getValue("LOCAL_fromteaser");
			        // When present, this overrides the flag set above for shortcuts under a strip.
			        if (attri != null)
			        	shortcut.shortcut = attri.equals("true");
			        
			        attri = atts.getValue("LOCAL_flexed");
			        if (attri != null)
			        	shortcut.flexed = attri.equals("true");
			        
			        
		        }
		        
		        
		        else if (localName.equals("img"))
		        {
		        	((VisualItem)elementStack.peek()).imageUrl = unescapeXml(atts.getValue("src"));
		        	// img, title, body and roamingnotification cast to VisualItem, so they work
		        	// inside a strip or a shortcut. web, midlet, symbian and access cast to
		        	// LaunchItem, which is final, so inside a strip the cast throws into the
		        	// catch.
		        	attri = atts.getValue("srcdwl");
		        	if (attri != null)
		        		((VisualItem)elementStack.peek()).backgroundUrl = unescapeXml(attri);
		        	attri = atts.getValue("align");
		        	if (attri != null)
		        		((VisualItem)elementStack.peek()).align = (attri.equals("right")) ? 1 : 0;
		        }
		        else if (localName.equals("web"))
		        {
		        	((LaunchItem)elementStack.peek()).url = atts.getValue("href");
		        }
		        else if (localName.equals("midlet"))
		        {
		        	// Assigning the application replaces any MidletInfo or SymbianInstaller set
		        	// earlier on the same shortcut.
		        	MidletInfo midlet = new MidletInfo();
		        	((LaunchItem)elementStack.peek()).application = midlet;
		        	midlet.midletName = atts.getValue("MIDlet-Name");
			        midlet.midletVendor = atts.getValue("MIDlet-Vendor");
			        midlet.tag = atts.getValue("MIDlet-X");
			        attri = atts.getValue("substituteURL");
			        if (attri != null)
			        	midlet.downloadUrl = attri;
			        attri = atts.getValue("LOCAL_installed");
			        if (attri != null)
			        	midlet.installed = attri.equals("true");
			        attri = atts.getValue("LOCAL_previously_installed");
			        if (attri != null)
			        	midlet.confirmed = attri.equals("true");
			        // Stored even when absent, so version can be null.
			        midlet.version = atts.getValue("LOCAL_midletversion");
			        attri = atts.getValue("LOCAL_updateurl");
			        if (attri != null)
			        	midlet.launchUrl = attri;
		        }
		        else if (localName.equals("symbian"))
		        {
		        	SymbianInstaller symbian = new SymbianInstaller();
		        	attri = atts.getValue("UID");
		        	
		        	((LaunchItem)elementStack.peek()).application = symbian;
		        }
		        else if (localName.equals("appmidlet"))
		        {
		        	AppKey appKey = new AppKey();
		        	// The key is added to the State before its attributes are read, so it stays
		        	// listed even if a later line fails.
		        	m_ConfigParsed.addAppKey(appKey);
		        	appKey.appName = atts.getValue("MIDlet-Name");
			        appKey.vendor = atts.getValue("MIDlet-Vendor");
			        appKey.tag = atts.getValue("MIDlet-X");
			        attri = atts.getValue("updateURL");
			        if (attri != null)
			        	appKey.updatedUrl = attri;
		        }
		        else if (localName.equals("access"))
		        {
		        	// The AccessInfo is attached to the innermost shortcut and replaces any
		        	// earlier one.
		        	AccessInfo access = new AccessInfo();
		        	((LaunchItem)elementStack.peek()).accessInfo = access;
		        
		        	attri = atts.getValue("check_access_roaming");
		        	if (attri != null)
		        		if (attri != null)
		        			new Boolean(attri.equals("true"));
		        }
		        else if (localName.equals("title"))
		        {
		        	((VisualItem)elementStack.peek()).title = atts.getValue("text");
		        	attri = atts.getValue("color");
		        	// This color is parsed as decimal, unlike bgcolor, which is hexadecimal.
		        	if (attri != null)
		        		((VisualItem)elementStack.peek()).titleColor = Integer.parseInt(attri);
		        }
		        else if (localName.equals("body"))
		        {
		        	((VisualItem)elementStack.peek()).body = atts.getValue("text");
		        	attri = atts.getValue("color");
		        	if (attri != null)
		        		((VisualItem)elementStack.peek()).bodyColor = Integer.parseInt(attri);
		        }
		        else if (localName.equals("roamingnotification"))
		        {
		        	// Only the flag comes from this element; the message text arrives through
		        	// characters while a roamingtext child is open.
		        	postfix = atts.getValue("disable");
		        	if (postfix != null)
		        	{
		        		//conditional - there's both a disable attr AND a text node
		        		((VisualItem)elementStack.peek()).messageShown = postfix.equals("true");
		        	}
		        }
	        }
	        
        }
        catch (Throwable t)
		{
			// Catching here limits a failure to the rest of the current element. The tag was
			// already pushed, so endElement's pop still matches.
			tag = "Error in " + localName;
			t.printStackTrace();
		}
		
	}
	
	/**
	 * The text goes to whichever element is on top of tagStack. Each call appends the chunk it
	 * receives to the message, since the parser may split a text.
	 */
	public final void characters(char[] ch, int start, int length) 
		throws SAXException 
	{
		try	
		{
	        if (tagStack.peek().equals("roamingtext"))
	        {
	        	VisualItem item = (VisualItem)elementStack.peek();
	        	// Starting from "" when message is null avoids a leading "null". For example, the
	        	// chunks "Roam" and "ing" give "Roaming".
	        	item.message = (item.message == null ? "" : item.message) + new String(ch, start, length);
	        }
	        else if (tagStack.peek().equals("option1"))
	        {
	        	elementStack.peek();
	            String content = new String(ch, start, length);
	        }
	        else if (tagStack.peek().equals("option2"))
	        {
	        	elementStack.peek();
	            String content = new String(ch, start, length);
	        }
	        else if (tagStack.peek().equals("option3"))
	        {
	        	elementStack.peek();
	            String content = new String(ch, start, length);
	        }
        } catch (Throwable t) {
        	String message = "Error in XML parser at characters() in element " + tagStack.peek().toString();
        }
	}
	
    final public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException
    {
		// Every element pops once here, matching its single push in startElement.
		tagStack.pop();
		// Only shortcut and strip push onto elementStack, so only they pop it; other elements
		// leave it as it was.
		if (localName.equals("shortcut") ||
			localName.equals("strip"))
		{
			elementStack.pop();
		}
	}
	
	public final void endDocument() throws SAXException {}
	
	/**
	 * Pops the current tag, reads the one below, and pushes the current tag back, so the stack is
	 * unchanged afterwards. For a shortcut inside a strip it returns "strip". Called with only one
	 * entry, peek throws on the empty stack.
	 */
	private synchronized String parentTag()
	{
		Object child = tagStack.pop();
		String parent = tagStack.peek().toString();
		tagStack.push(child);
		return parent;
	}
	
	/**
	 * Prefix mappings are ignored, because elements are matched by local name only.
	 */
	public final void startPrefixMapping(String prefix, String uri) throws SAXException {}
	public final void endPrefixMapping(String prefix) throws SAXException {}
	
	
	/**
	 * Replaces every non-overlapping occurrence, scanning left to right. Replacement text is never
	 * rescanned. Null in gives null out, and an empty source gives "". Example: ("a&amp;b",
	 * "&amp;", "&") gives "a&b".
	 */
	private static String replaceAll(final String sourceString, final String tokenToReplace,
	final String replacementString) {
	
	// tokenToReplace must be non-empty, since its first character is read whenever the source is
	// non-empty.
	if (sourceString == null)
	return null;
	
	// With an empty source the loop never runs, curLoc and lastLoc stay 0, and "" is returned.
	String result = "";
	int lastLoc = 0;
	int curLoc;
	boolean foundToken;
	int matchedLength;
	
	for (curLoc = 0; curLoc < sourceString.length(); curLoc++)
	{
	if (sourceString.charAt(curLoc) == tokenToReplace.charAt(0))
	{
	foundToken=true;
	// Check to see if the string starting from curLoc == tokenToReplace.
	for (matchedLength=1; matchedLength<tokenToReplace.length(); matchedLength++) {
	// Checking the bound before charAt means a token cut off by the end of the source counts as no
	// match.
	if (curLoc+matchedLength >= sourceString.length()
		|| sourceString.charAt(curLoc+matchedLength) != tokenToReplace.charAt(matchedLength))
	{
		 foundToken=false;
		 break;
	 }
	}
	
	if (foundToken)
	{
	// We found the string to replace. Build up the working string to this point.
	result += sourceString.substring(lastLoc, curLoc) + replacementString;
	
	
	// After a full match, matchedLength equals the token length. For "a&amp;b" the match at 1
	// moves curLoc to 5 and lastLoc to 6, so the tail "b" is appended after the loop. For a
	// one-character token, curLoc does not move here.
	curLoc += (matchedLength-1);
	lastLoc = curLoc + 1;
	}
	}
	}
	
	// Append the rest of the original string.
	if (curLoc > lastLoc)
	result += sourceString.substring(lastLoc, curLoc);
	
	// The result is built by string concatenation, so long inputs with many matches create many
	// intermediate strings.
	return result;
	
	}
	
	/**
	 * Static final XML escape.  Call this from anywhere to convert 
	 * unsupported XML characters into escaped XML characters.
	 */
	public static String escapeXml(String s)
	{
		String tag = "URL: " + s;
		
		// Escape all the usual characters here.
		// Replace '&' first, since this adds ampersands.
		s = replaceAll(s, "&", "&amp;");
		// Because '&' was escaped first, these entities are not escaped twice: "a<b&c" becomes
		// "a&lt;b&amp;c".
		s = replaceAll(s, "\'", "&apos;");
		s = replaceAll(s, "\"", "&quot;");
		s = replaceAll(s, "<", "&lt;");
		s = replaceAll(s, ">", "&gt;");
		
		tag = "Escaped URL: " + s;
		return s;
	}
	
	/**
	 * Maps the five entities that escapeXml produces back to their characters. Null stays null.
	 * '&' comes last, so an entity it uncovers is not decoded again.
	 */
	private static String unescapeXml(String s)
	{
		s = replaceAll(s, "&apos;", "'");
		s = replaceAll(s, "&quot;", "\"");
		s = replaceAll(s, "&lt;", "<");
		s = replaceAll(s, "&gt;", ">");
		// Decoding '&' last means "&amp;lt;" becomes the text "&lt;" rather than "<".
		s = replaceAll(s, "&amp;", "&");
		
		return s;
	}
	/**
	 * Errors are printed and not rethrown, so the parser is left to continue after recoverable
	 * errors.
	 */
	public final void error(SAXParseException exception) throws SAXException
	{
		exception.printStackTrace();
	}

	/**
	 * Printed and not rethrown, like error and warning.
	 */
	public final void fatalError(SAXParseException exception) throws SAXException
	{
		exception.printStackTrace();
	}
	
	public final void warning(SAXParseException exception) throws SAXException 
	{
		exception.printStackTrace();
	}
	
	public final void unparsedEntityDecl(String entityName, String publicId, 
	 String systemId, String notationName) throws SAXException 
	{
		String tag = "unparsed: " + entityName;
	}
}
