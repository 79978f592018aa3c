package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class ContextServletsTest extends ServerTestCase {

	private byte[] view(int id, String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + "View?contextId=" + id + "&path=" + path)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	@Test
	public void configureDownloadsTheFilesWritesThePolicyAndStartsTheContext() throws Exception {
		file("a.txt", "text a");
		file("data.bin", "\u0001\u0002");
		file("lib.jar", "jar bytes");
		file("conf.json", "{\"class\": \"util.TrivialContext\", \"sources\": \"a.txt\", \"jars\": \"lib.jar\"}");
		int id = contextId(call("Configure", "config", site.resolve("conf.json").toUri(), "config.hiddens", "data.bin"));

		assertEquals("{\"a.txt\": \"text a\"}", call("Load", "contextId", id));
		assertEquals("text a", call("Load", "contextId", id, "path", "a.txt"));
		assertArrayEquals(new byte[] { 1, 2 }, view(id, "data.bin"));
		assertEquals("jar bytes", new String(view(id, "lib.jar")));
		assertTrue(new String(view(id, "WappenLite.policy")).startsWith("grant {"));
		assertTrue(call("GetStatus", "contextId", id).matches(".*\"running\":false.*\"account\":\"anonymous\".*|.*\"account\":\"anonymous\".*\"running\":false.*"));
	}

	@Test
	public void requestsWithoutAConfigOrAContextAreRefused() throws Exception {
		assertEquals(400, post("Configure").statusCode());
		assertEquals(500, post("Read", "contextId", 99, "index", 0).statusCode());
		assertEquals(400, post("Save", "edit:a.txt", "A").statusCode());
	}

	@Test
	public void configureAgainWithItsIdReconfiguresTheSameContext() throws Exception {
		file("a.txt", "first");
		file("b.txt", "second");
		int id = configure("{\"class\": \"util.TrivialContext\", \"sources\": \"a.txt\"}");
		assertEquals(id, configure("{\"class\": \"util.TrivialContext\", \"sources\": \"b.txt\"}", "contextId", id));
		assertEquals("{\"b.txt\": \"second\"}", call("Load", "contextId", id));
	}

	@Test
	public void saveWritesEditedFilesOfBothForms() throws Exception {
		int id = configure("{\"class\": \"util.TrivialContext\"}");
		assertEquals("\"Compilation Succeeded 2.\"", call("Save", "contextId", id, "edit:a.txt", "A", "save", "{\"dir/b.txt\": \"B\"}"));
		assertEquals("A", call("Load", "contextId", id, "path", "a.txt"));
		assertEquals("B", call("Load", "contextId", id, "path", "dir/b.txt"));
	}

	@Test
	public void runPutsTheOutputInTheBufferOrAnswersItGivenInput() throws Exception {
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		assertEquals("{}", call("Run", "contextId", id, "args", "Echo x y"));
		await(id, "args:x,y");

		String answer = call("Run", "contextId", id, "args", "Echo", "input", "line1\nline2");
		assertTrue(answer, answer.contains("args:\necho:line1\necho:line2\nend"));
		assertTrue(answer, answer.contains("<span class='stderr'>"));
	}

	@Test
	public void pathsThatLeaveTheWorkingDirectoryAreRefused() throws Exception {
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		assertEquals(500, post("Run", "contextId", id, "args", "Echo", "dir", "..").statusCode());
		assertEquals(500, post("Save", "contextId", id, "edit:../x.txt", "x").statusCode());
		assertEquals(403, post("View", "contextId", id, "path", "../x.txt").statusCode());
		assertTrue(call("GetStatus", "contextId", id).matches(".*\"running\":false.*\"account\":\"anonymous\".*|.*\"account\":\"anonymous\".*\"running\":false.*"));
	}

	@Test
	public void readByIndexAndBySerialWaitsUnlessForced() throws Exception {
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		call("Run", "contextId", id, "args", "Echo");
		String console = await(id, "args:");
		int index = console.indexOf("args:");

		List<HashMap<String, Object>> read = packets("contextId", id, "index", index + 2, "length", 1, "force", true);
		assertEquals(1, read.size());
		assertTrue(read.get(0).get("output").toString().startsWith("args:"));
		List<HashMap<String, Object>> received = packets("contextId", id, "serial", 1, "num", 2, "force", true);
		assertEquals(2, received.size());
		assertEquals(1, ((Number)received.get(0).get("serial")).intValue());

		CompletableFuture<HttpResponse<String>> waiting = CompletableFuture.supplyAsync(() -> {
			try {
				return post("Read", "contextId", id, "index", console.length());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.sleep(500);
		assertTrue(!waiting.isDone());
		call("Write", "contextId", id, "message", "late");
		assertTrue(waiting.get().body().contains("echo:late"));

		read = packets("contextId", id, "index", 0, "force", true, "reset", true);
		assertTrue(read.toString(), !read.toString().contains("echo:late"));
		await(id, "Compiling Echo.java");
	}

	@Test
	public void writeSendsMessagesEndOfFileAbortAndPackets() throws Exception {
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		call("Run", "contextId", id, "args", "Echo");
		await(id, "args:");
		assertEquals("{}", call("Write", "contextId", id, "message", "hi"));
		await(id, "echo:hi");
		assertEquals("{}", call("Write", "contextId", id, "eof", "true"));
		await(id, "echo:hi\nend");

		call("Run", "contextId", id, "args", "Echo again");
		String console = await(id, "args:again");
		assertEquals("{}", call("Write", "contextId", id, "abort", "yes"));
		await(id, "args:again", "WappenJava&gt;");
		assertTrue(!console(id).substring(console.length()).contains("end"));

		String packet = call("Write", "contextId", id, "param", "{\"kind\": \"update\", \"update\": \"a.txt\"}");
		assertTrue(packet, packet.contains("\"update\":\"a.txt\""));
		assertTrue(call("Read", "contextId", id, "index", 0, "force", true).contains("\"update\":\"a.txt\""));
	}

	@Test
	public void viewAndUploadGiveTheOutputFile() throws Exception {
		file("Echo.java", ECHO);
		file("a.html", "<p>&amp;</textarea></script>");
		int id = configure(JAVA, "config.sources", "Echo.java a.html", "config.output", "out.txt", "config.upload", "http://upload.example/");
		call("Run", "contextId", id, "args", "Echo <b>");
		await(id, "args:");
		call("Write", "contextId", id, "eof", "true");
		await(id, "end\n", "WappenJava&gt;");
		assertTrue(call("Read", "contextId", id, "index", 0, "force", true).contains("\"update\":\"out.txt\""));

		HttpResponse<String> view = post("View", "contextId", id, "path", "out.txt");
		assertEquals("text/plain; charset = UTF-8", view.headers().firstValue("Content-Type").get());
		assertEquals("args:<b>\nend\n", view.body());

		String page = call("Upload", "contextId", id);
		assertTrue(page, page.contains("var sources = {\"Echo.java\": \"public class Echo {"));
		String target = Base64.getEncoder().encodeToString("args:<b>\nend\n".getBytes());
		assertTrue(page, page.contains("var targets = {\"out.txt\": \"" + target + "\"};"));
		assertTrue(page, page.contains("<form action='http://upload.example/' method='post'>"));
		// the page's script writes each text as text, and no text ends the script
		assertTrue(page, page.contains("\"a.html\": \"\\u003Cp>&amp;\\u003C/textarea>\\u003C/script>\"") && page.contains("writeln(h(sources[path]))"));
	}

	@Test
	public void loginStartsTheContextUnderTheAccount() throws Exception {
		String json = "{\"class\": \"util.TrivialContext\"}";
		int id = contextId(call("Login", "json", json, "account", "alice", "passwd", "secret"));
		assertTrue(call("GetStatus", "contextId", id).contains("\"account\":\"alice\""));

		String referer = "http://page.example/p?a=1&b=2";
		HttpResponse<String> redirect = post("Login", "json", json, "account", "bob", "url", url + "GetStatus", "referer", referer);
		assertEquals(302, redirect.statusCode());
		assertEquals(url + "GetStatus?referer=" + URLEncoder.encode(referer, StandardCharsets.UTF_8) + "&contextId=" + (id + 1), redirect.headers().firstValue("Location").get());
		assertEquals(400, post("Login", "json", json, "account", "bob", "url", "http://page.example/p").statusCode());
	}
}
