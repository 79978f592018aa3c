/*
 * Servlet that streams file contents from the current context as UTF-8 plain text. With no path
 * parameter the context writes its whole load output; otherwise only the named path is written. A
 * missing context or a failing load is answered with 500, and POST is handled like GET.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.AbstractContext;
import util.IContext;

/**
 * Servlet implementation class Load
 */
@WebServlet(name = "Load", urlPatterns = { "/Session/Load" })
public class Load extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @throws IOException 
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// get current context
		IContext context = AbstractContext.getCurrentContext(request);

		if (context == null) {
			System.err.println("Load: context initialization failure!");
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<span style='color:red'>context initialization failure!</span>");
			return;
		}

		String path = request.getParameter("path");

		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();

		try {
			// A missing path parameter selects the context's whole load output instead of a single
			// file.
			if (path == null) {
				context.load(out);
			} else {
				context.load(path, out);
			}
		} catch (IOException e) {
			System.err.printf("context.load() failed.%n");
			e.printStackTrace();

			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		} finally {
			// The writer is closed on both the success and the failure path.
			out.close();
		}
	}

	/**
	 * @throws IOException 
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
