/*
 * Builds and runs C/C++ programs by sending their sources to a remote compiler service and then
 * running the returned Main.class in a separate JVM. configure must set the compiler URL and the
 * classpath before loadContents, because loading downloads the files and immediately compiles all
 * of them. run starts the program asynchronously, wiring its stdout, stderr and stdin to the
 * console and using a watcher thread to clear the running state and print the prompt when it ends.
 * save rewrites a file and recompiles the whole program.
 */
package samples.nestedvm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import util.ContextBuffer;
import util.DupWriter;
import util.TrivialContext;

public class NestedVMContext extends TrivialContext {
	
	private static final String PROMPT = "<span style='color:orange;'>WappenNestedVM&gt; </span>";

	protected String compiler ;
	
	@Override
	public void configure(HashMap<String, String> map) throws IOException {
		initialize(map);

		// A value already present wins over the map.
		if(compiler == null) compiler = map.get("compiler");
		if(buf == null) buf = new ContextBuffer();

		classpath = baseDir.getCanonicalPath();
		classpath += File.pathSeparator;

		loadContents();
	}

	@Override
	protected void loadContents() throws IOException {
		super.loadContents();
		compileAllProgram();
	}
	
	protected static String extractSuffix(String path) {
		// Searches the whole path, so "dir.v/file" yields ".v/file", which matches neither suffix
		// list.
		int idx = path.lastIndexOf('.');
		if(idx < 0) return ""; /* a file without extension has no suffix */
		return path.substring(idx);
	}
	
	protected static boolean isCSourceSuffix(String suffix) {
		// Lower-casing makes ".C" and ".CPP" count as sources.
		suffix = suffix.toLowerCase();
		if(!(suffix.equals(".c") || suffix.equals(".cc") || suffix.equals(".cpp")||suffix.equals(".cxx")||suffix.equals(".cp")||suffix.equals(".c++"))) return false;
		return true;
	}
	protected static boolean isCHeaderSuffix(String suffix) {
		suffix = suffix.toLowerCase();
		if(!(suffix.equals(".h") || suffix.equals(".hh") || suffix.equals(".hpp")||suffix.equals(".hxx")      ||suffix.equals(".hp")||suffix.equals(".h++"))) return false;
		return true;
	}
	/**
	 * compiles all C/C++ source files.
	 * @return compile error message. if no error, return null.
	 * @throws IOException
	 */
	public String compileCProgram(PrintWriter out,PrintWriter err0) throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter err = new PrintWriter(new DupWriter(sw, err0));
		URL compilerURL = new URL(compiler);

		ArrayList<String> uploads = new ArrayList<String>();
		// The compiled program is always stored as Main.class in the base directory, matching the
		// class name prepareArgs launches.
		File target = new File(baseDir,"Main.class");
		// All C/C++ files in "sources" and "hiddens" are shared as source-files.
		// Any header files in "sources" and "hiddens" are also used.
		for(String path:sources) {
			String suffix = extractSuffix(path);
			if(isCSourceSuffix(suffix)||isCHeaderSuffix(suffix))		uploads.add(path);
		}
		for(String path:hiddens) {
			String suffix = extractSuffix(path);
			if(isCSourceSuffix(suffix)||isCHeaderSuffix(suffix))		uploads.add(path);
		}
		// Removes the previous build first, so a failed compile cannot leave a stale program to
		// run.
		target.delete();
		URLConnection urlCon = compilerURL.openConnection();
		System.err.println("openConnection");
		urlCon.setDoOutput(true);
		urlCon.setUseCaches(false);
		// Waits up to 10 seconds for the service's response.
		urlCon.setReadTimeout(10000);
		urlCon.setRequestProperty("Content-Type",
				String.format("multipart/form-data; boundary=%s",defaultBoundary));

		byte[] buf = new byte[1024];
		DataOutputStream dos = new DataOutputStream(urlCon.getOutputStream());
		for(String upload:uploads) {
			uploadSingleFile(upload,dos,buf,encoding);
		}
		dos.writeBytes(String.format("\r\n--%s--\r\n",defaultBoundary));

