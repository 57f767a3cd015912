package com.example.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the portal server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the SDK's form posts (login, subscribe, unsubscribe, score, freegame, ad) with JSON
 * holding a code and a message. Users are kept in memory by device id; answers are computed from
 * what is sent. The start and the tests point ZenriTra.serverUrl at url().
 */
public class PortalServer implements HttpHandler {

	/** Users by device id, each with its fields under the keys of the login answer. */
	public final Map<String, Map<String, String>> users = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	/** Every call received, as "action form", in order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;

	public PortalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().substring(1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		calls.add(action + " " + body);
		Map<String, String> form = new HashMap<String, String>();
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		byte[] out;
		synchronized (this) {
			out = new JSONObject(answer(action, form)).toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private Map<String, Object> answer(String action, Map<String, String> form) {
		if (action.equals("login"))
			return login(form.get("device_id"));
		if (action.equals("ad")) {
			Map<String, Object> ad = reply("200", "Subscribe to play every game of the portal without ads.");
			ad.put("title", "Portal");
			return ad;
		}
		Map<String, String> user = null;
		for (Map<String, String> known : users.values())
			if (known.get("user_id").equals(form.get("user_id")))
				user = known;
		if (user == null)
			return reply("404", "Unknown user.");
		switch (action) {
			case "subscribe":
				String store = form.get("store");
				String proof = "GooglePlay".equals(store) ? form.get("google_purchase_infos")
						: "AmazonAppStore".equals(store) ? form.get("amazon_purchase_token") : null;
				if (proof == null || proof.isEmpty())
					return reply("400", "No purchase to subscribe with.");
				String end = LocalDate.now().plusMonths(1).toString();
				user.put("user_status", "S");
				user.put("user_start_sub", LocalDate.now().toString());
				user.put("user_end_sub", end);
				user.put("user_renewable", form.get("renewable"));
				return reply("200", "Thank you! Your subscription through " + store + " is active until " + end + ".");
			case "unsubscribe":
				if (!"S".equals(user.get("user_status")))
					return reply("403", "You have no subscription to cancel.");
				user.put("user_status", "F");
				user.put("user_renewable", "0");
				return reply("200", "Your subscription is cancelled.");
			case "score":
				user.put("scores", String.valueOf(Integer.parseInt(user.get("scores")) + 1));
				return reply("200", "Score " + form.get("score") + " saved.");
			case "freegame":
				user.put("free_games", String.valueOf(Integer.parseInt(user.get("free_games")) + 1));
				return reply("200", "You have " + user.get("free_games") + " free games left.");
			default:
				return reply("404", "Unknown action.");
		}
	}

	private Map<String, Object> login(String deviceId) {
		if (deviceId == null || deviceId.isEmpty())
			return reply("400", "No device id.");
		Map<String, String> user = users.get(deviceId);
		boolean first = user == null;
		if (first) {
			int n = users.size() + 1;
			user = new HashMap<String, String>();
			user.put("user_id", "U" + n);
			user.put("user_name", "Player " + n);
			user.put("user_email", "player" + n + "@portal.example");
			for (String empty : new String[] {"user_age", "user_gender", "user_start_sub", "user_end_sub"})
				user.put(empty, "");
			user.put("user_status", "F");
			for (String zero : new String[] {"user_renewable", "scores", "free_games"})
				user.put(zero, "0");
			users.put(deviceId, user);
		}
		Map<String, Object> answer = reply("200", first ? "Welcome!" : "Welcome back!");
		answer.putAll(user);
		answer.put("virgin_first_login", first);
		answer.put("product_sku", "infinitsub_1month");
		return answer;
	}

	private static Map<String, Object> reply(String code, String message) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("code", code);
		answer.put("message", message);
		return answer;
	}
}
