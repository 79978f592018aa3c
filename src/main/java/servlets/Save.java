/*
 * Saves edited texts into the current context. The file names and texts come from a JSON "save"
 * map and from every "edit:"-prefixed request parameter. Edit parameters are put after the JSON is
 * decoded, so they overwrite same-named entries. Each entry goes to context.save, and any non-null
 * messages it returns are concatenated into the reply. When there are none, a quoted success line
 * with the entry count is written. checkReferer is also used by Run, Upload and Write.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.AbstractContext;
import util.IContext;

/**
 * Implementation of Save servlet (Write out editted text in the session data)
 */
@WebServlet(
		name = "Save", 
		urlPatterns = { "/Session/Save" }
				)
public class Save extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static HashMap<String, String> contents = null;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Save() {
		super();
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
					throws IOException {
		if (!checkReferer(request, response))
			return;
		IContext context = AbstractContext.getCurrentContext(request);
		if (context == null) {
			System.err.println("Save: context initialization failure!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Context not ready.</span>");
			return;
		}
		response.setContentType("text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		@SuppressWarnings("unchecked")
		HashMap<String, String> map;
		String saveParam = request.getParameter("save");
		if (saveParam != null)
			map = (HashMap<String, String>) JSON.decode(saveParam);
		else
			map = new HashMap<String, String>();
		Enumeration<String> parameters = request.getParameterNames();
		while (parameters.hasMoreElements()) {
			String param = parameters.nextElement();
			// For example "edit:Main.java" is stored under "Main.java".
			if (param.startsWith("edit:")) {
				String save = request.getParameter(param);
				param = param.substring("edit:".length());
				map.put(param, save);
			}
		}
		int count = 0;
		boolean flag = false;
		String ret = "";
		// HashMap iteration order is unspecified, so both the order of the saves and the order of
		// the concatenated messages follow it.
		for (String param : map.keySet()) {
			count++;
			String save = map.get(param);
			// A null result counts as success for that entry.
			String tmp = context.save(param, save);
			if (tmp != null) {
				ret += tmp;
				flag = true;
			}
		}
		PrintWriter out = response.getWriter();
		if (!flag) {
			// count covers every entry, so three saved files give "Compilation Succeeded 3." as a
			// JSON string.
			out.printf("\"Compilation Succeeded %d.\"%n", count);	
		} else {
			out.print(ret);
		}
		out.close();
	}

	/**
	 * check if Referer field exists. Send an error, otherwise.
	 * @param request
	 * @param response
	 * @return true if referer exists.
	 * @throws IOException
	 */
	static boolean checkReferer(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// A missing Referer header gives 403 and false.
		String referer = request.getHeader("Referer");
		if (referer == null) {
			String message = "referer null not allowed.";
			System.err.println(message);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
			return false;
		}
		try {
			// The resolved URI is discarded; only a request URI that fails to parse changes the
			// outcome, giving 500.
			new URI(request.getRequestURI()).resolve(referer).normalize();
		} catch (URISyntaxException e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "impossible.");
			return false;
		}
		return true;
	}

}
