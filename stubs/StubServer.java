/*
 * STAND-IN for the launcher's server, which cannot be had here. It is not the server: it serves
 * the files of the folder it is given, by request path, and nothing else.
 *
 * - GET path: the file folder/path, or 404 when there is none.
 * - POST path (the heartbeat): the body is kept as folder/path.<time>.xml; the answer is the file
 *   folder/path when there is one (the reply file), else an empty 200.
 * Absolute-form requests (GET http://host/path) are answered the same, so the MIDlet's fixed
 * hosts reach it through the JVM's http.proxyHost and http.proxyPort settings.
 *
 * Run: java stubs/StubServer.java FOLDER PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {
	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> answer(folder, exchange));
		server.start();
		System.out.println("Serving " + folder + " on port " + args[1]);
	}

	static void answer(Path folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = folder.resolve(path.substring(1));
		byte[] body = new byte[0];
		int status = 200;
		if (exchange.getRequestMethod().equals("POST")) {
			Path posted = Paths.get(file + "." + System.currentTimeMillis() + ".xml");
			Files.createDirectories(posted.getParent());
			Files.write(posted, exchange.getRequestBody().readAllBytes());
			System.out.println("kept " + posted);
		}
		if (Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
		} else if (!exchange.getRequestMethod().equals("POST")) {
			status = 404;
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
