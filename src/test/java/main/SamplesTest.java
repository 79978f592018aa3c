/*
 * Configures one sample context per test on the shared server and drives it through the Save, Run,
 * Write and Read servlets, waiting for console text through ServerTestCase. The tests cover a Java
 * context, an Oolong context, a NestedVM context compiled through a local CompileServer, and an
 * interpreter context running a Clojure REPL. When the sources build, Save answers the JSON string
 * "Compilation Succeeded 1."; otherwise it answers the compiler's messages.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import nestedvm.CompileServer;

public class SamplesTest extends ServerTestCase {

	@Test
	public void javaContextCompilesAtConfigureAndOnSaveAndRunsWithThePrompt() throws Exception {
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		// Configure compiles the sources itself, so the compile lines appear before any Save.
		await(id, "Compiling Echo.java\n", "Compilation succeeded.");

		// The edit:Echo.java parameter replaces that file's text; broken source makes Save answer
		// the compiler's error text.
		String answer = call("Save", "contextId", id, "edit:Echo.java", "public class Echo { int x = <; }");
		assertTrue(answer, answer.contains("ERROR in") && answer.contains("Echo.java (at line 1)"));
		// The console shows the error in a red span, with the source HTML-escaped, so "<" appears
		// as "&lt;".
		await(id, "<span style='color:red;'>", "int x = &lt;; }");
		assertEquals("\"Compilation Succeeded 1.\"", call("Save", "contextId", id, "edit:Echo.java", ECHO));

		call("Run", "contextId", id, "args", "Echo a");
		// The console echoes the command it ran in a green span, ending with the arguments "Echo
		// a".
		String console = await(id, "-classpath", "Echo a</span>");
		assertTrue(console, console.contains("<span style='color:green;'>java -Djava.security.manager -Djava.security.policy=WappenLite.policy"));
		// eof closes the process's input, so Echo's read loop ends, it prints "end", and the
		// prompt returns.
		call("Write", "contextId", id, "eof", "true");
		assertTrue(await(id, "end\n", "WappenJava&gt;").endsWith("end\n<span style='color:orange;'>WappenJava&gt; </span>"));
	}

	@Test
	public void oolongSourceBecomesAClassThatRunsOrAnswersItsError() throws Exception {
		int id = configure("{\"class\": \"samples.oolong.OolongContext\"}");
		String hello = ".class public Hello\n.super java/lang/Object\n.method public static main([Ljava/lang/String;)V\n"
			+ ".limit stack 2\ngetstatic java/lang/System/out Ljava/io/PrintStream;\nldc \"Hello from Oolong\"\n"
			+ "invokevirtual java/io/PrintStream/println(Ljava/lang/String;)V\nreturn\n.end method";
		assertEquals("\"Compilation Succeeded 1.\"", call("Save", "contextId", id, "edit:Hello.j", hello));
		call("Run", "contextId", id, "args", "Hello");
		await(id, "Hello from Oolong\n", "WappenOolong&gt;");

		// Replacing "return" with "bogus" gives a syntax error. The answer starts with an absolute
		// path to Hello.j, a colon and a line number, and (?s) lets .* cross newlines.
		String answer = call("Save", "contextId", id, "edit:Hello.j", hello.replace("return", "bogus"));
		assertTrue(answer, answer.matches("(?s)/.*/Hello\\.j:\\d+: .*Syntax error.*"));
		await(id, "<span style='color:red;'>/", "Compilation failed.");
	}

	@Test
	public void nestedVMCompilesThroughTheCompileServerAndRunsItsMain() throws Exception {
		int port;
		// Binding to port 0 takes a free port from the system; the socket is closed so that
		// CompileServer can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// main returns once the HTTP server has started, and the server keeps running for the rest
		// of the test.
		CompileServer.main(new String[] { String.valueOf(port) });
		file("hello.c", "#include <stdio.h>\nint main(void) { printf(\"hello\\n\"); return 0; }\n");
		file("hello.h", "int f(void);\n");
		// The "compiler" key points the context at that local server.
		int id = configure("{\"class\": \"samples.nestedvm.NestedVMContext\", \"sources\": \"hello.c hello.h\", \"compiler\": \"http://localhost:" + port + "/\"}");
		await(id, "Compilation Finished!");

		call("Run", "contextId", id, "args", "x y");
		String console = await(id, "WappenNestedVM&gt;");
		// The class answered by CompileServer prints the uploaded source names and the arguments,
		// here "x y".
		assertTrue(console, console.contains("stands in for the program compiled from: hello.c hello.h\narguments: x y\n"));

		// The missing ")" on the second line makes gcc report an error, so the answer starts with
		// "hello.c:2:".
		String answer = call("Save", "contextId", id, "edit:hello.c", "#include \"hello.h\"\nint main( { }\n");
		assertTrue(answer, answer.startsWith("hello.c:2:") && answer.contains("error"));
		// This passes although f has no body, because CompileServer runs gcc with -fsyntax-only
		// and nothing is linked.
		assertEquals("\"Compilation Succeeded 1.\"", call("Save", "contextId", id, "edit:hello.c", "#include \"hello.h\"\nint main() { return f(); }\n"));
	}

	@Test
	public void interpreterRunsItsReplLoadsTheSourcesAndStartsAfresh() throws Exception {
		String[] jars = { "clojure/core.clj", "clojure/spec/alpha.clj", "clojure/core/specs/alpha.clj" };
		for (int i = 0; i < jars.length; i++) {
			// A resource URL path looks like "file:/…/x.jar!/clojure/core.clj". Removing the
			// leading "file:" and everything from "!" leaves the jar's path, and the jar is copied
			// into the page folder as 0.jar, 1.jar and 2.jar.
			String jar = ClassLoader.getSystemResource(jars[i]).getPath().replaceAll("^file:|!.*$", "");
			Files.copy(Paths.get(jar), site.resolve(i + ".jar"));
		}
		file("a.clj", "(println \"first source\")\n");
		file("b.clj", "(defn greet [n] (str \"Hello, \" n))\n");
		// loadCommand gets each source name in place of %s, and the prompt marks where the REPL is
		// waiting.
		int id = configure("{\"class\": \"util.InterpreterBasedContext\", \"sources\": \"a.clj b.clj\", \"jars\": \"0.jar 1.jar 2.jar\","
			+ " \"arguments\": \"clojure.main\", \"prompt\": \"user=> \", \"loadCommand\": \"(load-file \\\"%s\\\")\\n\", \"exitCommand\": \"(System/exit 0)\\n\"}");
		String console = await(id, "user=> (load-file \"b.clj\")\n", "user=> ");
		assertTrue(!console.contains("first source"));
		call("Write", "contextId", id, "message", "(greet \"you\")");
		await(id, "\"Hello, you\"");

		// Saving reloads the file into the running REPL, so its output appears without a new run.
		call("Save", "contextId", id, "edit:b.clj", "(println \"saved again\")\n");
		await(id, "saved again");

		// Aborting ends the process: the console shows "Exit." and a rule, and then a new Clojure
		// banner.
		call("Write", "contextId", id, "abort", "true");
		await(id, "saved again", "Exit.\n<hr/>\n");
		await(id, "Exit.\n<hr/>\n", "Clojure 1.11");

		// Read with reset drops the earlier packets, so the new console has neither the saved
		// output nor "Exit.", and the sources load again.
		call("Read", "contextId", id, "index", 0, "force", true, "reset", true);
		console = await(id, "Clojure 1.11", "user=> ");
		assertTrue(console, !console.contains("saved again") && !console.contains("Exit."));
		await(id, "(load-file \"b.clj\")", "user=> ");
		call("Write", "contextId", id, "message", "(greet \"again\")");
		await(id, "\"Hello, again\"");
	}
}