		dos.flush();
		dos.close();
		System.err.println("sent");
		String type=urlCon.getContentType();
		// A null content type is reported as a timeout, and the buffered message is returned as
		// the error.
		if(type==null) {
			err.println("Connection timed out.");
			err.flush();
			err.close();
			System.err.println("Connection timed out.");
			return sw.toString();
		}
		// A binary response is the compiled class; any other type is treated as compiler
		// diagnostics to echo and return.
		if(type.equals("application/octet-stream")) {
			if(target.exists()) target.delete();
			try(InputStream is = urlCon.getInputStream(); OutputStream tout = new FileOutputStream(target)) {
				byte []bytebuf=new byte[1024];
				int len;
				while((len=is.read(bytebuf))>=0) {
					tout.write(bytebuf,0,len);
				}
			}
			System.err.println("octet-stream/written.");
			addMessage("STDOUT","Compilation Finished!\n");
			return null;
		} else {
			InputStream is = urlCon.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line=br.readLine())!=null) {
				err.println(line);
			}
			br.close();
			err.flush();
			err.close();
			System.err.println("plain-text/written.");
			return sw.toString();
		}
	}
	
	public String compileCProgram() throws IOException {
		PrintWriter out=getWriter("STDOUT");
		PrintWriter err=getWriter("ERROR");
		return compileCProgram(out,err);
	}
	
	/**
	 * compiles an entire program (C/C++ in this class).
	 * @return compile error message. if no error, return null.
	 * @throws IOException
	 */
	protected String compileAllProgram() throws IOException {
		return compileCProgram();
	}
	
	@Override
	public int run(String [] args0) throws IOException {
		if(isRunning()) return 0; /* the RUN command can be ignored if the runner threads is still alived. */
		String args[] = prepareArgs(args0);
		String envp[] = new String[]{};
		
		StringBuilder sb = new StringBuilder();
		sb.append("java");
		sb.append(" ");
		// Starts at 1 to skip the executable path, so the echo shows "java" followed by the JVM
		// options, class name and user arguments.
		for(int i=1;i<args.length;i++) {
			String arg=args[i];
			sb.append(arg);
			sb.append(' ');
		}
		addMessage("ECHO","<span style='color:green;'>"+sb.toString()+"</span>\n");
		
		// Runs with an empty environment, with the base directory as the working directory.
		process = Runtime.getRuntime().exec(args,envp,baseDir);
		setRunning(true);
		File outfile;
		Thread t1,t2;
		// With an output name set, stdout is also written to that file in the base directory.
		if(output == null) {
			outfile = null;
			t1 = connectStream("STDOUT",process.getInputStream());
		} else {
			outfile = new File(baseDir,output);
			t1 = connectStream("STDOUT",process.getInputStream(),new FileOutputStream(outfile));
		}
		t2 = connectStream("ERROR",process.getErrorStream());
		// Keeps the process's stdin so console input can be fed to the running program.
		out = process.getOutputStream();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits for the process and both stream threads before reporting, so all output is
				// printed before the prompt; an interrupt only restarts the wait.
				while(true) {
					try {
						process.waitFor();
						t1.join();
						t2.join();
						break;
					} catch(InterruptedException ex) {
						ex.printStackTrace();
						/* retry */
					}
				}
				if(output != null) {
					String path;
					try {
						path = outfile.getCanonicalPath();
					} catch(IOException ex) {
						path = null;
					}
					String message = String.format(
							"<span style='color:grey;'>[output redirected to: <a href='#' onclick='WappenLite.console.view(\"%s\"); return false;'>%s</a>]</span>\n",
							output,path);
					addMessage("STDOUT",message);
				}
				setRunning(false);
				process = null;
				addMessage("STDOUT",getPrompt());
				return;
			}
		}).start();
		
		// Returns at once; completion is reported by the watcher thread.
		return 0;
	}
	
	protected String getPrompt() {
		return PROMPT;
	}
	
	@Override
	public Process exec(String [] args0) throws IOException {
		String args[] = prepareArgs(args0);
		String envp[] = new String[]{};
		return Runtime.getRuntime().exec(args,envp,baseDir);
	}
	
	private String [] prepareArgs(String [] args0) {
		String javaCommand = findJavaExecutable();
		
		String className = "Main";
		int i=0;
		// Six fixed entries (executable, two security options, "-classpath", the classpath, class
		// name) plus the user arguments: two arguments give an array of 8.
		String []args = new String[5+1+args0.length];
		args[i++]=javaCommand;
		args[i++]="-Djava.security.manager";
		args[i++]="-Djava.security.policy=WappenLite.policy";
		args[i++]="-classpath";
		args[i++]=classpath;
		args[i++]=className;
		for(String arg:args0) {
			args[i++] = arg;
		}
		return args;
	}
	
	@Override
	public String save(String path, String contents) throws IOException {
		saveContents(path,contents);
		// Every save recompiles the whole program, whatever kind of file was changed.
		return compileAllProgram();
	}
	
}
