/*
 * Answers GET and POST on /Session/Version alike with one line of JSON built from the VERSION
 * constant, for example { "version" : "2.0" } followed by CRLF, sent as application/json.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Version
 */
@WebServlet(name = "Version", urlPatterns = { "/Session/Version" })
public class Version extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String VERSION = "2.0";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		out.printf("{ \"version\" : \"%s\" }\r\n", VERSION);
		// Closing the writer ends the response body.
		out.close();
	}

	// The request itself is never read, so POST gives the same answer as GET.
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}
}
