/*
 * A PrintStream that copies everything written to it into a Swing text area and, when another
 * stream is given, to that stream too. Byte writes reach the anonymous OutputStream and are turned
 * into text there. The append overrides write the characters to both targets directly, without
 * encoding them to bytes.
 */
package main;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

class JTextAreaStream extends PrintStream {
    private JTextArea textArea;
    private PrintStream another;
    public JTextAreaStream (final JTextArea textArea, final PrintStream another) {
	// every byte goes to the text area and, if given, to the other stream
	super(new OutputStream() {
		@Override
		public void write(int b) throws IOException {
		    // A single byte is decoded alone with the default charset before it is appended.
		    textArea.append(new String(new byte[] {(byte)b}));
		    if (another!=null) {
			another.write(b);
		    }
		}
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
		    textArea.append(new String(b, off, len));
		    if (another!=null) {
			another.write(b, off, len);
		    }
		}
	    });
	this.textArea = textArea;
	this.another = another;
    }
    @Override
    public PrintStream append(char c) {
	textArea.append(new String(new char[] {c}));
	if (another!=null) {
	    another.append(c);
	}
	return this;
    }
    @Override
    public PrintStream append(CharSequence csq) {
	textArea.append(csq.toString());
	if (another!=null) {
	    another.append(csq);
	}
	return this;
    }
    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
	// start is inclusive and end exclusive, as in CharSequence.subSequence.
	textArea.append(csq.subSequence(start, end).toString());
	if (another!=null) {
	    another.append(csq, start, end);
	}
	return this;
    }
}
