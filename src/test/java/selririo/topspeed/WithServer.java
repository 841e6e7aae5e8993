/*
 * Base for tests that need the local server: a fresh SpeedAppServer on port 80 runs for each test
 * and stops after it, and the helpers post forms the way the app does and read the answer.
 */
package selririo.topspeed;

import org.junit.After;
import org.junit.Before;

import server.SpeedAppServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Tests whose app talks to the servers' stand-in, on this machine's port 80.
 */
public abstract class WithServer {
	SpeedAppServer server;

	@Before
	public void serverUp() throws IOException {
		server = new SpeedAppServer(80);
	}

	@After
	public void serverDown() {
		server.stop();
	}

	/** Makes a profile on the stand-in, as the settings screen does; returns its id. */
	static String profile(String name) throws IOException {
		// The server answers a profile post with "<id>;<cars>" and its ids are five characters, so
		// the first five are the id.
		return post("http://www.speedapp.example/app/profileserver", "action", "profile", "name", name,
				"aid", "", "app", "STREET_RACE", "cars", "").substring(0, 5);
	}

	/** Posts the form {@code name, value, …} as the app does and returns the answer. */
	static String post(String url, String... form) throws IOException {
		StringBuilder body = new StringBuilder();
		// Takes name, value pairs; an odd count fails on form[i + 1].
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Sending a body turns the request into a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException for an error status such as the server's 400 or 404.
		return get(connection);
	}

	static String get(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
