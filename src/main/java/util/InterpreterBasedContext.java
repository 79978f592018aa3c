/*
 * Runs an interpreter as a child Java process, streaming its standard output and error into the
 * context's messages and keeping its standard input for commands. start, abort and reset each
 * launch a new process. After a launch, a background thread re-scans received packets until the
 * configured prompt appears in STDOUT or ERROR text, then writes a load command for each file. A
 * watcher thread adds an exit message when the process and both stream readers finish, and clears
 * the running state only if no newer process has replaced it.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

public class InterpreterBasedContext extends TrivialContext {
	
	protected String[] getArguments() {
		String args = properties.get("arguments");
		if( args != null ) {
			// Leading whitespace yields an empty first argument: " -a" splits into "" and "-a".
			return args.split("\\s+");
		} else {
			return new String[]{};
		}
	}

	protected String getLoadCommand(String path) {
		String command = properties.get("loadCommand");
		String pattern = properties.get("pathPattern");
		String replace = properties.get("pathReplacement");
		
		if( command == null ){
			command = "(load %s)";
		}
		// The pattern is a regular expression replacing every match; with pattern "^src/" and no
		// replacement, "src/a.l" becomes "a.l", giving "(load a.l)" with the default command.
		if( pattern != null ) {
			if( replace == null )
				replace = "";
			path = path.replaceAll(pattern, replace);
		}
		
		return String.format(command, path);
	}

	protected String getExitCommand() {
		String command = properties.get("exitCommand");
		if( command != null )
			return command;
		else
			return "(exit)";
	}

	@Override
	public void configure(HashMap<String,String> props) throws Exception {
		super.configure(props);
		if( isRunning() ) {
			loadSources();
		}
	}

	@Override
	public boolean start(String account, String passwd) throws IOException {
		super.start(account, passwd);
		run(new String[]{});
		return true;
	}

	@Override
	public String abort() throws IOException {
		String ret = super.abort();
		run(new String[]{});
		return ret;
	}
	
	@Override
	public void reset() throws IOException {
		// Uses the superclass abort so this class's abort does not launch a process; exactly one
		// launch then happens at the end.
		super.abort();
		init();
		if( watchDir != null )
			new File(baseDir, watchDir).mkdirs();
		try {
			configure(properties);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		run(new String[]{});
	}
	
	public boolean stop() throws IOException {
		write(getExitCommand());
		return true;
	}

	public int run(String[] userArgs) throws IOException {
		return run(userArgs, new String[]{}, null);
	}

	public int run(String[] userArgs, String[] envp, Path path) throws IOException {
		String[] args = prepareArgs(userArgs);
		
		final File dir;
		
		if( path == null )
			dir = baseDir;
		else {
			// Normalizing removes ".." segments, so "../x" resolves above the base and is
			// rejected; an absolute path stays as given and must also lie inside the base.
			Path base = baseDir.toPath().toAbsolutePath().normalize();
			Path resolved = base.resolve(path).normalize();
			if( !resolved.startsWith(base) )
				throw new IOException("working directory is outside the base directory: " + path);
			dir = resolved.toFile();
		}
			
		try {
			process = Runtime.getRuntime().exec(args,envp,dir);
			final Process p = process;
			setRunning(true);
			
			Thread t1;
			if( output == null ) {
				t1 = connectStream("STDOUT", process.getInputStream());
			} else {
				// With output set, the stdout reader also gets a stream to the file of that name
				// under baseDir.
				File outfile = new File(baseDir, output);
				t1 = connectStream("STDOUT", process.getInputStream(), new FileOutputStream(outfile) );
			}
			
			Thread t2 = connectStream("ERROR", process.getErrorStream());
	
			out = process.getOutputStream();
			
			// waits for the process and both stream readers to finish, then marks the context stopped,
			// unless an interpreter started since
			new Thread() {
				@Override
				public void run() {
					// Retries after an interrupt so the exit message and stopped state are not lost to
					// it.
					for(;;) {
						try {
							p.waitFor();
							t1.join();
							t2.join();
							addMessage("ECHO", "\nExit.\n<hr/>\n");
							synchronized (InterpreterBasedContext.this) {
								if (process == p) {
									setRunning(false);
									process = null;
								}
							}
							return;
						} catch (InterruptedException e) {
							e.printStackTrace(System.err);
						} 
					}
				}
			}.start();
			
			// Only the last configured source is loaded after a launch.
			if( sources.length > 0 )
				waitPromptToLoadFiles(new String[]{sources[sources.length-1]});
			return 0;
		} catch( Throwable e ){
			e.printStackTrace(System.err);
			throw e;
		}
	}

	private String[] prepareArgs(String[] userArgs) {
		String javaCommand = findJavaExecutable();
		System.err.printf("javaCommand: %s%n", javaCommand);
		String[] fixed = new String[]{ javaCommand, "-Djava.security.manager", "-Djava.security.policy=WappenLite.policy", "-classpath", classpath };
		String[] extraArgs = getArguments(); 
		
		// Order is fixed JVM options, then configured arguments, then the caller's: arguments "-x
		// -y" with user argument "f" give ... -classpath <classpath> -x -y f.
		String[] args = new String[ fixed.length + extraArgs.length + userArgs.length ];
		
		int i = 0;
		for (String arg : fixed) {
			args[i++] = arg;
		}
		for (String arg : extraArgs) {
			args[i++] = arg;
		}
		for (String arg : userArgs) {
			args[i++] = arg;
		}
	
		System.err.printf("InterpreterBasedContext: args = \"");
		for (String s : args) {
			System.err.printf("%s ", s);
		}
		System.err.printf("\"%n");
		System.err.printf("InterpreterBasedContext: baseDir = \"%s\"%n", baseDir);
	
		writeCommandLineToInfoFile(String.format("run command:%n\t"), args, false);
		return args;
	}

	public void waitPromptToLoadFiles(String[] files) {
		String prompt = properties.get("prompt");
		new Thread(()-> {
			int idx;
			// Each pass blocks until a packet with a serial above the last one seen arrives, then
			// rescans all packets.
			while( (idx=seenPrompt(prompt)) >= 0 ) {
				try {
					waitForRead(idx);
				} catch( Exception e ) {
				}
			}
			try {
				// An exception from one file stops loading of the ones after it.
				for(String f: files)
					loadFile(f);
			} catch (Exception e) {
				System.err.printf("load failed.%n");
			}
		}).start();
	}
	
	// returns -1 once the prompt has appeared, otherwise the highest serial seen so far
	private int seenPrompt(String prompt) {
		// An empty prompt is found at position 0 of any text, so files load without waiting.
		if(prompt == null)
			prompt = "";
		int lastIndex = 0;
		ArrayList<HashMap<String, Object>> sofar;
		try {
			sofar = receive(0);
		} catch (IOException e) {
			// Returning 0 rather than -1 makes the caller wait and try again.
			return 0;
		}
		String outStr = "";
		String errStr = "";
		for( HashMap<String,Object> map: sofar ) {
			String kind = (String) map.get("kind");
			try {
				int idx = (Integer) map.get("serial");
				lastIndex = Math.max(lastIndex, idx);
			} catch( Exception e ) {};
			switch(kind) {
			case MessageKind.ERROR:
				errStr += map.get(ContextBuffer.OUTPUT);
				break;
			case MessageKind.STDOUT:
				outStr += map.get(ContextBuffer.OUTPUT);
				break;
			}
		}
		// Searching the joined text finds a prompt even when it is split across packets.
		boolean found = errStr.lastIndexOf(prompt) >= 0 || outStr.lastIndexOf(prompt) >= 0;
		return found ? -1 : lastIndex;
	}

	protected boolean loadFile(String path) throws IOException {
		String load = getLoadCommand(path);
		addMessage("ECHO", load);
		// The command is echoed into the messages first, then written to the process's standard
		// input as UTF-8.
		out.write(load.getBytes("UTF-8"));
		out.flush();
		writelnToInfoFile(String.format("%s%n", load), true);
		return true;
	}
	
	public String save(String path, String contents) throws IOException {
		saveContents(path, contents);
		loadFile(path);
		return null;
	}

	protected void loadSources() {
		waitPromptToLoadFiles(sources);
	}
}
