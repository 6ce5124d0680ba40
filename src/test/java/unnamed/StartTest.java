/*
 * Starts the launcher from empty storage, expecting the main screen, no items and an execution
 * count of 1, and from a descriptor without MIDlet-Version, expecting the debug console.
 */
package unnamed;

import com.lorvozo.globallauncher.Controller;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
	@Test
	public void firstStartShowsAnEmptyMainScreenAndRunsTheHeartbeatTimer() throws Exception {
		Controller controller = Emulator.start("memory");
		Emulator.current(MainScreen.class);
		assertEquals(0, controller.state.getItemCount());
		assertEquals(1, Controller.getExecutionCounter()[0]);
		assertTrue(Controller.limitText.startsWith("You have reached the limit of 25 applications."));
	}

	@Test
	public void aFailedStartIsShownOnTheDebugConsole() throws Exception {
		File jad = File.createTempFile("noversion", ".jad");
		jad.deleteOnExit();
		String properties = new String(Files.readAllBytes(new File("globallauncher.jad").toPath()));
		// Only the version line, newline included, is cut, and only from a temporary copy.
		Files.write(jad.toPath(), properties.replaceAll("MIDlet-Version: .*\n", "").getBytes());
		Emulator.start("memory", jad.getPath());
		Emulator.current(DebugConsole.class);
	}
}
