package util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The base of every context. A session keeps its contexts in "contextList", and a request names
 * one by its "contextId" parameter.
 */
public abstract class AbstractContext implements IContext {

	@SuppressWarnings("unchecked")
	public static IContext getCurrentContext(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		ArrayList<IContext> contextList = (ArrayList<IContext>)session.getAttribute("contextList");
		try {
			return contextList.get(Integer.parseInt(request.getParameter("contextId")));
		} catch (Exception e) {
			return null;
		}
	}
}
