/*
 * WebSocket endpoint that attaches a browser connection to the request's current context. The
 * connection is accepted only when a context exists and the Origin header passes CheckURI. onOpen
 * wraps the socket in an IConnection and registers it with the context, and onClose unregisters
 * and closes it. An incoming JSON message may carry input for the program, a read request that is
 * answered over the same socket, and a command to run.
 */
package servlets;

import check.CheckURI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import net.arnx.jsonic.JSON;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

import util.AbstractContext;
import util.IConnection;
import util.IContext;

@WebServlet(
		name = "Connect", urlPatterns = { "/Session/Connect" },
		initParams = { @WebInitParam(name = "maxIdleTime", value="11400000") }) // idle up to 190 minutes

public class Connect extends WebSocketServlet {
	private static final long serialVersionUID = 1L;

	public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
		// 認証
		final IContext context = AbstractContext.getCurrentContext(request);

		// Returning no WebSocket makes the servlet refuse the connection, both here and when the
		// origin check fails.
		if (context == null) {
			return null;
		}

		String origin = request.getHeader("Origin");
		try {
			CheckURI.checkURI(origin);
		} catch (IOException e) {
			return null;
		}

		return new WebSocket.OnTextMessage() {
			IConnection out;

			@Override
			public void onOpen(final Connection conn) {
				out = new IConnection() {
					// Holds text that could not be sent while the socket was closed; it is
					// prepended to the next message sent once the socket is open, and close
					// flushes it.
					private String str = "";

					@Override
					public void send (ArrayList<HashMap<String, Object>> json) throws IOException {
						// Each batch is one JSON array followed by CRLF, so buffered batches
						// arrive as several lines in one message.
						String tmp = JSON.encode(json) + "\r\n";
						if (conn.isOpen()) {
							conn.sendMessage(str + tmp);
							str = "";
						} else {
							str = str + tmp;
						}
					}

					@Override
					public void send (HashMap<String, Object> json) throws IOException {
						// A single object is sent as a one-element array, so clients always
						// receive arrays.
						ArrayList<HashMap<String, Object>> sent = new ArrayList<HashMap<String, Object>>(); 
						sent.add(json);
						send(sent);
					}

					@Override
					public void close () throws IOException {
						if (conn.isOpen()) {
							if (str.length() > 0) {
								conn.sendMessage(str);
							}
							conn.disconnect();
						}
					}

					@Override
					public boolean isOpen () {
						return conn.isOpen();
					}
				};

				context.connect(out);
			}

			@Override
			public void onClose(int closeCode, String message) {
				// The connection is unregistered from the context first and then closed; errors
				// while closing are ignored.
				context.disconnect(out);

				try {
					out.close();
				} catch (IOException e) {
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onMessage(String message) {
				// The three keys are handled independently and in this order: write, then read,
				// then run, so one message may do all three.
				HashMap<String, String> json = (HashMap<String, String>)JSON.decode(message);

				String input = json.get("write#message");
				if (input != null) {
					try {
						// A platform line separator is appended to the input before it reaches the
						// context.
						context.write(String.format("%s%n", input));
					} catch (IOException e) {
						// ignore this
					}
				}

				String pIndex = json.get("read#index");
				if (pIndex != null) {
					String pReset = (json != null) ? json.get("read#reset") : null;
					// Only the string "true", in any case, resets the context before reading from
					// the given index.
					boolean reset = (pReset != null && pReset.equalsIgnoreCase("true"));

					try {
						int index = Integer.parseInt(pIndex);

						if (reset) {
							// this will be hazardous if there are other clients
							context.reset();
						}
						ArrayList<HashMap<String, Object>> content = context.read(index);
						out.send(content);
					} catch (NumberFormatException e) {
						System.err.printf("Connect#onMessage: cannot parse index (%s)%n", pIndex);
					} catch (IOException e) {
						System.err.printf("Connect#onMessage: context.read() failed.%n");
					}
				}

				String args = json.get("run#args");
				if (args != null) {
					try {
						// The command string is split on runs of whitespace, so "java  Hello"
						// gives {"java", "Hello"}.
						context.run(args.split("\\s+"));
					} catch (IOException e) {
						System.err.printf("Connect#onMessage: context.run(%s) failed.%n", args);
						e.printStackTrace();
					}
				}
			}

		};
	}
}
