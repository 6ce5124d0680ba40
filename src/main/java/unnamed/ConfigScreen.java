/*
 * Shows a form with a URL field and a numeric field; the setters fill them from a string and an
 * int, and the getters return the typed text as strings, so the caller has to parse the interval.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The engineering menu's configuration form: the server URL and the heartbeat interval.
 */
public final class ConfigScreen extends Form {
	private final TextField serverUrl = new TextField("Server URL", null, 256, TextField.URL);
	/**
	 * Holds at most 9 characters, so setHeartbeatInterval with a longer number such as 1234567890
	 * makes setString throw IllegalArgumentException.
	 */
	private final TextField heartbeatInterval = new TextField("Heartbeat interval (s)", null, 9, TextField.NUMERIC);

	public ConfigScreen() {
		super("Configuration");
		append(serverUrl);
		append(heartbeatInterval);
	}

	public final void setServerUrl(String url) {
		serverUrl.setString(url);
	}

	public final void setHeartbeatInterval(int seconds) {
		heartbeatInterval.setString(Integer.toString(seconds));
	}

	public final String getServerUrl() {
		return serverUrl.getString();
	}

	public final String getHeartbeatInterval() {
		return heartbeatInterval.getString();
	}
}
