package util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * HTML-escapes what passes through it, since the console a page shows is HTML. Given a style, each
 * piece written is wrapped in a span of that style.
 */
public class EscapeWriter extends PrintWriter {

	public EscapeWriter(Writer out) {
		this(out, null);
	}

	public EscapeWriter(final Writer out, final String style) {
		super(new Writer() {
			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				String s = new String(cbuf, off, len).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				if (style != null) {
					s = "<span style='" + style + "'>" + s + "</span>";
				}
				out.write(s);
			}

			@Override
			public void flush() throws IOException {
				out.flush();
			}

			@Override
			public void close() throws IOException {
				out.close();
			}
		});
	}
}
