/*
 * Sends one packet map or a list of them to a connected client, and reports or ends the link.
 */
package util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public interface IConnection {
	void send(HashMap<String,Object> json)  throws IOException;
	void send(ArrayList<HashMap<String,Object>> json)  throws IOException;
	boolean isOpen();
	void close() throws IOException;
}
