package unnamed;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlatformTest {
	/**
	 * Clearing the properties after each case keeps one case's device from leaking into the next.
	 */
	@After
	public void clearDevice() {
		for (String property : new String[] { "device.mcc", "device.mnc", "device.roaming", "device.midlets" }) {
			System.clearProperty(property);
		}
	}

	@Test
	public void aHeartbeatIsAllowedAtHomeOnTheWhitelistAndByEachRoamingFlag() throws Exception {
		Controller controller = Emulator.start("memory");
		// The home network is 222/1 and 262/2 is whitelisted.
		controller.state.config = Emulator.parse("<instantlauncher><configuration home_network_mcc='222' home_network_mnc='1'>"
				+ "<roamingnetworkwhitelist mcc='262' mnc='2'/></configuration></instantlauncher>").config;
		assertTrue(allowed(controller, "222", "1", "0"));
		// Same MCC but MNC 2 is neither home nor whitelisted.
		assertFalse(allowed(controller, "222", "2", "0"));
		assertTrue(allowed(controller, "262", "2", "0"));
		// Roaming type 2 is voice roaming, refused until voiceRoamingAllowed is set; type 3, data
		// roaming, still needs dataRoamingAllowed.
		assertFalse(allowed(controller, "310", "3", "2"));
		controller.state.config.voiceRoamingAllowed = Boolean.TRUE;
		assertTrue(allowed(controller, "310", "3", "2"));
		assertFalse(allowed(controller, "310", "3", "3"));
		controller.state.config.dataRoamingAllowed = Boolean.TRUE;
		assertTrue(allowed(controller, "310", "3", "3"));

		Emulator.mainScreen().keyPressed(Canvas.KEY_NUM0);
		// The alert shows the codes last set by allowed, 310 and 3.
		assertTrue(((Alert)Emulator.current()).getString().startsWith("MCC: 310\nMNC: 3"));
	}

	static boolean allowed(Controller controller, String mcc, String mnc, String roaming) {
		System.setProperty("device.mcc", mcc);
		System.setProperty("device.mnc", mnc);
		System.setProperty("device.roaming", roaming);
		return Controller.checkHeartbeatAllowed(controller);
	}

	@Test
	public void aResumeRemovesAGoneShortcutAndKeepsANotRemovableOneAsideUntilItIsBack() throws Exception {
		// Chess and Maps are installed; Notes never is and Game is only in the strip.
		System.setProperty("device.midlets", "Chess,Acme,1.0;Maps,Acme,2.0");
		Controller controller = Emulator.start("memory");
		try (Emulator.Server server = new Emulator.Server()) {
			Emulator.load(server, Emulator.document(server, "", "<teaser id='t' ttl='60'><strip href='http://s.example'>"
					+ midlet("Game", "") + "</strip></teaser><shortcuts>" + midlet("Chess", "LOCAL_fromteaser='true'")
					+ midlet("Maps", "LOCAL_fromteaser='true' deletable='false'") + "<shortcut LOCAL_fromteaser='true'><application>"
					+ "<midlet MIDlet-Name='Notes' MIDlet-Vendor='Acme' MIDlet-X='x'/></application></shortcut></shortcuts>"));
		}
		// With an empty list no "name,vendor," key is found, so every MIDlet counts as gone and
		// startApp acts as the resume.
		System.setProperty("device.midlets", "");
		Launcher.instance.startApp();
		assertEquals(0, controller.state.getItemCount());
		// Chess is removed, but Maps, marked deletable='false', is kept aside.
		assertEquals("Maps", ((MidletInfo)controller.state.getDeletable(0).application).midletName);

		System.setProperty("device.midlets", "Maps,Acme,2.1");
		Launcher.instance.startApp();
		// Maps is back at 2.1, so it leaves the deletable list and is restored to the shortcuts
		// with the new version.
		assertEquals(0, controller.state.getDeletableCount());
		MidletInfo maps = (MidletInfo)controller.state.getItem(0).application;
		assertTrue(maps.installed);
		assertEquals("2.1", maps.version);
	}

	@Test
	public void openingAMidletUsesItsLaunchUrlOnceThenLaunchesItOrRequestsItsDownload() throws Exception {
		System.setProperty("device.midlets", "Chess,Acme,1.0");
		Emulator.start("memory");
		try (Emulator.Server server = new Emulator.Server()) {
			Emulator.load(server, Emulator.document(server, "", "<shortcuts>" + midlet("Chess", "") + midlet("Maps", "")
					+ "</shortcuts><appmidlet MIDlet-Name='Chess' MIDlet-Vendor='Acme' MIDlet-X='x' updateURL='http://run.example/chess'/>"));
		}
		// The first FIRE on Chess opens its appmidlet updateURL once, and the second launches it
		// through the localapp URL.
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.DOWN);
		// Maps is not installed, so FIRE requests its substituteURL, making three requests in all.
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.requests.size() == 3);
		assertTrue(Emulator.requests.contains("http://run.example/chess"));
		assertTrue(Emulator.requests.contains("localapp://jam/launch?midlet-name=Chess;midlet-vendor=Acme"));
		assertTrue(Emulator.requests.contains("http://get.example/Maps.jad"));
	}

	/**
	 * Each shortcut's substituteURL is the name's jad under get.example, which the launch test
	 * expects for a missing MIDlet.
	 */
	static String midlet(String name, String attributes) {
		return "<shortcut " + attributes + "><application><midlet MIDlet-Name='" + name + "' MIDlet-Vendor='Acme' MIDlet-X='x'"
				+ " substituteURL='http://get.example/" + name + ".jad'/></application></shortcut>";
	}
}
