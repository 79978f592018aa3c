/*
 * String values for a packet's kind key; seenPrompt matches ERROR and STDOUT, and ECHO marks
 * echoed commands.
 */
package util;

public class MessageKind {
	public static final String ECHO = "ECHO";
	public static final String ERROR = "ERROR";
	public static final String STDOUT = "STDOUT";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String RENAME = "rename";
	public static final String WATCHDIR = "watchDir";
}
