/*
 * Stand-in for the mobile portal (https://<PREF_MOBILE_PORTAL_HOST>/api/<method>), the web service that receives
 * the device's settings, alerts and activities and hands out the lost-device commands queued for it.
 * A plain HTTP server on 127.0.0.1 (free port): it records every POST, answers {"resultCode":"<n>","info":...}
 * (0 unless told otherwise), gives add-alert a new alertId, answers a batch (a JSON array of calls, each with its
 * "function") with an array of answers, and hands out through retrieve-command-queue the commands it was given.
 * The app reaches it through PREF_MOBILE_PORTAL_HOST = getHost() and PREF_MOBILE_PORTAL_USE_SSL = false.
 */
package com.obdator.security.portalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class MobilePortalStandIn {

	/** One call the app made: the API method and its JSON parameters. */
	public static class Call {
		public final String method;
		public final JSONObject params;

		Call(String method, JSONObject params) {
			this.method = method;
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + params;
		}
	}

	private final HttpServer m_server;
	private final List<Call> m_calls = new ArrayList<Call>();
	private final List<String> m_posts = new ArrayList<String>();
	private final JSONArray m_commands = new JSONArray();
	private int m_resultCode = 0;
	private int m_nextAlertId = 1;

	public MobilePortalStandIn() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/api/", this::handle);
		m_server.setExecutor(Executors.newCachedThreadPool());
		m_server.start();
	}

	/** host:port to store in PREF_MOBILE_PORTAL_HOST */
	public String getHost() {
		return "127.0.0.1:" + m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	/** The result code the following answers carry. */
	public synchronized void setResultCode(int resultCode) {
		m_resultCode = resultCode;
	}

	/** Queue a command for the device; the next retrieve-command-queue hands it out. */
	public synchronized void queueCommand(int commandSpecifier, String commandId, String commandData, String message) {
		try {
			JSONObject command = new JSONObject();
			command.put("commandSpecifier", String.valueOf(commandSpecifier));
			command.put("commandId", commandId);
			command.put("commandData", commandData);
			command.put("message", message);
			m_commands.put(command);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Every call received so far (the calls inside a batch each count once). */
	public synchronized List<Call> getCalls() {
		return new ArrayList<Call>(m_calls);
	}

	public synchronized List<Call> getCalls(String method) {
		List<Call> result = new ArrayList<Call>();
		for (Call call : m_calls) {
			if (call.method.equals(method)) {
				result.add(call);
			}
		}
		return result;
	}

	/** The raw bodies posted, one per HTTP request. */
	public synchronized List<String> getPosts() {
		return new ArrayList<String>(m_posts);
	}

	/** Waits until at least count calls of the method arrived; returns them. */
	public List<Call> awaitCalls(String method, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (this) {
			while (getCalls(method).size() < count && System.currentTimeMillis() < end) {
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return getCalls(method);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		String body = read(exchange.getRequestBody());
		String answer;
		synchronized (this) {
			m_posts.add(body);
			try {
				if (body.trim().startsWith("[")) {
					JSONArray batch = new JSONArray(body);
					JSONArray answers = new JSONArray();
					for (int i = 0; i < batch.length(); i++) {
						JSONObject item = batch.getJSONObject(i);
						answers.put(answer(item.optString("function"), item));
					}
					answer = answers.toString();
				} else {
					answer = answer(method, new JSONObject(body)).toString();
				}
			} catch (JSONException e) {
				answer = "{\"resultCode\":\"6\"}";
			}
			notifyAll();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private JSONObject answer(String method, JSONObject request) throws JSONException {
		JSONObject params = request.optJSONObject("params");
		m_calls.add(new Call(method, params != null ? params : new JSONObject()));
		JSONObject response = new JSONObject();
		response.put("resultCode", String.valueOf(m_resultCode));
		if (m_resultCode != 0) {
			return response;
		}
		if (method.equals("add-alert")) {
			JSONObject info = new JSONObject();
			info.put("alertId", m_nextAlertId++);
			response.put("info", info);
		} else if (method.equals("retrieve-command-queue")) {
			JSONArray commands = new JSONArray(m_commands.toString());
			while (m_commands.length() > 0) {
				m_commands.remove(0);
			}
			response.put("info", commands);
		} else {
			response.put("info", new JSONObject());
		}
		return response;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
