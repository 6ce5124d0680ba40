package unnamed;

import com.lorvozo.globallauncher.Controller;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The launcher's main screen: the overlay strip on top (selectedIndex -1) and the shortcut list
 * below it. UP and DOWN move the selection, FIRE opens it (deletes it in delete mode), '*' shows
 * the Open and Delete options, '#' the engineering menu and '0' the network info. An alert stays
 * over the list until a key is pressed.
 */
public final class MainScreen extends Canvas {
	private static final String[] ACTIONS = { "Open", "Delete" };
	private static final int SELECTED = 0x80A0FF;
	// 0 = normal, 2 = delete
	public int mode;
	// -1 = the strip, 0 or more = an item of the list
	public int selectedIndex;
	// The option last chosen: 0 = open, 1 = delete
	public int selectedAction;
	private final Controller controller;
	// The option under the cursor while the options are shown, -1 while they are not
	private int optionIndex = -1;
	private String alert;

	public MainScreen(Controller controller) {
		this.controller = controller;
	}

	public final void setMode(int mode) {
		this.mode = mode;
		repaint();
	}

	// Both types of alert look alike
	public final void showAlert(String text, int type) {
		alert = text;
		repaint();
	}

	// Keeps the selection on the strip or on an item that exists
	public final void refresh() {
		int first = hasStrip() ? -1 : 0;
		selectedIndex = Math.max(first, Math.min(selectedIndex, controller.state.getItemCount() - 1));
	}

	// Takes the option under the cursor as selectedAction and hides the options
	public final void commitSelection() {
		selectedAction = optionIndex;
		optionIndex = -1;
		repaint();
	}

	protected final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (alert != null) {
			alert = null;
		} else if (optionIndex != -1) {
			if (action == UP || action == DOWN) {
				optionIndex = 1 - optionIndex;
			} else if (action == FIRE) {
				controller.onMenuAction();
			} else {
				optionIndex = -1;
			}
		} else if (keyCode == KEY_STAR) {
			optionIndex = 0;
		} else if (keyCode == KEY_POUND) {
			controller.showMenuScreen();
		} else if (keyCode == KEY_NUM0) {
			controller.showNetworkDialog();
		} else if (action == UP || action == DOWN) {
			selectedIndex += action == UP ? -1 : 1;
			refresh();
		} else if (action == FIRE && selectedIndex < controller.state.getItemCount()) {
			controller.openItem(selectedIndex);
		}
		repaint();
	}

	protected final void paint(Graphics g) {
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		int first = hasStrip() ? -1 : 0;
		int count = controller.state.getItemCount();
		// Scrolled so that the selected row ends on the screen
		int y = getHeight();
		for (int index = first; index <= selectedIndex && index < count; index++) {
			y -= height(row(index), font);
		}
		y = Math.min(0, y);
		for (int index = first; index < count; index++) {
			VisualItem item = row(index);
			int height = height(item, font);
			g.setColor(index == selectedIndex ? (mode == 2 ? 0xFF8080 : SELECTED) : index == -1 ? 0xFFFFFF : ((LaunchItem)item).bgColor);
			g.fillRect(0, y, getWidth(), height);
			if (item.backgroundImage != null) {
				g.drawImage(item.backgroundImage, 0, y, Graphics.TOP | Graphics.LEFT);
			}
			int x = 2;
			if (item.image != null) {
				g.drawImage(item.image, x, y + 2, Graphics.TOP | Graphics.LEFT);
				x += item.image.getWidth() + 4;
			}
			text(g, item.title, item.titleColor, x, y + 2);
			text(g, item.body, item.bodyColor, x, y + 2 + font.getHeight());
			y += height;
		}
		if (mode == 2) {
			g.setColor(0xFF0000);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
		if (optionIndex != -1) {
			box(g, font, ACTIONS, optionIndex);
		}
		if (alert != null) {
			box(g, font, wrap(alert, font, getWidth() - 16), -1);
		}
	}

	private boolean hasStrip() {
		return controller.state.overlay != null && controller.state.overlay.strip != null;
	}

	private VisualItem row(int index) {
		return index == -1 ? controller.state.overlay.strip : controller.state.getItem(index);
	}

	private static int height(VisualItem item, Font font) {
		int height = 2 * font.getHeight() + 4;
		if (item.image != null) {
			height = Math.max(height, item.image.getHeight() + 4);
		}
		if (item.backgroundImage != null) {
			height = Math.max(height, item.backgroundImage.getHeight());
		}
		return height;
	}

	// A color of -1 is not set and draws black
	private static void text(Graphics g, String text, int color, int x, int y) {
		if (text != null) {
			g.setColor(color == -1 ? 0 : color);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Draws the lines in a framed box in the middle of the screen
	private void box(Graphics g, Font font, String[] lines, int highlighted) {
		int lineHeight = font.getHeight();
		int top = (getHeight() - lines.length * lineHeight) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(4, top - 2, getWidth() - 8, lines.length * lineHeight + 4);
		g.setColor(0);
		g.drawRect(4, top - 2, getWidth() - 9, lines.length * lineHeight + 3);
		for (int i = 0; i < lines.length; i++) {
			if (i == highlighted) {
				g.setColor(SELECTED);
				g.fillRect(5, top + i * lineHeight, getWidth() - 10, lineHeight);
			}
			g.setColor(0);
			g.drawString(lines[i], 8, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Splits the text at spaces into lines that fit the width
	private static String[] wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		String line = "";
		for (int start = 0; start <= text.length(); ) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = line.length() == 0 ? word : line + " " + word;
			}
			start = end + 1;
		}
		lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
