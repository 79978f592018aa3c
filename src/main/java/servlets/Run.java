/*
 * Runs a command line in the current context after the Referer check. The args parameter is split
 * on whitespace. Without input, the command is handed to context.run and the reply is "{}". With
 * input, context.exec returns a Process, which is recorded in a per-session list. Three
 * ConnectorThreads then pump stdout and stderr into the response and the input text into the
 * process's stdin. The request waits for the process and all three threads before closing the
 * response. Any processes still listed when the list is unbound from the session are destroyed
 * forcibly.
 */
package servlets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import util.AbstractContext;
import util.ConnectorThread;
import util.IContext;

/**
 * Servlet implementation class Run
 */
@WebServlet(
		name = "Run", 
		urlPatterns = { "/Session/Run" }
				)
public class Run extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Run() {
		super();
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);

	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		HttpSession session = request.getSession();
		// A request without a Referer header is refused before any context work.
		if (!Save.checkReferer(request, response))
				return;
		IContext context = AbstractContext.getCurrentContext(request);
		if (context == null) {
			System.err.println("Run: context initialization failure!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>context initialization failure!</span>");
			return;
		}
		response.setContentType("text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		String args = request.getParameter("args");
		String input = request.getParameter("input");
		String dir = request.getParameter("dir");
		PrintWriter out = response.getWriter();
		// For example "javac -d out A.java" gives four elements; leading whitespace yields an
		// empty first element.
		String[] cmdArgs = args.split("\\s+");
		if (input == null) {
			if (dir == null)
				context.run(cmdArgs);
			else
				context.run(cmdArgs, new String[0], Paths.get(dir));
			out.printf("{}\r\n");
		} else {
			Process process = dir == null ? context.exec(cmdArgs) : context.exec(cmdArgs, new String[0], Paths.get(dir));
			if (process != null) {
				// Recording happens before waiting, so the process is listed for the whole time it
				// runs and can be destroyed if the session goes away.
				recordProcess(session, process);
				BufferedReader pout = new BufferedReader(new InputStreamReader(
						process.getInputStream(), "UTF-8"));
				BufferedReader perr = new BufferedReader(new InputStreamReader(
						process.getErrorStream(), "UTF-8"));
				BufferedWriter pin = new BufferedWriter(
						new OutputStreamWriter(process.getOutputStream(), "UTF-8"));
				ConnectorThread ct1 = new ConnectorThread(pout, out);
				ct1.start();
				// Same sink as ct1, but each stderr line is wrapped in a span with class stderr.
				ConnectorThread ct2 = new ConnectorThread(perr, out) {
					@Override
					public String processLine(String line) {
						return "<span class='stderr'>" + line + "</span>";
					}
				};
				ct2.start();
				// Feeds the whole input string into the process's stdin.
				ConnectorThread ct3 = new ConnectorThread(new BufferedReader(new StringReader(input)), 
						pin);
				ct3.start();
				// On interruption the sequence is retried. waitFor returns at once on an exited
				// process, and removing an already removed process leaves the list unchanged.
				while (true)
					try {
						process.waitFor();
						// Removed before the joins, so a finished process is no longer a destroy
						// target.
						removeProcess(session, process);
						ct1.join();
						ct2.join();
						ct3.join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			} else
				out.printf("\"Run with input not supported.\"\r\n");
		}
		// Closing only after the joins ensures both output threads have finished writing.
		out.close();
	}
	
	/**
	 * where running processes are places as session data.
	 */
	static class SessionProcessList extends ArrayList<Process> implements HttpSessionBindingListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Nothing is needed when bound, because the list is created and filled in recordProcess.
		 */
		@Override
		public void valueBound(HttpSessionBindingEvent arg0) {
			// initialization is done at recordProcess()
		}

		/* 
		 * destroy processes when the session is unbound.
		 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
		 */
		@Override
		public void valueUnbound(HttpSessionBindingEvent arg0) {
			// Destroys every process still listed, which means ones that have not yet passed
			// removeProcess.
			for (Process p : this) {
				p.destroyForcibly();
			}
		}
		
	}

	/**
	 * session data name for running processes.
	 */
	public static String RUNNING = "runnning";
	
	/**
	 * makes currently running process records and destroy when the data is unbound.
	 * @param session
	 * @param p running process
	 */
	static synchronized void recordProcess(HttpSession session, Process p) {
		// Static synchronized, so the check-then-create of the list and the add are serialized
		// across all requests.
		SessionProcessList processes = (SessionProcessList) session.getAttribute(RUNNING);
		if (processes == null)
			session.setAttribute(RUNNING, processes = new SessionProcessList());
		processes.add(p);
	}
	/**
	 * removes currently running process data just called waitFor().
	 * @param session
	 * @param p running process
	 */
	static synchronized void removeProcess(HttpSession session, Process p) {
		SessionProcessList processes = (SessionProcessList) session.getAttribute(RUNNING);
		// No list in the session means nothing to remove.
		if (processes == null)
			return;
		processes.remove(p);
	}

}
