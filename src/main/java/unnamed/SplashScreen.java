package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * The screen shown while the launcher loads. Its one command does nothing.
 */
public final class SplashScreen extends Form {
	public static final Command command = new Command("Wait", Command.SCREEN, 1);

	public SplashScreen() {
		super("Loading");
		addCommand(command);
	}
}
