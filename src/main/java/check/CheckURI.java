package check;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class CheckURI {

	/**
	 * Refuses an Origin that is not a well-formed absolute http(s) URI. A missing Origin (a client
	 * that is not a browser) passes.
	 */
	public static void checkURI(String origin) throws IOException {
		if (origin == null) {
			return;
		}
		try {
			URI uri = new URI(origin);
			String scheme = uri.getScheme();
			if (uri.getHost() != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return;
			}
		} catch (URISyntaxException e) {
			// refused below
		}
		throw new IOException("malformed origin: " + origin);
	}
}
