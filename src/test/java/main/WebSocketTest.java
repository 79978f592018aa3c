/*
 * Opens WebSockets to the shared server's Connect and Exec servlets with the test's client, so
 * that they share its session cookie. Every text frame received is added to messages, and
 * awaitMessage polls their joined text for about 30 seconds. The tests check that Connect pushes
 * packets and takes JSON commands, that both servlets refuse a malformed Origin, and that Exec
 * carries a process's input and output.
 */
package main;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebSocketTest extends ServerTestCase {
	/**
	 * Written by the listener on the client's thread while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private List<String> messages = new CopyOnWriteArrayList<String>();

	private WebSocket open(String servlet, String origin) throws Exception {
		WebSocket.Builder builder = client.newWebSocketBuilder();
		if (origin != null) {
			builder.header("Origin", origin);
		}
		// The ws: URL is the HTTP URL with its scheme replaced.
		return builder.buildAsync(URI.create(url.replace("http:", "ws:") + servlet), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				messages.add(data.toString());
				// Asks for one more message; the Java WebSocket delivers a message only after such
				// a request.
				ws.request(1);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
	}

	private void awaitMessage(String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			// Joining the messages lets a text match even when it is split across frames.
			if (String.join("", messages).contains(text)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no " + text + " in " + messages);
	}

	@Test
	public void connectPushesPacketsAndTakesRunWriteAndRead() throws Exception {
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		WebSocket ws = open("Connect?contextId=" + id, "http://page.example:8080");
		// Each key names a command and its parameter, joined by "#".
		ws.sendText("{\"run#args\": \"Echo a b\"}", true).get();
		awaitMessage("args:a,b");
		ws.sendText("{\"write#message\": \"hi\"}", true).get();
		awaitMessage("echo:hi");

		// Clearing first means only the Read's answer is checked: a JSON array of packets from
		// index 0, which still holds the earlier echo output.
		messages.clear();
		ws.sendText("{\"read#index\": \"0\"}", true).get();
		awaitMessage("Compiling Echo.java");
		assertTrue(messages.toString(), messages.get(0).startsWith("[{") && messages.get(0).contains("echo:hi"));
		messages.clear();
		ws.sendText("{\"read#index\": \"0\", \"read#reset\": \"true\"}", true).get();
		awaitMessage("Compiling Echo.java");
		// After the reset, the earlier echo output is gone from the answer.
		assertTrue(!String.join("", messages).contains("echo:hi"));
	}

	@Test
	public void connectAndExecRefuseAMalformedOriginAndTakeNone() throws Exception {
		int id = configure("{\"class\": \"util.TrivialContext\"}");
		// Each of the three malformed origins is tried on both servlets, and each open must fail
		// with an ExecutionException from the future.
		for (String origin: new String[] { "http//page.example", "file:///page", "http://page example" }) {
			for (String servlet: new String[] { "Connect?", "Exec?args=Echo&" }) {
				try {
					open(servlet + "contextId=" + id, origin);
					fail(servlet + origin);
				} catch (ExecutionException e) {
					// refused
				}
			}
		}
		// A request with no Origin header is accepted and then closed normally.
		open("Connect?contextId=" + id, null).sendClose(WebSocket.NORMAL_CLOSURE, "").get();
	}

	@Test
	public void execCarriesTheInputAndOutputOfItsProcess() throws Exception {
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		// %20 makes the arguments "Echo z".
		WebSocket ws = open("Exec?contextId=" + id + "&args=Echo%20z", "http://page.example");
		awaitMessage("args:z");
		// On Exec, a plain text frame becomes the process's input.
		ws.sendText("abc\n", true).get();
		awaitMessage("echo:abc");
	}
}
