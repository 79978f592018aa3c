/*
 * Servlet that reports the current context's status map as one CRLF-terminated line of JSON. It
 * writes an empty object "{}" when there is no context or the context returns no status, and POST
 * is answered like GET.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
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
 * Servlet implementation class GetStatus
 */
@WebServlet(name = "GetStatus", urlPatterns = { "/Session/GetStatus" })
public class GetStatus extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @throws IOException 
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// get current context
		IContext context = AbstractContext.getCurrentContext(request);

		HashMap<String, Object> status = null;
		if (context != null) {
			status = context.getStatus();
		}

		// The content type names no charset, so the writer uses the container's default encoding
		// for the JSON text.
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		if (status != null) {
			out.print(JSON.encode(status) + "\r\n");
		} else {
			out.printf("{}\r\n");
		}

		out.close();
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
