/*
 * Downloads one image over HTTP as a queued task and reports the bytes or the failure back through
 * the Downloader. A 200 response is read fully into memory and passed to imageLoaded. A redirect
 * queues a fresh loader for the Location URL, and 404 reports failure at once. Any other status or
 * exception schedules a delayed copy with attempt+1 until the retry count from the request's
 * access data is used up, then reports failure.
 */
package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ImageLoader implements Runnable {

    private Downloader dispatcher;
    private String url;
    private VisualItem target;
    private State request;
    private HttpConnection connection;
    private InputStream input;
    private int attempt;

    public ImageLoader(Downloader dispatcher, State request, VisualItem dest, String url) {
        this.dispatcher = dispatcher;
        this.url = url;
        this.target = dest;
        this.request = request;
    }

    public final void run() {
        try {
            connection = (HttpConnection) Connector.open(url);
            try {
            	connection.setRequestProperty("User-Agent", 
                    Launcher.UAS_PREFIX + request.access.appId + "/" + Launcher.VERSION);
            } catch (Exception e) {
                // continue loading without the header
            }
            int responseCode = connection.getResponseCode();
            switch(responseCode) {
                case HttpConnection.HTTP_OK: {
                    input = connection.openInputStream();
                    // Get an array of bytes from the stream
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] read = new byte[1024*4];
					int readLength;
					while ((readLength = input.read(read)) != -1) {
						baos.write(read, 0, readLength);
					}
					// The stream and connection are released before the bytes are handed over.
					// Because cleanUp nulls the fields, the second cleanUp in the finally block
					// finds nothing to close.
					cleanUp();
                    dispatcher.imageLoaded(target, url, baos.toByteArray());
                    break;
                }
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT: {
                    String loc = connection.getHeaderField("Location");
                    if (loc == null) throw new Exception("Error in redirect");
                    // The redirect task starts again at attempt 0, so earlier tries do not count
                    // against its retries.
                    ImageLoader redirect = new ImageLoader(dispatcher, request, target, loc);
                    dispatcher.enqueue(redirect);
                    break; // break this task and do next job
                }
                // 404 ends the task with no retry, as a failure.
                case HttpConnection.HTTP_NOT_FOUND: dispatcher.imageFailed(target, url, null); break;
                default: {
                    // When retries are used up, the thrown exception reaches the catch below. Its
                    // retry() fails again for the same attempt, so imageFailed is called with this
                    // exception.
                    if (!retry())
                        throw new Exception("Server error");
                }
            }
        } catch (Exception e) {
            if (!retry())
            	dispatcher.imageFailed(target, url, e);
        } finally {
            cleanUp();
        }
    }
    
    private void cleanUp() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception e) {}
        }

        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Exception e) {}
        }
        Runtime.getRuntime().gc();
    }
    
    private boolean retry() {
        // attempt starts at 0, so retryCount 2 allows attempts 0, 1 and 2. A delaySeconds of 5
        // delays each retry by 5000 ms.
        if (request.access != null && attempt < request.access.retryCount) {
            ImageLoader retry = new ImageLoader(dispatcher, request, target, url);
            retry.attempt = this.attempt+1;
            dispatcher.enqueueDelayed(retry, request.access.delaySeconds * 1000);
            return true;
        }
        else
            return false;
    }
}
