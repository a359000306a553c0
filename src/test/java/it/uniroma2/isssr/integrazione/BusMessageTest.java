/*
 * Checks that BusMessage refuses malformed requests with a BusException when it is constructed, so
 * no bus is needed. The cases are a body missing a required key, an empty identity value, and a
 * constructor form that does not fit the operation. Two static helpers are also checked:
 * getJsonString, whose output must sit inside a JSON string literal, and getEncodedPayload.
 */
package it.uniroma2.isssr.integrazione;

import static it.uniroma2.isssr.integrazione.BusMessage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The checks each request makes before anything is sent. */
class BusMessageTest {

	/**
	 * The closing brace is left off so each case can append more keys before closing it, and tags
	 * holds the text of an array, not an array.
	 */
	private static final String OBJECT = "{'objIdLocalToPhase':'7','typeObj':'base64-text','instance':'i','tags':'[]'";

	private static void assertRefused(String operation, String body) {
		assertThrows(BusException.class, () -> new BusMessage(operation, "phase1", body), operation + " " + body);
	}

	@Test
	void eachOperationRefusesABodyLackingAKey() {
		// Create and update lack only payload.
		assertRefused(OPERATION_CREATE, OBJECT + "}");
		assertRefused(OPERATION_UPDATE, OBJECT + "}");
		// This read body has a payload but no busVersion.
		assertRefused(OPERATION_READ, OBJECT + ",'payload':'p'}");
		String noInstance = "{'objIdLocalToPhase':'7','typeObj':'t','busVersion':'1'}";
		assertRefused(OPERATION_DELETE, noInstance);
		assertRefused(OPERATION_ROLLBACK, noInstance);
		assertRefused(OPERATION_GETUSERS, noInstance);
		// This body lacks only pic, which the accepted createUser body in SendTest carries.
		assertRefused(OPERATION_CREATEUSER, OBJECT + ",'busVersion':'','name':'n','surname':'s','role':'r',"
				+ "'username':'u','password':'p','dob':'d','gender':'g'}");
		assertThrows(BusException.class, () -> new BusMessage(OPERATION_MESSAGE, "phase1", "phase2", "{'subject':'s'}"));
		assertThrows(BusException.class, () -> new BusMessage(OPERATION_MESSAGE, "phase1", "phase2", "{'body':'b'}"));
	}

	@Test
	void emptyIdentityIsRefused() {
		// The body is otherwise complete, so in each of the 12 cases only the emptied key can
		// cause the refusal.
		for (String operation : new String[] { OPERATION_CREATE, OPERATION_UPDATE, OPERATION_DELETE, OPERATION_ROLLBACK })
			for (String key : new String[] { "objIdLocalToPhase", "typeObj", "instance" })
				assertRefused(operation, new JSONObject(OBJECT + ",'payload':'p','busVersion':'1'}").put(key, "").toString());
	}

	@Test
	void constructorMustFitTheOperation() {
		// MESSAGE needs the four-argument form, and CREATE refuses it.
		assertRefused(OPERATION_MESSAGE, "{'subject':'s','body':'b'}");
		assertThrows(BusException.class, () -> new BusMessage(OPERATION_CREATE, "phase1", "phase2", OBJECT + ",'payload':'p'}"));
	}

	@Test
	void jsonStringFitsInAStringLiteral() {
		JSONObject json = new JSONObject().put("text", "say \"hi\" \\ citt\u00e0").put("tags", "[\"a\",\"b\"]");
		// The output is wrapped as a string value in another document, so the test passes only if
		// its quotes and backslashes are escaped.
		JSONObject back = new JSONObject(new JSONObject("{\"v\":\"" + getJsonString(json) + "\"}").getString("v"));
		assertEquals(json.getString("text"), back.getString("text"));
		assertEquals(List.of("a", "b"), back.getJSONArray("tags").toList());
	}

	@Test
	void encodedPayloadIsBase64OfUtf8() {
		// The accented letter takes two UTF-8 bytes, so six bytes give eight Base64 characters
		// with no padding.
		assertEquals("Y2l0dMOg", getEncodedPayload("citt\u00e0"));
	}
}
