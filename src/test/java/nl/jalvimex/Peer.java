/*
 * Registers another account on the server by phone number, logs it in by challenge and HMAC
 * response, then sends direct or group messages and reads its own queue with the token it got.
 * Every call goes through post, which sends a JSON body to a path under URL and throws on an
 * unsuccessful result.
 */
package nl.jalvimex;

import nl.jalvimex.http.HTTPRequest;
import nl.jalvimex.http.HTTPResult;
import nl.jalvimex.http.HTTPUtilities;
import nl.jalvimex.http.JSONBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The other side of a chat: an account on the server stand-in, spoken to with the app's own
 * HTTP and JSON helpers.
 */
class Peer {
	static final String URL = "https://server.example/v1/";
	final String number;
	String uid;
	String secret;
	String token;

	/**
	 * Registration yields the UID and Secret; auth yields the token every later call needs, so a
	 * Peer is ready to use once constructed.
	 */
	Peer(String number) throws Exception {
		this.number = number;
		JSONObject r = post("register", new JSONBuilder("PhoneNumber", number).addKeyValue("GCMID", ""));
		uid = r.getString("UID");
		secret = r.getString("Secret");
		String challenge = post("getchallenge", new JSONBuilder("UID", uid)).getString("Challenge");
		token = post("auth", new JSONBuilder("UID", uid).addKeyValue("Response", CryptoUtil.getHMAC(challenge, secret)))
				.getString("Token");
	}

	static JSONObject post(String path, JSONBuilder b) throws Exception {
		HTTPResult result = HTTPUtilities.doPostRequest(new HTTPRequest(URL + path, b.toString()));
		// A failed request throws with the path and the reported error, so a test stops at the
		// call that went wrong.
		if (!result.isSuccess())
			throw new IllegalStateException(path + ": " + result.getError());
		return new JSONObject(result.getResponse());
	}

	String send(String to, String msg) throws Exception {
		// Returns the MID the server assigned.
		return post("send", new JSONBuilder("Token", token).addKeyValue("To", to).addKeyValue("Msg", msg)).getString("MID");
	}

	String groupSend(String gid, String msg) throws Exception {
		return post("groupsend", new JSONBuilder("Token", token).addKeyValue("GID", gid).addKeyValue("Msg", msg)).getString("MID");
	}

	/** Retrieves and acknowledges the waiting messages. */
	JSONArray retrieve() throws Exception {
		JSONArray messages = post("retrieve", new JSONBuilder("Token", token)).getJSONArray("Messages");
		Integer[] mids = new Integer[messages.length()];
		for (int i = 0; i < mids.length; i++)
			mids[i] = messages.getJSONObject(i).getInt("MID");
		// Every returned MID is acknowledged right after the read, so the next retrieve returns
		// only later messages; an empty queue acks an empty list.
		post("ack", new JSONBuilder("Token", token).addIntArray("MIDS", Arrays.asList(mids)));
		return messages;
	}
}
