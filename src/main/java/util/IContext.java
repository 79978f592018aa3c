/*
 * Operations of a session context: configuring it, reading buffered output packets and blocking
 * until more arrive, running commands in a working directory, viewing, loading and saving files,
 * starting and stopping with account credentials, and attaching client connections.
 * InterpreterBasedContext implements it through TrivialContext.
 */
package util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

public interface IContext {
	public static final String defaultBoundary = "----------------3243F6A8885A308D31319";
	
	public void configure(HashMap<String,String> props) throws Exception;
	public String getBaseDir() throws IOException;
	public ArrayList<HashMap<String,Object>> read() throws IOException;
	public ArrayList<HashMap<String,Object>> read(int index) throws IOException;
	public ArrayList<HashMap<String,Object>> read(int index, int maxlen) throws IOException;
	public boolean waitForRead() throws IOException ;
	/**
	 * InterpreterBasedContext passes the highest packet serial it has seen so far here.
	 */
	public boolean waitForRead(int index) throws IOException ;
	/**
	 * InterpreterBasedContext reads the kind, serial and output keys from the packets returned
	 * here.
	 */
	public ArrayList<HashMap<String,Object>> receive() throws IOException;
	public ArrayList<HashMap<String,Object>> receive(int index) throws IOException;
	public ArrayList<HashMap<String,Object>> receive(int index, int length) throws IOException;
	public boolean waitForReceive() throws IOException;
	public boolean waitForReceive(int index) throws IOException;
	public void reset() throws IOException;
	public void connect(IConnection conn);
	public void disconnect(IConnection conn);
	public String write(String name) throws IOException;
	public String eof() throws IOException;
	public String abort() throws IOException;
	public String send(HashMap<String,Object> packet) throws IOException ;
	/**
	 * InterpreterBasedContext returns 0 as soon as the process has been launched, not when it
	 * exits.
	 */
	public int run(String[] args) throws IOException;
	/**
	 * In InterpreterBasedContext a null dir means the base directory; any other dir is resolved
	 * against it and must stay inside it.
	 */
	public int run(String[] args, String[] envp, Path dir) throws IOException;
	public Process exec(String[] args) throws IOException;
	public Process exec(String[] args, String[] envp, Path dir) throws IOException;
	public void view(String path, OutputStream out) throws IOException;
	public String view() throws IOException;
	public void view(Appendable out) throws IOException;
	public void load(Appendable out) throws IOException;
	public String load() throws IOException;
	public void load(String path, Appendable out) throws IOException;
	public String load(String path) throws IOException;
	public boolean waitForLoad() throws IOException;
	/**
	 * InterpreterBasedContext saves the file, then sends a load command for it and returns null.
	 */
	public String save(String path, String contents) throws IOException;
	boolean isAuthenticationNecessary();
	boolean start(String account, String passwd) throws IOException;
	/**
	 * InterpreterBasedContext writes the exit command and returns true without waiting for the
	 * process to end.
	 */
	public boolean stop() throws IOException;
	HashMap<String, Object> getStatus();
	String save(HashMap<String, String> contents) throws IOException;
	String getUpload();
	String getAccount();
	void setAccount(String account);
	int getIndex();
	String getEncoding();
}
