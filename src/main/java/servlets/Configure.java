/*
 * Servlet that binds an HTTP session to an execution context described by the request parameters
 * and replies with the context's numeric id as JSON. doPost builds the environment map through
 * AuthFilter.initEnv. findOrCreateContext then either reconfigures the context at the requested
 * index in the session's contextList, or reserves a new slot and instantiates the class named by
 * the environment's "class" entry. setAccount finally starts the context under the given or an
 * anonymous account. The request attribute contextId carries the chosen index back to doPost, and
 * GET is handled the same way.
 */
package servlets;

import filters.AuthFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.SwingUtilities;

import main.Main;

import net.arnx.jsonic.JSON;

import util.IContext;

/**
 * Servlet implementation class Configure
 */
@WebServlet(name = "Configure", urlPatterns = { "/Session/Configure" })
public class Configure extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @throws IOException
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
		response.setHeader("Pragma", "no-cache"); // HTTP 1.0

		HttpSession session = request.getSession();

		String config = request.getParameter("config");
		String expr = request.getParameter("json");
		// At least one of config or json must be given; with both absent the request ends with
		// 400.
		if (config == null && expr == null) {
			System.err.println("Configure: Either config or json must be specified.");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Configure: Either config or json must be specified.");
			return;
		}

        // 環境変数の初期化
        String referer = request.getParameter("referer");
        // An explicit referer parameter takes precedence over the Referer header.
        if (referer == null) {
        	referer = request.getHeader("Referer");
        }

        HashMap<String, String> env = null;
        try {
			env = AuthFilter.initEnv(request, config, expr, referer, null);
		} catch (MalformedURLException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
		}

		IContext context = findOrCreateContext(request, response, session, env, getServletContext());
		if (context == null) {
			// something strange has happened
			return;
		}
		// findOrCreateContext sets this attribute on every path that returns a context.
		int contextId = (Integer)request.getAttribute("contextId");

		// setAccount has already sent an error response whenever it returns false.
		if (!setAccount(request, response, context)) {
			return;
		}

		PrintWriter out = response.getWriter();
		out.printf("{ \"contextId\" : %d }\r\n", contextId);
		out.close();
	}

    // The index in the session's contextList picks the context. A valid existing entry is
    // reconfigured with env; otherwise a new index equal to the list size is reserved and filled
    // with a freshly created context. The list and map are created lazily in the session under the
    // session's lock, and each is then locked on its own when read or changed.
    static IContext findOrCreateContext (HttpServletRequest request, HttpServletResponse response, HttpSession session, HashMap<String, String> env, ServletContext servletContext) throws IOException {
		// get current context list
		int contextId = -1;
		ArrayList<IContext> contextList;
		boolean contextFound = false;

		synchronized (session) {
			contextList = (ArrayList<IContext>)session.getAttribute("contextList");
			if (contextList == null) {
				contextList = new ArrayList<IContext>();
				session.setAttribute("contextList", contextList);
			}
		}

		String contextIdStr = request.getParameter("contextId");
		// A missing or non-numeric contextId leaves the id at -1, which fails the lookup below and
		// so leads to a new context.
		try {
			contextId = Integer.parseInt(contextIdStr);
		} catch (Throwable e) {
		}
		
		// get a context with the corresponding ID
		IContext context;

		synchronized (contextList) {
			context = null;
			try {
				// An out-of-range id throws and the exception is swallowed, leaving context null;
				// e.g. id 5 with three entries creates a new context at index 3.
				context = contextList.get(contextId);
			} catch (Throwable e) {
			}

			if (context != null) {
				contextFound = true;
			} else {
				contextId = contextList.size();
				// The null placeholder reserves the index before creation runs outside the lock,
				// so concurrent requests receive distinct indexes.
				contextList.add(null);
			}
		}

		if (!contextFound) {
			HashMap<String, Integer> contextMap;

			synchronized (session) {
				contextMap = (HashMap<String, Integer>)session.getAttribute("contextMap");
				if (contextMap == null) {
					contextMap = new HashMap<String, Integer>();
					session.setAttribute("contextMap", contextMap);
				}
			}

			// The environment, encoded as JSON, is the key in the session's contextMap; -1 marks
			// it while creation is in progress and is replaced by the real index after success.
			String envJSON = JSON.encode(env);
			synchronized (contextMap) {
				contextMap.put(envJSON, -1); // temporarily set
			}

			try {
				context = createContext(env);
			} catch (Exception e) {
				System.err.println("Configure: context initialization failure!");
				e.printStackTrace();

				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>context initialization failure!</span>");
				return null;
			}

			synchronized (contextList) {
				contextList.set(contextId, context);
			}
			synchronized (contextMap) {
				contextMap.put(envJSON, contextId);
			}

			// When a Swing frame is registered in the servlet context, the new context is added to
			// it on the event dispatch thread.
			Main frame = (Main)servletContext.getAttribute("frame");
			if (frame != null) {
				final int c = contextId;
				final IContext con = context;
				SwingUtilities.invokeLater(() -> { frame.addContext(c, env, con); });
			}
		} else {
			try {
				// An existing context is reconfigured with the new environment; a failure there
				// yields 403.
				context.configure(env);
			} catch (Exception e) {
				System.err.println("configure failed");
				e.printStackTrace(System.err);
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return null;
			}
		}
		request.setAttribute("contextId", contextId);

		return context;
    }

	/**
	 * @throws IOException
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}


    // Starts the context only when it has no account yet, and returns true when the request may
    // continue. A context that needs authentication is started with the account and passwd
    // parameters; a missing account or a refused start gives 401. Otherwise the context is started
    // as "anonymous" with an empty password, and a refusal gives 403. An IOException from start
    // gives 400.
    public static boolean setAccount (HttpServletRequest request, HttpServletResponse response, IContext context) throws IOException {
		boolean needAuthentication = context.isAuthenticationNecessary();
		String account = context.getAccount();

		if (account == null) {
			if (needAuthentication) {
				String account0 = request.getParameter("account");
				String passwd = request.getParameter("passwd");
				try {
					if (account0 != null && context.start(account0, passwd)) {
						return true;
					}
				} catch (IOException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					return false;
				}
				
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "<span style='color:red'>need authentication.</span>");
				return false;
			} else {
				// invoke start
				account = "anonymous";
				try {
					if (context.start(account, "")) {
						return true;
					}
				} catch (IOException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					return false;
				}

				System.err.println("context.start failure");
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return false;
			}
		}

		return true;
    }
 
	// Loads the named class, calls its public no-argument constructor and configures the instance
	// with env before returning it; returns null when myClass is null.
	private static IContext getContextInstance (HashMap<String, String> env, String myClass) throws Exception {
		IContext context = null;
		
    	if (myClass != null) {
			Class<?> c = Class.forName(myClass);
			Constructor<?> cons = c.getConstructor();
			context = (IContext)cons.newInstance();
			context.configure(env);
			return context;
    	}

		return context;
	}

	// Returns null when env has no "class" entry; instantiation errors are printed and then
	// rethrown to the caller.
	public static IContext createContext (HashMap<String, String> env) throws Exception {
		String myClass = env.get("class");
		if (myClass == null) {
			return null;
		}

		try {
			return getContextInstance(env, myClass);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		}
	}
}
