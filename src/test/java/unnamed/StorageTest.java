/*
 * Checks what survives a restart of the launcher with file-backed record stores. Each test starts
 * it with Emulator.start("file"), changes state through a document, keys or raw records, and
 * starts it again to read what was kept. Every test begins with the emulator's store folder
 * emptied.
 */
package unnamed;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StorageTest {
	@Before
	public void emptyRecordStores() throws Exception {
		File stores = new File(System.getProperty("user.home"), ".microemulator");
		if (stores.exists()) {
			// Deepest paths come first in reverse order, so each file is deleted before its
			// folder.
			Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
		}
	}

	@Test
	public void aMergedStateWithImagesSurvivesARestart() throws Exception {
		Controller controller = Emulator.start("file");
		// The server closes before the restart, so both images must come back from storage, not
		// from the network.
		try (Emulator.Server server = new Emulator.Server()) {
			server.reply("/i.png", 200, Emulator.png(8));
			server.reply("/s.png", 200, Emulator.png(12));
			Emulator.load(server, Emulator.document(server, "heartbeatinterval='60'",
					"<teaser id='t' ttl='60'><strip href='http://s.example'><img src='" + server.url("/s.png") + "'/></strip></teaser>"
					+ "<shortcuts><shortcut><img src='" + server.url("/i.png") + "'/><title text='Chess'/><web href='http://a.example'/>"
					+ "</shortcut><shortcut><img src='icon.png'/><web href='http://b.example'/></shortcut></shortcuts>"));
		}
		// Set after loading; the restart is expected to carry this heartbeat time over.
		Controller.getHeartbeatTimes(controller)[0] = 12345;

		controller = Emulator.start("file");
		assertEquals("Chess", controller.state.getItem(0).title);
		assertEquals(8, controller.state.getItem(0).image.getWidth());
		assertEquals(12, controller.state.overlay.strip.image.getWidth());
		// The relative icon.png is expected to resolve into the JAR and load at 16 pixels wide.
		assertEquals("jar://icon.png", controller.state.getItem(1).imageUrl);
		assertEquals(16, controller.state.getItem(1).image.getWidth());
		assertEquals(60, controller.state.config.heartbeatInterval);
		assertEquals(12345, Controller.getHeartbeatTimes(controller)[0]);
		assertEquals(2, Controller.getExecutionCounter()[0]);
	}

	@Test
	public void aNotRemovableStripShortcutKeptAsideSurvivesARestartAndComesBackWhenInstalled() throws Exception {
		try (Emulator.Server server = new Emulator.Server()) {
			Emulator.start("file");
			Emulator.load(server, Emulator.document(server, "", "<teaser id='t' ttl='60'><strip href='http://s.example' type='teaser_image'>"
					+ PlatformTest.midlet("Chess", "deletable='false'") + "</strip></teaser>"));
			// Opening the strip adds its non-deletable Chess shortcut, and the next startApp is
			// expected to set it aside, counted as deletable.
			Emulator.press(Canvas.UP);
			Emulator.press(Canvas.FIRE);
			Emulator.waitFor(() -> Launcher.controller.state.getItemCount() == 1);
			Launcher.instance.startApp();
			assertEquals(1, Launcher.controller.state.getDeletableCount());

			Controller controller = Emulator.start("file");
			assertEquals(1, controller.state.getDeletableCount());
			// Reporting Chess as installed should make the next startApp bring the kept shortcut
			// back as item 0.
			System.setProperty("device.midlets", "Chess,Acme,1.0");
			Launcher.instance.startApp();
			assertEquals(0, controller.state.getDeletableCount());
			assertEquals("Chess", ((MidletInfo)controller.state.getItem(0).application).midletName);
		} finally {
			System.clearProperty("device.midlets");
		}
	}

	@Test
	public void afterMarkVersionARestartFindsNothing() throws Exception {
		Controller controller = Emulator.start("file");
		try (Emulator.Server server = new Emulator.Server()) {
			Emulator.load(server, Emulator.document(server, "", "<shortcuts><shortcut><web href='http://a.example'/></shortcut></shortcuts>"));
		}
		Emulator.mainScreen().keyPressed(Canvas.KEY_POUND);
		// Marking the version is expected to make the next start behave like a first one: no
		// items, no config, count 1.
		controller.commandAction(Controller.markVersionCommand, Emulator.current(MenuScreen.class));

		controller = Emulator.start("file");
		assertEquals(0, controller.state.getItemCount());
		assertNull(controller.state.config);
		assertEquals(1, Controller.getExecutionCounter()[0]);
	}

	@Test
	public void aStoredStateWithoutItsDocumentRootStillStartsTheLauncher() throws Exception {
		Emulator.start("file");
		// A record without the instantlauncher root must still let the launcher start, with no
		// items.
		storeState("<launcher/>");
		Controller controller = Emulator.start("file");
		Emulator.current(MainScreen.class);
		assertEquals(0, controller.state.getItemCount());
		assertEquals(2, Controller.getExecutionCounter()[0]);
	}

	@Test
	public void exitAndResetAllWorkWhileTheStoredImagesAreStillDownloading() throws Exception {
		// Never answers, and stays open so that the downloads it holds never end
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String xml = "<instantlauncher><shortcuts><shortcut><img src='http://127.0.0.1:" + silent.getLocalPort()
				+ "/i.png'/><web href='http://a.example'/></shortcut></shortcuts></instantlauncher>";
		// Each start is expected to begin a download from the silent socket, so the last start
		// runs while earlier downloads still hang.
		Emulator.start("file");
		storeState(xml);
		Emulator.start("file");
		storeState(xml);
		Controller controller = Emulator.start("file");
		Emulator.mainScreen().keyPressed(Canvas.KEY_POUND);
		controller.commandAction(Controller.resetAllCommand, Emulator.current(MenuScreen.class));
		assertNull(Storage.loadVersion());
		assertTrue(MIDletBridge.getCurrentMIDlet() != Launcher.instance);
	}

	/**
	 * Replaces the whole state store with one record holding exactly the given XML, bypassing the
	 * launcher's own saving.
	 */
	static void storeState(String xml) throws Exception {
		RecordStore.deleteRecordStore("state");
		RecordStore store = RecordStore.openRecordStore("state", true);
		store.addRecord(xml.getBytes(), 0, xml.length());
		store.closeRecordStore();
	}
}
