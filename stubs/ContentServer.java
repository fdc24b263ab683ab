// Stand-in for the app's content server and its sign-in (see README); not the real server.
package com.privator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's content server and its sign-in: serves the files of stubs/content/ over HTTP on
 * loopback with Last-Modified from each file's time, 404 for a missing file or a path outside the folder, and
 * 403 when a request's user and HMAC of its path do not match stubs/users.properties.
 * Start by hand: java stubs/ContentServer.java [port]
 */
public class ContentServer {

	/** Port of the app's setting content_server in src/main/res/values/strings.xml */
	public static final int PORT = 8089;

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	private final HttpServer server;
	private final Path folder;
	private final Properties users = new Properties();

	public ContentServer(File stubs, int port) throws IOException {
		folder = new File(stubs, "content").toPath().toAbsolutePath().normalize();
		try (InputStream in = new FileInputStream(new File(stubs, "users.properties"))) {
			users.load(in);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final String rawPath = exchange.getRequestURI().getRawPath().substring(1);
		final Path file = folder.resolve(URLDecoder.decode(rawPath, "UTF-8")).normalize();
		int status = 200;
		if (!signatureMatches(rawPath, exchange.getRequestURI().getRawQuery())) {
			status = 403;
		}
		else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			status = 404;
		}
		if (status != 200) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Last-Modified",
				HTTP_DATE.format(Instant.ofEpochMilli(file.toFile().lastModified())));
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	/** A request without a user is anonymous; one with a user needs the HMAC of its path keyed with the password */
	private boolean signatureMatches(String path, String query) throws IOException {
		final Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				final String[] keyValue = pair.split("=", 2);
				params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		final String user = params.get("user");
		if (user == null) {
			return true;
		}
		final String password = users.getProperty(user);
		if (password == null) {
			return false;
		}
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA256"));
			final StringBuilder hmac = new StringBuilder();
			for (byte b : mac.doFinal(path.getBytes("UTF-8"))) {
				hmac.append(String.format("%02x", b));
			}
			return hmac.toString().equals(params.get("hmac"));
		}
		catch (Exception e) {
			return false;
		}
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new ContentServer(new File("stubs"), port).start();
		System.out.println("Content server stand-in on http://localhost:" + port + "/");
	}

}
