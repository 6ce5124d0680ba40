package unnamed;

import com.lorvozo.globallauncher.Launcher;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * The launcher's port to the phone.
 *
 * DEVICE STAND-IN: what only the handset knows, its network codes, its roaming state and the
 * MIDlets installed on it, is read here from system properties instead of the handset:
 * device.mcc, device.mnc, device.roaming (0 at home, 2 voice roaming, 3 data roaming) and
 * device.midlets, the installed MIDlets as "name,vendor,version" entries separated by ';'.
 */
public class Platform {
	public int getMcc() {
		return number("device.mcc");
	}

	public int getMnc() {
		return number("device.mnc");
	}

	public int getRoamingType() {
		return number("device.roaming");
	}

	public boolean isInstalled(String name, String vendor) {
		return installedVersion(name, vendor) != null;
	}

	public boolean isInstalled(MidletInfo midlet) {
		return isInstalled(midlet.midletName, midlet.midletVendor);
	}

	// The installed version, or null when the MIDlet is not installed
	public String getVersion(MidletInfo midlet) {
		return installedVersion(midlet.midletName, midlet.midletVendor);
	}

	/**
	 * Asks the phone to start an installed MIDlet; throws when it is not installed.
	 */
	public void launch(String name, String vendor) throws ConnectionNotFoundException {
		if (!isInstalled(name, vendor)) {
			throw new ConnectionNotFoundException(name + " is not installed");
		}
		Launcher.instance.platformRequest("localapp://jam/launch?midlet-name=" + name + ";midlet-vendor=" + vendor);
	}

	/**
	 * Shows the network codes and the roaming state, then returns to the current screen.
	 */
	public void showInfo(Display display) {
		Alert alert = new Alert("Network", "MCC: " + getMcc() + "\nMNC: " + getMnc()
				+ "\nRoaming type: " + getRoamingType(), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, display.getCurrent());
	}

	private static int number(String property) {
		try {
			return Integer.parseInt(System.getProperty(property));
		} catch (Exception e) {
			return 0;
		}
	}

	private static String installedVersion(String name, String vendor) {
		String midlets = ";" + System.getProperty("device.midlets") + ";";
		String key = ";" + name + "," + vendor + ",";
		int start = midlets.indexOf(key);
		if (start == -1) {
			return null;
		}
		start += key.length();
		return midlets.substring(start, midlets.indexOf(';', start));
	}
}
