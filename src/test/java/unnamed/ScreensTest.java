/*
 * Drives the launcher's screens in the emulator against the shared test server. Each test loads a
 * document, sends key presses or controller commands, and checks the screen, the live state, the
 * stored state or the requests sent. Opened links show up in Emulator.requests, so tests wait on
 * that list instead of sleeping.
 */
package unnamed;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.HeartbeatTask;
import com.lorvozo.globallauncher.Launcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends Emulator.WithServer {
	static String web(String url, String content) {
		return "<shortcut><web href='" + url + "'/>" + content + "</shortcut>";
	}

	@Test
	public void keysMoveTheSelectionAndOpenAWebShortcutCountedInTheSavedState() throws Exception {
		Emulator.load(server, Emulator.document(server, "", "<shortcuts>" + web("http://a.example", "") + web("http://b.example", "")
				+ "</shortcuts>"));
		// With two shortcuts, two DOWN presses are expected to leave the selection on the second,
		// index 1.
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.DOWN);
		assertEquals(1, Emulator.mainScreen().selectedIndex);
		// The click must raise the counter both in the live state and in the state read back from
		// storage.
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.requests.contains("http://b.example"));
		assertEquals(1, controller.state.getItem(1).counter);
		assertEquals(1, Storage.loadState().getItem(1).counter);
	}

	@Test
	public void openingTheStripRequestsItsUrlAndAddsItsItem() throws Exception {
		Emulator.load(server, Emulator.document(server, "", "<teaser id='t' ttl='60'><strip href='http://s.example' type='teaser_image'>"
				+ web("http://x.example", "") + "</strip></teaser><shortcuts>" + web("http://a.example", "") + "</shortcuts>"));
		// UP moves the selection from the shortcuts onto the strip, shown as index -1.
		Emulator.press(Canvas.UP);
		assertEquals(-1, Emulator.mainScreen().selectedIndex);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.requests.contains("http://s.example"));
		// The strip's own shortcut is appended after a.example, so it lands at index 1.
		assertEquals(1, controller.state.overlay.counter);
		assertEquals("http://x.example", controller.state.getItem(1).url);
	}

	@Test
	public void aMessageShowsInsteadOfOpeningUntilOptionsOpenIsChosen() throws Exception {
		Emulator.load(server, Emulator.document(server, "", "<shortcuts>" + web("http://a.example",
				"<roamingnotification disable='false'><roamingtext>Costs apply abroad</roamingtext></roamingnotification>") + "</shortcuts>"));
		// A roaming notification makes FIRE show the message instead of opening the link, and the
		// options menu opened by KEY_STAR sends nothing yet.
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.FIRE);
		Emulator.mainScreen().keyPressed(Canvas.KEY_STAR);
		// A request that should not happen cannot be waited for, so this pause gives a wrongly
		// started one time to arrive.
		Thread.sleep(300);
		assertTrue(Emulator.requests.isEmpty());
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.requests.contains("http://a.example"));
	}

	@Test
	public void optionsDeleteRemovesTheSelectedItemAndBackLeavesDeleteMode() throws Exception {
		Emulator.load(server, Emulator.document(server, "", "<shortcuts>" + web("http://a.example", "") + web("http://b.example", "")
				+ "</shortcuts>"));
		MainScreen main = Emulator.mainScreen();
		// The second options row switches the main screen into delete mode, mode 2, where FIRE
		// deletes the selected item.
		main.keyPressed(Canvas.KEY_STAR);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		assertEquals(2, main.mode);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		assertEquals(0, main.mode);
		assertEquals("http://a.example", controller.state.getItem(0).url);
		assertEquals(1, Storage.loadState().getItemCount());

		main.keyPressed(Canvas.KEY_STAR);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		assertEquals(2, main.mode);
		// Exit from delete mode is expected only to go back to mode 0.
		controller.commandAction(Controller.exitCommand, main);
		assertEquals(0, main.mode);
	}

	@Test
	public void theEngineeringMenuCommandsReachWhatTheyName() throws Exception {
		server.reply("/i.png", 200, Emulator.png(8));
		Emulator.load(server, Emulator.document(server, "heartbeatinterval='60'", "<teaser id='t' ttl='60'><strip href='http://s.example'/>"
				+ "</teaser><shortcuts>" + web("http://a.example", "<img src='" + server.url("/i.png") + "'/>") + "</shortcuts>"));
		// KEY_POUND opens the engineering menu, one row per entry of MenuScreen.addresses, the
		// last being "Upgrade".
		Emulator.mainScreen().keyPressed(Canvas.KEY_POUND);
		MenuScreen menu = (MenuScreen)Emulator.current(MenuScreen.class);
		assertEquals(MenuScreen.addresses.length, menu.size());
		assertEquals("Upgrade", menu.getString(menu.size() - 1));

		controller.commandAction(Controller.debugCommand, menu);
		controller.commandAction(Controller.exitCommand, Emulator.current(DebugConsole.class));
		Emulator.mainScreen();
		controller.commandAction(Controller.statusCommand, menu);
		List status = (List)Emulator.current(List.class);
		// Row 3 reflects the document's heartbeatinterval of 60.
		assertEquals("HB interval: 60", status.getString(3));
		controller.commandAction(Controller.detachCommand, status);
		assertNull(controller.state.getItem(0).image);
		controller.commandAction(Controller.attachCommand, status);
		assertNotNull(controller.state.getItem(0).image);

		controller.commandAction(Controller.configCommand, menu);
		ConfigScreen config = (ConfigScreen)Emulator.current(ConfigScreen.class);
		// Load-current fills the form from the live config, whose server URL is the test server's
		// /hb.
		controller.commandAction(Controller.loadCurrentCommand, config);
		assertEquals(server.url("/hb"), config.getServerUrl());
		config.setServerUrl(server.url("/other"));
		config.setHeartbeatInterval(90);
		controller.commandAction(Controller.saveCommand, config);
		assertEquals(server.url("/other"), controller.state.config.serverUrl);
		assertEquals(90, controller.state.config.heartbeatInterval);
		((TextField)config.get(1)).setString("");
		// With field 1 emptied, a second save must keep the interval at 90.
		controller.commandAction(Controller.saveCommand, config);
		assertEquals(90, controller.state.config.heartbeatInterval);

		controller.commandAction(Controller.resetTeaserCommand, menu);
		assertNull(controller.state.overlay);
		controller.commandAction(Controller.heartbeatCommand, menu);
		// Running the task on this thread avoids waiting for the timer; the POST path begins with
		// the URL saved above.
		new HeartbeatTask(controller, null).run();
		Emulator.waitFor(() -> server.received.toString().contains("POST /other/SEMW910i/2.7/heartbeat"));

		controller.commandAction(Controller.resetAllCommand, menu);
		assertNull(Storage.loadVersion());
		assertTrue(MIDletBridge.getCurrentMIDlet() != Launcher.instance);
	}

	@Test
	public void aMenuRowDownloadsItsAddressThroughTheConfiguredProxy() throws Exception {
		server.reply("/users/devuser/il2/teaser_alwaystrue_deletetrue.xml/SEMW910i/2.7", 200,
				Emulator.document(server, "", "<shortcuts>" + web("http://a.example", "") + "</shortcuts>"));
		// The menu addresses name fixed hosts, so the JVM proxy is pointed at the test server,
		// which answers the path registered above.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.http.getAddress().getPort());
		try {
			Emulator.mainScreen().keyPressed(Canvas.KEY_POUND);
			MenuScreen menu = (MenuScreen)Emulator.current(MenuScreen.class);
			menu.setSelectedIndex(0, true);
			controller.commandAction(List.SELECT_COMMAND, menu);
			Emulator.waitFor(() -> controller.state.getItemCount() == 1);
		} finally {
			// Cleared so that later tests do not go through this proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
