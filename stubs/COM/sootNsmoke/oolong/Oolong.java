/*
 * A replacement for the Oolong assembler, which no registry serves. It holds only what
 * OolongContext uses and hands the assembling on to Jasmin, which reads the same syntax.
 */
package COM.sootNsmoke.oolong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;

import jasmin.ClassFile;

public class Oolong {
	public String filename;
	public String inputFilename;

	/**
	 * Where the class of that name is written.
	 */
	public String outputFile(String className) {
		return className + ".class";
	}

	/**
	 * Assembles the source and writes its class where outputFile says. A source error comes back
	 * as an exception whose message starts with the file name and a colon.
	 */
	public void assemble(InputStream is, String className) throws Exception {
		ClassFile classFile = new ClassFile();
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		Exception failure = null;
		// Jasmin reports its errors on System.err only.
		synchronized (Oolong.class) {
			PrintStream err = System.err;
			System.setErr(new PrintStream(messages, true, "UTF-8"));
			try {
				// Jasmin loops for ever on an error in a last line without its newline.
				classFile.readJasmin(new SequenceInputStream(is, new ByteArrayInputStream(new byte[] { '\n' })), inputFilename, false);
			} catch (Exception e) {
				failure = e;
			} finally {
				System.setErr(err);
				is.close();
			}
		}
		String report = messages.toString("UTF-8").trim();
		if (!report.isEmpty() && (failure != null || classFile.errorCount() > 0)) {
			throw new Exception(report);
		}
		if (failure != null) {
			throw failure;
		}
		try (OutputStream out = new FileOutputStream(outputFile(classFile.getClassName()))) {
			classFile.write(out);
		}
	}
}
