/*
 * Echoes a request's Origin back as the allowed origin, with credentials allowed, and for an
 * OPTIONS preflight copies the requested method and headers into the matching allow headers; the
 * request then goes on down the chain whether or not it carried an Origin.
 */
package filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a page of another origin call the servlets, with its credentials.
 */
public class CrossSiteFilter implements Filter {

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	throws IOException, ServletException {
	HttpServletRequest request = (HttpServletRequest)req;
	HttpServletResponse response = (HttpServletResponse)res;

	String origin = request.getHeader("Origin");
	// A request without an Origin gets no CORS headers at all.
	if (origin!=null) {
	    response.setHeader("Access-Control-Allow-Origin", origin);
	    response.setHeader("Access-Control-Allow-Credentials", "true");
	    // Preflight is recognised by the method name alone, compared case-sensitively; each allow
	    // header is set only when the browser sent the matching request header.
	    if (request.getMethod().equals("OPTIONS")) { // preflight
		String methods = request.getHeader("Access-Control-Request-Method");
		if (methods!=null) {
		    response.setHeader("Access-Control-Allow-Methods", methods);
		}
		String headers = request.getHeader("Access-Control-Request-Headers");
		if (headers!=null) {
		    response.setHeader("Access-Control-Allow-Headers", headers);
		}
	    }
	}
	// A preflight is forwarded too, so the servlet behind also receives the OPTIONS request.
	chain.doFilter(req, res);
    }
    public void destroy() {
    }
    public void init(FilterConfig config) throws ServletException {
    }
}
