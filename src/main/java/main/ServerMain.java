/*
 * Headless launcher that takes the same -auto and -p options as the desktop one and starts the
 * same web application without a window or frame attribute. It prints the server URL built from
 * the local host address and the actually bound port.
 */
package main;

import java.net.InetAddress;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.TypeUtil;

public class ServerMain {
    public static void main(final String[] args) {
	TypeUtil.convertHexDigit ((byte)'0');
	int port = 8096;
	for (int i=0; i<args.length; i++) {
	    switch (args[i]) {
	    case "-auto": port = 0;
		break;
	    case "-p": {
		// When -p is the last argument, value is null; parseInt then throws and the port falls
		// back to 0.
		String value = i+1<args.length ? args[i+1] : null;
		try { port = Integer.parseInt(value); i++;
		} catch (Exception e) {
		    System.err.printf ("wappen.port is specified but cannot be parsed (ignored): %s%n", value);
		    port = 0;
		}
	    }
	    } 
	}

	try {
	    // The printed address is whatever InetAddress.getLocalHost resolves for this machine, not
	    // "localhost".
	    String host = InetAddress.getLocalHost().getHostAddress();
	    Server server = Main.startServerCore(port, null, null);
	    Connector currentConnector = server.getConnectors()[0];
	    int realPort = currentConnector.getLocalPort();
	    String urlStr = String.format("http://%s:%d/%s/", host, realPort, Main.contextName);
	    System.err.printf("Server URL: %s%n", urlStr);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
