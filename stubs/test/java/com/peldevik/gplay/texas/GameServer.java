/*
 * Stand-in for the game's server (stubs/), on 127.0.0.1:58082; the hosts file stubs/hosts points
 * push.example and pay.example here. It makes Xsolla tokens (POST /xsolla/token with {"userId","sandbox"}),
 * keeps push notifications queued per user id (POST /push/queue?userId=N with the notification's JSON,
 * as the game's operators would) and answers a push check (GET /push/pushcheck?...&userId=N) with the
 * oldest queued one, once, or with an empty body.
 */
package com.peldevik.gplay.texas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GameServer {
	public static final int PORT = 58082;
	/** Tokens made, each with "userId live" or "userId sandbox". */
	public final Map<String, String> tokens = new HashMap<String, String>();
	/** The query of each push check seen. */
	public final List<String> checks = new ArrayList<String>();
	private final Map<String, Deque<String>> queued = new HashMap<String, Deque<String>>();
	private final HttpServer server;

	public GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/xsolla/token", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					JSONObject request = new JSONObject(read(exchange.getRequestBody()));
					String token = UUID.randomUUID().toString().replace("-", "");
					String owner = request.getInt("userId") + (request.optBoolean("sandbox") ? " sandbox" : " live");
					synchronized (tokens) {
						tokens.put(token, owner);
					}
					System.out.println("game server: token " + token + " for user " + owner);
					answer(exchange, 200, new JSONObject().put("token", token).toString());
				} catch (Exception e) {
					answer(exchange, 400, "bad request");
				}
			}
		});
		server.createContext("/push/queue", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String userId = userId(exchange);
				String notification = read(exchange.getRequestBody());
				queue(userId, notification);
				System.out.println("game server: queued for userId=" + userId + ": " + notification);
				answer(exchange, 200, "queued\n");
			}
		});
		server.createContext("/push/pushcheck", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String userId = userId(exchange);
				String notification = null;
				synchronized (queued) {
					checks.add(exchange.getRequestURI().getRawQuery());
					if (queued.containsKey(userId)) {
						notification = queued.get(userId).poll();
					}
				}
				System.out.println("game server: push check " + exchange.getRequestURI().getRawQuery()
						+ (notification == null ? " -> nothing queued" : " -> " + notification));
				answer(exchange, 200, notification == null ? "" : notification);
			}
		});
		server.start();
	}

	/** Queues a notification as POST /push/queue does. */
	public void queue(String userId, String notification) {
		synchronized (queued) {
			if (!queued.containsKey(userId)) {
				queued.put(userId, new ArrayDeque<String>());
			}
			queued.get(userId).add(notification);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private static String userId(HttpExchange exchange) {
		Matcher matcher = Pattern.compile("(?:^|&)userId=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
		return matcher.find() ? matcher.group(1) : "";
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
