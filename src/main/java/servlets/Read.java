package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.AbstractContext;
import util.IContext;

/**
 * Implementation of Read servlet (Retrieve session data for a context).
 * - read(): with an index parameter.
 * - receive(): with a serial parameter.
 */
@WebServlet(
		name = "Read", 
		urlPatterns = { "/Session/Read" }
				)
public class Read extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Read() {
		super();
	}
	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		@SuppressWarnings("unchecked")
		HashMap<String,String> json;
		try {
			json = (HashMap<String, String>) JSON.decode(request.getParameter("param"));
		} catch (Exception e) {
			json = null;
		}
		String pForce = json != null ? json.get("force") : null;
		if (pForce == null)
			pForce = request.getParameter("force");
		boolean force = pForce != null && pForce.equalsIgnoreCase("true");
		String pReset = json != null ? json.get("reset") : null;
		if (pReset == null)
			pReset = request.getParameter("reset");
		boolean reset = pReset != null && pReset.equalsIgnoreCase("true");
		IContext context = AbstractContext.getCurrentContext(request);
		if (context == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Context not ready.</span>");
			return;
		}
		int index = -1;
		String pIndex = json != null ? json.get("index") : null;
		if (pIndex == null)
			pIndex = request.getParameter("index");
		try {
			index = Integer.parseInt(pIndex);
		} catch (Exception e) {
			// then, go though
		}
		if (index != -1) {
			// commandRead
			try {
				int length = -1;
				String pLen = json != null ? json.get("length") : null;
				if (pLen == null)
					pLen = request.getParameter("length");
				try {
					length = Integer.parseInt(pLen);
				} catch (Exception e) {
					// go though
				}
				commandRead(force, reset, index, length, response, context);
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Bad Index.</span>");			
			}
			return;
		}
		// now, commandReceive
		int serial = -1;
		String pSerial = json != null ? json.get("serial") : null;
		if (pSerial == null)
			pSerial = request.getParameter("serial");
		try {
			serial = Integer.parseInt(pSerial);
		} catch (Exception e) {
			System.err.printf("serial is not set (%s).%n", pSerial);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"<span style='color:red'>Bad Parameter.</span>");
			return;
		}
		int num = -1;
		String pNum = json != null ? json.get("num") : null;
		if (pNum == null)
			pNum = request.getParameter("num");
		try {
			num = Integer.parseInt(pNum);
		} catch (Exception e) {
			// go though
		}
		try {
			commandReceive(force, reset, serial, num, response, context);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Bad Parameter.</span>");			
		}
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		doGet(request,response);
	}

	/**
	 * Transfer text data from the context.
	 * 
	 * @param force skips waiting for the data.
	 * @param reset resets the context before reading.
	 * @param index read offset.
	 * @param length length to read, or -1 if not given.
	 * @param response response back to the client.
	 * @param context context a client can access.
	 * @throws IOException between the server and the client.
	 */
	private static void commandRead(boolean force, boolean reset, int index,
			int length, HttpServletResponse response, IContext context)
					throws IOException {
		if (! force) {
			context.waitForRead(index);
		}
		if (reset)
			context.reset();
		response.setHeader("Connection", "Keep-Alive");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		ArrayList<HashMap<String, Object>> content = length != -1 ? context.read(index, length)
				: context.read(index);
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		out.print(JSON.encode(content) + "\r\n");
		out.close();
	}

	/**
	 * Transfer received data from the context.
	 * 
	 * @param force skips waiting for the data.
	 * @param reset resets the context before reading.
	 * @param begin read offset.
	 * @param num number to receive, or -1 if not given.
	 * @param response response back to the client.
	 * @param context context a client can access.
	 * @throws IOException between the server and the client.
	 */
	private static void commandReceive(boolean force, boolean reset, int begin, int num,
			HttpServletResponse response, IContext context) throws IOException {
		if (! force) {
			context.waitForReceive(begin);
		}
		if (reset)
			context.reset();
		response.setHeader("Connection", "Keep-Alive");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		ArrayList<HashMap<String, Object>> content = num != -1 ? 
				context.receive(begin, num)
				: context.receive(begin);
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.print(JSON.encode(content) + "\r\n");
				out.close();
	}


}
