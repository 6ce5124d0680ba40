package unnamed;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator as the host does, with the jad's properties, and keeps the
 * URLs it asks the device to handle. Server is an HTTP server on this machine for its downloads.
 */
public class Emulator {
	static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	static {
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> {
			if (text != null && text.startsWith(REQUEST)) {
				requests.add(text.substring(REQUEST.length()));
			}
		});
	}

	/** Starts a new MIDlet; rms "memory" starts with empty record stores, "file" keeps them. */
	static Controller start(String rms) {
		return start(rms, "globallauncher.jad");
	}

	static Controller start(String rms, String jad) {
		if (Launcher.controller != null) {
			Launcher.instance.destroyApp(true);
			Launcher.instance.notifyDestroyed();
			Launcher.controller = null;
		}
		requests.clear();
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
				"com.lorvozo.globallauncher.Launcher", "--propertiesjad", jad });
		return Launcher.controller;
	}

	static Displayable current() {
		return Display.getDisplay(Launcher.instance).getCurrent();
	}

	/** Waits for the screen of the given class to be current, since setCurrent takes effect later. */
	static Displayable current(Class<?> screen) throws InterruptedException {
		waitFor(() -> screen.isInstance(current()));
		return current();
	}

	static MainScreen mainScreen() throws InterruptedException {
		return (MainScreen)current(MainScreen.class);
	}

	static void press(int gameAction) throws InterruptedException {
		mainScreen().keyPressed(mainScreen().getKeyCode(gameAction));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Serves the document and downloads it as the program does, until its configuration is merged. */
	static void load(Server server, String xml) throws Exception {
		String path = "/doc" + server.received.size();
		server.reply(path + "/SEMW910i/2.7", 200, xml);
		Object before = Launcher.controller.state.config;
		Launcher.controller.startDownload(server.url(path));
		waitFor(() -> Launcher.controller.state.config != before);
		Thread.sleep(200);
	}

	/** An instantlauncher document: a configuration whose server is the given one, then body. */
	static String document(Server server, String configuration, String body) {
		return "<instantlauncher><configuration heartbeaturl='" + server.url("/hb") + "'"
				+ " numretries='0' retryinterval='0' " + configuration + "/>" + body + "</instantlauncher>";
	}

	static State parse(String xml) throws Exception {
		ConfigXmlHandler handler = new ConfigXmlHandler();
		SaxFactory.newParser().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		return handler.m_ConfigParsed;
	}

	static byte[] png(int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A test with a new MIDlet and a new Server for each case. */
	public abstract static class WithServer {
		Server server;
		Controller controller;

		@Before
		public void start() throws Exception {
			server = new Server();
			controller = Emulator.start("memory");
		}

		@After
		public void stop() {
			server.close();
		}
	}

	/**
	 * Answers each path with the replies put for it in turn, the last one again and again, and
	 * 404 where none is put. A 3xx reply's body is its Location. Keeps what it is sent.
	 */
	static class Server implements AutoCloseable {
		final HttpServer http;
		final Map<String, LinkedList<Object[]>> replies = new ConcurrentHashMap<>();
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		Server() throws IOException {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				received.add(exchange.getRequestMethod() + " " + path + " "
						+ new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
				LinkedList<Object[]> answers = replies.get(path);
				Object[] answer = answers == null ? new Object[] { 404, new byte[0] }
						: answers.size() > 1 ? answers.removeFirst() : answers.getFirst();
				int status = (Integer)answer[0];
				byte[] body = (byte[])answer[1];
				if (status / 100 == 3) {
					exchange.getResponseHeaders().add("Location", url(new String(body, StandardCharsets.UTF_8)));
					body = new byte[0];
				}
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			http.start();
		}

		void reply(String path, int status, Object body) {
			replies.computeIfAbsent(path, p -> new LinkedList<>()).add(new Object[] { status,
					body instanceof byte[] ? body : String.valueOf(body).getBytes(StandardCharsets.UTF_8) });
		}

		String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public void close() {
			http.stop(0);
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
