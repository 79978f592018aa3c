/*
 * Answers with an HTML upload page for the current context, after the Referer check. context.load
 * and context.view write their data directly into a script block as the sources and targets
 * values. Client-side script then emits one textarea per path inside a form that posts to the
 * context's upload URL. The page relies on both values being JavaScript objects that map a path to
 * its content.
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
 * Upload
 */
@WebServlet(
		name = "Upload", 
		urlPatterns = { "/Session/Upload" }
				)
public class Upload extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Upload() {
		super();
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/* (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		if (!Save.checkReferer(request, response))
			return;
		IContext context = AbstractContext.getCurrentContext(request);
		if (context == null) {
			System.err.println("Save: context initialization failure!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "<span style='color:red'>Context not ready.</span>");
			return;
		}
		response.setContentType("text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		PrintWriter out = response.getWriter();
		// getUpload supplies the form's action URL.
		uploadFileByExternalBrowser(out, context, context.getUpload());
		out.close();
	}
	
	private void uploadFileByExternalBrowser(PrintWriter out, IContext context, String uploadURL)
			throws IOException {
		// Used only in the meta tag; it matches the UTF-8 content type set in doPost.
		String encoding = "utf-8";
		out.printf("<html>%n");
		out.printf("<head>");
		out.printf("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=%s\">%n", encoding);
		out.printf("<title>Uploading files</title>%n");
		out.printf("<script type='text/javascript'>");
		out.printf("var sources = ");
		// Writes straight into the response, so its output becomes the JavaScript value of
		// sources.
		context.load(out);
		out.printf(";%n");
		out.printf("var targets = ");
		context.view(out);
		out.printf(";%n");
		out.printf("</script>%n");
		out.printf("</head>%n");
		out.printf("<body>%n");
		out.printf("<h1>ファイルのアップロード</h1>%n");
		// The upload URL is inserted into the action attribute as it is.
		out.printf("<form action='%s' method='post'>%n", uploadURL);
		out.printf("<input type='submit' value='送信' /><br/>%n");
		out.printf("<script type='text/javascript'>");
		// h escapes &, < and single quotes, so paths can sit inside the single-quoted name
		// attributes and texts inside the textareas.
		out.printf("function h(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/'/g, '&#39;'); }%n");
		out.printf("for (var path in sources) {%n");
		out.printf("    document.writeln(\"<b>\" + h(path) + \"</b><br/>\");%n");
		// Source textareas are named by the escaped path alone.
		out.printf("    document.writeln(\"<textarea name='\" + h(path) + \"' cols='256' rows='40'>\");");
		out.printf("    document.writeln(h(sources[path]));%n");
		out.printf("    document.writeln(\"</textarea><br/>\");%n");
		out.printf("}%n");
		out.printf("for (var path in targets) {%n");
		out.printf("    document.writeln(\"<b>\" + h(path) + \"</b><br/>\");%n");
		// Target textareas get the suffix ".B64" and are visually collapsed; their content is
		// written without passing through h.
		out.printf("    document.writeln(\"<textarea name='\" + h(path) + \".B64' style='border-style:none;width:0;height:1'>\");");
		out.printf("    document.writeln(targets[path]);%n");
		out.printf("    document.writeln(\"</textarea><br/>\");%n");
		out.printf("}%n");
		out.printf("</script>%n");
		// A second submit button, matching the one at the top of the form.
		out.printf("<input type='submit' value='送信' />%n");
		out.printf("</form>%n");
		out.printf("<hr/>%n");
		out.printf("</body>%n");
		out.printf("</html>%n");
	}
}
