package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the value that a response body holds: its text up to the first tag, trimmed.
 */
public final class XmlReader {
	private final Reader reader;

	public XmlReader(Reader reader) {
		this.reader = reader;
	}

	public final String readValue() throws IOException {
		StringBuffer value = new StringBuffer();
		for (int c = reader.read(); c != -1 && c != '<'; c = reader.read()) {
			value.append((char)c);
		}
		return value.toString().trim();
	}
}
