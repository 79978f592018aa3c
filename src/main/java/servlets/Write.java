/*
 * Sends input or control to the current context, after the Referer check. Each request performs at
 * most one action, in this priority: a JSON "param" map given to context.send, with its result
 * echoed; then abort; then eof; then a message line written to the context. If none applies, the
 * problem is logged and the body stays empty. A NullPointerException becomes a 500 reply, and the
 * writer is closed on every path.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.AbstractContext;
import util.IContext;

/**
 * Servlet implementation class Write
 */
@WebServlet(
		name = "Write", 
		urlPatterns = { "/Session/Write" }
				)
public class Write extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Write() {
		super();
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (!Save.checkReferer(request, response))
				return;
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		try {
			IContext context = AbstractContext.getCurrentContext(request);
			if (context == null) {
				System.err.println("Save: context initialization failure!");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Context not ready.</span>");
				return;
			}
			@SuppressWarnings("unchecked")
			HashMap<String, Object> json = request.getParameter("param") == null ? null : (HashMap<String, Object>) JSON.decode(request.getParameter("param"));
			if (json != null) {
				String ret = context.send(json);
				out.printf("%s\r\n", ret);
				return;
			}
			String abortS = request.getParameter("abort");
			// "true" or "yes" in any letter case counts as set; any other value is ignored.
			boolean abort  = abortS != null && 
					(abortS.equalsIgnoreCase("true") 
							|| abortS.equalsIgnoreCase("yes"));
			if (abort) {
				context.abort();
				out.printf("{}\r\n");
				return;
			}
			String eofS  = request.getParameter("eof");
			boolean eof = eofS != null && 
					(eofS.equalsIgnoreCase("true") 
							|| eofS.equalsIgnoreCase("yes"));
			if (eof) {
				context.eof();
				out.printf("{}\r\n");
				return;
			}
			String message = request.getParameter("message");
			if (message != null) {
				// %n appends the platform line separator to the message.
				context.write(String.format("%s%n", message));
				out.printf("{}\r\n");
				return;			
			}
			System.err.println("Write: no effective parameter");
		} catch (NullPointerException e) {
			// The no-cache headers are set only on this error path, before sendError.
			response.setHeader("Connection", "Keep-Alive");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<span style='color:red'>Null Pointer Exception.</span>");
			return;
		} finally {
			// Runs after every return in the try, including the early ones.
			out.close();
		}
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doGet(request, response);
	}

}
