/*
 * Starts one server for every test class in the JVM, lazily in the first setUp, and keeps its
 * Session URL in the static shared. Each test gets a new HttpClient with its own CookieManager,
 * and so its own session, plus a fresh temporary folder that stands as the page's site and is sent
 * as the Referer of each post. post builds the form, call requires status 200 and trims the body,
 * and configure and packets build on call. console joins the outputs of all packets, and await
 * polls console until the text appears.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.Before;

import net.arnx.jsonic.JSON;

/**
 * A server started as Main.startServerCore starts it, a page's folder of files, and a client
 * with its own session that calls the servlets as that page would.
 */
public abstract class ServerTestCase {
	/** Prints its arguments, then each line of its input, then "end". */
	protected static final String ECHO = "public class Echo { public static void main(String[] args) throws Exception {\n"
		+ "System.out.println(\"args:\" + String.join(\",\", args));\n"
		+ "java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));\n"
		+ "for (String line; (line = in.readLine()) != null; ) System.out.println(\"echo:\" + line);\n"
		+ "System.out.println(\"end\"); } }\n";
	/**
	 * Configures a Java context whose only source is Echo.java, which the test writes with file
	 * first.
	 */
	protected static final String JAVA = "{\"class\": \"samples.java.JavaContext\", \"sources\": \"Echo.java\"}";

	/**
	 * Null until the first setUp; after that, every later test reuses the same server.
	 */
	private static String shared;
	protected String url;
	protected HttpClient client;
	protected Path site;

	@Before
	public void setUp() throws Exception {
		if (shared == null) {
			// Port 0 lets the server pick a free port, which is read back from its first
			// connector.
			Server server = Main.startServerCore(0, null, null);
			shared = String.format("http://localhost:%d/%s/Session/", server.getConnectors()[0].getLocalPort(), Main.contextName);
		}
		url = shared;
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Each test gets a new folder, so files from earlier tests are not seen.
		site = Files.createTempDirectory("site");
	}

	protected void file(String name, String text) throws Exception {
		Files.write(site.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Posts the pairs of names and values, with the page's folder as Referer. */
	protected HttpResponse<String> post(String servlet, Object... params) throws Exception {
		StringBuilder form = new StringBuilder();
		// params alternate name and value, and only the values are URL-encoded: ("contextId", 3,
		// "args", "Echo a") gives "contextId=3&args=Echo+a". An odd count throws when it reads
		// params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1].toString(), StandardCharsets.UTF_8));
		}
		// The Referer is the folder's file: URI, which is how the server learns the page's folder.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + servlet)).header("Referer", site.toUri().toString())
			.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	protected String call(String servlet, Object... params) throws Exception {
		HttpResponse<String> response = post(servlet, params);
		// The body is the assertion message, so a failure shows the server's answer.
		assertEquals(response.body(), 200, response.statusCode());
		return response.body().trim();
	}

	protected int configure(String json, Object... params) throws Exception {
		// Puts "json" and its text ahead of the other pairs: configure(JAVA) posts json=… alone.
		Object[] all = new Object[params.length + 2];
		all[0] = "json";
		all[1] = json;
		System.arraycopy(params, 0, all, 2, params.length);
		return contextId(call("Configure", all));
	}

	protected static int contextId(String answer) {
		// Configure answers a JSON object, and its contextId is read as a Number of any width.
		return ((Number)JSON.<Map<String, Object>>decode(answer).get("contextId")).intValue();
	}

	protected List<HashMap<String, Object>> packets(Object... params) throws Exception {
		return JSON.decode(call("Read", params));
	}

	/** The outputs of every packet so far. */
	protected String console(int id) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Asks for the packets from index 0 with force set. Packets without an output, such as
		// status packets, add nothing.
		for (Map<String, Object> packet: packets("contextId", id, "index", 0, "force", true)) {
			sb.append(packet.get("output") == null ? "" : packet.get("output"));
		}
		return sb.toString();
	}

	/** Waits until the console shows the text, after the console shows the text before, if any. */
	protected String await(int id, String text) throws Exception {
		return await(id, "", text);
	}

	/**
	 * The text must occur after the end of the first occurrence of before. With before "Compiling
	 * Echo.java\n" found at 0, the search for text starts at index 20; with before "", from is 0.
	 * The method returns the whole console, tries for about 30 seconds, and then fails showing the
	 * console.
	 */
	protected String await(int id, String before, String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			String console = console(id);
			int from = console.indexOf(before);
			if (from >= 0 && console.indexOf(text, from + before.length()) >= 0) {
				return console;
			}
			Thread.sleep(100);
		}
		fail("no " + text + " in " + console(id));
		return null;
	}
}
