/*
 * WebSocket endpoint that starts a process through the current context and bridges it to the
 * socket. The args parameter, split on whitespace, becomes the command, which runs in the optional
 * dir, and the process is recorded in the session through Run. Once the socket opens, two threads
 * forward the process's stdout and stderr as text messages. A third thread waits for exit, removes
 * the process record, waits for both forwarders and then disconnects the socket. Client messages
 * are written to the process's stdin as UTF-8, and closing the socket closes that stdin.
 */
package servlets;

import check.CheckURI;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

import util.AbstractContext;
import util.IContext;

@WebServlet(
		name = "Exec", urlPatterns = { "/Session/Exec" },
		initParams = { @WebInitParam(name = "maxIdleTime", value="11400000") }) // idle up to 190 minutes

public class Exec extends WebSocketServlet {
	private static final long serialVersionUID = 1L;

	public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
		HttpSession session = request.getSession();
		String args = request.getParameter("args");
		String dir = request.getParameter("dir");

		String[] argv = args.split("\\s+");

		IContext context = AbstractContext.getCurrentContext(request);
		if (context == null) {
			return null;
		}

		try {
			CheckURI.checkURI(request.getHeader("Origin"));
		} catch (IOException e) {
			return null;
		}

		final Process p;
		try {
			// Without dir the context chooses the working directory; with dir it receives an empty
			// environment array and that path.
			p = (dir == null) ? context.exec(argv) : context.exec(argv, new String[0], Paths.get(dir));
		} catch (IOException e) {
			System.err.printf("Exec: context.run(%s) failed.%n", args);
			return null;
		}

		// A null process is handled like a launch failure and refuses the connection.
		if (p == null) {
			System.err.printf("Exec: context.run(%s) failed.%n", args);
			return null;
		}

		// The process is recorded before any stream is wired, and the watcher removes the record
		// once the process exits.
		Run.recordProcess(session, p);

		final OutputStream out = p.getOutputStream();
		final InputStream in = p.getInputStream();
		final InputStream err = p.getErrorStream();
		// Both outputs are decoded as UTF-8 regardless of the platform charset.
		final Reader inReader = new InputStreamReader(in, StandardCharsets.UTF_8);
		final Reader errReader = new InputStreamReader(err, StandardCharsets.UTF_8);

		return new WebSocket.OnTextMessage() {
			@Override
			public void onOpen(final Connection conn) {
				final Thread t1 = new Thread() {
						// Reads up to 1024 chars at a time and sends each chunk as its own
						// message, so a line may be split across messages.
						char[] chars = new char[1024];

						@Override
						public void run () {
							while (true) {
								try {
									int len = inReader.read(chars);
									// A negative count means end of stream and ends the loop; read
									// errors are logged and reading continues.
									if (len < 0) {
										break;
									}
									String str = new String(chars, 0, len);

									conn.sendMessage(str);
								} catch (IOException e) {
									System.err.printf("Exec#doWebSocketConnect: %n");
									e.printStackTrace();
								} // Continue until input close
							}

							try {
								if (in != null) {
									in.close();
								}
							} catch (IOException e) {
							}
						}
					};

				// Works like the stdout forwarder but for stderr; both send to the same socket, so
				// their chunks interleave in arrival order.
				final Thread t2 = new Thread() {
						char[] chars = new char[1024];

						@Override
						public void run () {
							while (true) {
								try {
									int len = errReader.read(chars);
									if (len < 0) {
										break;
									}

									String str = new String(chars, 0, len);
									conn.sendMessage(str);
								} catch (IOException e) {
									System.err.printf("Exec#doWebSocketConnect: %n");
									e.printStackTrace();
								} // Continue until error close
							}

							try {
								if (err != null) {
									err.close();
								}
							} catch (IOException e) {
							}
						}
					};

				t1.start();
				t2.start();

				(new Thread() {
					@Override
					public void run () {
						// on process terminated
						while (true) {
							try {
								// Interrupts are ignored and the whole sequence is retried; the
								// socket is disconnected only after the process exits and both
								// forwarders have drained their streams.
								p.waitFor();
								Run.removeProcess(session, p);
								t1.join();
								t2.join();
								break;
							} catch (InterruptedException e) {
							}
						}

						conn.disconnect();
					}
				}).start();
			}

			@Override
			public void onClose(int closeCode, String message) {
				try {
					// Closing the process's stdin gives it end of input when the client goes away.
					out.close();
				} catch (IOException e) {
				}
			}

			@Override
			public void onMessage(String message) {
				// UTF-8であると前提する
				try {
					// Each message is written as is, with no newline added, and is flushed
					// immediately.
					out.write(message.getBytes("UTF-8"));
					out.flush();
				} catch (UnsupportedEncodingException e) {
				} catch (IOException e) {
					System.err.printf("Exec#doWebSocketConnect: %n");
					e.printStackTrace();
				}
			}
		};
	}
}
