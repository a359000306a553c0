package it.uniroma2.isssr.integrazione;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to create an object message to send over the ESB.
 */
public final class BusMessage {
	
	/**
	 * ESB operation constants
	 */
	public static  String OPERATION_CREATE = "create";
	public static  String OPERATION_READ = "read";
	public static  String OPERATION_UPDATE = "update";
	public static  String OPERATION_DELETE = "delete";
	public static  String OPERATION_ROLLBACK = "rollback";
	public static  String OPERATION_MESSAGE = "message";
	public static  String OPERATION_GETMESSAGES = "getMessages";
	public static  String OPERATION_CREATEUSER = "createUser";
	public static  String OPERATION_GETUSERS = "getUsers";
	
	/**
	 * Defines how the bus treats the object; set to "level3Direct" by the constructors.
	 */
	private String tag;
	/**
	 * String content that contain the message body (content[0]: to, content[1]: operation, content[2]: payload)
	 */
	private String[] content = new String[3];
	private String originAdress;
	private String resolvedAdress;
	private String id;
	
	
	/**
	 * 
	 * @param operation One of the possibile keys in OPERATION_ return value
	 * @param from 		Sender of the message
	 * @param body 		Body of the messsage.<br>
	 * 					NB. to intend body like object or/and payload you can use this funtions:<br>
	 * 					BusMessage.getJsonString(JSONObject json) -> Return a jsonccompatible string<br>
	 * 					BusMessage.getEncodedPayload(String) -> Convert in base64 the payload, so is possibile to send object with other object inside<br>
	 * @throws BusException 
	 */
	public BusMessage(String operation, String from, String body) throws BusException, JSONException {
	
		this.tag = "level3Direct";			//default tag: levels, direct/integrity
		this.content[1] = operation;
		this.originAdress = "abc";
		this.resolvedAdress = "";
		this.id = "";
		
		JSONObject jsonObj = new JSONObject(body);
		
		if (OPERATION_CREATE.equals(operation) )
			this.create(from, jsonObj);
		else if (OPERATION_READ.equals(operation) )
			this.read(from, jsonObj);
		else if (OPERATION_UPDATE.equals(operation) )
			this.update(from, jsonObj);
		else if (OPERATION_DELETE.equals(operation) )
			this.delete(from, jsonObj);
		else if (OPERATION_ROLLBACK.equals(operation) )
			this.rollback(from, jsonObj);
		else if (OPERATION_GETUSERS.equals(operation) )
			this.getUsers(from, jsonObj);
		else if (OPERATION_CREATEUSER.equals(operation)){
			this.createUser(from, jsonObj);
		}
		else if (OPERATION_MESSAGE.equals(operation) )		//must use BusMessage(operation, from, to, body)
			throw new BusException("Error in BusMessage. For message operation the constructor is BusMessage(String, String, String, String)!");
	}
	
