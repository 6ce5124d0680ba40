package com.lorvozo.globallauncher;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

import unnamed.ApplicationInfo;
import unnamed.ConfigScreen;
import unnamed.DebugConsole;
import unnamed.Downloader;
import unnamed.LaunchItem;
import unnamed.Link;
import unnamed.MainScreen;
import unnamed.MenuScreen;
import unnamed.MidletInfo;
import unnamed.Network;
import unnamed.Overlay;
import unnamed.Platform;
import unnamed.PlatformFactory;
import unnamed.SplashScreen;
import unnamed.State;
import unnamed.Storage;
import unnamed.Strip;
import unnamed.VisualItem;

/**
 * Central command listener and owner of the launcher state. It merges an incoming pending State
 * into the current one, loads item images from stored records, the jar or the network, and drives
 * the heartbeat timer. Commands are told apart by comparing the source screen by identity.
 */
public class Controller implements CommandListener {
	public static final Command heartbeatCommand = new Command("Heartbeat", Command.SCREEN, 1);
	public static final Command resetTeaserCommand = new Command("Reset Teaser", Command.SCREEN, 1);
	public static final Command resetAllCommand = new Command("Reset ALL", Command.SCREEN, 2);
	public static final Command debugCommand = new Command("Debug console", Command.SCREEN, 2);
	public static final Command statusCommand = new Command("Status", Command.SCREEN, 2);
	public static final Command configCommand = new Command("Configuration", Command.SCREEN, 2);
	/**
	 * Not final: it is built in initScreens from the IL-ExitCommandLabel descriptor property, so
	 * it is null until the constructor has run.
	 */
	public static Command exitCommand;
	public static Command openCommand;
	public static final Command showAlertCommand = new Command("Show alert", Command.SCREEN, 2);
	public static final Command loadCurrentCommand = new Command("Load current", Command.SCREEN, 1);
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public static final Command runGcCommand = new Command("Run GC", Command.SCREEN, 1);
	public static final Command detachCommand = new Command("Detach", Command.SCREEN, 2);
	public static final Command attachCommand = new Command("Attach", Command.SCREEN, 2);
	// Text shown when the application limit is reached, loaded from /delete.txt
	public static String limitText = "N/A";
	public static final Command markVersionCommand = new Command("Mark Version 2.6", Command.SCREEN, 2);
	// Launcher and display instances
	private Launcher launcher;
	private Display display;
	private Timer timer;
	private HeartbeatTask heartbeatTask;
	/**
	 * Slot 0 holds the time in milliseconds of the last heartbeat sent; a value of zero makes the
	 * next timer tick send one.
	 */
	private long[] lastHeartbeatTimes;
	/**
	 * Slot 0 counts launcher starts. It is incremented and stored once, when the heartbeat timer
	 * starts. It is static so getExecutionCounter can read it without a controller.
	 */
	private static int[] executionCounter;
	/**
	 * True until the first processPendingState call has started the heartbeat timer, so the timer
	 * is created only once.
	 */
	private boolean firstRun = true;
	// Item waiting to be handled after the install prompt
	private LaunchItem pendingItem;
	private SplashScreen splashScreen;
	// Main screen
	private MainScreen mainScreen;
	// Menu screen
	private MenuScreen menuScreen;
	// Status List
	private List statusList;
	// Configuration screen
	private ConfigScreen configScreen;
	// Downloader
	private Downloader downloader;
	// Current state
	public State state;
	// Pending state is the next state awaiting for processing
	private State pendingState;
	// Pending downloads counter
	private int pendingDownloads;
	// Set while the images of the pending state are being loaded
	private boolean updatingItems;
	// Current time
	private long currentTime;
	// Network informations
	private Platform networkInfo;
	/**
	 * Order matters: initState may already merge the pending state before initScreens has built
	 * any screen. This is why repaintMain and the shownAt stamp both check mainScreen for null.
	 */
	public Controller(final Launcher launcher) {
		this.launcher = launcher;
		display = Display.getDisplay(launcher);
		// Init settings
		initState();
		// Create screens
		initScreens();
	}
	/**
	 * The version check runs first so records written by an older version are wiped before
	 * loading. If loading fails, all records are cleared and the load is tried once more. If that
	 * also fails, pendingState stays null and only the heartbeat timer is started.
	 */
	private void initState() {
		// Check version
		checkVersion();
		state = new State();
		try {
			this.pendingState = Storage.loadState();
		} catch (Exception e) {
			// Something wrong with our states. Let's delete them.
			Storage.clearAll();
			try {
				this.pendingState = Storage.loadState();
			} catch (Exception ex) {
				// Things are bad here...
			}
		}
		downloader = new Downloader("SEMW910i", this);
		networkInfo = PlatformFactory.create();
		// When every image comes from storage or the jar, the state is merged right here.
		// Otherwise the last download callback merges it.
		loadPendingImages();
	}
	private void initScreens() {
		// Try to load the limit message text
		try {
			// The text is shown by showInstallPrompt when the application limit is reached. If the
			// resource cannot be read, the "N/A" default stays.
			limitText = new String(Storage.readResource("/delete.txt"));
		} catch (Exception e) {
			// Keep the default text
		}
		splashScreen = new SplashScreen();
		splashScreen.setCommandListener(this);
		mainScreen = new MainScreen(this);
		// Retrieve exit label from the descriptor
		if (launcher.getAppProperty("IL-ExitCommandLabel") != null) {
			exitCommand = new Command(launcher.getAppProperty("IL-ExitCommandLabel"), Command.BACK, 2);
		} else {
			// Default to Back command
			exitCommand = new Command("Back", Command.BACK, 2);
		}
		openCommand = new Command("Open", Command.OK, 1);
		// The same exitCommand instance is added to every screen. commandAction gives it a
		// different meaning per source screen.
		mainScreen.addCommand(exitCommand);
		mainScreen.addCommand(openCommand);
		mainScreen.setCommandListener(this);
		menuScreen = new MenuScreen();
		menuScreen.addCommand(exitCommand);
		menuScreen.addCommand(heartbeatCommand);
		menuScreen.addCommand(resetTeaserCommand);
		menuScreen.addCommand(resetAllCommand);
		menuScreen.addCommand(debugCommand);
		menuScreen.addCommand(statusCommand);
		menuScreen.addCommand(configCommand);
		menuScreen.addCommand(markVersionCommand);
		menuScreen.setCommandListener(this);
		// Debug screen
		DebugConsole.instance.setCommandListener(this);
		// Status screen
		statusList = new List("Status", List.IMPLICIT);
		statusList.addCommand(runGcCommand);
		statusList.addCommand(detachCommand);
		statusList.addCommand(attachCommand);
		statusList.addCommand(exitCommand);
		statusList.setCommandListener(this);
		// configuration screen
		configScreen = new ConfigScreen();
		configScreen.addCommand(saveCommand);
		configScreen.addCommand(loadCurrentCommand);
		configScreen.addCommand(exitCommand);
		configScreen.setCommandListener(this);
	}
	public final void refreshScreen() {
		repaintMain();
		showMainScreen();
	}
	public final void showMainScreen() {
		display.setCurrent(mainScreen);
	}
	public final void showNetworkDialog() {
		networkInfo.showInfo(display);
	}
	public final void showMenuScreen() {
		display.setCurrent(menuScreen);
	}
	/**
	 * Runs on every startApp: the main screen is shown and the shortcuts reconciled.
	 */
	public final void start() {
		showMainScreen();
		onResume();
	}
	// Started by an autostart push entry, the launcher stays in the background
	public final void autostart() {
		display.setCurrent(null);
	}
	// Like exit, without ending the MIDlet, which the host is doing already
	public final void destroy() {
		// Before the first merge there is neither a timer nor a heartbeat time
		if (timer != null) {
			saveHeartbeatTimes();
			timer.cancel();
		}
	}
	/**
	 * Dispatches first on the source screen, then on command identity. Commands not listed for a
	 * screen are ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == splashScreen) {
			if (command == SplashScreen.command) {
				return;
			}
		} else if (displayable == mainScreen) {
			if (command == exitCommand) {
				// Check if we are in delete mode
				if (mainScreen.mode == 0) {
					// In normal mode the application goes to background
					display.setCurrent(null);
				} else if (mainScreen.mode == 2) {
					// If in deleting mode we go back to normal mode
					// First of all delete any reference to images
					if (state.overlay != null && state.overlay.strip != null && state.overlay.strip.item != null) {
						// The images are discarded and the item detached before saving, so the
						// saved state and the record cleanup no longer reference them.
						removeCachedImages(state.overlay.strip.item);
						state.overlay.strip.item = null;
					}
					mainScreen.setMode(0);
					saveStateAndRefresh();
					repaintMain();
				}
			} else if (command == openCommand) {
				// Open the selected item
				openItem(mainScreen.selectedIndex);
			}
		} else if (displayable == menuScreen) {
			if (command == List.SELECT_COMMAND) {
				// The selected row index is used directly into MenuScreen.addresses, so the menu
				// rows and that array must stay aligned.
				downloader.download(MenuScreen.addresses[menuScreen.getSelectedIndex()], state);
				display.setCurrent(mainScreen);
			} else if (command == resetAllCommand) {
				// Clear state
				exitApp();
			} else if (command == resetTeaserCommand) {
				// Clear active teaser
				dropPendingItem();
			} else if (command == heartbeatCommand) {
				// Force a heartbeat on the next timer check
				lastHeartbeatTimes[0] = 0;
				display.setCurrent(mainScreen);
			} else if (command == debugCommand) {
				display.setCurrent(DebugConsole.instance);
			} else if (command == statusCommand) {
				updateStatusList();
				display.setCurrent(statusList);
			} else if (command == showAlertCommand) {
				mainScreen.showAlert(
					"Vediamo se funziona quest'alert" +
					" che contiene una stringa piuttosto" +
					" lunga di testo, che occupa sicuramente" +
					" molto piu' di una singola riga ed e' necessario" +
					" che il testo venga suddiviso in un vettore di array", 0);
					display.setCurrent(mainScreen);
			} else if (command == exitCommand) {
				display.setCurrent(mainScreen);
			} else if (command == configCommand) {
				display.setCurrent(configScreen);
			} else if (command == markVersionCommand) {
				try {
					// On the next start checkVersion compares this stored value with
					// launcher.VERSION and wipes all stored data if it is older.
					Storage.saveVersion("2.6");
				} catch (Exception e) {
				}
			}
		} else if (displayable == DebugConsole.instance) {
			display.setCurrent(mainScreen);
		} else if (displayable == statusList) {
			if (command == exitCommand) {
				display.setCurrent(menuScreen);
			} else if (command == runGcCommand) {
				Runtime.getRuntime().gc();
				// Row 1 is the "Free:" line that updateStatusList appends second. These set calls
				// depend on that row order.
				statusList.set(1, "Free: " + Long.toString(Runtime.getRuntime().freeMemory()), null);
			} else if (command == detachCommand) {
				clearImageMemory();
				statusList.set(1, "Free: " + Long.toString(Runtime.getRuntime().freeMemory()), null);
			} else if (command == attachCommand) {
				reloadImages();
				statusList.set(1, "Free: " + Long.toString(Runtime.getRuntime().freeMemory()), null);
			}
		} else if (displayable == configScreen) {
			if (command == exitCommand) {
				display.setCurrent(menuScreen);
			} else if (command == loadCurrentCommand) {
				configScreen.setServerUrl(state.config.serverUrl);
				configScreen.setHeartbeatInterval(state.config.heartbeatInterval);
			} else if (command == saveCommand) {
				state.config.serverUrl = configScreen.getServerUrl();
				try {
					state.config.heartbeatInterval = Integer.parseInt(configScreen.getHeartbeatInterval());
				} catch (NumberFormatException e) {
					// An empty or unreadable interval keeps the current one
				}
			}
		}
	}
	/**
	 * Stores the last heartbeat time and zeroes the overlay and item counters before the state is
	 * handed to the downloader.
	 */
	public final void prepareSave() {
		saveHeartbeatTimes();
		resetCounters();
	}
	public final void startDownload(final String url) {
		prepareSave();
		downloader.download(url, state);
	}
	/**
	 * Entry point for a newly received state. Applying it may start a further download instead of
	 * merging.
	 */
	public final void setPendingState(final State pendingState) {
		this.pendingState = pendingState;
		applyPendingState();
	}
	/**
	 * An updateUrl takes precedence: nothing is merged and a download from that address starts. A
	 * reset config drops both the incoming overlay and the current one. Incoming items invalidate
	 * the storage cache before their images load.
	 */
	private void applyPendingState() {
		if (pendingState.updateUrl != null) {
			// We have a new update address, start it, this will override everything else
			startDownload(pendingState.updateUrl);
			return;
		}
		// Check for state reset
		if (pendingState.config != null && pendingState.config.reset != null && pendingState.config.reset) {
			pendingState.overlay = null;
			clearPendingItem();
		} else if (pendingState.overlay != null && state.overlay != null) {
			// Comparison result is not used
			state.overlay.id.equalsIgnoreCase(pendingState.overlay.id);
		}
		if (pendingState.getItemCount() != 0) {
			Storage.invalidateCache();
		}
		// Now we can apply a totally new state
		loadPendingImages();
	}
	/**
	 * Shortcuts are reconciled with the installed applications before the installed flags are
	 * refreshed and the state saved.
	 */
	public final void onResume() {
		cleanupShortcuts();
		processHeartbeat();
	}
	/**
	 * The first time an application is seen installed, only installed is set. confirmed becomes
	 * true when an application already flagged installed is found installed again, or found gone.
	 * Every item.application is cast to MidletInfo.
	 */
	private void processHeartbeat() {
		boolean needsUpdate = false;
		// Update the installed flags of the applications in the state
		if (state.items != null && state.getItemCount() > 0) {
			for (int index1 = 0; index1 < state.getItemCount(); index1++) {
				LaunchItem item = state.getItem(index1);
				if (item.application != null) {
					MidletInfo applicationData = (MidletInfo)item.application;
					if (networkInfo.isInstalled(applicationData.midletName, applicationData.midletVendor)) {
						if (applicationData.installed) {
							applicationData.confirmed = true;
						} else {
							applicationData.installed = true;
						}
						// Check for version
						String ownerVersion = null;
						if ((ownerVersion = networkInfo.getVersion(applicationData)) != null) {
							applicationData.version = ownerVersion;
						}
					} else {
						// The application is no longer installed, so we flag it
						if (applicationData.installed) {
							applicationData.confirmed = true;
						}
						applicationData.installed = false;
					}
				}
			}
		}
		// Now we check if the application of the pending overlay has been installed
		if (state.overlay != null
			&& state.overlay.strip != null
			&& state.overlay.strip.type == 1
			&& state.overlay.strip.item != null) {
				LaunchItem pendingApplication = state.overlay.strip.item;
				if (pendingApplication.application != null
					&& networkInfo.isInstalled((MidletInfo)pendingApplication.application)) {
					if (pendingApplication.forced == false) {
						int pending = state.findDeletable(pendingApplication);
						if (pending == -1) {
							// Application limit reached
							if (state.getItemCount() + state.getDeletableCount() == 25) {
								pendingItem = pendingApplication;
								showInstallPrompt();
							} else {
								addPendingItem();
							}
						} else {
							state.restoreDeletable(pendingApplication, pending);
						}
						needsUpdate = true;
					}
					if (state.overlay.counter != 0 || !pendingApplication.application.confirmed) {
						// We should clear the pending item...
						state.overlay = null;
						needsUpdate = true;
					}
				}
		}
		if (needsUpdate) {
			mainScreen.refresh();
		}
		try {
			// The state is saved on every heartbeat, changed or not; save errors are ignored.
			Storage.saveState(state);
		} catch (RecordStoreException e) {
		}
	}
	private void loadPendingImages() {
		if (pendingState == null) {
			processPendingState();
			return;
		}
		// Raised for the whole loop so a download that finishes meanwhile does not merge the state
		// half-way through.
		updatingItems = true;
		if (pendingState.overlay != null
			&& pendingState.overlay.strip != null) {
			loadItemImages(pendingState.overlay.strip);
			if (pendingState.overlay.strip.item != null) {
				loadItemImages(pendingState.overlay.strip.item);
			}
		}
		for (int index1 = 0; index1 < pendingState.getItemCount(); index1++) {
			loadItemImages(pendingState.getItem(index1));
		}
		for (int index1 = 0; index1 < pendingState.getDeletableCount(); index1++) {
			loadItemImages(pendingState.getDeletable(index1));
		}
		updatingItems = false;
		if (pendingDownloads == 0) {
			processPendingState();
		}
	}
	private void loadItemImages(VisualItem item) {
		// Images are loaded from the stored records, from the jar
		// or downloaded when missing
		if (item.imageUrl != null && item.image == null) {
			if (item.imageUrl.startsWith("http://") 
					|| item.imageUrl.startsWith("jar://")) {
				byte[] tmp = null;
				try {
					tmp = Storage.loadImageData(item.imageUrl);
				} catch (IOException e) { }
				  catch (RecordStoreException e) { }
				// A failed read is treated the same as a missing record.
				if (tmp == null) {
					// Download the image
					downloader.downloadImage(state, item, item.imageUrl);
					incrementCounter();
				} else {
					item.image = Image.createImage(tmp, 0, tmp.length);
				}
			} else {
				// Try to load the image as resource
				try {
					byte[] imageData = Storage.loadResourceData(item.imageUrl, "jar://" + item.imageUrl);
					item.imageUrl = "jar://" + item.imageUrl;
					item.image = Image.createImage(imageData, 0, imageData.length);
				} catch (Exception e) { }
			}
		}
		// Don't forget to load background image, again,
		// if available
		if (item.backgroundUrl != null && item.backgroundImage == null) {
			if (item.backgroundUrl.startsWith("http://") 
					|| item.backgroundUrl.startsWith("jar://")) {
				byte[] tmp = null;
				try {
					tmp = Storage.loadImageData(item.backgroundUrl);
				} catch (IOException e) { }
				  catch (RecordStoreException e) { }
				if (tmp == null) {
					downloader.downloadImage(state, item, item.backgroundUrl);
					incrementCounter();
				} else {
					item.backgroundImage = Image.createImage(tmp, 0, tmp.length);
				}
			} else {
				// Try to load the image as resource
				try {
					byte[] imageData = Storage.loadResourceData(item.backgroundUrl, "jar://" + item.backgroundUrl);
					item.backgroundUrl = "jar://" + item.backgroundUrl;
					item.backgroundImage = Image.createImage(imageData, 0, imageData.length);
				} catch (Exception e) { }
			}
		}
	}
	/**
	 * Synchronized so increments and decrements from different threads are not lost.
	 */
	private synchronized void incrementCounter() {
		pendingDownloads++;
	}
	private synchronized void decrementCounter() {
		pendingDownloads--;
	}

