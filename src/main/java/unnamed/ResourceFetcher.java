/*
 * Sends one GET request to a URL taken from the request's access data and closes everything
 * afterwards. The response body is read to its end but not handed on, and every failure ends the
 * task silently with no retry.
 */
package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Sends a GET request to the pending URL of a request; the pending URL is consumed. */
public final class ResourceFetcher implements Runnable {

    private Downloader dispatcher;
    private State request;
    private HttpConnection connection;
    private InputStream input;
    private String url;

    public ResourceFetcher(Downloader dispatcher, State request)
    {
        this.dispatcher = dispatcher;
        this.request = request;
        // The pending URL is taken at construction and cleared on the request, so a later fetcher
        // built from the same request finds null. Downloader.sendReset fills it just before
        // queuing.
        this.url = request.access.pendingUrl;
        request.access.pendingUrl = null;
    }

    /** Use this URL to send GET request and obtain the resource. */
    public final void run() {
        try {
            // A null pending URL makes the task a no-op, and returning still runs the finally
            // cleanup.
            if (url == null) return;
            if (!url.endsWith("/")) url += "/";
            // The field itself is extended, so S becomes S/app/1.0 for appId app and VERSION 1.0.
            url += request.access.appId + "/" + Launcher.VERSION;
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestProperty("User-Agent", 
                    Launcher.UAS_PREFIX + request.access.appId + "/" + Launcher.VERSION);
            int responseCode = connection.getResponseCode();
            
            if (responseCode == HttpConnection.HTTP_OK) {
                input = connection.openInputStream();
                // Get an array of bytes from the stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] read = new byte[1024*4];
                int readLength;
                while ((readLength = input.read(read)) != -1) {
                    baos.write(read, 0, readLength);
                }
                cleanUp();
            }
        } catch(Exception e) {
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

  }
