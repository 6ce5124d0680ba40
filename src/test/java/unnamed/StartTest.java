package unnamed;

import com.lorvozo.globallauncher.Controller;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
	@Test
	public void firstStartShowsAnEmptyMainScreenAndRunsTheHeartbeatTimer() {
		Controller controller = Emulator.start("memory");
		assertTrue(Emulator.current() instanceof MainScreen);
		assertEquals(0, controller.state.getItemCount());
		assertEquals(1, Controller.getExecutionCounter()[0]);
	}
}
