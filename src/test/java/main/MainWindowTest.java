/*
 * Starts the desktop application once for the class and checks what its window shows, then drives
 * a context tab's buttons against a server. The class is skipped where the JVM is headless.
 * startWindow waits until a Main frame shows a URL in a text field and keeps it in the static
 * frame, which both tests read. poll retries a supplier every 100 ms, up to 300 times (about 30
 * seconds), and fails the test if nothing turns up. find walks the component tree, and click
 * queues button clicks on the event thread, answers the dialog they open and waits for it to
 * close.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop start, on a display (Xvfb where there is no screen).
 */
public class MainWindowTest extends ServerTestCase {
	/**
	 * The one window every test reads; set once in startWindow.
	 */
	private static Main frame;

	@BeforeClass
	public static void startWindow() throws Exception {
		// Assume makes JUnit skip the class rather than fail when there is no display.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		// The test later asserts that the window's title equals the value given after -t.
		Main.main(new String[] { "-auto", "-t", "WappenLite test" });
		frame = poll(() -> {
			for (Frame f: Frame.getFrames()) {
				// A Main frame counts only once one of its text fields starts with "http", so that
				// the tests can read the server URL from the first text field.
				if (f instanceof Main && find(f, JTextField.class).stream().anyMatch(t -> t.getText().startsWith("http"))) {
					return (Main)f;
				}
			}
			return null;
		});
	}

	/**
	 * Returns the first non-null result of the supplier.
	 */
	static <T> T poll(Supplier<T> found) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = found.get();
			if (t != null) {
				return t;
			}
			Thread.sleep(100);
		}
		// fail throws an AssertionError, so the null below is never returned.
		fail("not found");
		return null;
	}

	/**
	 * Collects the component itself, then its children depth-first, so get(0) is the first match
	 * in that order.
	 */
	static <T> List<T> find(Component c, Class<T> type) {
		List<T> ret = new ArrayList<T>();
		if (type.isInstance(c)) {
			ret.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child: ((Container)c).getComponents()) {
				ret.addAll(find(child, type));
			}
		}
		return ret;
	}

	// clicks the button of the tab, and answers the dialog that it opens; returns the dialog's pane
	private JOptionPane click(Component tab, String button, Object answer) throws Exception {
		// Each button whose text ends with the label is clicked, through invokeLater, so the test
		// thread does not wait on the dialog that the click opens.
		for (AbstractButton b: find(tab, AbstractButton.class)) {
			if (b.getText().endsWith(button)) {
				SwingUtilities.invokeLater(b::doClick);
			}
		}
		// Takes the first JOptionPane of any JDialog that is showing.
		JOptionPane pane = poll(() -> {
			for (Window w: Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return find(w, JOptionPane.class).get(0);
				}
			}
			return null;
		});
		// Setting the value on the event thread closes a dialog made by JOptionPane.
		SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
		// Waits until the dialog is hidden, so that a later click does not find it again.
		poll(() -> pane.isShowing() ? null : pane);
		return pane;
	}

	@Test
	public void windowShowsTheServerUrlAndTheServerLog() throws Exception {
		String serverURL = find(frame, JTextField.class).get(0).getText();
		// Any port matches, but the host must be localhost and the path /WappenLite/.
		assertTrue(serverURL, serverURL.matches("http://localhost:\\d+/WappenLite/"));
		assertEquals("WappenLite test", frame.getTitle());
		JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
		assertEquals("Server log", tabs.getTitleAt(0));
		assertTrue(find(tabs.getComponentAt(0), JTextArea.class).get(0).getText().contains("Server URL: " + serverURL));
	}

	@Test
	public void contextTabShowsItsConsoleAndItsButtonsActOnTheContext() throws Exception {
		// Overrides the URL set up by ServerTestCase with the window's own server, so the context
		// is created there and gets a tab titled "#" plus its id.
		url = find(frame, JTextField.class).get(0).getText() + "Session/";
		file("Echo.java", ECHO);
		int id = configure(JAVA);
		JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
		Component tab = poll(() -> tabs.indexOfTab("#" + id) < 0 ? null : tabs.getComponentAt(tabs.indexOfTab("#" + id)));
		JTextArea console = find(tab, JTextArea.class).get(0);

		call("Run", "contextId", id, "args", "Echo shown");
		poll(() -> console.getText().contains("args:shown") ? console : null);

		// Once the process is aborted, the console ends with the prompt span and the status
		// reports that nothing is running.
		click(tab, "Abort Process", JOptionPane.YES_OPTION);
		poll(() -> console.getText().endsWith("args:shown\n<span style='color:orange;'>WappenJava&gt; </span>") ? console : null);
		assertTrue(call("GetStatus", "contextId", id).contains("\"running\":false"));

		click(tab, "Reset", JOptionPane.YES_OPTION);
		// console(id) reads every packet from index 0, so a console that starts with the compile
		// line shows that Reset dropped the earlier output.
		poll(() -> console.getText().contains("</span>Compiling Echo.java\n") ? console : null);
		assertTrue(console(id).startsWith("Compiling Echo.java\n"));

		JOptionPane info = click(tab, "Info", JOptionPane.OK_OPTION);
		String text = find(info, JTextPane.class).get(0).getText();
		assertTrue(text, text.contains("Context (id: " + id + ") Information") && text.contains("samples.java.JavaContext")
			&& text.contains("Working Dir:"));
	}
}
