/*
 * Checks the server started by ServerMain and the cross-origin answers of the shared server. The
 * first test captures System.err while ServerMain.main runs, finds the printed URL and asks that
 * server for its version. The second test sends a preflight OPTIONS request carrying an Origin
 * header and checks that each allow header echoes the request, while a plain post gets no such
 * header.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ServerMainTest extends ServerTestCase {

	@Test
	public void serverMainPrintsItsUrlAndAnswersVersion() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		// The stream flushes on each println, and the finally restores System.err even if main
		// throws.
		System.setErr(new PrintStream(err, true));
		try {
			ServerMain.main(new String[] { "-auto" });
		} finally {
			System.setErr(saved);
		}
		// The host may be any name, and only the port is taken from the printed URL.
		Matcher m = Pattern.compile("Server URL: http://[^:/]+:(\\d+)/WappenLite/").matcher(err.toString());
		assertTrue(err.toString(), m.find());
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + m.group(1) + "/WappenLite/Session/Version")).build();
		assertEquals("{ \"version\" : \"2.0\" }", client.send(request, HttpResponse.BodyHandlers.ofString()).body().trim());
	}

	@Test
	public void preflightFromAnotherOriginGetsItsCrossSiteAnswer() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + "Configure")).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
			.header("Origin", "http://page.example").header("Access-Control-Request-Method", "POST")
			.header("Access-Control-Request-Headers", "X-Requested-With").build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertEquals("http://page.example", response.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals("true", response.headers().firstValue("Access-Control-Allow-Credentials").get());
		assertEquals("POST", response.headers().firstValue("Access-Control-Allow-Methods").get());
		assertEquals("X-Requested-With", response.headers().firstValue("Access-Control-Allow-Headers").get());

		HttpResponse<String> plain = post("Version");
		// A post without an Origin header gets no Access-Control-Allow-Origin header.
		assertFalse(plain.headers().firstValue("Access-Control-Allow-Origin").isPresent());
	}
}
