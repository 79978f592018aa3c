/*
 * Prepares a working directory for Oolong assembly programs and runs the results on a JVM.
 * configure resets the inherited state and seeds the classpath with the canonical base directory.
 * loadContents then downloads every listed file, appends each jar to the classpath, and assembles
 * each .j file once all downloads are done. run and exec both build their command through
 * prepareArgs, so each launched java gets the security-manager flags and the accumulated
 * classpath. run also streams the program's output into the message buffer and clears the running
 * flag from a watcher thread. save writes an edited file and reassembles it when it is a .j
 * source.
 */
package samples.oolong;

import COM.sootNsmoke.oolong.Oolong;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import util.ContextBuffer;
import util.TrivialContext;

public class OolongContext extends TrivialContext {
	public OolongContext() {
		super();
	}
	
	@Override
	public void configure (HashMap<String, String> env) throws IOException {
		super.initialize(env);

		// An existing buffer is kept across reconfiguration; only a context that has none yet gets
		// a fresh one.
		if (buf == null) {
			buf = new ContextBuffer();
		}

		// The classpath is rebuilt from scratch on each configure and always ends in a path
		// separator, so later entries can be appended directly.
		classpath = baseDir.getCanonicalPath();
		classpath = classpath + File.pathSeparator;

		loadContents();
	}

	/**
	 * Matches on the text after the last dot, ignoring case: "Hello.J" matches, "Makefile" has no
	 * dot and does not, and "x.j.txt" does not.
	 */
	private boolean isOolongFile(String name) {
		int idx = name.lastIndexOf('.');
		if (idx < 0) {
			return false;
		}
		String suffix = name.substring(idx);
		return suffix.equalsIgnoreCase(".j");
	}
	
	@Override
	protected void loadContents() throws IOException {
		URL baseUrl = new URL(null, baseURL);
		ArrayList<File> oolongfiles = new ArrayList<File>();

		// Sources are fetched as text and hidden files as binary; .j files from either list are
		// queued for assembly.
		for (String path: sources) {
			URL url = new URL(baseUrl, path);
			File f = new File(baseDir, path);
			f.getParentFile().mkdirs();
			if (isOolongFile(path)) {
				oolongfiles.add(f);
			}
			downloadTextFile(url, f);
		}

		for (String path: hiddens) {
			URL url = new URL(baseUrl, path);
			File f = new File(baseDir, path);
			f.getParentFile().mkdirs();
			if (isOolongFile(path)) {
				oolongfiles.add(f);
			}
			downloadBinaryFile(url, f);
		}

		// Each jar is appended with a trailing separator, e.g. a classpath of "/w:" plus
		// "lib/a.jar" gives "/w:/w/lib/a.jar:".
		for (String path: jars) {
			URL url = new URL(baseUrl, path);
			File f = new File(baseDir, path);
			f.getParentFile().mkdirs();

			classpath = classpath + f.getCanonicalPath();
			classpath = classpath + File.pathSeparator;

			downloadBinaryFile(url, f);
		}

		// Assembly runs only after all three lists have been fetched, so every source and jar is
		// on disk before the first .j file is assembled.
		for (File f: oolongfiles) {
			compileOolongFile(f);
		}
	}

	@Override
	public Process exec(String[] args0) throws IOException {
		String[] args = prepareArgs(args0);
		// An empty environment array starts the child with no inherited environment variables.
		String[] envp = new String[0];

		return Runtime.getRuntime().exec(args, envp, baseDir);
	}

	@Override
	public int run(String[] args0) throws IOException {
		String[] args = prepareArgs(args0);
		String[] envp = new String[0];

		// The echoed line shows "java" in place of args[0], the resolved executable path, followed
		// by the remaining arguments, including the security flags and the classpath.
		StringBuilder sb = new StringBuilder();
		sb.append("java");
		sb.append(" ");
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			sb.append(arg);
			sb.append(' ');
		}
		addMessage("ECHO", "<span style='color:green;'>" + sb.toString() + "</span>\n");
		
		process = Runtime.getRuntime().exec(args, envp, baseDir);
		setRunning(true);

		File outfile;
		final Thread t1;
		// With no output name set, stdout goes only to the message buffer; otherwise it is also
		// connected to a file of that name inside baseDir.
		if (output == null) {
			outfile = null;
			t1 = connectStream("STDOUT", process.getInputStream());
		} else {
			outfile = new File(baseDir, output);
			t1 = connectStream("STDOUT", process.getInputStream(), new FileOutputStream(outfile));
		}

		final Thread t2 = connectStream("ERROR", process.getErrorStream());

		// Kept so later input can be written to the running program's stdin.
		out = process.getOutputStream();

