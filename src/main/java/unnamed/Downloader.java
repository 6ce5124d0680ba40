package unnamed;

import com.lorvozo.globallauncher.Controller;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.RecordStoreException;

/** Queues network tasks, optionally after a delay, and passes
 * their results to the controller. */
public final class Downloader {

    private String appId;
    private Controller controller;
    private TaskQueue queue;
    private Timer timer;

    public Downloader(String appId, Controller controller) {
        this.appId = appId;
        this.controller = controller;
        this.queue = new TaskQueue();
        this.timer = new Timer();
    }
    
    /** Posts the request's report data to the server. */
    public final void sendHeartbeat(State request) {
    	prepare(request).path = "heartbeat";
    	queue.add(new ReportPoster(this, request));
    }

    /**
     * Fetches and parses a manifest and passes the parsed result back to the controller. */
    public final void download(String url, State request) {
    	prepare(request);
    	queue.add(new ManifestLoader(this, url, request));
    }

     /** Loads binary image, posts the result back to the controller. */
     public final void downloadImage(State request, VisualItem dest, String url) {
    	prepare(request);
    	queue.add(new ImageLoader(this, request, dest, url));
     }

    /** Sends a GET request to the request's pending URL. */
    public final void sendReset(State request) {
    	prepare(request).access.pendingUrl = request.config.resetData;
    	// This is the only task put with push; every other task goes in with add.
    	queue.push(new ResourceFetcher(this, request));
    }

    /** Deletes the stored copy of a downloaded image. */
    public final void discardImage(String url) throws RecordStoreException {
        Storage.deleteRecord(url);
    }

    /**
     * Gives the state the access data that the loaders build their URLs and retries from.
     */
    private State prepare(State request) {
        AccessInfo access = new AccessInfo();
        access.appId = appId;
        if (request.config != null) {
            access.baseUrl = request.config.serverUrl;
            access.retryCount = request.config.heartbeatRetries;
            access.delaySeconds = request.config.retryInterval;
        }
        request.access = access;
        return request;
    }

    /** Use to add your runnable object as next task to process on request queue. */
    public final void enqueue(Runnable task) {
      queue.add(task);
    }

    /** Use to add your runnable object as next task to process except that 
     * it will be added after specified amount of time (for retries). */
    public final void enqueueDelayed(final Runnable task, long delay) {
        // The task joins the queue only when the delay has passed, so tasks added in the meantime
        // come first. A negative delay makes schedule throw IllegalArgumentException.
        timer.schedule(new TimerTask() {
            public void run() {
                queue.add(task);
            } }, delay);
    }

    public final void queueMessage(String text) {
    	queue.add(new Message(text));
    }

    public final void refresh() {
        controller.refreshScreen();
    }
    
    public final void showPage(String url) {
        controller.openUrl(new Link(url));
    }

    /**
     * Runs on the thread that is processing the loader task.
     */
    public final void imageLoaded(VisualItem dest, String url, byte[] bytes) {
        controller.onImageDownloaded(dest, url, bytes);
    }

    public final void imageFailed(VisualItem dest, String url, Exception e) {
        // The URL and exception are dropped, so the controller only learns that some image failed.
        controller.onDownloadError();
    }

    /** Passes a parsed manifest to the controller. */
    public final void showManifest(State request) {
        // The value passed is the parsed handler result, not the request that started the fetch.
        controller.setPendingState(request);
    }
}