	/**
	 * The downloaded address is matched against the image address first, then the background
	 * address, to choose the slot to fill. A failure to store the data is ignored and the download
	 * still counts as received.
	 */
	public final void onImageDownloaded(final VisualItem item, final String image, final byte[] data) {
		if (item.imageUrl != null && item.imageUrl.equals(image)) {
			item.image = Image.createImage(data, 0, data.length);
		} else if (item.backgroundUrl != null && item.backgroundUrl.equals(image)) {
			item.backgroundImage = Image.createImage(data, 0, data.length);
		}
		// Image has been downloaded, try to store it in DB
		try {
			Storage.storeImage(image, data);
		} catch (RecordStoreException e) {

		} catch (IOException e) {

		}
		decrementCounter();
		// Inside loadPendingImages the merge is left to that method, which checks the count when
		// its loop ends.
		if (pendingDownloads == 0 && !updatingItems) {
			processPendingState();
		}
	}
	/**
	 * Lowers the count and, like onImageDownloaded, merges the pending state after the last
	 * download; verifyPendingItems then drops the items whose image failed.
	 */
	public final void onDownloadError() {
		decrementCounter();
		if (pendingDownloads == 0 && !updatingItems) {
			processPendingState();
		}
	}
	public final void openItem(final int index) {
		openItem(index, true);
	}
	/**
	 * Index -1 is the overlay strip and 0 or more is a list item. Mode 0 opens and mode 2 deletes
	 * an unlocked item. With showMessage, an item whose messageShown is false shows its message
	 * instead of launching. The state is saved in every case.
	 */
	public final void openItem(final int index, final boolean showMessage) {
		if (mainScreen.mode == 0) {
			if (index == -1 && state.overlay != null) {
				// The overlay strip has been selected
				state.overlay.registerOpen();
				final Strip strip = state.overlay.strip;
				final LaunchItem stripItem = strip.item;
				// Type 1 only opens the strip address. Types 0 and 2 also add the strip item to
				// the list. Any other type does nothing.
				if (strip.type != 0 && strip.type != 2) {
					if (strip.type == 1) {
						try {
							launcher.platformRequest(state.overlay.strip.url);
						} catch (Exception e) {
						}
					}
				} else {
					try {
						launcher.platformRequest(state.overlay.strip.url);
					} catch (Exception e) {
					}
					if (stripItem != null && !stripItem.forced) {
						final int pending = state.findDeletableApplication(stripItem);
						if (pending == -1) {
							// Application limit reached
							if (state.getItemCount() + state.getDeletableCount() == 25) {
								pendingItem = stripItem;
								showInstallPrompt();
							} else {
								addPendingItem();
							}
						} else {
							state.restoreDeletable(stripItem, pending);
						}
						repaintMain();
					}
				}
			} else if (index >= 0) {
				final LaunchItem item = state.getItem(index);
				if (item.url != null) {
					if (showMessage && !item.messageShown && item.message != null) {
						mainScreen.showAlert(item.message, 0);
					} else {
						try {
							item.registerLaunch();
							launcher.platformRequest(item.url);
						} catch (ConnectionNotFoundException e) {
						}
					}
				} else {
					// Items without a url are treated as applications, and their application is
					// cast to MidletInfo.
					final MidletInfo application = (MidletInfo)item.application;
					if (networkInfo.isInstalled(application.midletName, application.midletVendor)) {
						if (application.launchUrl != null) {
							if (showMessage && !item.messageShown && item.message != null) {
								mainScreen.showAlert(item.message, 0);
							} else {
								try {
									item.registerLaunch();
									launcher.platformRequest(application.launchUrl);
								} catch (ConnectionNotFoundException e) {
								} finally {
									// launchUrl is single-use: it is cleared after the attempt
									// whether or not it succeeded. Later opens then launch through
									// the platform.
									application.launchUrl = null;
								}
							}
						} else {
							try {
								item.registerLaunch();
								networkInfo.launch(application.midletName, application.midletVendor);
							} catch (Exception e) {
								// Launch failed, fall back to the download address
								if (application.downloadUrl != null) {
									if (showMessage && !item.messageShown && item.message != null) {
										mainScreen.showAlert(item.message, 0);
									} else {
										try {
											item.registerLaunch();
											launcher.platformRequest(application.downloadUrl);
										} catch (Exception ex) {
										}
									}
								}
							}
						}
					} else if (showMessage && !item.messageShown && item.message != null) {
						mainScreen.showAlert(item.message, 0);
					} else {
						try {
							item.registerLaunch();
							launcher.platformRequest(application.downloadUrl);
						} catch (ConnectionNotFoundException e) {
						}
					}
				}
			}
		} else if (mainScreen.mode == 2) {
			// Delete mode
			if (index >= 0 && !state.getItem(index).locked) {
				mainScreen.setMode(0);
				state.deleteItem(index);
				// An item held back by the application limit takes the freed place
				if (pendingItem != null) {
					addPendingItem();
				}
				repaintMain();
			}
		}
		saveStateAndRefresh();
	}
	/**
	 * True whenever an overlay exists, whatever its strip holds.
	 */
	public final boolean hasPendingAction() {
		if (state.overlay != null) {
			return true;
		}
		return false;
	}
	// Request execution of MENU item
	public final void onMenuAction() {
		mainScreen.commitSelection();
		// Action 0 opens the item without the message alert; action 1 enters delete mode.
		if (mainScreen.selectedAction == 0) {
			openItem(mainScreen.selectedIndex, false);
			return;
		}
		if (mainScreen.selectedAction == 1) {
			// Switch to delete mode
			mainScreen.setMode(2);
		}
	}
	
