/*
 * A stand-in for the NestedVM compile server, which turns C into a JVM class and which no
 * registry serves. It takes NestedVMContext's multipart upload, checks the C/C++ files with this
 * machine's gcc, and answers gcc's messages when they fail; otherwise a Main.class that only says
 * that it stands in for the compiled program, naming the uploaded sources and its arguments.
 */
package nestedvm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CompileServer {
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8097;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", CompileServer::compile);
		server.start();
		System.err.printf("Compile server URL: http://localhost:%d/%n", server.getAddress().getPort());
	}

	static void compile(HttpExchange exchange) throws IOException {
		Path dir = Files.createTempDirectory("compile");
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		ArrayList<String> names = new ArrayList<String>();
		StringBuilder messages = new StringBuilder();
		boolean failed = false;
		for (String part: body.split(Pattern.quote("--" + boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher m = FILENAME.matcher(part);
			if (end < 0 || !m.find() || m.start() > end) {
				continue;
			}
			Path file = dir.resolve(m.group(1)).normalize();
			if (!file.startsWith(dir)) {
				continue;
			}
			Files.createDirectories(file.getParent());
			Files.write(file, part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			names.add(m.group(1));
		}
		for (String name: names) {
			String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			if (suffix.matches("c|cc|cpp|cxx|cp|c\\+\\+")) {
				Process gcc = new ProcessBuilder(suffix.equals("c") ? "gcc" : "g++", "-fsyntax-only", name)
					.directory(dir.toFile()).redirectErrorStream(true).start();
				messages.append(new String(gcc.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				try {
					failed |= gcc.waitFor() != 0;
				} catch (InterruptedException e) {
					failed = true;
				}
			}
		}
		if (failed) {
			answer(exchange, "text/plain; charset=UTF-8", messages.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			answer(exchange, "application/octet-stream", standIn(dir, String.join(" ", names)));
		}
	}

	// compiles the Main that stands in for the program of those sources
	static byte[] standIn(Path dir, String sources) throws IOException {
		Path out = Files.createDirectories(dir.resolve("standin"));
		Path main = out.resolve("Main.java");
		String literal = sources.replace("\\", "\\\\").replace("\"", "\\\"");
		Files.write(main, ("public class Main {\n"
				+ "\tpublic static void main(String[] args) {\n"
				+ "\t\tSystem.out.println(\"This Main stands in for the program compiled from: " + literal + "\");\n"
				+ "\t\tSystem.out.println(\"arguments: \" + String.join(\" \", args));\n"
				+ "\t}\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
		StringWriter err = new StringWriter();
		if (!BatchCompiler.compile(new String[] { "-1.8", "-nowarn", "-d", out.toString(), main.toString() },
				new PrintWriter(new StringWriter()), new PrintWriter(err), null)) {
			throw new IOException(err.toString());
		}
		return Files.readAllBytes(out.resolve("Main.class"));
	}

	static void answer(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
