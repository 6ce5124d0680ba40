package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Makes HTTP calls with report data and passes 
 *the result, if any, back to the dispatcher. */
public final class ReportPoster implements Runnable {

    private Downloader dispatcher;
    private State request;
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;
    private String overrideUrl;
    /** Current attempt for processing this request 
     * (1_st try, 2_nd try and so on). */
    public int attempt = 1;
    
    public ReportPoster(Downloader dispatcher, State request) {
    	this(dispatcher, request, null);
    }

    private ReportPoster(Downloader dispatcher, State request, String url) {
        this.dispatcher       = dispatcher;
        this.request          = request;
        this.overrideUrl      = url;
    }

    private String url() {
        String ret;
        if (overrideUrl == null) {
            ret = request.access.baseUrl;
            if (!ret.endsWith("/")) ret += "/";
            // With path heartbeat, base S, appId app and VERSION 1.0, the url is
            // S/app/1.0/heartbeat.
            ret += request.access.appId + "/" + Launcher.VERSION + "/" + request.path;
        }
        else {
            ret = this.overrideUrl;
        }
        return ret;
    }
    
    public final void run() {

		try {
			connection = (HttpConnection) Connector.open(url());
			connection.setRequestProperty("User-Agent", 
                    Launcher.UAS_PREFIX + request.access.appId + "/" + Launcher.VERSION);
			// Send the report as POST
			connection.setRequestMethod(HttpConnection.POST);
			// Set the content type
			connection.setRequestProperty("Content-Type",
					"text/xml");
			//The value to be passed is serialized into an array of bytes
			byte[] body = request.toXml().getBytes();
			
			// The body must be written before getResponseCode, which sends the request and waits
			// for the reply.
			output = connection.openOutputStream();
			// Send the data
			output.write(body);

			int responseCode = connection.getResponseCode();
			switch(responseCode) {
				case HttpConnection.HTTP_OK:
				{
					input = connection.openInputStream();
					// Get an array of bytes from the stream
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] read = new byte[1024*4];
					int readLength;
					while ((readLength = input.read(read)) != -1) {
						baos.write(read, 0, readLength);
					}
					closeStreams();

					// An empty reply counts as success with nothing to do, and returning still
					// runs the finally block.
					if (baos.size() == 0) return;
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					InputStreamReader reader = new InputStreamReader(bais);
					XmlReader xmlReader = new XmlReader(reader);

					String various = new String(baos.toByteArray());
					if (various.startsWith("http://")) {
						String showUrl = xmlReader.readValue();
						dispatcher.showPage(showUrl);
					}
					else {
						dispatcher.refresh();
					}
					break;
				}
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_SEE_OTHER:
				case HttpConnection.HTTP_TEMP_REDIRECT:
				{
			        String loc = connection.getHeaderField("Location");
			        if (loc == null) throw new Exception("Error in redirect");
					// The override URL is used as is, with no appId, VERSION or path added.
					ReportPoster redirect = new ReportPoster(dispatcher, request, loc);
					dispatcher.enqueue(redirect);
					break;
				}
				case HttpConnection.HTTP_NOT_FOUND : break;
				default: {
			        scheduleRetry();
				}
			}
		} catch (Exception e) {
		    scheduleRetry();
		} finally {
			closeStreams();
		}
	}
    
	// true if task was scheduled, false if retry exceeded
    private boolean scheduleRetry() {
        // attempt starts at 1 here, so retryCount 3 allows attempts 1, 2 and 3, and with
        // retryCount 1 a failure is never retried.
        if (request.access != null && attempt < request.access.retryCount) {
    		// The retry is built without the override URL, so after a redirect it goes back to the
    		// URL built from access data.
    		ReportPoster retry = new ReportPoster(dispatcher, request);
            retry.attempt = this.attempt+1;
            dispatcher.enqueueDelayed(retry, request.access.delaySeconds * 1000);
            return true;
        }
        else
            return false;
    }
	
	private void closeStreams() {
		if (input != null) {
		    try {
		        input.close();
		        input = null;
		    } catch (Exception e) {}
		}

		if (output != null) {
			try {
				output.close();
				output = null;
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
