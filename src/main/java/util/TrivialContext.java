/*
 * Runs a Java program for a client in a temporary working directory of its own: configure reads
 * the config map, downloads sources, hidden files and jars from baseURL, and builds the classpath;
 * run and exec then start a sandboxed java process there. Threads turn the process's stdout and
 * stderr into message packets in a ContextBuffer, which clients read by index or serial, or
 * receive pushed through registered connections. A watcher thread waits for the process and its
 * stream threads, reports changed files, and clears the running state that abort waits on. Paths
 * for saving, loading, viewing and working directories go through resolve, which refuses any path
 * that leaves the working directory.
 */
package util;

import config.Preferences;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.arnx.jsonic.JSON;

/**
 * A context that compiles nothing: it downloads its files into a working directory of its own and
 * runs the configured program there, in the sandbox that the policy file grants.
 */
public class TrivialContext extends AbstractContext {
	/**
	 * Written into baseDir by initialize, and named in every command line by this bare relative
	 * file name.
	 */
	public static final String POLICY = "WappenLite.policy";
	/**
	 * Kept in baseDir; each command line that is run is appended to it.
	 */
	private static final String INFO = "WappenLite.info";

	/**
	 * The raw config, kept so that reset can configure again and getUpload can read its "upload"
	 * entry.
	 */
	protected HashMap<String, String> properties;
	protected ContextBuffer buf;
	protected File baseDir;
	protected String baseURL;
	/**
	 * Empty by default, so the loops in loadContents and load do nothing before configure has run.
	 */
	protected String[] sources = new String[0];
	protected String[] hiddens = new String[0];
	protected String[] jars = new String[0];
	/**
	 * baseDir followed by each jar, every entry ending in the path separator; configure rebuilds
	 * it from scratch.
	 */
	protected String classpath;
	protected String encoding;
	protected String output;
	protected String watchDir;
	/**
	 * The most recent process; the watcher thread clears it only while it is still the process
	 * that thread watches.
	 */
	protected Process process;
	/**
	 * Standard input of the most recent process, used by write and eof.
	 */
	protected OutputStream out;

	private String account;
	private boolean running;
	/**
	 * Set when a run begins and read by the watcher thread; a target modified at or after this
	 * time counts as updated.
	 */
	private volatile long started;
	/**
	 * Copy-on-write, so addPacket can iterate while other threads add or remove connections.
	 */
	private List<IConnection> connections = new CopyOnWriteArrayList<IConnection>();

	/**
	 * Starts afresh with an empty buffer.
	 */
	protected void init() {
		buf = new ContextBuffer();
	}

	/**
	 * Reads the config, whose values are strings; sources, hiddens and jars list paths separated by
	 * spaces, relative to baseURL. Makes the working directory and writes the policy file there.
	 */
	protected void initialize(HashMap<String, String> map) throws IOException {
		properties = map;
		baseURL = map.get("baseURL");
		sources = split(map.get("sources"));
		hiddens = split(map.get("hiddens"));
		jars = split(map.get("jars"));
		encoding = map.get("encoding");
		output = map.get("output");
		watchDir = map.get("watchDir");
		if (baseDir == null) {
			// Only the first configure creates a directory; later ones, reset included, reuse it
			// together with the files already in it.
			baseDir = Files.createTempDirectory("WappenLite").toFile();
		}
		if (watchDir != null) {
			new File(baseDir, watchDir).mkdirs();
		}
		Preferences.writePolicyFile(new File(baseDir, POLICY));
	}

	private static String[] split(String paths) {
		// For example "  a.txt  dir/b.txt " gives ["a.txt", "dir/b.txt"]; null or blank gives an
		// empty array instead of the [""] that splitting an empty string would return.
		return (paths == null || paths.trim().isEmpty()) ? new String[0] : paths.trim().split("\\s+");
	}

	@Override
	public void configure(HashMap<String, String> map) throws Exception {
		initialize(map);
		// The buffer outlives a reconfigure, so earlier output is kept; reset calls init
		// beforehand to empty it.
		if (buf == null) {
			init();
		}
		// Rebuilt here so that a second configure does not keep the jars of the first.
		classpath = baseDir.getCanonicalPath() + File.pathSeparator;
		loadContents();
	}

