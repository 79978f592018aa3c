/*
 * Handles a login for a context: the request must carry a config or json parameter, and these are
 * turned into an environment map by AuthFilter.initEnv. Configure.findOrCreateContext then
 * supplies the context. If an account is given, it is started with its password; otherwise
 * Configure.setAccount chooses the account. The reply is either a redirect back to a url on this
 * server, with referer and contextId appended, or a small JSON object holding the contextId.
 */
package servlets;

import filters.AuthFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import util.IContext;

/**
 * Servlet implementation class Login.
 * @see Configure
 */
public class Login extends HttpServlet {

	private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public Login() {
        super();
    }

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doPost(request, response);
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		request.setCharacterEncoding("UTF-8");
		String account  = request.getParameter("account");
		String passwd   = request.getParameter("passwd");
		String url      = request.getParameter("url");
		String referer  = request.getParameter("referer");
		HttpSession session = request.getSession();
		String config = request.getParameter("config");
		String json = request.getParameter("json");
		// Both parameters missing gives 400; either one alone is enough to go on.
		if (config == null && json == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Login: Either config or json must be specified.</span>");
			return;
		}
		// A referer request parameter takes precedence over the Referer header.
		if (referer == null) {
			referer = request.getHeader("Referer");
		}
		HashMap<String, String> env;
		try {
			// A MalformedURLException from building the environment becomes a 400 reply carrying
			// its message.
			env = AuthFilter.initEnv(request, config, json, referer, null);
		} catch (MalformedURLException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		IContext context = Configure.findOrCreateContext(request, response, session, env, getServletContext());
		// A null context ends the request here without this servlet writing anything more.
		if (context == null)
			return;
		// Unboxing requires the request attribute contextId to be present as an Integer by this
		// point.
		int contextId = (Integer) request.getAttribute("contextId");
		if (account != null) {
			if (! setAccount(response, context, account, passwd)) {
				return;
			}
		} else {
			Configure.setAccount(request, response, context);
		}
		if (url != null) {
			// Undoes only these two escapes, so "page?x%3d1%26y%3d2" becomes "page?x=1&y=2"; an
			// upper-case "%3D" is left as it is.
			String urlX = url.replace("%26", "&").replace("%3d", "=");
			// the request to go back to is one of this server's (see AuthFilter.originalURL)
			URL self = new URL(request.getRequestURL().toString());
			if (!self.getAuthority().equals(new URL(self, urlX).getAuthority())) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Login: url must be on this server.");
				return;
			}
			if (referer != null) {
				// Encoding keeps the referer's own "?" and "&" from splitting the redirect's query
				// string.
				referer = URLEncoder.encode(referer, "UTF-8");
				if (urlX.lastIndexOf('?') >= 0) {
					urlX += "&referer=" + referer + "&contextId=" + contextId; 
				} else {
					urlX += "?referer=" + referer + "&contextId=" + contextId; 
				}		
			}
			// encodeRedirectURL may add the session id before redirecting.
			response.sendRedirect(response.encodeRedirectURL(urlX));
			return;
		} else {
			response.setContentType("text/plain; charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.printf("{ \"contextId\": %d }\r\n", contextId);
			out.close();
		}
	}


	/**
	 * Returns true at once, without calling start, when the context already holds the same
	 * account. Otherwise start decides. A false result or an IOException sends 403 and returns
	 * false, so the caller stops.
	 */
	public boolean setAccount(HttpServletResponse response, IContext context,
			String account, String passwd) throws IOException {
		String account0 = context.getAccount();
		if (account0 != null && account0.equals(account))
			return true;
		try {
			if (context.start(account, passwd))
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.err.println("Invalid Login/Password");
		response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid Login/Password");
		return false; // invalid login
	}
	
}