	// Delete pending status from state
	private void clearPendingItem() {
		// Does nothing without an overlay, so no save or repaint happens then.
		if (state.overlay != null) {
			state.overlay = null;
			cleanupShortcuts();
			saveStateAndRefresh();
			repaintMain();
		}
	}
	private void repaintMain() {
		if (mainScreen != null) {
			mainScreen.refresh();
			mainScreen.repaint();
		}
	}
	
	// Delete saved data
	public static void clearStoredData() {
		try {
			Storage.clearAll();
		} catch (Exception e) {
			
		}
	}
	
	// Check the input state and process the stored pending. Synchronized so that a download
	// ending while loadPendingImages ends cannot merge the same state twice.
	private synchronized void processPendingState() {
		boolean repaint = false;
		// Items with missing images are dropped first. The item list is replaced only when the
		// incoming state has items. Then launch addresses, the overlay and the config are merged
		// in that order.
		if (pendingState != null) {
			verifyPendingItems();
			// Replace the items when the pending state has some
			if (pendingState.getItemCount() != 0) {
				state.clearItems();
				state.setItems(pendingState.items);
				state.catalog = pendingState.catalog;
				repaint = true;
			}
			// Take over the not-deletable entries of a stored state; a server document has none
			for (int index1 = 0; index1 < pendingState.getDeletableCount(); index1++) {
				state.addDeletable(pendingState.getDeletable(index1));
			}
			// Update the launch addresses of the applications
			if (pendingState.getUpdatedApplicationCount() != 0) {
				for (int index1 = 0; index1 < pendingState.getUpdatedApplicationCount(); index1++) {
					ApplicationInfo updatedInfo = pendingState.getUpdatedApplication(index1);
					for (int index2 = 0; index2 < state.getItemCount(); index2++) {
						if (state.getItem(index2).application != null) {
							MidletInfo stateApplication = (MidletInfo)state.getItem(index2).application;
							if (stateApplication.equals(updatedInfo)) {
								stateApplication.launchUrl = updatedInfo.updatedUrl;
							}
						}
					}
				}
			}
			// An incoming overlay is taken only with status and flags both 0, and only when there
			// is no current overlay or both ids match ignoring case.
			if (pendingState.overlay != null && pendingState.overlay.status == 0 && pendingState.overlay.flags == 0 && (state.overlay == null || state.overlay.id.equalsIgnoreCase(pendingState.overlay.id))) {
				// A positive duration installs the incoming overlay. Otherwise the current overlay
				// is kept only if its strip carries an item of type 0 or 2, and is cleared in
				// every other case.
				if (pendingState.overlay.duration > 0) {
					// New overlay available
					state.overlay = pendingState.overlay;
					if (state.overlay.strip != null
						&& state.overlay.strip.item != null
						&& state.overlay.strip.item.application != null
						&& state.overlay.strip.type == 1) {
							LaunchItem pendingApplication = state.overlay.strip.item;
							if (networkInfo.isInstalled((MidletInfo)pendingApplication.application)) {
								pendingApplication.application.confirmed = true;
								pendingApplication.application.installed = true;
							}
							int pending = state.findDeletable(pendingApplication);
							if (state.overlay.strip.item.forced == false && pendingApplication.application.installed == false) {
								// Nothing to do
							} else if (pending != -1) {
								state.restoreDeletable(pendingApplication, pending);
							} else if (state.getItemCount() + state.getDeletableCount() == 25) {
								// Application limit reached
								pendingItem = pendingApplication;
								showInstallPrompt();
							} else {
								addPendingItem();
							}
					}
					// shownAt is stamped only while the main screen is visible. The timer's
					// timeout counts from this stamp and ignores zero.
					if (mainScreen != null && mainScreen.isShown() && state.overlay.shownAt == 0L) {
						state.overlay.shownAt = System.currentTimeMillis();
					}
					repaint = true;
				} else {
					// Check if the current overlay contains an application
					if (state.overlay != null
						&& state.overlay.strip != null
						&& state.overlay.strip.item != null
						&& (state.overlay.strip.type == 0
						|| state.overlay.strip.type == 2)) {
							LaunchItem pendingApplication = state.overlay.strip.item;
							final int pending = state.findDeletableApplication(pendingApplication);
							if (pending != -1) {
								state.restoreDeletable(pendingApplication, pending);
							} else if (state.overlay.strip.item.forced) {
								if (state.getItemCount() + state.getDeletableCount() == 25) {
									// Application limit reached
									pendingItem = pendingApplication;
									showInstallPrompt();
								} else {
									addPendingItem();
								}
							}
					} else {
						clearPendingItem();
					}
				}
			}
			if (pendingState.config != null) {
				// Keep the previous heartbeat interval
				int oldHeartbeatTime = 0;
				if (state.config != null) {
					oldHeartbeatTime = state.config.heartbeatInterval;
				}
				state.config = pendingState.config;
				// The old interval stays in effect for one more heartbeat, after which the timer
				// sets previousInterval to 0. Example: old 3600, new 600 gives the next heartbeat
				// after 3600 s, then every 600 s.
				if (oldHeartbeatTime > 0) {
					state.config.previousInterval = oldHeartbeatTime;
				}
				// reset is a Boolean object; null counts as false.
				if (state.config.reset != null && state.config.reset && state.config.resetData != null) {
					downloader.sendReset(state);
				}
			}
			saveStateAndRefresh();
			// Cleared after saving so the same state is never merged twice.
			pendingState = null;
			if (repaint) {
				repaintMain();
			}
		}
		if (firstRun) {
			startHeartbeatTimer();
			repaintMain();
		}
	}
	