	/**
	 * Downloads sources as text, hiddens as bytes, and jars as bytes added to the classpath.
	 */
	protected void loadContents() throws IOException {
		URL base = new URL(null, baseURL);
		for (String path: sources) {
			downloadTextFile(new URL(base, path), resolve(path));
		}
		for (String path: hiddens) {
			downloadBinaryFile(new URL(base, path), resolve(path));
		}
		for (String path: jars) {
			File f = resolve(path);
			downloadBinaryFile(new URL(base, path), f);
			classpath = classpath + f.getCanonicalPath() + File.pathSeparator;
		}
	}

	// a file of the working directory; a path that leaves it is refused
	private File resolve(String path) throws IOException {
		// Normalizing before the check catches ".." segments: with baseDir /tmp/W1, "../x.txt"
		// becomes /tmp/x.txt and an absolute "/etc/x" stays as it is; neither starts with /tmp/W1,
		// so both are refused. Path.startsWith compares whole name elements, so /tmp/W1x does not
		// match either.
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		Path resolved = base.resolve(path).normalize();
		if (!resolved.startsWith(base)) {
			throw new IOException("path is outside of the base directory: " + path);
		}
		return resolved.toFile();
	}

	protected File workingDir(Path dir) throws IOException {
		// A null dir means baseDir itself; any other dir is resolved as a path under it.
		return (dir == null) ? baseDir : resolve(dir.toString());
	}