		// The watcher waits for the process and for both stream pumps before reporting completion,
		// so the prompt comes after all output; an interrupt just restarts the wait.
		new Thread() {
			public void run() {
				while (true) {
					try {
						process.waitFor();
						t1.join();
						t2.join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (output != null) {
					notifyUpdatedFiles();
				}

				process = null;
				setRunning(false);

				addMessage("STDOUT", PROMPT);
			}
		}.start();

		// Returns 0 at once; this is not the program's exit code, which is not collected here.
		return 0;
	}

	private String[] prepareArgs (String[] args0) {
		String javaCommand = findJavaExecutable();

		// Five fixed entries come before the caller's arguments: for args0 {"Hello"} the array has
		// six slots, namely the java path, two -D flags, "-classpath", the classpath and "Hello".
		String[] args = new String[4 + 1 + args0.length];
		int i = 0;
		args[i++] = javaCommand;
		args[i++] = "-Djava.security.manager";
		args[i++] = "-Djava.security.policy=WappenLite.policy";
		args[i++] = "-classpath";
		args[i++] = classpath;
		for (String arg: args0) {
			args[i++] = arg;
		}

		writeCommandLineToInfoFile(String.format("run command:%n\t"), args, true);

		return args;
	}

	private String compileOolongProgram (String path, PrintWriter out, PrintWriter err) {
		boolean flag = true;
		StringWriter sw = new StringWriter();

		// outputFile is overridden so the class file lands beside its source and is named after
		// the file: "/w/src/Foo.j" becomes "/w/src/Foo.class".
		Oolong c = new Oolong() {
				public String outputFile(String className) {
					String fName = path.substring(0, path.lastIndexOf('.'));
					return fName + ".class";
				}
			};

		c.filename = path;
		c.inputFilename = c.filename;

		String classname;
		{
			String name = path;
			// Set the class name to the file name
			int lastSlash = name.lastIndexOf('/');
			// A backslash is searched only when there is no forward slash; with neither, lastSlash
			// is -1 and the whole name is kept, so "C:\w\Foo.j" and "Foo.j" both give "Foo". The
			// ".j" check here is case-sensitive, so "Foo.J" keeps its suffix.
			if (lastSlash == -1) {
				lastSlash = name.lastIndexOf('\\');
			}
			name = name.substring(lastSlash + 1);
			if (name.endsWith(".j")) {
				name = name.substring(0, name.length()-2);
			}
			classname = name;
		}

		try {
			InputStream is = new FileInputStream(c.filename);
			c.assemble(is, classname);
		} catch (Exception e) {
			flag = false;
			String msg = e.getMessage();
			// Messages prefixed with the input path and a colon are assembler diagnostics; they
			// are shown and also kept for the return value. Any other failure is reported as an
			// unopenable file with a stack trace and leaves the returned text empty.
			if (msg != null && msg.startsWith(c.inputFilename + ":")) {
				sw.append(msg);
				err.printf("<span style='color:red;'>%s</span>\n", msg);
			} else {
				err.printf("<span style='color:red;'>Cannot open file %s</span>\n", c.filename);
				e.printStackTrace(err);
			}
		}

		if (flag) {
			out.printf("\t<span style='color:blue;'>Compilation succeeded.</span>\n");
		} else {
			out.printf("\t<span style='color:red;'>Compilation failed.</span>\n");
		}

		writelnToInfoFile(String.format("compile command:%n\tjava -jar oolong.jar %s%n", classname), true);

		// null means success; a failed assembly returns the collected diagnostics, which may be an
		// empty string.
		if (flag) {
			return null;
		} else {
			return sw.toString();
		}
	}

	private String compileOolongFile (File f) throws IOException {
		// The path is shown relative to baseDir: cutting the canonical base plus one separator
		// turns "/w/src/Foo.j" into "src/Foo.j".
		addMessage("STDOUT", String.format("Compiling %s\n", f.getCanonicalPath().substring(baseDir.getCanonicalPath().length() + 1)));

		PrintWriter out = getWriter("STDOUT");
		PrintWriter err = getWriter("ERROR");
		String ret = compileOolongProgram(f.getCanonicalPath(), out, err);

		addMessage("STDOUT", PROMPT);
		
		return ret;
	}

	public String save (String path, String contents) throws IOException {
		File f = saveContents(path, contents);
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Only .j files, in any case, are reassembled on save, and the assembler's diagnostics are
		// then returned; other files return null.
		if (dot >= 0 && name.substring(dot).equalsIgnoreCase(".j")) {
			return compileOolongFile(f);
		}
		return null;
	}

	private static final String PROMPT = "<span style='color:orange;'>WappenOolong&gt; </span>";
}
