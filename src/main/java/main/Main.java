/*
 * Desktop launcher that runs an embedded Jetty web application under /WappenLite in a Swing
 * window. main parses arguments and builds the frame on the event thread. init lays out the URL
 * field and the "Server log" tab, and redirects System.out and System.err into that tab.
 * startServer then starts the server, shows its real URL, and stores the frame in the servlet
 * context. addContext adds one tab per context, with abort, reset, info and open-directory buttons
 * and a console fed by the context's "output" messages. startServerCore is shared with the
 * headless launcher.
 */
package main;

import filters.AuthFilter;
import filters.CrossSiteFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import servlets.Configure;
import servlets.Connect;
import servlets.Exec;
import servlets.GetStatus;
import servlets.Load;
import servlets.Login;
import servlets.Read;
import servlets.Run;
import servlets.Save;
import servlets.Upload;
import servlets.Version;
import servlets.View;
import servlets.Write;

import util.IConnection;
import util.IContext;

public class Main extends JFrame {
    /**
     * Servlet context attribute name under which startServer stores this frame.
     */
    public static final String FRAME="frame";

    private static final long serialVersionUID = 1L;

    /**
     * Used both as the web application's context path and as the last segment of the printed
     * server URL.
     */
    static final String contextName ="WappenLite";

    private Server server;
    JPanel panel;
    private JTextField portLabel;
    private JTabbedPane tabbedPane;

    public void init() {
	TypeUtil.convertHexDigit ((byte)'0'); // loads jetty's TypeUtil class

	panel = new JPanel ();
	setLayout (new BorderLayout ());
	add (BorderLayout.NORTH, panel);
	JLabel label = new JLabel ("Server URL: ");
	panel.add (label);
	// A read-only text field rather than a label, so the URL can be selected and copied; it shows
	// the placeholder until startServer replaces it.
	portLabel = new JTextField ("(not yet started)", 48);
	portLabel.setEditable (false);
	portLabel.setFont (new Font ("Monospaced", Font.PLAIN, portLabel.getFont ().getSize ()));
	panel.add (portLabel);

	tabbedPane = new JTabbedPane ();
	add (BorderLayout.CENTER, tabbedPane);

	final JTextArea error = new JTextArea (20, 80);
	error.setFont (new Font ("Monospaced", Font.PLAIN, error.getFont ().getSize ()));
	error.setEditable (false);

	JScrollPane scroll = new JScrollPane (error);
	tabbedPane.addTab ("Server log", scroll);

	// Each stream is built from the current System.out or System.err before that stream is
	// replaced, so output still reaches the original console. Both streams append to the same text
	// area, so standard output and error interleave in the log tab.
	PrintStream ps = new JTextAreaStream (error, System.out);
	System.setOut (ps);
	ps = new JTextAreaStream (error, System.err);
	System.setErr (ps);
	System.out.printf ("java.home: %s%n", System.getProperty ("java.home"));
    }

    private static void addLine(StringBuffer buffer, String msg) {
	buffer.append (msg+"\n");
    }

