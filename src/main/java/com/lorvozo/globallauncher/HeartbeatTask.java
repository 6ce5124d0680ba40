/*
 * Runs on the controller's timer and reaches its state only through Controller's static accessors.
 * Each run stamps the current time, then stops when there is no state or config, or clears the
 * overlay when the config asks for a reset. Otherwise it sends a heartbeat once the interval has
 * passed, then drops an overlay shown longer than its duration.
 */
package com.lorvozo.globallauncher;

import java.util.TimerTask;

import unnamed.Overlay;

// Periodic heartbeat and overlay timeout check
public final class HeartbeatTask extends TimerTask {
    private final Controller controller;
    
    public void run() {
        // An exception escaping run would end the Timer thread and all later runs, so every one is
        // swallowed.
        try {
            if (Controller.getState(this.controller) == null) {
                return;
            }
            Controller.setCurrentTime(this.controller, System.currentTimeMillis());
            if (Controller.getState(this.controller).config == null) {
                return;
            }
            if (Controller.getState(this.controller).config.reset != null && Controller.getState(this.controller).config.reset) {
                Controller.clearPending(this.controller);
                return;
            }
            this.checkHeartbeatInterval();
            this.checkOverlayTimeout();
        }
        catch (Exception ex) {}
    }
    
    private void checkHeartbeatInterval() {
        if (Controller.checkHeartbeatAllowed(this.controller) && Controller.getState(this.controller).config != null && Controller.getState(this.controller).config.heartbeatInterval > 0) {
            int interval = Controller.getState(this.controller).config.heartbeatInterval;
            // The interval kept from before the last config merge wins once, so the first
            // heartbeat after a change keeps the old spacing.
            if (Controller.getState(this.controller).config.previousInterval > 0) {
                interval = Controller.getState(this.controller).config.previousInterval;
            }
            // Intervals are seconds: with 3600, a heartbeat goes out once more than 3,600,000 ms
            // have passed since the stored time; a stored time of 0 fires at once.
            if (Controller.getCurrentTime(this.controller) - Controller.getHeartbeatTimes(this.controller)[0] > interval * 1000) {
                Controller.processHeartbeatFor(this.controller);
                Controller.getDownloader(this.controller).sendHeartbeat(Controller.getState(this.controller));
                Controller.getHeartbeatTimes(this.controller)[0] = Controller.getCurrentTime(this.controller);
                if (Controller.getState(this.controller).config.previousInterval > 0) {
                    Controller.getState(this.controller).config.previousInterval = 0;
                    Controller.saveState(this.controller);
                }
            }
        }
    }
    
    private void checkOverlayTimeout() {
        final Overlay overlay = Controller.getState(this.controller).overlay;
        if (overlay == null) {
            return;
        }
        final long shownAt = overlay.shownAt;
        // A shownAt of 0 means the overlay was never stamped as shown, so it cannot time out yet.
        if (shownAt != 0L && Controller.getCurrentTime(this.controller) - shownAt > Controller.getState(this.controller).overlay.duration * 1000) {
            Controller.clearPending(this.controller);
        }
    }
    
    private HeartbeatTask(final Controller controller) {
        this.controller = controller;
    }
    
    public HeartbeatTask(final Controller controller, final AccessTag parameter) {
        this(controller);
    }
}
