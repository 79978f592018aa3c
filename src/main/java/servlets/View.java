/*
 * Streams one file of the current context to the client, with a content type chosen from its
 * extension. The path is rejected if it is absolute or contains a ".." component. The type lookup
 * tries the text map first, which adds the context's encoding as charset. It then tries the binary
 * map, then the servlet container's MIME mapping, and finally falls back to
 * application/octet-stream. The bytes themselves are written by context.view.
 */
package servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.AbstractContext;
import util.IContext;

/**
 * Servlet implementation class View.
 */
@WebServlet(
		name = "View", 
		urlPatterns = { "/Session/View" }
				)
public class View extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private ServletContext scontext;
	
	// Both maps are built once, when the class is loaded.
	public static HashMap<String, String> textExtMap = prepareTextExtMap();
	public static HashMap<String, String> binaryExtMap = prepareBinaryExtMap();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Kept for getMimeType, the third fallback in doGet.
		scontext = config.getServletContext();
	}
	
	/**
	 *  text mime-types defined beforehand.
	 * @return
	 */
	public static HashMap<String,String> prepareTextExtMap() {
		HashMap<String,String> extMap = new HashMap<String,String>();
		extMap.put("svg", "image/svg+xml");
		extMap.put("x3d", "model/x3d+xml");
		extMap.put("dae", "text/xml");
		extMap.put("xml", "text/xml");
		extMap.put("json", "application/json");
		extMap.put("html", "text/html");
		extMap.put("htm", "text/html");
		extMap.put("txt", "text/plain");
		extMap.put("js", "text/javascript");
		extMap.put("ps", "application/postscript");
		extMap.put("eps", "application/postscript");
		// Source-code and build-file extensions are all served as text/plain, so they also get the
		// charset.
		for (String ext : new String[] { "c", "c++", "cpp", "java", "scala", "j", "y", "l", "lex", "jflex", "jacc", "mk", "makefile",
		 		"hs", "lhs", "s", "scm", "pl", "ruby", "rb", "perl", "py", "php" }) {
			extMap.put(ext, "text/plain");
		}
		return extMap;
	}
	/**
	 * binary mime-type defined beforehand.
	 * these types can otherwise be defiend by web.xml,
	 * but these may not be included at web.xml.
	 * @return
	 */
	public static HashMap<String,String> prepareBinaryExtMap() {
		HashMap<String,String> extMap = new HashMap<String,String>();
		extMap.put("bmp", "image/x-ms-bmp");
		extMap.put("png", "image/png");
		extMap.put("jpeg", "image/jpeg");
		extMap.put("jpg", "image/jpg");
		extMap.put("zip", "application/zip");
		extMap.put("pdf", "application/pdf");
		extMap.put("mid", "audio/midi");
		extMap.put("wav", "audio/wav");
		return extMap;
	}

	/**
	 * get filepath extention.
	 * @param name
	 * @return
	 */
	public static String getExtention(String name) {
		// With no dot, idx is -1 and the whole name is used, so "Makefile" gives "makefile", which
		// is in the text map. "b.tar.GZ" gives "gz", and "dir.v1/README" gives "v1/readme".
		int idx = name.lastIndexOf(".");
		return name.substring(idx+1).toLowerCase();
	}
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public View() {
		super();
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String path = request.getParameter("path");
		// A missing path is refused with 403, the same as an unsafe one.
		if (path == null || ! safePath(path)) {
			System.err.printf("Invalid path %s%n", path);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid path");
			return;
		}
		IContext context = AbstractContext.getCurrentContext(request);
		if (context == null) {
			System.err.println("Save: context initialization failure!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Context not ready.</span>");
			return;
		}
		String ext = getExtention(path);
		String type = textExtMap.get(ext);
		if (type != null) {
			// For example text/plain becomes "text/plain; charset = UTF-8" when getEncoding
			// returns UTF-8.
			type += String.format("; charset = %s", context.getEncoding());
		} else {
			type = binaryExtMap.get(ext);
			if (type == null)
				type = scontext.getMimeType(path);
			if (type == null)
				type = "application/octet-stream";
		}
		response.setContentType(type);
		OutputStream out = response.getOutputStream();
		// context.view writes the file's bytes directly to the response stream.
		context.view(path, out);
	}

	// rejects absolute paths and any ".." component
	private boolean safePath(String path) {
		// Absolute forms with either separator are refused.
		if (path.startsWith("/") || path.startsWith("\\"))
			return false;
		// Splits on both "/" and "\", so "a/../b" and "a\..\b" are both refused; only a component
		// that is exactly ".." counts, so "..." passes.
		String[] dirs = path.split("/|\\\\");
		for (String dir : dirs)
			if (dir.equals(".."))
				return false;
		return true;
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doGet(request, response);
	}

}
