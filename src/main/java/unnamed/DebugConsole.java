package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 *Form with a close command that returns to the previous screen.
 */
public final class DebugConsole extends javax.microedition.lcdui.Form implements CommandListener {

    private final static Command closeCommand = new javax.microedition.lcdui.Command("CLOSE", Command.BACK, 0);
    private final static Command clearCommand = new javax.microedition.lcdui.Command("CLEAR", Command.ITEM, 0);
    private static javax.microedition.lcdui.Displayable previous = null;
    public static DebugConsole instance;
    /** Midlet whose display is used on close. */
    private static javax.microedition.midlet.MIDlet midlet = null;

    // Created once when the class is loaded
    static {
        // The only instance is built here. The private constructor stops any other code from
        // making another.
        instance = new DebugConsole();
    }

    /**
     * Must be set before CLOSE is pressed, because Display.getDisplay throws NullPointerException
     * for a null MIDlet.
     */
    public static void setMidlet(javax.microedition.midlet.MIDlet m) {
        DebugConsole.midlet = m;
    }
    
    /**
     *Create log form, set its listener and the close command.
     */
    private DebugConsole() {
        super("");
        this.addCommand(closeCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == closeCommand) {
          // Switches the display to the screen held in previous.
          Display.getDisplay(midlet).setCurrent(previous);
          return;
        }
        if (c == clearCommand) {
          this.deleteAll();
          return;
        }
    }
}
