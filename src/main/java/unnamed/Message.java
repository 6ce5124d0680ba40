package unnamed;

/**
 * A queued text that goes to the debug console when its turn comes.
 */
public final class Message implements Runnable {
	private final String text;

	public Message(String text) {
		this.text = text;
	}

	public final void run() {
		DebugConsole.instance.append(text + "\n");
	}
}
