/*
 * Serves as the MIDlet entry point. The constructor stores the static instance, reads the
 * MIDlet-Version property into VERSION, which the loaders put into request URLs and the User-Agent
 * header, and builds the Controller. startApp starts the controller and calls controller.autostart
 * once an autostart push registration is found. Any Throwable in construction or start goes to the
 * crash reporter.
 */
package com.lorvozo.globallauncher;

import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDlet;

import unnamed.CrashReporter;

public class Launcher extends MIDlet {
    public static final String KEY_MIDLET_VERSION = "MIDlet-Version";
    public static final String UAS_PREFIX = "bwb/IL/";

    public static String VERSION = "";
    public static Launcher instance;
    public static Controller controller;

    private int autostartState = 0; // not checked yet=0; autostart handled=1; autostart pending=2;

    public Launcher() {
        try {
            instance = this;
            VERSION = this.getAppProperty(KEY_MIDLET_VERSION);
            controller = new Controller(this);
        } catch(Throwable t) {
            reportFailure();
        }
    }

    public void startApp() {
        try {
            controller.start();
            // Look for an autostart push registration only on the first call
            if (autostartState == 0) {
                try {
                    String[] connections = PushRegistry.listConnections(true);
                    for (int i = 0; i < connections.length; ++i) {
                        if (connections[i].startsWith("autostart://")) {
                            autostartState = 2;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (autostartState == 2) {
                // The state is marked handled before the call, so autostart is not repeated even
                // if it throws.
                autostartState = 1;
                controller.autostart();
            }
        } catch(Throwable t) {
            reportFailure();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        controller.destroy();
    }

    private static void reportFailure() {
        try {
            CrashReporter.report();
        } catch(Throwable t) {}
    }
}