	protected void downloadTextFile(URL url, File file) throws IOException {
		try (InputStream in = url.openStream()) {
			file.getParentFile().mkdirs();
			// The download is decoded as UTF-8 and re-encoded in the context's charset, so load
			// and saveContents, which both use getCharset, see the same encoding.
			Files.write(file.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).getBytes(getCharset()));
		}
	}

	protected void downloadBinaryFile(URL url, File file) throws IOException {
		try (InputStream in = url.openStream()) {
			file.getParentFile().mkdirs();
			// An existing file is replaced, so a reconfigure overwrites what an earlier configure
			// downloaded.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	protected File saveContents(String path, String contents) throws IOException {
		File f = resolve(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), contents.getBytes(getCharset()));
		return f;
	}

	/**
	 * Decodes the process's output and encodes its input.
	 */
	public Charset getCharset() {
		// The charset is looked up on every call, so an unknown encoding name makes
		// Charset.forName throw at each use rather than once at configure.
		return (encoding != null) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
	}

	protected String findJavaExecutable() {
		return new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
	}

	/**
	 * The sandboxed java command, with the user's arguments after the classpath.
	 */
	protected String[] commandLine(String[] args) {
		// For args ["Echo", "x"] the result is [java, -Djava.security.manager,
		// -Djava.security.policy=WappenLite.policy, -classpath, classpath, Echo, x], so the first
		// user argument is the class that is run.
		String[] fixed = { findJavaExecutable(), "-Djava.security.manager", "-Djava.security.policy=" + POLICY, "-classpath", classpath };
		String[] command = Arrays.copyOf(fixed, fixed.length + args.length);
		System.arraycopy(args, 0, command, fixed.length, args.length);
		writeCommandLineToInfoFile(String.format("run command:%n\t"), command, true);
		return command;
	}

	protected void writeCommandLineToInfoFile(String prefix, String[] args, boolean append) {
		writelnToInfoFile(prefix + String.join(" ", args) + String.format("%n"), append);
	}

	/**
	 * The info file keeps the commands that were run in the working directory.
	 */
	protected void writelnToInfoFile(String text, boolean append) {
		// The file is opened in append mode and closed for each line; a failure is only printed,
		// so a run does not stop because of the log.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(baseDir, INFO), append), getCharset())) {
			w.write(text);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	protected synchronized boolean isRunning() {
		return running;
	}

	protected synchronized void setRunning(boolean running) {
		// notifyAll wakes abort, which waits on this object until running turns false or the
		// process changes.
		this.running = running;
		if (running) {
			started = System.currentTimeMillis();
		}
		notifyAll();
	}

	public int run(String[] args) throws IOException {
		return run(args, new String[0], null);
	}

	public int run(String[] args, String[] envp, Path dir) throws IOException {
		connectProcess(exec(args, envp, dir), null);
		return 0;
	}

	public Process exec(String[] args) throws IOException {
		return exec(args, new String[0], null);
	}

	public Process exec(String[] args, String[] envp, Path dir) throws IOException {
		return Runtime.getRuntime().exec(commandLine(args), envp, workingDir(dir));
	}

	/**
	 * Turns the process's output into messages; when it ends, reports the updated files and
	 * prints the prompt, if any.
	 */
	protected void connectProcess(final Process p, final String prompt) throws IOException {
		// The new process replaces the field before the streams are connected, so abort and write
		// already act on it.
		process = p;
		setRunning(true);
		final Thread t1;
		if (output == null) {
			t1 = connectStream(MessageKind.STDOUT, p.getInputStream());
		} else {
			// With an output file configured, stdout is also copied to baseDir/output, which is
			// truncated at each run.
			t1 = connectStream(MessageKind.STDOUT, p.getInputStream(), new FileOutputStream(new File(baseDir, output)));
		}
		final Thread t2 = connectStream(MessageKind.ERROR, p.getErrorStream());
		out = p.getOutputStream();

		new Thread() {
			public void run() {
				// An interrupt only restarts the waits; the loop ends once the process has exited
				// and both stream threads have finished, so all output is in the buffer and the
				// output file is closed before updates and the prompt are reported.
				while (true) {
					try {
						p.waitFor();
						t1.join();
						t2.join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				notifyUpdatedFiles();
				// a process started since is left running
				synchronized (TrivialContext.this) {
					// Identity check: the running state is cleared only if no newer run has
					// replaced this process.
					if (process == p) {
						process = null;
						setRunning(false);
					}
				}
				if (prompt != null) {
					addMessage(MessageKind.STDOUT, prompt);
				}
			}
		}.start();
	}

	protected Thread connectStream(String kind, InputStream in) {
		return connectStream(kind, in, null);
	}

	/**
	 * Starts a thread that turns the stream into messages, and copies its bytes to copyTo if given.
	 */
	protected Thread connectStream(final String kind, final InputStream in, final OutputStream copyTo) {
		Thread t = new Thread() {
			public void run() {
				// Bytes are copied here, before decoding, so the output file receives the
				// process's bytes unchanged.
				InputStream src = (copyTo == null) ? in : new FilterInputStream(in) {
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						if (n > 0) {
							copyTo.write(b, off, n);
						}
						return n;
					}
				};
				// A null copyTo is allowed as a resource; try-with-resources skips closing it.
				try (Reader r = new InputStreamReader(src, getCharset()); OutputStream copy = copyTo) {
					char[] cbuf = new char[1024];
					int len;
					// Each chunk of up to 1024 characters becomes one message; the loop ends when
					// read returns -1 at end of stream.
					while ((len = r.read(cbuf)) >= 0) {
						addMessage(kind, new String(cbuf, 0, len));
					}
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
		};
		t.start();
		return t;
	}

	protected void addMessage(String kind, String text) {
		addPacket(buf.newMessagePacket(kind, text));
	}

	// every packet goes into the buffer and to every connection
	private void addPacket(HashMap<String, Object> packet) {
		// The buffer gets the packet first; a connection that fails is only logged, and the
		// remaining connections still receive it.
		buf.addPacket(packet);
		for (IConnection conn: connections) {
			try {
				conn.send(packet);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * A writer whose text becomes a message of the kind when it is flushed.
	 */
	protected PrintWriter getWriter(final String kind) {
		// The PrintWriter flushes automatically on println, printf and format, so each such call
		// becomes one message.
		return new PrintWriter(new StringWriter() {
			@Override
			public void flush() {
				StringBuffer sb = getBuffer();
				// An empty flush produces no message; clearing afterwards keeps text from being
				// sent twice.
				if (sb.length() > 0) {
					addMessage(kind, sb.toString());
					sb.setLength(0);
				}
			}

			@Override
			public void close() {
				flush();
			}
		}, true);
	}

	/**
	 * Sends update for the output file and the files in watchDir that changed since the last run
	 * started.
	 */
	protected void notifyUpdatedFiles() {
		for (String path: targets()) {
			// Uses >=, so a file written in the same millisecond the run started still counts as
			// updated.
			if (new File(baseDir, path).lastModified() >= started) {
				addPacket(buf.newStatusPacket(MessageKind.UPDATE, path));
			}
		}
	}

	// the files in watchDir and the output file
	private ArrayList<String> targets() {
		ArrayList<String> ret = new ArrayList<String>();
		// listFiles gives null for a missing directory; only direct regular files are taken, named
		// relative to baseDir, for example "watch/a.png".
		File[] files = (watchDir == null) ? null : new File(baseDir, watchDir).listFiles();
		if (files != null) {
			for (File f: files) {
				if (f.isFile()) {
					ret.add(new File(watchDir, f.getName()).getPath());
				}
			}
		}
		if (output != null && new File(baseDir, output).isFile()) {
			ret.add(output);
		}
		return ret;
	}

	/**
	 * One part of a multipart upload; the caller writes the closing boundary.
	 */
	protected void uploadSingleFile(String path, DataOutputStream stream, byte[] buffer, String encoding) throws IOException {
		// The header starts with CRLF before the boundary, so every part also ends the part before
		// it; the charset named is the given encoding, or UTF-8 if there is none.
		String header = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: text/plain; charset=%s\r\n\r\n",
				defaultBoundary, path, path, (encoding != null) ? encoding : "UTF-8");
		stream.write(header.getBytes(StandardCharsets.UTF_8));
		// The caller's buffer is reused for every read, and the bytes are sent as they are stored
		// on disk.
		try (InputStream in = new FileInputStream(resolve(path))) {
			int len;
			while ((len = in.read(buffer)) >= 0) {
				stream.write(buffer, 0, len);
			}
		}
	}

	public String getBaseDir() throws IOException {
		return baseDir.getCanonicalPath();
	}

	public ArrayList<HashMap<String, Object>> read() throws IOException {
		// Reads from index 0, that is, everything in the buffer.
		return buf.toJSONArrayWithIndex(0);
	}

	public ArrayList<HashMap<String, Object>> read(int index) throws IOException {
		return buf.toJSONArrayWithIndex(index);
	}

	public ArrayList<HashMap<String, Object>> read(int index, int maxlen) throws IOException {
		return buf.toJSONArrayWithIndex(index, maxlen);
	}

	/**
	 * Blocks in the buffer's wait and then answers true in every case.
	 */
	public boolean waitForRead() throws IOException {
		buf.waitForInput();
		return true;
	}

	public boolean waitForRead(int index) throws IOException {
		buf.waitForInput(index);
		return true;
	}

	public ArrayList<HashMap<String, Object>> receive() throws IOException {
		return buf.toJSONArray();
	}

	public ArrayList<HashMap<String, Object>> receive(int index) throws IOException {
		return buf.toJSONArray(index);
	}

	public ArrayList<HashMap<String, Object>> receive(int index, int length) throws IOException {
		return buf.toJSONArray(index, length);
	}

	public boolean waitForReceive() throws IOException {
		return waitForReceive(0);
	}

	public boolean waitForReceive(int index) throws IOException {
		buf.waitForPacket(index);
		return true;
	}

	/**
	 * abort runs before init so the old process is stopped before the buffer is replaced;
	 * configure then downloads everything again, and any exception it throws is wrapped in an
	 * IOException.
	 */
	public void reset() throws IOException {
		abort();
		init();
		try {
			configure(properties);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void connect(IConnection conn) {
		connections.add(conn);
	}

	public void disconnect(IConnection conn) {
		connections.remove(conn);
	}

	/**
	 * Encodes with the context's charset and flushes at once, so the process can read the text
	 * without waiting for more.
	 */
	public String write(String text) throws IOException {
		out.write(text.getBytes(getCharset()));
		out.flush();
		return null;
	}

	/**
	 * Closing standard input gives the process end of file.
	 */
	public String eof() throws IOException {
		out.close();
		return null;
	}

	/**
	 * Ends the running process and waits until it is marked stopped or another one started.
	 */
	public String abort() throws IOException {
		// Copied into a local because the watcher thread may clear the field; the loop below stops
		// waiting once the watcher marks this process stopped or another run has replaced it, and
		// an interrupt only prints its trace.
		Process p = process;
		if (p != null) {
			p.destroyForcibly();
			try {
				p.waitFor();
				synchronized (this) {
					while (running && process == p) {
						wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace(System.err);
			}
		}
		return null;
	}

	/**
	 * Puts a client's packet {"kind": K, K: value} into the buffer as a status packet.
	 */
	public String send(HashMap<String, Object> packet) throws IOException {
		// For {"kind": "update", "update": "a.txt"} the result is a status packet of kind "update"
		// with the value "a.txt", which is buffered, pushed to the connections, and returned as
		// JSON.
		String kind = (String)packet.get(ContextBuffer.KIND);
		HashMap<String, Object> status = buf.newStatusPacket(kind, packet.get(kind));
		addPacket(status);
		return JSON.encode(status);
	}

	public void view(String path, OutputStream out) throws IOException {
		Files.copy(resolve(path).toPath(), out);
	}

	public String view() throws IOException {
		StringBuilder sb = new StringBuilder();
		view(sb);
		return sb.toString();
	}

	/**
	 * The files in watchDir and the output file, as one object path -> Base64.
	 */
	public void view(Appendable out) throws IOException {
		String sep = "";
		out.append("{");
		for (String path: targets()) {
			// Entries are separated by ", ", and each value is the Base64 of the file's bytes,
			// read through resolve.
			out.append(sep).append(ContextBuffer.escapeString(path)).append(": \"");
			out.append(Base64.getEncoder().encodeToString(Files.readAllBytes(resolve(path).toPath()))).append("\"");
			sep = ", ";
		}
		out.append("}");
	}

	/**
	 * The sources' texts, as one JavaScript object path -> string.
	 */
	public void load(Appendable out) throws IOException {
		String sep = "";
		out.append("{");
		for (String path: sources) {
			// Each text is read back through load(path), decoded with the context's charset.
			out.append(sep).append(ContextBuffer.escapeString(path)).append(": ").append(ContextBuffer.escapeString(load(path)));
			sep = ", ";
		}
		out.append("}");
	}

	public String load() throws IOException {
		StringBuilder sb = new StringBuilder();
		load(sb);
		return sb.toString();
	}

	public void load(String path, Appendable out) throws IOException {
		out.append(load(path));
	}

	public String load(String path) throws IOException {
		return new String(Files.readAllBytes(resolve(path).toPath()), getCharset());
	}

	/**
	 * Answers true at once, since the files were already loaded during configure.
	 */
	public boolean waitForLoad() throws IOException {
		return true;
	}

	/**
	 * A plain context compiles nothing.
	 */
	public String save(String path, String contents) throws IOException {
		saveContents(path, contents);
		return null;
	}

	/**
	 * The non-null results of the single saves are joined in the map's iteration order, which a
	 * HashMap does not fix; the result is null when every save returns null.
	 */
	public String save(HashMap<String, String> contents) throws IOException {
		String ret = null;
		for (String path: contents.keySet()) {
			String tmp = save(path, contents.get(path));
			if (tmp != null) {
				ret = (ret == null) ? tmp : ret + tmp;
			}
		}
		return ret;
	}

	/**
	 * No login is needed here; start accepts any account and ignores the password.
	 */
	public boolean isAuthenticationNecessary() {
		return false;
	}

	public boolean start(String account, String passwd) throws IOException {
		setAccount(account);
		return true;
	}

	public boolean stop() throws IOException {
		abort();
		return true;
	}

	public HashMap<String, Object> getStatus() {
		HashMap<String, Object> status = new HashMap<String, Object>();
		status.put("running", isRunning());
		status.put("account", account);
		return status;
	}

	public String getUpload() {
		return properties.get("upload");
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * The index at which the next output starts.
	 */
	public int getIndex() {
		// The last packet that carries an index decides: output at index 10 with length 5 gives
		// 15, and with no output the result is 0.
		int index = 0;
		for (HashMap<String, Object> packet: buf.toJSONArray()) {
			if (packet.get(ContextBuffer.INDEX) != null) {
				index = (Integer)packet.get(ContextBuffer.INDEX) + (Integer)packet.get(ContextBuffer.LENGTH);
			}
		}
		return index;
	}

	/**
	 * The canonical name of the charset, so that an alias given in the config comes back as the
	 * standard name.
	 */
	public String getEncoding() {
		return getCharset().name();
	}
}
