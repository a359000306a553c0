/*
 * Sends every operation end to end through BusMessage.send to an in-memory BusServer. Before each
 * test a new server starts on a free loopback port, and it is stopped afterwards, so objects,
 * messages and users never carry over between tests. Bodies are built as single-quoted JSON by
 * object(), and read() always asks for the newest version.
 */
package it.uniroma2.isssr.integrazione;

import static it.uniroma2.isssr.integrazione.BusMessage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import esb.BusServer;

/** Every job through send() against the stand-in for the bus. */
class SendTest {

	private HttpServer server;
	private String bus;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, and the real port is read back to build the
		// URL.
		server = BusServer.start(0);
		bus = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private String send(String operation, String body) throws Exception {
		// The new String is equal in content to the constant but is a different object, so the
		// send must succeed whatever reference it gets.
		return new BusMessage(new String(operation), "phase1", body).send(bus);		// a name built at run time
	}

	/**
	 * rest must hold at least one key-value pair with no trailing comma, or the closing brace
	 * yields invalid JSON.
	 */
	private static String object(String id, String typeObj, String tags, String rest) {
		return "{'objIdLocalToPhase':'" + id + "','typeObj':'" + typeObj + "','instance':'i','tags':'" + tags + "'," + rest + "}";
	}

	private String read(String id, String typeObj, String tags, String busVersion) throws Exception {
		// For BusServer, an empty busVersion means the newest version, and an empty id or typeObj
		// matches any object.
		return send(OPERATION_READ, object(id, typeObj, tags, "'busVersion':'" + busVersion + "'"));
	}

	@Test
	void createAndRead() throws Exception {
		// store numbers versions as list size plus one, so the first version is "1".
		JSONObject created = new JSONObject(send(OPERATION_CREATE, object("1", "base64-text", "[\"a\",\"b\"]", "'payload':'citt\u00e0'")));
		assertEquals("1", created.getString("busVersion"));
		send(OPERATION_CREATE, object("2", "json", "[\"b\"]", "'payload':'{\"k\":\"v\"}'"));

		JSONArray first = new JSONArray(read("1", "base64-text", "[]", ""));
		assertEquals("citt\u00e0", first.getJSONObject(0).getString("payload"));
		// Only the tags filter applies here: object 1 has a and b while object 2 has only b, so
		// exactly one matches.
		JSONArray tagged = new JSONArray(read("", "", "[\"a\"]", ""));
		assertEquals(1, tagged.length());
		assertEquals("1", tagged.getJSONObject(0).getString("objIdLocalToPhase"));
		JSONArray json = new JSONArray(read("", "json", "[\"b\"]", ""));
		// The json payload comes back as an object rather than a string.
		assertEquals("v", json.getJSONObject(0).getJSONObject("payload").getString("k"));
	}

	@Test
	void updateAndRollback() throws Exception {
		send(OPERATION_CREATE, object("1", "base64-text", "[]", "'payload':'old'"));
		send(OPERATION_UPDATE, object("1", "base64-text", "[]", "'payload':'new'"));
		JSONObject updated = new JSONArray(read("1", "base64-text", "[]", "")).getJSONObject(0);
		assertEquals("2", updated.getString("busVersion"));
		assertEquals("new", updated.getString("payload"));

		// The rollback clears every version after the first, so the newest is "old" again.
		send(OPERATION_ROLLBACK, object("1", "base64-text", "[]", "'busVersion':'1'"));
		JSONObject rolledBack = new JSONArray(read("1", "base64-text", "[]", "")).getJSONObject(0);
		assertEquals("1", rolledBack.getString("busVersion"));
		assertEquals("old", rolledBack.getString("payload"));
	}

	@Test
	void delete() throws Exception {
		send(OPERATION_CREATE, object("1", "base64-text", "[]", "'payload':'p'"));
		send(OPERATION_DELETE, object("1", "base64-text", "[]", "'busVersion':''"));
		// Delete drops every version of the key, so the read finds nothing.
		assertEquals("[]", read("1", "base64-text", "[]", ""));
	}

	@Test
	void messageThenGetMessages() throws Exception {
		// The Java text \\\\ is two backslashes in the single-quoted JSON, which parse to the one
		// backslash expected below.
		new BusMessage(OPERATION_MESSAGE, "phase1", "phase2", "{'subject':'ready','body':'citt\u00e0 \"hi\" \\\\'}").send(bus);
		// This message is from phase3, so the phase1 filter below leaves out it, and the count is
		// 1.
		new BusMessage(OPERATION_MESSAGE, "phase3", "phase2", "{'subject':'ready','body':'other'}").send(bus);
		JSONArray messages = new JSONArray(new BusMessage(OPERATION_GETMESSAGES, "phase1", "phase2", "ready").send(bus));
		assertEquals(1, messages.length());
		JSONObject message = messages.getJSONObject(0);
		assertEquals("phase1", message.getString("from"));
		assertEquals("phase2", message.getString("to"));
		assertEquals("ready", message.getString("subject"));
		assertEquals("citt\u00e0 \"hi\" \\", message.getString("body"));
	}

	@Test
	void createUserThenGetUsers() throws Exception {
		send(OPERATION_CREATEUSER, "{'name':'Ada','surname':'L','role':'admin','username':'ada','password':'pw','dob':'1815',"
				+ "'gender':'f','pic':'','typeObj':'user','instance':'i','busVersion':''}");
		JSONArray users = new JSONArray(send(OPERATION_GETUSERS, "{'objIdLocalToPhase':'','typeObj':'user','instance':'i','busVersion':''}"));
		assertEquals("ada", users.getJSONObject(0).getString("username"));
	}

	@Test
	void refusedRequestThrows() {
		// Object 9 was never created, so BusServer answers 400 and send throws an IOException.
		assertThrows(IOException.class, () -> send(OPERATION_UPDATE, object("9", "base64-text", "[]", "'payload':'p'")));
	}
}
