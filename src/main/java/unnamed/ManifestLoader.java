/*
 * Fetches the configuration manifest for the app and hands the parsed result to the Downloader,
 * which passes it to the controller. The request URL is the base URL followed by appId and
 * VERSION. A 200 body is buffered, parsed with a SAX ConfigXmlHandler, and its parsed state is
 * sent to showManifest. Redirects queue a new loader for the Location URL and 404 ends the task
 * quietly. Other statuses or exceptions schedule a delayed retry, and once retries are used up
 * nothing is reported.
 */
package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.parsers.SAXParser;

public final class ManifestLoader implements Runnable {

    private Downloader dispatcher;
    private State request;
    private String url;
    private HttpConnection connection;
    private InputStream input;
    /**
     * Starts at 0 and retry() uses <, so retryCount 2 allows attempts 0 to 2: three tries in all.
     */
    private int attempt;

    public ManifestLoader(Downloader dispatcher, String url, State request) {
        this.dispatcher = dispatcher;
        this.url = url;
        this.request = request;
    }

	public final void run() {
		try {
            // The base url stays unchanged so that a retry builds the same request url
            String requestUrl = url;
            if (!requestUrl.endsWith("/")) requestUrl += "/";
            // A url of S without a trailing slash, with appId app and VERSION 1.0, gives
            // S/app/1.0.
            requestUrl += request.access.appId + "/" + Launcher.VERSION;
            connection = (HttpConnection) Connector.open(requestUrl);
            connection.setRequestProperty("User-Agent", 
            	Launcher.UAS_PREFIX + request.access.appId + "/" + Launcher.VERSION);
			int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpConnection.HTTP_OK: {
					input = connection.openInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] read = new byte[1024*4];
					int readLength;
					while ((readLength = input.read(read)) != -1) {
		            	baos.write(read, 0, readLength);
					}
					// Streams are released before parsing, and the nulled fields make the finally
					// call a no-op.
					cleanUp();
		            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					SAXParser p = SaxFactory.newParser();
					ConfigXmlHandler h = new ConfigXmlHandler();
					// A parse failure throws into the catch and is retried like a network error.
					p.parse(bais, h);
					dispatcher.showManifest(h.m_ConfigParsed);
					break;
				}
				case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT: {
			        String loc = connection.getHeaderField("Location");
			        if (loc == null) throw new Exception("Error in redirect");
	                // The redirect keeps the same request but restarts at attempt 0. Its Location
	                // URL also gets appId and VERSION appended when it runs.
	                ManifestLoader redirect = new ManifestLoader(dispatcher, loc, request);
					dispatcher.enqueue(redirect);
					break; // break this task and do next job
				}
				case HttpConnection.HTTP_NOT_FOUND : break;
				default: {
		            retry();
				}
			}
		} catch (Exception e) {
            retry();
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
        if (request.access != null && attempt < request.access.retryCount) {
        	ManifestLoader retry = new ManifestLoader(dispatcher, url, request);
            retry.attempt = this.attempt+1;
            dispatcher.enqueueDelayed(retry, request.access.delaySeconds * 1000);
            return true;
        }
        else
            return false;
	}
}
