// Stand-in for the app's two servers, www.speedapp.example (hello, upload, profile) and
// www.streetrace.example (results list and details page); see README. It keeps what it is sent
// in memory and answers from that. It holds no donation records.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SpeedAppServer {
	private static final int PAGE = 25;
	private final HttpServer http;
	private final Random random = new Random();
	/** The uploads, in the order they came. */
	public final List<Map<String, String>> results = new ArrayList<>();
	/** Profile id to its form fields (name, cars). */
	public final Map<String, Map<String, String>> profiles = new HashMap<>();
	/** The aid of every hello. */
	public final List<String> hellos = new ArrayList<>();

	public SpeedAppServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/app/topspeed", this::topspeed);
		http.createContext("/app/profileserver", this::profile);
		http.createContext("/results/topspeed", this::results);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	private static Map<String, String> request(HttpExchange exchange) throws IOException {
		Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
		try (InputStream body = exchange.getRequestBody()) {
			fields.putAll(form(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, int status, String type, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized void topspeed(HttpExchange exchange) throws IOException {
		Map<String, String> in = request(exchange);
		String action = in.getOrDefault("action", "");
		if (action.equals("hello")) {
			hellos.add(in.getOrDefault("aid", ""));
			answer(exchange, 200, "text/plain", "OK");
		} else if (action.equals("s")) {
			for (Map<String, String> stored : results) {
				if (stored.get("uid").equals(in.get("uid"))) {
					answer(exchange, 200, "text/plain", "DUPE");
					return;
				}
			}
			in.put("id", Integer.toString(results.size() + 1));
			in.put("verified", profiles.containsKey(in.getOrDefault("aid", "")) ? "OK" : "");
			results.add(in);
			answer(exchange, 200, "text/plain", "OK " + in.get("id"));
		} else {
			answer(exchange, 400, "text/plain", "unknown action");
		}
	}

	private synchronized void profile(HttpExchange exchange) throws IOException {
		Map<String, String> in = request(exchange);
		String aid = in.getOrDefault("aid", "");
		String name = in.getOrDefault("name", "");
		for (Map.Entry<String, Map<String, String>> other : profiles.entrySet()) {
			if (!other.getKey().equals(aid) && other.getValue().get("name").equalsIgnoreCase(name)) {
				answer(exchange, 200, "text/plain", "FAIL The name " + URLDecoder.decode(name,
						StandardCharsets.UTF_8) + " is taken by another profile");
				return;
			}
		}
		while (!profiles.containsKey(aid)) {
			StringBuilder id = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				id.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
			}
			if (!profiles.containsKey(id.toString())) {
				aid = id.toString();
				profiles.put(aid, new HashMap<>());
			}
		}
		String cars = URLDecoder.decode(in.getOrDefault("cars", ""), StandardCharsets.UTF_8);
		profiles.get(aid).put("name", name);
		profiles.get(aid).put("cars", cars);
		answer(exchange, 200, "text/plain", aid + ";" + cars);
	}

	private static String type(String action) {
		switch (action) {
		case "lq": return "Q";
		case "le": return "E";
		case "lm": return "M";
		case "lk": return "K";
		default: return null;
		}
	}

	private static String shown(Map<String, String> result) {
		String time = String.format("%.3f s", Long.parseLong(result.get("t")) / 1000.0);
		long speed = Long.parseLong(result.getOrDefault("speed", "0"));
		return speed > 0 ? time + String.format(" @ %.2f mph", speed / 100.0) : time;
	}

	private static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private synchronized void results(HttpExchange exchange) throws IOException {
		Map<String, String> in = request(exchange);
		String action = in.getOrDefault("action", "");
		if (action.equals("gr")) {
			for (Map<String, String> result : results) {
				if (result.get("id").equals(in.get("id")) && result.get("type").equals(in.get("type"))) {
					answer(exchange, 200, "text/html", "<html><body><h1>"
							+ html(URLDecoder.decode(result.get("name"), StandardCharsets.UTF_8))
							+ "</h1><p>" + html(URLDecoder.decode(result.get("car"), StandardCharsets.UTF_8))
							+ "</p><p>" + shown(result) + "</p><p>Reaction time: "
							+ html(result.get("rt")) + " ms</p><p>GPS accuracy: "
							+ html(result.get("acc")) + " m</p></body></html>");
					return;
				}
			}
			answer(exchange, 404, "text/html", "<html><body>No such result</body></html>");
			return;
		}
		String type = type(action);
		if (type == null) {
			answer(exchange, 400, "text/plain", "unknown action");
			return;
		}
		String aid = in.get("aid");
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> result : results) {
			if (result.get("type").equals(type) && (aid == null || aid.equals(result.get("aid")))) {
				list.add(result);
			}
		}
		list.sort(Comparator.comparingLong(result -> Long.parseLong(result.get("t"))));
		int from = Math.min(in.containsKey("cur") ? Integer.parseInt(in.get("cur")) : 0, list.size());
		int to = Math.min(from + PAGE, list.size());
		StringBuilder out = new StringBuilder("{\"cursor\": " + json(Integer.toString(to)) + ", \"results\": [");
		for (Map<String, String> result : list.subList(from, to)) {
			out.append(out.charAt(out.length() - 1) == '[' ? "" : ", ").append("{\"id\": ")
					.append(result.get("id")).append(", \"type\": ").append(json(type))
					.append(", \"result\": ").append(json(shown(result)))
					.append(", \"name\": ").append(json(result.get("name")))
					.append(", \"car\": ").append(json(result.get("car")))
					.append(", \"verified\": ").append(json(result.get("verified"))).append("}");
		}
		answer(exchange, 200, "application/json", out.append("]}").toString());
	}
}