	/**
	 * Roaming means the current MCC or MNC differs from the configured home pair. Without a config
	 * it is never roaming.
	 */
	private boolean isRoaming() {
		// Without a configuration we assume we are at home
		if (state.config != null) {
			final int currentMcc = networkInfo.getMcc();
			final int currentMnc = networkInfo.getMnc();
			if (state.config.homeMcc == currentMcc
				&& state.config.homeMnc == currentMnc) {
					return false;
			}
			return true;
		}
		return false;
	}

	// Called on Heartbeat events, checks if we're in network or in a valid roaming network
	private boolean isHeartbeatAllowed() {
		if (isRoaming()) {
			int currentMcc = networkInfo.getMcc();
			int currentMnc = networkInfo.getMnc();
			// Data roaming accepted
			if (state.config.dataRoamingAllowed != null
				&& state.config.dataRoamingAllowed
				&& networkInfo.getRoamingType() == 3) {
				return true;
			}
			// Voice roaming accepted
			if (state.config.voiceRoamingAllowed != null
				&& state.config.voiceRoamingAllowed
				&& networkInfo.getRoamingType() == 2) {
				return true;
			}
			// Otherwise the current network must match one accepted entry exactly on both MCC and
			// MNC. Outside roaming, heartbeats are always allowed.
			Vector accepted = state.config.networks;
			if (accepted.size() != 0) {
				// Look for the current network in the accepted list
				for (int index = 0; index < accepted.size(); index++) {
					Network filler = (Network)accepted.elementAt(index);
					if (filler.mcc == currentMcc && filler.mnc == currentMnc) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * The MIDlet is always ended after the request, even when the request fails.
	 */
	public final void openUrl(final Link template) {
		try {
			launcher.platformRequest(template.url);
		} catch (final ConnectionNotFoundException e) {
		} finally {
			launcher.notifyDestroyed();
		}
	}
	/**
	 * A missing record falls back to time zero, so the first tick sends a heartbeat. The execution
	 * counter is incremented and saved on every call, which happens once per timer start.
	 */
	private void loadHeartbeatTimes() {
		try {
			lastHeartbeatTimes = Storage.loadHeartbeatTimes();
			if (lastHeartbeatTimes == null) {
				lastHeartbeatTimes = new long[1];
				lastHeartbeatTimes[0] = 0;
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
		try {
			executionCounter = Storage.loadExecutionCounter();
			if (executionCounter == null) {
				executionCounter = new int[1];
				executionCounter[0] = 0;
			}
			executionCounter[0]++;
			Storage.saveExecutionCounter(executionCounter);
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
	}

	private void saveHeartbeatTimes() {
		try {
			Storage.saveHeartbeatTimes(lastHeartbeatTimes);
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
	}
	/**
	 * exit keeps stored data and saves the heartbeat time; exitApp wipes all stored data instead.
	 */
	public final void exit() {
		saveHeartbeatTimes();
		// Purge timer
		timer.cancel();
		// Exit
		launcher.notifyDestroyed();
	}
	public final void exitApp() {
		// Purge data
		clearStoredData();
		// Purge timer, which the first merge starts
		if (timer != null) {
			timer.cancel();
		}
		// Exit
		launcher.notifyDestroyed();
	}
	
	/**
	 * An overlay with an invalid strip is dropped whole. If only its item is invalid, just the
	 * item is dropped. An overlay without a strip is kept.
	 */
	private void verifyPendingItems() {
		if (pendingState.overlay != null && pendingState.overlay.strip != null) {
			if (!isValidItem(pendingState.overlay.strip)) {
				pendingState.overlay = null;
			} else if (pendingState.overlay.strip.item != null && !isValidItem(pendingState.overlay.strip.item)) {
				pendingState.overlay.strip.item = null;
			}
		}
		// Check items in installed list
		if (pendingState.getItemCount() > 0) {
			for (int index = 0; index < pendingState.getItemCount(); index++) {
				if (!isValidItem(pendingState.getItem(index))) {
					// Remove item
					pendingState.removeItem(index);
					// Decrement loop to get the same next pending items
					index--;
				}
			}
		}
	}
	
	/**
	 * An item is valid when every address it has comes with a loaded image. An item with no
	 * addresses is valid.
	 */
	private static boolean isValidItem(VisualItem item) {
		// An item is invalid when a referenced image has not been loaded
		if (item.imageUrl != null && item.image == null) {
			return false;
		}
		if (item.backgroundUrl != null && item.backgroundImage == null) {
			return false;
		}
		return true;
	}
	public static int[] getExecutionCounter() {
		return executionCounter;
	}
	private void startHeartbeatTimer() {
		// Load last execution time for heartbeat
		loadHeartbeatTimes();
		timer = new Timer();
		heartbeatTask = new HeartbeatTask(this, null);
		// The first tick comes after 1 s, then every 30 s at a fixed rate. A due heartbeat is
		// therefore sent up to 30 s late.
		timer.scheduleAtFixedRate(heartbeatTask, 1000, 30000);
		firstRun = false;
	}
	
	/**
	 * Row order matters: commandAction rewrites row 1. state.config must be non-null here.
	 */
	private void updateStatusList() {
		statusList.deleteAll();
		statusList.append("Memory: " + Long.toString(java.lang.Runtime.getRuntime().totalMemory()), null);
		statusList.append("Free: " + Long.toString(java.lang.Runtime.getRuntime().freeMemory()), null);
		statusList.append("---", null);
		statusList.append("HB interval: " + Integer.toString(state.config.heartbeatInterval), null);
		statusList.append("HB retries: " + Integer.toString(state.config.heartbeatRetries), null);
		statusList.append("HB ret-inter: " + Integer.toString(state.config.retryInterval), null);
		statusList.append("---", null);
		statusList.append("Home MNC: " + Integer.toString(state.config.homeMnc), null);
		statusList.append("Home MCC: " + Integer.toString(state.config.homeMcc), null);
		statusList.append("MNC: " + Integer.toString(networkInfo.getMnc()), null);
		statusList.append("MCC: " + Integer.toString(networkInfo.getMcc()), null);
		statusList.append("Roaming: " + new Boolean(isRoaming()).toString(), null);
		statusList.append("HeartBeat: " + new Boolean(isHeartbeatAllowed()).toString(), null);
	}
	/**
	 * Unlike clearPendingItem, this neither saves nor reconciles shortcuts.
	 */
	private void dropPendingItem() {
		state.overlay = null;
		repaintMain();
	}
	// Discard the downloaded images of an item
	private void removeCachedImages(VisualItem strip) {
		try {
			if (strip.imageUrl != null && strip.imageUrl.startsWith("http://")) {
				downloader.discardImage(strip.imageUrl);
			}
		} catch (Exception e) {
		}
		try {
			if (strip.backgroundUrl != null && strip.backgroundUrl.startsWith("http://")) {
				downloader.discardImage(strip.backgroundUrl);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * cleanRecords runs only after a successful save, so records are pruned against what was just
	 * stored.
	 */
	private void saveStateAndRefresh() {
		try {
			Storage.saveState(state);
			// Remove records no longer used by the state
			cleanRecords();
		} catch (RecordStoreException e) {

		}
	}
	/**
	 * A removable shortcut is removed when its application is not installed and it is not the
	 * overlay's item. A non-forced one that has a download address is removed only if it is also
	 * unconfirmed. A non-removable, non-forced shortcut whose application is gone moves to the
	 * deletable list. The second loop moves installed deletable entries back. After each removal
	 * the index is stepped back so the next element is not skipped.
	 */
	private void cleanupShortcuts() {
		boolean changeDone = false;
		// Now we check if shortcut items should be kept or not
		if (state.getItemCount() > 0) {
			for (int index1 = 0; index1 < state.items.size(); index1++) {
				LaunchItem item = state.getItem(index1);
				if (item.shortcut && item.application != null) {
					if (item.forced) {
						if (item.removable && !networkInfo.isInstalled((MidletInfo)item.application) && !isPendingItem(item)) {
								// Remove shortcut
								state.removeItem(index1);
								index1--;
								changeDone = true;
						}
					} else {
						if (item.removable) {
							// Without a download address only the installed state counts
							if (item.application.downloadUrl == null) {
								if (!networkInfo.isInstalled((MidletInfo)item.application) && !isPendingItem(item)) {
									// Remove shortcut
									state.removeItem(index1);
									index1--;
									changeDone = true;
								}
							} else if (!item.application.confirmed && !networkInfo.isInstalled((MidletInfo)item.application) && !isPendingItem(item)) {
									// Remove shortcut
									state.removeItem(index1);
									index1--;
									changeDone = true;
							}
						} else if (!networkInfo.isInstalled((MidletInfo)item.application)) {
							state.addDeletable(item);
							// Remove shortcut
							state.removeItem(index1);
							index1--;
							changeDone = true;
						}
					}
				}
			}
		}
		if (state.getDeletableCount() > 0) {
			// Installed applications go back from the deleted list to the items
			for (int index1 = 0; index1 < state.getDeletableCount(); index1++) {
				LaunchItem item = state.getDeletable(index1);
				if (item.application != null && networkInfo.isInstalled((MidletInfo)item.application)) {
					state.addItem(item);
					state.removeDeletable(index1);
					// We should decrement the index and start again
					index1--;
					changeDone = true;
				}
			}
		}
		if (changeDone) {
			saveStateAndRefresh();
			repaintMain();
		}
	}
	/**
	 * Matches the overlay's strip item by identity, or by equal application download address. An
	 * item without a download address matches only by identity.
	 */
	private boolean isPendingItem(LaunchItem item) {
		if (state.overlay != null
			&& state.overlay.strip != null
			&& state.overlay.strip.item != null) {
			if (state.overlay.strip.item == item) {
				return true;
			} else if (state.overlay.strip.item.application != null
				&& item.application != null) {
					MidletInfo pendingApplication = (MidletInfo)state.overlay.strip.item.application;
					MidletInfo itemApplication = (MidletInfo)item.application;
					if (itemApplication.downloadUrl != null && itemApplication.downloadUrl.equals(pendingApplication.downloadUrl)) {
						return true;
					}
			}
		}
		return false;
	}
	private void resetCounters() {
		if (state.overlay != null) {
			state.overlay.counter = 0;
		}
		if (state.getItemCount() != 0) {
			for (int index = 0; index < state.getItemCount(); index++) {
				state.getItem(index).counter = 0;
			}
		}
	}
	private void showInstallPrompt() {
		mainScreen.showAlert(limitText, 1);
	}
	/**
	 * A prompt-held item is added and then cleared. Otherwise the overlay's strip item is added.
	 * Both are marked as shortcuts, so cleanupShortcuts may remove them later.
	 */
	private void addPendingItem() {
		if (pendingItem != null) {
			pendingItem.shortcut = true;
			state.addItem(pendingItem);
			pendingItem = null;
		} else {
			state.overlay.strip.item.shortcut = true;
			state.addItem(state.overlay.strip.item);
		}
	}
	/**
	 * Every record the state does not use is deleted, followed by a garbage collection.
	 */
	private void cleanRecords() {
		final String[] records = Storage.listRecords();
		if (records != null) {
			// Delete the records not used by the state
			for (int index = 0; index < records.length; index++) {
				if (!state.usesRecord(records[index])) {
					try {
						Storage.deleteRecord(records[index]);
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Runtime.getRuntime().gc();
	}
	/**
	 * Versions are "major.minor" compared as numbers, not text. Stored "2.6" against current
	 * "2.10" gives minor 6 < 10, so data is cleared. An unparsable version keeps the data, while
	 * no stored version clears it. The current version is always written afterwards.
	 */
	private void checkVersion() {
		final String version = Storage.loadVersion();
		if (version != null) {
			// Clear stored data written by an older version
			try {
				final int major = Integer.parseInt(version.substring(0, version.indexOf(".")));
				final int minor = Integer.parseInt(version.substring(version.indexOf(".") + 1));
				final int majorCurrent = Integer.parseInt(launcher.VERSION.substring(0, launcher.VERSION.indexOf(".")));
				final int minorCurrent = Integer.parseInt(launcher.VERSION.substring(launcher.VERSION.indexOf(".") + 1));
				if (major < majorCurrent || major == majorCurrent && minor < minorCurrent) {
					clearStoredData();
				}
			} catch (Exception e) {
			}
		} else {
			// Unknown version in database
			clearStoredData();
		}
		try {
			Storage.saveVersion(launcher.VERSION);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Drops image references so the memory can be collected; reloadImages restores them from
	 * storage.
	 */
	private void clearImageMemory() {
		if (state != null) {
			try {
				if (state.getItemCount() > 0) {
					for (int index = 0; index < state.getItemCount(); index++) {
						final VisualItem item = state.getItem(index);
						item.image = null;
						item.backgroundImage = null;
					}
				}
				if (state.overlay != null) {
					final Overlay overlay = state.overlay;
					if (overlay.strip != null) {
						overlay.strip.image = null;
						overlay.strip.backgroundImage = null;
						if (overlay.strip.item != null) {
							overlay.strip.item.image = null;
							overlay.strip.item.backgroundImage = null;
						}
					}
				}
			} catch (Exception e) {
			}
			Runtime.getRuntime().gc();
		}
	}
	/**
	 * A background is reloaded only when the same item also has an imageUrl. The first exception
	 * stops the rest of the reload.
	 */
	private void reloadImages() {
		if (state != null) {
			try {
				if (state.getItemCount() > 0) {
					for (int index = 0; index < state.getItemCount(); index++) {
						final VisualItem item = state.getItem(index);
						if (item.imageUrl != null) {
							item.image = Storage.loadImage(item.imageUrl);
							if (item.backgroundUrl != null) {
								item.backgroundImage = Storage.loadImage(item.backgroundUrl);
							}
						}
					}
				}
				if (state.overlay != null) {
					final Overlay overlay = state.overlay;
					if (overlay.strip != null && overlay.strip.imageUrl != null) {
						overlay.strip.image = Storage.loadImage(overlay.strip.imageUrl);
						if (overlay.strip.backgroundUrl != null) {
							overlay.strip.backgroundImage = Storage.loadImage(overlay.strip.backgroundUrl);
						}
						if (overlay.strip.item != null && overlay.strip.item.imageUrl != null) {
							overlay.strip.item.image = Storage.loadImage(overlay.strip.item.imageUrl);
							if (overlay.strip.item.backgroundUrl != null) {
								overlay.strip.item.backgroundImage = Storage.loadImage(overlay.strip.item.backgroundUrl);
							}
						}
					}
				}
			} catch (Exception e) {
			}
			Runtime.getRuntime().gc();
		}
	}
	

    
    /**
     * These static accessors give the timer task access to private members.
     */
    public static State getState(final Controller c) {
        return c.state;
    }
    
    public static boolean checkHeartbeatAllowed(final Controller c) {
        return c.isHeartbeatAllowed();
    }
    
    public static long setCurrentTime(final Controller c, final long l) {
        return c.currentTime = l;
    }
    
    public static void clearPending(final Controller c) {
        c.clearPendingItem();
    }
    
    public static long getCurrentTime(final Controller c) {
        return c.currentTime;
    }
    
    public static long[] getHeartbeatTimes(final Controller c) {
        return c.lastHeartbeatTimes;
    }
    
    public static void processHeartbeatFor(final Controller c) {
        c.processHeartbeat();
    }
    
    public static Downloader getDownloader(final Controller c) {
        return c.downloader;
    }
    
    public static void saveState(final Controller c) {
        c.saveStateAndRefresh();
    }
}