	/**
	 * 
	 * @param operation 	message or getMessages
	 * @param from
	 * @param to 			
	 * @param body			phase
	 * @throws BusException 
	 */
	public BusMessage(String operation, String from, String to, String body) throws BusException, JSONException {
		
		
		this.tag = "level3Direct";
		this.content[1] = operation;
		this.originAdress = "abc";
		this.resolvedAdress = "";
		this.id = "";
		
		if (OPERATION_MESSAGE.equals(operation)){
			JSONObject jsonObj = new JSONObject(body);
			
			if(from != "" && to != "")
				this.message(from, to, jsonObj);
		} else if (OPERATION_GETMESSAGES.equals(operation))
			this.getMessages(from, to, body);
		else
			throw new BusException("Error in BusMessage." + OPERATION_MESSAGE + "(): "
					+ "for message operation you must specify -from- and -to- value!");
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param to Receiver of the message
	 * @param jsonObj Object message with two key: subject and body
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void message(String from, String to, JSONObject jsonObj) throws BusException, JSONException {
		if(jsonObj.has("body") && jsonObj.has("subject")) {
			jsonObj.put("from", from);
			this.content[0] = to;
			this.content[2] = getJsonString(jsonObj);
		} else {
			throw new BusException("Error in BusMessage." + OPERATION_MESSAGE + "(): The object must contains keys -subject- and -body-!");
		}
	}
	
	private void getMessages(String from, String to, String phase) throws JSONException {
		this.content[0] = "";
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("from", String.valueOf(from));
		jsonObj.put("to", String.valueOf(to));
		jsonObj.put("subject", String.valueOf(phase));
		this.content[2] = getJsonString(jsonObj);
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param jsonObj 
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void create(String from, JSONObject jsonObj ) throws BusException, JSONException {
		String payload;
		
		if(jsonObj.has("objIdLocalToPhase") && jsonObj.has("typeObj") && 
				jsonObj.has("instance") && jsonObj.has("tags") && jsonObj.has("payload")) {
			
			if(jsonObj.get("objIdLocalToPhase").equals("") || jsonObj.get("typeObj").equals("") || 
									jsonObj.get("instance").equals("")) {
				throw new BusException("Error in BusMessage."+ OPERATION_CREATE + "(): Value -id-, -typeObj- and -instance- must be specified!");
			} else {
				
				this.content[0] = from;
				payload = (String)jsonObj.get("payload");
				
				if (((String) jsonObj.get("typeObj")).contains("base64-")) {
					payload = getEncodedPayload(payload);
					jsonObj.remove("payload");
					jsonObj.put("payload", payload);
				} else {
					payload = getJsonString(new JSONObject(payload));
					jsonObj.remove("payload");
					jsonObj.put("payload", payload);
				}
				
				this.content[2] = getJsonString(jsonObj);
			}
		} else { 
			throw new BusException("Error in BusMessage."+ OPERATION_CREATE + "(): The object must contains keys "
					+ "-objIdLocalToPhase-, -typeObj-, "
					+ "-instance-, -tags- and -payload- !");
		}
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param jsonObj
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void read(String from, JSONObject jsonObj) throws BusException, JSONException {
		if(jsonObj.has("objIdLocalToPhase") && jsonObj.has("typeObj") && 
				jsonObj.has("instance") && jsonObj.has("busVersion") && jsonObj.has("tags")) {
			this.content[0] = from;
			this.content[2] = getJsonString(jsonObj);
		} else { 
			throw new BusException("Error in BusMessage."+ OPERATION_READ + "(): The request must contains value "
					+ "-objIdLocalToPhase-, -typeObj-, -instance-, -busVersion- e -tags-!");
		}
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param jsonObj
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void update(String from, JSONObject jsonObj) throws BusException, JSONException {
		
		String payload;
		
		if(jsonObj.has("objIdLocalToPhase") && jsonObj.has("typeObj") && 
				jsonObj.has("instance") && jsonObj.has("tags") && jsonObj.has("payload")) {
			
			if(jsonObj.get("objIdLocalToPhase").equals("") || jsonObj.get("typeObj").equals("") || 
									jsonObj.get("instance").equals("")) {
				throw new BusException("Error in BusMessage."+ OPERATION_UPDATE + "(): Value -id-, -typeObj- and -instance- must be specified!");
			} else {
				
				this.content[0] = from;
				payload = (String)jsonObj.get("payload");
				
				
				if (((String) jsonObj.get("typeObj")).contains("base64-")) {
					payload = getEncodedPayload(payload);
					jsonObj.remove("payload");
					jsonObj.put("payload", payload);
				} else {
					payload = getJsonString(new JSONObject(payload));
					jsonObj.remove("payload");
					jsonObj.put("payload", payload);
				}
				
				this.content[2] = getJsonString(jsonObj);
			}
		} else { 
			throw new BusException("Error in BusMessage."+ OPERATION_UPDATE + "(): The object must contains keys "
					+ "-objIdLocalToPhase-, -typeObj-, "
					+ "-instance-, -tags- and -payload- !");
		}
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param jsonObj
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void delete(String from, JSONObject jsonObj) throws BusException, JSONException {
		if(jsonObj.has("objIdLocalToPhase") && jsonObj.has("typeObj") 
				&& jsonObj.has("instance") && jsonObj.has("busVersion") ) {
			if(jsonObj.get("objIdLocalToPhase").equals("") || jsonObj.get("typeObj").equals("") 
						|| jsonObj.get("instance").equals("")) {
				throw new BusException("Error in BusMessage." + OPERATION_DELETE + "(): Value "
						+ "-id-, -typeObj- and "
						+ "-instance- must be specified!");
			} else {
				this.content[0] = from;
				this.content[2] = getJsonString(jsonObj);
			}
		} else { 
			throw new BusException("Error in BusMessage."+ OPERATION_DELETE + "(): The request must contains value "
					+ "-objIdLocalToPhase-, -typeObj-, -instance- and -busVersion-!");
		}
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param jsonObj
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void rollback(String from, JSONObject jsonObj) throws BusException, JSONException {
		if(jsonObj.has("objIdLocalToPhase") && jsonObj.has("typeObj") 
									&& jsonObj.has("instance") && jsonObj.has("busVersion") ) {
			if(jsonObj.get("objIdLocalToPhase").equals("") || jsonObj.get("typeObj").equals("") || 
							jsonObj.get("instance").equals("") || jsonObj.get("busVersion").equals("")) {
				throw new BusException("Error in BusMessage."+ OPERATION_ROLLBACK + "(): Value -id-, -typeObj-, "
						+ "-instance- and -busVersion- must be specified!");
			} else {
				this.content[0] = from;
				this.content[2] = getJsonString(jsonObj);
			}
		} else { 
			throw new BusException("Error in BusMessage."+ OPERATION_ROLLBACK + "(): The request must contains value "
					+ "-objIdLocalToPhase-, -typeObj-, -instance- and -busVersion-!");
		}
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param jsonObj
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void getUsers(String from, JSONObject jsonObj) throws BusException, JSONException {
		if(jsonObj.has("objIdLocalToPhase") && jsonObj.has("typeObj") 
							&& jsonObj.has("instance") && jsonObj.has("busVersion")) {
			this.content[0] = from;
			
			// the users request carries no payload
			this.content[2] = "";
		} else { 
			throw new BusException("Error in BusMessage."+ OPERATION_GETUSERS + "(): The request must contains value "
					+ "-objIdLocalToPhase-, -typeObj-, -instance- and -busVersion-!");
		}
	}
	
	/**
	 * 
	 * @param from Sender of the message
	 * @param jsonObj
	 * @throws BusException 
	 * @throws JSONException 
	 */
	private void createUser(String from, JSONObject jsonObj) throws BusException, JSONException {
		if(jsonObj.has("name") && jsonObj.has("surname") && jsonObj.has("role") && jsonObj.has("username") 
						&& jsonObj.has("password") && jsonObj.has("dob") && jsonObj.has("gender") && jsonObj.has("pic") 
								&& jsonObj.has("typeObj") && jsonObj.has("instance") && jsonObj.has("busVersion")) {
			this.content[0] = from;
			this.content[2] = getJsonString(jsonObj);
		} else { 
			throw new BusException("Error in BusMessage."+ OPERATION_CREATEUSER + "(): The request must contains value "
					+ "-name-, -surname-, -role-, -username-, -password-, -dob-, -gender-, "
					+ "-pic-, -typeObj-, -instance- and -busVersion-!");
		}
	}
	
	/**
	 * Send method 
	 * @param busAddress Address which send the POST message
	 * @return Output HttpPost, json object as string
	 * @throws IOException
	 * @throws JSONException 
	 */
	public String send(String busAddress) throws IOException, JSONException {
		
        HttpURLConnection con = null;
        
        String msg;
        String line;
        
        String body = "{" + "\"tag\":\"" + tag + "\"," +
        					"\"content\":[" + JSONObject.quote(String.valueOf(content[0])) + "," + JSONObject.quote(String.valueOf(content[1])) + ",\"" + content[2] + "\"]," + 
        					"\"originAdress\":\"" + originAdress + "\"," +
        					"\"resolvedAdress\":\"" + resolvedAdress + "\"," +
        					"\"id\":\"" + id + "\"" +
        			"}";
        
        URL url = new URL(busAddress);
        con = (HttpURLConnection) url.openConnection();		// Create connection
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Content-Length", Integer.toString(body.getBytes("utf-8").length));
        con.setRequestProperty("Content-Language", "en-US");
        con.setUseCaches(false);
        con.setDoOutput(true);

        //Send request
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(body.getBytes("utf-8"));
        wr.flush();

        //Get Response		
        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
        msg = "";
        line = "";
        while((line = rd.readLine()) != null) {
          msg += line;
        }
        
        wr.close();
        rd.close();
        
        msg = new JSONObject(msg).getJSONArray("content").getString(0);
        
		
		if(msg.charAt(0) == '[') {
			JSONArray content = new JSONArray(msg);
			JSONArray newContent = new JSONArray();
			JSONObject jo = new JSONObject();
			String newPayload;
			
			for (int i = 0; i < content.length(); i++) {
				jo = content.getJSONObject(i);
				if(jo.has("typeObj")) {
					if (((String) jo.get("typeObj")).contains("base64-")) {
						newPayload = new String(Base64.getDecoder().decode((String) jo.get("payload")), "utf-8");
						jo.remove("payload");
						jo.put("payload", newPayload);
					}
				}
				
				newContent.put(jo);
				msg = newContent.toString();
			}
		} else {
			JSONObject jo = new JSONObject(msg);
			String newPayload;
			
			if(jo.has("typeObj")) {
				if (((String) jo.get("typeObj")).contains("base64-")) {
					newPayload = new String(Base64.getDecoder().decode((String) jo.get("payload")), "utf-8");
					jo.remove("payload");
					jo.put("payload", newPayload);
				}
				
				msg = jo.toString();
			}
		}

        
        return msg;
	}
																
	/**
	 * Local function for convert JSONobject in escaped string
	 * @param json Json object to convert
	 * @return String builded from JSON object
	 * @throws JSONException 
	 */
	public static String getJsonString(JSONObject json) throws JSONException {
		
		JSONArray ja; 
		
		String content = "{";
		Iterator<String> keys = json.keys();
		
		while( keys.hasNext() ){
		    String key = keys.next();
		    content += escapeForString(JSONObject.quote(key)) + ":";
		    
		    if(((String)json.get(key)).startsWith("[")) {
		    	ja = new JSONArray((String) json.get(key));
		    	content += escapeForString(ja.toString());
		    } else if(((String)json.get(key)).startsWith("{")) {
		    	content += json.get(key);
		    } else {
		    	content += escapeForString(JSONObject.quote((String) json.get(key)));
		    }
		    
		    if( keys.hasNext() )
		    	content += ",";
		}
		
		content += "}";
		
		return content;
		
	}	

	/**
	 * Escapes JSON text so that it can be placed inside a JSON string literal
	 * @param text JSON text to escape
	 * @return escaped text
	 */
	private static String escapeForString(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Local function for convert String in encoded (base64,utf-8) string
	 * @param payload String to encode
	 * @return encoded payload as string
	 * @throws JSONException
	 */
	public static String getEncodedPayload(String payload) throws JSONException {
		
		String newPayload = "";
		
		try {
			newPayload = Base64.getEncoder().encodeToString(payload.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return newPayload;
	}
	
	
	
}
