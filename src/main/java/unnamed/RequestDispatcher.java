package unnamed;

import com.lorvozo.globallauncher.Controller;

import java.util.Timer;
import java.util.TimerTask;

/** Queues network tasks, optionally after a delay, and passes
 * their results to the controller. */
public final class RequestDispatcher {

    private Controller controller;
    private TaskQueue queue;
    private Timer timer;

    public RequestDispatcher(Controller controller) {
        this.controller = controller;
        this.queue = new TaskQueue();
        this.timer = new Timer();
    }
    
    /** Posts the request's report data to the server. */
    public final void postReport(AppRequest request) {
    	queue.add(new ReportPoster(this, request));
    }

    /**
     * Fetches and parses a manifest and passes the parsed result back to the controller. */
    public final void fetchManifest(String url, AppRequest request) {
    	queue.add(new ManifestLoader(this, url, request));
    }

     /** Loads binary image, posts the result back to the controller. */
     public final void loadImage(AppRequest request, AppItem dest, String url) {
    	queue.add(new ImageLoader(this, request, dest, url));
     }

    /** Sends a GET request to the request's pending URL. */
    public final void downloadResource(AppRequest request) {
    	// This is the only task put with push; every other task goes in with add.
    	queue.push(new ResourceFetcher(this, request));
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
        controller.refresh();
    }
    
    public final void showPage(String url) {
        controller.showPage(url);
    }

    /**
     * Runs on the thread that is processing the loader task.
     */
    public final void imageLoaded(AppItem dest, String url, byte[] bytes) {
        controller.imageLoaded(dest, url, bytes);
    }

    public final void imageFailed(AppItem dest, String url, Exception e) {
        // The URL and exception are dropped, so the controller only learns that some image failed.
        controller.imageFailed();
    }

    /** Passes a parsed manifest to the controller. */
    public final void showManifest(AppRequest request) {
        // The value passed is the parsed handler result, not the request that started the fetch.
        controller.showManifest(request);
    }
}
