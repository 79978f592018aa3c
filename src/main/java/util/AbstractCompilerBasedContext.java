package util;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A context whose subclass compiles its sources in loadContents and on save, and runs the class
 * that the first argument names.
 */
public abstract class AbstractCompilerBasedContext extends TrivialContext {

	protected abstract String getPrompt();

	/**
	 * Echoes the command line, and prints the prompt when the process ends.
	 */
	@Override
	public int run(String[] args, String[] envp, Path dir) throws IOException {
		String[] command = commandLine(args);
		StringBuilder sb = new StringBuilder("java");
		for (int i = 1; i < command.length; i++) {
			sb.append(' ').append(command[i]);
		}
		addMessage(MessageKind.ECHO, "<span style='color:green;'>" + sb.toString() + "</span>\n");
		connectProcess(Runtime.getRuntime().exec(command, envp, workingDir(dir)), getPrompt());
		return 0;
	}
}
