package unnamed;

import com.lorvozo.globallauncher.Launcher;

import javax.microedition.lcdui.Display;

/**
 * Shows a failure of the launcher's start on the debug console.
 */
public final class CrashReporter {
	public static void report() {
		DebugConsole.instance.append("The launcher failed to start.\n");
		DebugConsole.setMidlet(Launcher.instance);
		Display.getDisplay(Launcher.instance).setCurrent(DebugConsole.instance);
	}
}
