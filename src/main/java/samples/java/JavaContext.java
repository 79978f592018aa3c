/*
 * Downloads a program's files into the base directory, compiles its Java sources in-process with
 * the Eclipse batch compiler, and reports progress as HTML-formatted console messages.
 * loadContents fetches every source, hidden file and jar before compiling anything, and each jar
 * extends the shared classpath string that every later compile command uses. save writes one
 * edited file and recompiles it when it is a Java source; each compile returns null on success or
 * the captured error text.
 */
package samples.java;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

import util.AbstractCompilerBasedContext;
import util.DupWriter;
import util.EscapeWriter;

public class JavaContext extends AbstractCompilerBasedContext {

	private static final String PROMPT = "<span style='color:orange;'>WappenJava&gt; </span>";
	
	@Override
	protected String getPrompt() {
		return PROMPT;
	}

	@Override
	public Charset getCharset() {
		return StandardCharsets.UTF_8;
	}

	/**
	 * Accepts ".java" or ".jav" in any letter case; only the text after the last dot is tested.
	 */
	private boolean isJavaFile(String name) {
		int idx = name.lastIndexOf('.');
		if (idx < 0) return false; /* the file which has no extension cannot be a Java source */
		String suffix = name.substring(idx);
		if(!(suffix.equalsIgnoreCase(".java") || suffix.equalsIgnoreCase(".jav"))) return false;
		return true;
	}
	
	private File resolveInBaseDir(String path) throws IOException {
		File f = new File(baseDir,path);
		// The trailing separator stops a sibling with a longer name from passing: with base
		// "/tmp/a", the path "../ab/x" resolves to "/tmp/ab/x", which starts with "/tmp/a" but not
		// with "/tmp/a/".
		String base = baseDir.getCanonicalPath();
		if(!base.endsWith(File.separator)) base += File.separator;
		if(!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("path is outside of the base directory: " + path);
		}
		return f;
	}

	@Override
	protected void loadContents() throws IOException {
		URL base = new URL(null,baseURL);
		ArrayList<File> javafiles = new ArrayList<>();
		// Every file is downloaded before the compile loop below, so a source can refer to classes
		// in any other downloaded file or jar.
		for(String path:sources) {
			URL url = new URL(base,path);
			File f = resolveInBaseDir(path);
			f.getParentFile().mkdirs();
			if(isJavaFile(path)) javafiles.add(f);
			downloadTextFile(url,f);
		}
		for(String path:hiddens) {
			URL url = new URL(base,path);
			File f = resolveInBaseDir(path);
			f.getParentFile().mkdirs();
			if(isJavaFile(path)) javafiles.add(f);
			downloadBinaryFile(url,f);
		}
		for(String path:jars) {
			URL url = new URL(base,path);
			File f = resolveInBaseDir(path);
			f.getParentFile().mkdirs();
			// Each jar is appended with a trailing path separator, so later entries concatenate
			// cleanly onto the classpath.
			classpath += f.getCanonicalPath();
			classpath += File.pathSeparator;
			downloadBinaryFile(url,f);
		}
		for(File f:javafiles) {
			compileJavaFile(f);
		}
	}

	private String compileJavaProgram(String path,PrintWriter out,PrintWriter err) {
		// With no encoding set, the option is left out.
		String encOpt = (encoding != null) ? String.format("-encoding %s", encoding) : "";
		String commandLine = String.format("%s -1.8 -warn:-serial -classpath \"%s%s\" %s \"%s\"",
				encOpt, classpath, "", "", path);

		addMessage("ERROR","javac "+commandLine + "\n");
		writelnToInfoFile(String.format("compile command:%n\tjavac %s%n", commandLine), true);

		StringWriter sw = new StringWriter();
		// Errors go both to the escaped red error stream and to sw, so the same text can be
		// returned to the caller.
		boolean flag = BatchCompiler.compile(commandLine, new EscapeWriter(out), new PrintWriter(new DupWriter(new EscapeWriter(err, "color:red;"), sw)), null);

		if(flag) {
			out.printf("\t<span style='color:blue;'>Compilation succeeded.</span>\n");
		} else {
			out.printf("\t<span style='color:red;'>Compilation failed.</span>\n");
			out.printf("\t<span style='color:red;'>deleting </span>");
			// Case-sensitive, so a failed ".jav" source removes no class file.
			if(path.matches(".*\\.java$")) {
				String className = path.replaceAll("\\.java$", ".class");
				out.printf("<span style='color:red;'>%s.</span>\n", className);
				File classFile = new File(className);
				if(classFile.exists()) classFile.delete();
			}
		}
		if(flag) return null;
		return sw.toString();
	}
	
	private String compileJavaFile(File f) throws IOException {
		// Strips the base directory and its separator, showing the path relative to the base
		// directory.
		addMessage("STDOUT",String.format("Compiling %s\n",f.getCanonicalPath().substring(baseDir.getCanonicalPath().length()+1)));
		PrintWriter out=getWriter("STDOUT");
		PrintWriter err=getWriter("ERROR");
		String ret = compileJavaProgram(f.getCanonicalPath(),out,err);
		addMessage("STDOUT",PROMPT);
		return ret;
	}
	
	@Override
	public String save(String path, String contents) throws IOException {
		File f = saveContents(path,contents);
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Unlike loading, only ".java" triggers a compile here, not ".jav".
		if(dot >= 0 && name.substring(dot).equalsIgnoreCase(".java")) {
			return compileJavaFile(f);
		}
		return null;
	}

	public static void main(String[] args) {
		System.out.println(System.getProperty("java.home"));

	}

}
