/*
 * Checks the launcher's network behaviour in the emulator. Each case gets a fresh MIDlet and its
 * own local Server from WithServer. A case queues replies per path, then starts a download, loads
 * a document or runs a HeartbeatTask directly on the test thread. It then waits on, or counts, the
 * requests the server received, all of which carry the "/SEMW910i/2.7" suffix after the given
 * address.
 */
package unnamed;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.HeartbeatTask;
import com.lorvozo.globallauncher.Launcher;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetworkTest extends Emulator.WithServer {
	@Test
	public void aDownloadFollowsARedirectRetriesAServerErrorAndIsMerged() throws Exception {
		// Setting numretries to 1 first is what allows the single retry after the 500 below.
		Emulator.load(server, "<instantlauncher><configuration numretries='1'/></instantlauncher>");
		// The 302 body becomes the Location, the server's own "/moved", and the suffix is appended
		// again there.
		server.reply("/m/SEMW910i/2.7", 302, "/moved");
		server.reply("/moved/SEMW910i/2.7", 500, "");
		server.reply("/moved/SEMW910i/2.7", 200, Emulator.document(server, "",
				"<shortcuts><shortcut><img src='" + server.url("/i.png") + "'/><web href='http://a.example'/></shortcut>"
				+ "<shortcut><img src='" + server.url("/missing.png") + "'/><web href='http://b.example'/></shortcut></shortcuts>"));
		// Only i.png is served, so missing.png gets a 404; waiting for exactly one item expects
		// that shortcut not to be merged.
		server.reply("/i.png", 200, Emulator.png(8));
		controller.startDownload(server.url("/m"));
		Emulator.waitFor(() -> controller.state.getItemCount() == 1);
		assertNotNull(controller.state.getItem(0).image);
		// One GET for the 500 and one for the 200 that followed it.
		assertEquals(2, count("GET /moved/SEMW910i/2.7"));
	}

	@Test
	public void aMissingDocumentEndsWithoutARetryOrAMerge() throws Exception {
		// No reply is queued for /gone, so it answers 404; the empty document loaded next leaves
		// the count at 0 only if nothing from /gone was merged.
		controller.startDownload(server.url("/gone"));
		Emulator.load(server, Emulator.document(server, "", ""));
		assertEquals(1, count("GET /gone/SEMW910i/2.7"));
		assertEquals(0, controller.state.getItemCount());
	}

	@Test
	public void theHeartbeatPostsTheStateAndOpensTheUrlOfItsReply() throws Exception {
		Emulator.load(server, Emulator.document(server, "heartbeatinterval='60'", ""));
		Emulator.load(server, Emulator.document(server, "heartbeatinterval='600'",
				"<shortcuts><shortcut><web href='http://a.example'/></shortcut></shortcuts>"));
		// The second load raised the interval to 600, and the earlier 60 is expected to be kept
		// here.
		assertEquals(60, controller.state.config.previousInterval);
		// Replies are served in turn: the first heartbeat gets an empty body and every later one
		// gets the URL.
		server.reply("/hb/SEMW910i/2.7/heartbeat", 200, "");
		server.reply("/hb/SEMW910i/2.7/heartbeat", 200, "http://page.example/offer");
		new HeartbeatTask(controller, null).run();
		Emulator.waitFor(() -> count("POST /hb/SEMW910i/2.7/heartbeat <instantlauncher>") == 1);
		assertEquals(0, controller.state.config.previousInterval);
		Thread.sleep(500);
		// An empty reply body opens nothing and leaves the main screen current.
		assertTrue(Emulator.requests.isEmpty());
		assertTrue(Emulator.current() instanceof MainScreen);

		// Zeroing the first stored heartbeat time lets the second run post again and get the URL
		// reply.
		Controller.getHeartbeatTimes(controller)[0] = 0;
		new HeartbeatTask(controller, null).run();
		Emulator.waitFor(() -> Emulator.requests.contains("http://page.example/offer"));
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Launcher.instance);
		// The posted state includes the merged shortcut's link.
		assertTrue(server.received.toString().contains("http://a.example"));
	}

	@Test
	public void aResetDropsTheOverlayAndCallsTheDisableUrl() throws Exception {
		Emulator.load(server, Emulator.document(server, "", "<teaser id='t' ttl='60'><strip href='http://s.example'/></teaser>"));
		assertNotNull(controller.state.overlay);
		// disable='true' is expected to call disableurl once and drop the overlay.
		Emulator.load(server, Emulator.document(server, "disable='true' disableurl='" + server.url("/off") + "'", ""));
		Emulator.waitFor(() -> count("GET /off/SEMW910i/2.7") == 1);
		assertNull(controller.state.overlay);
	}

	@Test
	public void theOverlayGoesWhenItsDurationHasPassed() throws Exception {
		Emulator.load(server, Emulator.document(server, "", "<teaser id='t' ttl='60'/>"));
		assertNotNull(controller.state.overlay);
		Emulator.load(server, Emulator.document(server, "", "<teaser id='t' ttl='5'><strip href='http://s.example'/></teaser>"));
		new HeartbeatTask(controller, null).run();
		assertNotNull(controller.state.overlay);
		// Moving shownAt back 6000 ms puts it past the 5 s ttl, so the next heartbeat drops the
		// overlay; the run just before kept it.
		controller.state.overlay.shownAt -= 6000;
		new HeartbeatTask(controller, null).run();
		assertNull(controller.state.overlay);
	}

	/**
	 * toArray takes a snapshot under the synchronized list's lock, so the server thread can keep
	 * adding while the loop runs.
	 */
	int count(String request) {
		int count = 0;
		for (String received : server.received.toArray(new String[0])) {
			count += received.startsWith(request) ? 1 : 0;
		}
		return count;
	}
}
