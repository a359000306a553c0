/*
 * Stand-in for the enterprise service bus, which can't be had here: it answers BusMessage's
 * requests over HTTP and keeps every object, message and user in memory. No part of the library.
 */
package esb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public final class BusServer {

	/** Versions of each object, oldest first, under (instance, typeObj, objIdLocalToPhase). */
	private final Map<List<String>, List<JSONObject>> objects = new LinkedHashMap<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final Map<String, JSONObject> users = new LinkedHashMap<>();

	/**
	 * Serves until stopped.
	 * @param args the port, 8080 when none is given
	 */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	/**
	 * Starts an empty bus on the loopback address.
	 * @param port the port, 0 for a free one
	 * @return the running server
	 */
	public static HttpServer start(int port) throws IOException {
		BusServer bus = new BusServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			String answer;
			try {
				JSONArray content = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
						.getJSONArray("content");
				String request = content.getString(2);
				Object result = bus.answer(content.getString(0), content.getString(1),
						request.isEmpty() ? new JSONObject() : new JSONObject(request));
				answer = new JSONObject().put("content", new JSONArray().put(result.toString())).toString();
			} catch (RuntimeException e) {
				status = 400;
				answer = String.valueOf(e.getMessage());
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	private Object answer(String to, String operation, JSONObject request) {
		switch (operation) {
		case "create":
			if (objects.putIfAbsent(key(request), new ArrayList<>()) != null)
				throw new IllegalArgumentException("object already stored");
			return store(request);
		case "update":
			return store(request);
		case "read":
			JSONArray found = new JSONArray();
			for (List<JSONObject> versions : objects.values()) {
				JSONObject object = version(versions, request.getString("busVersion"));
				if (object != null && matches(object, request, "objIdLocalToPhase", "typeObj", "instance")
						&& object.getJSONArray("tags").toList().containsAll(request.getJSONArray("tags").toList()))
					found.put(object);
			}
			return found;
		case "delete":
			List<JSONObject> removed = versions(request);
			objects.remove(key(request));
			return removed.get(removed.size() - 1);
		case "rollback":
			List<JSONObject> versions = versions(request);
			JSONObject object = version(versions, request.getString("busVersion"));
			if (object == null)
				throw new IllegalArgumentException("unknown version");
			versions.subList(Integer.parseInt(object.getString("busVersion")), versions.size()).clear();
			return object;
		case "message":
			messages.add(request.put("to", to));
			return request;
		case "getMessages":
			JSONArray fetched = new JSONArray();
			for (JSONObject message : messages)
				if (matches(message, request, "from", "to", "subject"))
					fetched.put(message);
			return fetched;
		case "createUser":
			if (users.putIfAbsent(request.getString("username"), request) != null)
				throw new IllegalArgumentException("username already taken");
			return request;
		case "getUsers":
			return new JSONArray(users.values());
		default:
			throw new IllegalArgumentException("unknown operation " + operation);
		}
	}

	/** Adds the object as the next version of its stored versions. */
	private JSONObject store(JSONObject object) {
		List<JSONObject> versions = versions(object);
		versions.add(object.put("busVersion", String.valueOf(versions.size() + 1)));
		return object;
	}

	private List<JSONObject> versions(JSONObject request) {
		List<JSONObject> versions = objects.get(key(request));
		if (versions == null)
			throw new IllegalArgumentException("unknown object");
		return versions;
	}

	private static List<String> key(JSONObject object) {
		return List.of(object.getString("instance"), object.getString("typeObj"), object.getString("objIdLocalToPhase"));
	}

	/** The version that busVersion names, the newest when it is empty, or null. */
	private static JSONObject version(List<JSONObject> versions, String busVersion) {
		int number = busVersion.isEmpty() ? versions.size() : Integer.parseInt(busVersion);
		return number > 0 && number <= versions.size() ? versions.get(number - 1) : null;
	}

	/** Whether the object has the request's value of each key where the request's is not empty. */
	private static boolean matches(JSONObject object, JSONObject request, String... keys) {
		for (String key : keys) {
			String wanted = request.optString(key);
			if (!wanted.isEmpty() && !wanted.equals(object.optString(key)))
				return false;
		}
		return true;
	}
}
