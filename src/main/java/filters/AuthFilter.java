/*
 * Servlet filter for every /Session/ request, plus a helper that builds a per-context settings
 * map. initEnv reads a JSON object either from a config URL, resolved against the referer, or from
 * an inline JSON expression. It then overlays request parameters prefixed "config." or "wappen.",
 * settles baseURL by a fixed priority, and records the Referer header. doFilter lets CORS
 * preflight requests straight through and looks up the context named by a contextId parameter in
 * the session's "contextList". It passes the request on only after Configure.setAccount accepts
 * it; requests without contextId pass through untouched.
 */
package filters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.arnx.jsonic.JSON;

import servlets.Configure;

import util.IContext;

/**
 * Covers the unchecked casts of JSON.decode results and of the session attribute to generic
 * collections.
 */
@SuppressWarnings("unchecked")
@WebFilter(filterName="AuthFilter", urlPatterns={"/Session/*"}) // intercepts requests starting with "Session/.."
public class AuthFilter implements Filter {	
    public static HashMap<String, String> initEnv
	(HttpServletRequest request, String config, String expr, String referer, String documentBase) throws MalformedURLException {
	HashMap<String, String> env = null;
	URL configURL = null;
	if (config!=null) {
	    if (referer!=null) {
		configURL = new URL(new URL(referer), config);
	    } else {
		configURL = new URL(config);
	    }
	    Reader rd = null;
	    try {
		rd = new InputStreamReader(configURL.openStream(), "UTF-8");
		env = (HashMap<String, String>)JSON.decode(rd);
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    } catch (IOException e1) {
		System.err.printf("failed to read %s%n", configURL.toExternalForm());
		e1.printStackTrace();
	    } finally {
		try {
		    if (rd!=null) {
			rd.close();
		    }
		} catch (IOException e) {
		    // ignore
		}
	    }
	} else if (expr!=null) {
	    // The inline expression is used only when no config URL is given.
	    env = (HashMap<String, String>)JSON.decode(expr);
	}
	// env is still null when reading the config failed or when neither source was supplied, so
	// callers always get a map.
	if (env==null) {
	    env = new HashMap<String, String>();
	}
	Enumeration<String> names = request.getParameterNames();
	while(names.hasMoreElements()) {
	    String name = names.nextElement();
	    // Both prefixes are stripped to the same key, so if "config.x" and "wappen.x" are both
	    // sent, whichever the container enumerates later overwrites the other.
	    if (name.startsWith("config.")) {
		String value = request.getParameter(name);
		name = name.substring("config.".length());
		env.put(name, value);
	    } else if (name.startsWith("wappen.")) { // force override setting
		String value = request.getParameter(name);
		name = name.substring("wappen.".length());
		env.put(name, value);
	    }
	}
	String baseURLString = null;
	if (env.containsKey("baseURL")) { // baseURL (priority: specified > documentBase > current > referer)
	    baseURLString = env.get("baseURL");
	    try {
		@SuppressWarnings("unused")
		URL baseURL = new URL(baseURLString);
	    } catch (MalformedURLException e) {
		URL parent = null;
		if (documentBase!=null) {
		    // A malformed documentBase or referer throws MalformedURLException out of initEnv.
		    parent = new URL(documentBase);
		} else if (configURL!=null) {
		    parent =  configURL;
		} else if (referer!=null) {
		    parent = new URL(referer);
		}
		if (parent!=null) {
		    URL absolute = new URL(parent, baseURLString);
		    env.put("baseURL", absolute.toExternalForm());
		}
	    }
	} else {
	    if (documentBase!=null) {
		baseURLString = documentBase;
	    } else if (configURL!=null) {
		baseURLString = configURL.toExternalForm();
	    } else if (referer!=null) {
		baseURLString = referer;
	    }
	    if (baseURLString!=null) {
		env.put("baseURL", baseURLString);
	    }
	}
	// This is the HTTP header, distinct from the referer argument used for resolving URLs.
	String refererURI = request.getHeader("Referer");
	if (refererURI!=null) {
	    env.put("refererURI", refererURI);
	}
	return env;
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	throws IOException, ServletException {
	HttpServletRequest request = (HttpServletRequest)req;
	HttpServletResponse response = (HttpServletResponse)res;
	request.setCharacterEncoding("UTF-8");

	String origin = request.getHeader("Origin");
	String method = request.getMethod();
	// Preflight requests carry no contextId or session data, so they go on without the account
	// check.
	if (origin!=null && method.equals("OPTIONS")) {
	    chain.doFilter(req, res);
	    return;
	}
	    

	String contextIdStr = request.getParameter("contextId");
	int contextId = -1;
	if (contextIdStr!=null) {
	    try {
		// A non-numeric contextId skips the lookup and account setup entirely, and the request
		// continues down the chain.
		contextId = Integer.parseInt (contextIdStr);
	    } catch (Exception e) {
		chain.doFilter(req, res);
		return;
	    }
	    IContext context = null;
	    // Locks the single filter instance, so lookups from concurrent requests run one at a time.
	    synchronized (this) {
		HttpSession session = request.getSession();
		ArrayList<IContext> contextList = (ArrayList<IContext>)session.getAttribute("contextList");
		try {
		    // A missing contextList (NullPointerException) or an out-of-range id both leave
		    // context null, which yields the 500 response below.
		    context = contextList.get(contextId);
		} catch (Exception e) {
		    // ignore
		}
		if (context==null) {
		    System.err.println("AuthFilter#doFilter: context initialization failure!");
		    response.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<span style='color:red'>context initialization failure!</span>");
		    return;
		}
	    }
	    // When setAccount returns false, the chain is not called and the response stays as
	    // setAccount left it.
	    if (!Configure.setAccount(request, response, context)) {
		return;
	    }
	    chain.doFilter(request, response);
	    return;
	}
	chain.doFilter(req, res);
    }
    // Rebuilds the request URL and appends the query with & as %26 and = as %3d, so the whole URL
    // fits in one parameter value; "a=1&b=2" becomes "?a%3d1%26b%3d2".
    static String originalURL(HttpServletRequest request) {
	StringBuffer originalURL = request.getRequestURL();
	String qs = request.getQueryString();
	if (qs!=null && !qs.equals("")) {
	    qs = qs.replace("&", "%26");
	    qs = qs.replace("=", "%3d");
	    originalURL.append("?");
	    originalURL.append(qs);
	}
	return originalURL.toString();
    }
    // The filter holds no resources, so destroy and init have nothing to do.
    public void destroy() {
    }        
    @Override
	public void init(FilterConfig config) throws ServletException {
    };
}
