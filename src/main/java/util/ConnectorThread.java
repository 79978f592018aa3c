package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Copies each line from the reader to the writer, through processLine.
 */
public class ConnectorThread extends Thread {
	private BufferedReader in;
	private Writer out;

	public ConnectorThread(BufferedReader in, Writer out) {
		this.in = in;
		this.out = out;
	}

	public String processLine(String line) {
		return line;
	}

	@Override
	public void run() {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				out.write(processLine(line) + "\n");
				out.flush();
			}
			// A PrintWriter is the servlet's answer, which the threads for stdout and stderr share;
			// any other writer feeds a process's input, closed so that the process sees end of file.
			if (!(out instanceof PrintWriter)) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