    /**
     * Builds the tab titled "#" plus id; env supplies the key and value lines shown in the Info
     * dialog.
     */
    public void addContext(int id, HashMap<String, String> env, final IContext context) {
	JPanel panel = new JPanel ();
	panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));

	JPanel toolBox = new JPanel ();
	toolBox.setAlignmentX (Component.LEFT_ALIGNMENT);
	toolBox.setLayout (new BoxLayout (toolBox, BoxLayout.X_AXIS));

	JButton quitButton = new JButton ();
	// canDisplay picks the symbol label only when the button font can render the character, and
	// otherwise falls back to plain text.
	if (quitButton.getFont ().canDisplay ('\u2620')) {
	    quitButton.setText ("(\u2620) Abort Process");
	} else {
	    quitButton.setText ("Abort Process");
	}
	
	quitButton.addActionListener (
	    e1 -> {
		int result = JOptionPane.showConfirmDialog (
					      Main.this, "Do you really want to abort the process?", 
					      "Confirm", 
					      JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result==JOptionPane.YES_OPTION) {
		    try {
			// An IOException from abort is dropped, so a failed abort shows nothing to the user.
			context.abort ();
		    } catch (IOException e2) { /* ignore it */ }
		}
	    }
	    );
	toolBox.add (quitButton);
	
	JButton resetButton = new JButton ();
	if (resetButton.getFont ().canDisplay ('\u21BA')) {
	    resetButton.setText ("(\u21BA) Reset");
	} else {
	    resetButton.setText ("Reset");
	}
	resetButton.addActionListener (
	    e1 -> {
		int result = JOptionPane.showConfirmDialog (
					      Main.this, "Do you really want to reset?", 
					      "Confirm", 
					      JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result==JOptionPane.YES_OPTION) {
		    try {
			context.reset ();
		    } catch (IOException e2) { /* ignore it */ }
		}
	    }
	    );
	toolBox.add (resetButton);

	StringBuffer buf = new StringBuffer();
	addLine(buf, String.format ("Context (id: %d) Information", id));
	// HashMap iteration order is unspecified, so the Info lines may appear in any order.
	for (Iterator<String> iterator = env.keySet().iterator(); iterator.hasNext();) {
	    String key = iterator.next();
	    String val = env.get (key);
	    addLine(buf, String.format ("   %s:\t%s", key, val));
	}
	String cwd = "(unknown)";
	try {
	    // If getBaseDir fails, "(unknown)" remains the directory; Open Directory then cannot open
	    // it and shows the error dialog instead.
	    cwd = context.getBaseDir ();
	} catch (IOException e1) {
	    // ignore it
	}	
	addLine(buf, String.format ("Working Dir:\t%s", cwd));
	
	JTextPane info = new JTextPane ();
	info.setContentType ("text/html");
	// Wrapping the text in pre keeps the tab-separated key and value columns aligned in the HTML
	// pane.
	info.setText ("<html><pre>" + buf.toString () + "</pre></html>");
	info.setEditable (false);
	// A null background makes the pane take its parent's background colour, so it blends into the
	// dialog.
	info.setBackground (null);
	info.setBorder (null);

	final JScrollPane iScrollPane = new JScrollPane (info);
	iScrollPane.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	iScrollPane.setVerticalScrollBarPolicy (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	iScrollPane.setAlignmentX (Component.LEFT_ALIGNMENT);

	JButton infoButton = new JButton ();
	// The int overload of canDisplay handles code points above the Basic Multilingual Plane, and
	// Character.toChars builds the surrogate pair needed to put such a character into a String.
	if (infoButton.getFont ().canDisplay (0x1F6C8)) {
	    infoButton.setText ("(" + new String (Character.toChars (0x1F6C8)) + ") Info");
	} else {
	    infoButton.setText ("Info");
	}

	infoButton.addActionListener (
	    e1 -> {
		// The same scroll pane instance is shown each time the button is clicked.
		JOptionPane.showConfirmDialog (
					      Main.this, iScrollPane, 
					      "Info", 
					      JOptionPane.CLOSED_OPTION, JOptionPane.INFORMATION_MESSAGE);
	    }
	    );
	toolBox.add (infoButton);

	JButton openButton = new JButton ();
	if (openButton.getFont ().canDisplay (0x1F4C2)) {
	    openButton.setText ("(" + new String (Character.toChars (0x1F4C2)) + ") Open Directory");
	} else {
	    openButton.setText ("Open Directory");
	}
	
	// Copies cwd into a final local so the lambda can capture it, since cwd is reassigned above.
	final String wd = cwd;
	openButton.addActionListener (
	    e1 -> {
		try {
		    Desktop.getDesktop ().open (new File (wd));
		} catch (Exception ex) {
		    JOptionPane.showConfirmDialog (
						  Main.this, "Could not open the working directory ("+ex.getMessage ()+").", 
						  "Error", 
						  JOptionPane.CLOSED_OPTION, JOptionPane.ERROR_MESSAGE);
		}
	    }
	    );
	toolBox.add (openButton);

	panel.add (toolBox);

	final JTextArea console = new JTextArea ();
	console.setFont (new Font ("Monospaced", Font.PLAIN, console.getFont ().getSize ()));
	console.setEditable (false);
	context.connect (new IConnection () {
		
		public void close() throws IOException {
		    console.setEnabled (false);
		}

		// A single message is wrapped in a one-element list so both send overloads share the same
		// output handling.
		public void send(HashMap<String, Object> json) throws IOException {
		    ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>> ();
		    arr.add (json);
		    send (arr);
		}

		public void send(ArrayList<HashMap<String, Object>> json) throws IOException {
		    for (HashMap<String, Object> map:json) {
			// Only the "output" entry of each message is shown; any other keys are ignored.
			Object output = map.get ("output");
			if (output!=null) {
			    console.append ((String)output);
			}
		    }
		}

		// The connection always reports itself open; close only disables the console and does not
		// change this.
		public boolean isOpen() {
		    return true;
		}
	    });

	JScrollPane scrollPane = new JScrollPane (console);
	scrollPane.setAlignmentX (Component.LEFT_ALIGNMENT);

	panel.add (scrollPane);
	panel.validate ();
	this.tabbedPane.addTab ("#"+id, panel);
    }

    /**
     * Arguments: "-t title" sets the window title, "-auto" selects port 0, and "-p n" sets the
     * port, with later options overriding earlier ones. For example, "-p 9000" sets 9000 and skips
     * the value. A missing or unparsable -p value sets port 0, a missing -t value keeps the
     * default title, and unknown arguments are ignored.
     */
    public static void main(final String[] args) {
	TypeUtil.convertHexDigit ((byte)'0');
	int port = 8096;
	String title0 = contextName+"Ver2";
	for (int i=0; i<args.length; i++) {
	    switch (args[i]) {
	    case "-t": try { title0 = args[i+1]; i++;
		} catch(ArrayIndexOutOfBoundsException e) {
		    System.err.printf("WappenLite.Title is not specified.%n");
		} break;
	    case "-auto": port = 0;
		break;
	    case "-p": try { port = Integer.parseInt(args[i+1]); i++;
		} catch (Exception e) {
		    System.err.printf ("WappenLite.Port is specified but cannot be parsed (ignored).%n");
		    port = 0;
		}
	    } 
	}
	final int port0 = port;
	final String title = title0;
	// The frame is built on the event dispatch thread. init runs before startServer, so the
	// server's startup output already appears in the log tab.
	SwingUtilities.invokeLater (
	    () -> {
		Main frame = new Main ();
		frame.setVisible (true);
		frame.init ();
		frame.setTitle (title);
		frame.pack ();
		frame.setDefaultCloseOperation (WindowConstants.EXIT_ON_CLOSE);
		try {
		    frame.startServer ("localhost", port0);
		} catch (Exception e) {
		    e.printStackTrace ();
		}
	    }
	    );
	    }

    /**
     * Errors are caught and printed here, so a failed start leaves the URL field at its
     * placeholder text.
     */
    private void startServer(String host, final int port) throws IOException {
	try {
	    this.server = startServerCore(port, FRAME, this);
	    Connector currentConnector = this.server.getConnectors()[0];
	    int realPort = currentConnector.getLocalPort();
	    String urlStr = String.format("http://%s:%d/%s/", host, realPort, contextName);
	    if (this.portLabel!=null) {
		this.portLabel.setText (urlStr);
		this.portLabel.requestFocusInWindow ();
		this.portLabel.selectAll ();
	    }
	    System.err.printf("Server URL: %s%n", urlStr);
	} catch (Exception e) {
	    System.err.println("Server failed to start.");
	    e.printStackTrace(System.err);
	}
    }
    /**
     * Port 0 binds any free port. Parent-first class loading makes the web application use the
     * launcher's classes. With an empty configuration list, no descriptor or annotation scanning
     * happens, so only the filters and servlets registered below are active. Filters apply in the
     * order they are added, with CrossSiteFilter before AuthFilter.
     */
    static Server startServerCore(int port, String key, Object value) throws Exception {
	SelectChannelConnector connector = new SelectChannelConnector();
	connector.setPort(port);
	Server server = new Server();
	server.setConnectors(new Connector[] { connector });
	WebAppContext web = new WebAppContext();
	String context = String.format("/%s", contextName);
	web.setContextPath(context);
	web.setParentLoaderPriority(true);
	web.setConfigurations(new Configuration[] {});
	web.addFilter(CrossSiteFilter.class, "/*", null);
	web.addFilter(AuthFilter.class, "/Session/*", null);
	web.addServlet(Configure.class, "/Session/Configure");
	web.addServlet(Connect.class,  "/Session/Connect").setInitParameter("maxIdleTime", "18000000");
	web.addServlet(Save.class,  "/Session/Save");
	web.addServlet(View.class,  "/Session/View");
	web.addServlet(GetStatus.class,  "/Session/GetStatus");
	web.addServlet(Run.class, "/Session/Run");
	web.addServlet(Exec.class, "/Session/Exec").setInitParameter("maxIdleTime", "18000000");
	web.addServlet(Load.class, "/Session/Load");
	web.addServlet(Login.class, "/Session/Login");
	web.addServlet(Read.class, "/Session/Read");
	web.addServlet(Upload.class, "/Session/Upload");
	web.addServlet(Write.class, "/Session/Write");
	web.addServlet(Version.class, "/Session/Version");
	server.setHandler(web);
	server.start();
	// The attribute is set only after start and only when both key and value are given; the
	// headless launcher passes null for both, so no frame is stored.
	if (key!=null && value!=null) {
	    web.getServletContext().setAttribute(key, value);
	}
	return server;
    }
}
