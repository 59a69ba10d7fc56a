/*
 * Stand-in for the portal's enrolment API at https://portal.example:18045/api/1/, which can't be
 * had here. It does the enrolment work itself: the accounts that may enrol are in accounts.csv
 * beside it, a device's enrolment is kept for as long as the server runs, and each reply is XML
 * with no whitespace between tags, read by the app by position: cv, status, message, then on
 * success et, description and company. It serves with the key store that the build makes in
 * target/, whose certificate names portal.example; the tests' hosts file (stubs/hosts) points that
 * name at this machine. By hand, after a build: java stubs/portal/PortalServer.java
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer implements HttpHandler {

	public static final int PORT = 18045;
	static final String KEY_STORE = "target/portal.p12";
	static final char[] PASSWORD = "remoteswitch".toCharArray();
	static final String ACCOUNTS = "stubs/portal/accounts.csv";

	/** User id to {enrolment PIN, company}. */
	private final Map<String, String[]> accounts = new HashMap<>();
	/** "uid/dn" to {hwhash, new PIN} of each enrolled device. */
	private final Map<String, String[]> enrolments = new ConcurrentHashMap<>();

	public PortalServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get(ACCOUNTS))) {
			String[] account = line.split(",");
			if (!line.startsWith("#") && account.length == 3) {
				accounts.put(account[0].trim(), new String[] {account[1].trim(), account[2].trim()});
			}
		}
	}

	public static void main(String[] args) throws Exception {
		listen(new PortalServer());
		System.out.println("Enrolment API stand-in at https://portal.example:" + PORT + "/api/1/");
	}

	/** Serves the handler over HTTPS on this machine's loopback address at PORT. */
	public static HttpsServer listen(HttpHandler handler) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			store.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/api/1/", handler);
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		byte[] reply = reply(form).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private String reply(Map<String, String> form) {
		if (!"authenrol".equals(form.get("c"))) {
			return xml("400", "Unknown command");
		}
		for (String name : new String[] {"uid", "dn", "hwhash", "authpin", "newpin"}) {
			if (form.getOrDefault(name, "").isEmpty()) {
				return xml("400", "Missing " + name);
			}
		}
		String uid = form.get("uid");
		String dn = form.get("dn");
		String newpin = form.get("newpin");
		String[] account = accounts.get(uid);
		if (account == null) {
			return xml("404", "Unknown user ID");
		}
		if (!account[0].equals(form.get("authpin"))) {
			return xml("401", "Wrong enrolment PIN");
		}
		if (newpin.length() < 4 || newpin.length() > 20) {
			return xml("400", "The new PIN must be 4 to 20 characters long");
		}
		enrolments.put(uid + "/" + dn, new String[] {form.get("hwhash"), newpin});
		return xml("200", "Device enrolled", token(uid + "/" + dn + "/" + form.get("hwhash")),
				dn + " for user " + uid, account[1]);
	}

	/** The enrolment token: the first 32 hex digits of the SHA-256 of the device's identity. */
	private static String token(String device) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.substring(0, 32);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String xml(String status, String message, String... enrolment) {
		StringBuilder xml = new StringBuilder("<enrolment><cv>1</cv><status>" + status + "</status><message>" + escape(message) + "</message>");
		String[] names = {"et", "description", "company"};
		for (int i = 0; i < enrolment.length; i++) {
			xml.append('<').append(names[i]).append('>').append(escape(enrolment[i])).append("</").append(names[i]).append('>');
		}
		return xml.append("</enrolment>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
