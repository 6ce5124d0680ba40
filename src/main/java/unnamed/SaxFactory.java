package unnamed;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Gives the namespace-aware SAX parser that ConfigXmlHandler needs to get local names.
 */
public final class SaxFactory {
	public static SAXParser newParser() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newSAXParser();
	}
}
