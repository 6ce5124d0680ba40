package unnamed;

import java.util.Vector;

/**
 * Runs the queued tasks one at a time, in order, on a thread of its own. A task that throws does
 * not stop the ones after it.
 */
public final class TaskQueue implements Runnable {
	private final Vector tasks = new Vector();

	public TaskQueue() {
		new Thread(this).start();
	}

	public final synchronized void add(Runnable task) {
		tasks.addElement(task);
		notify();
	}

	// Puts the task before every waiting one
	public final synchronized void push(Runnable task) {
		tasks.insertElementAt(task, 0);
		notify();
	}

	private synchronized Runnable next() throws InterruptedException {
		while (tasks.isEmpty()) {
			wait();
		}
		Runnable task = (Runnable)tasks.elementAt(0);
		tasks.removeElementAt(0);
		return task;
	}

	public final void run() {
		while (true) {
			try {
				next().run();
			} catch (Throwable t) {
			}
		}
	}
}
