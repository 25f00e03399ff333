/*
 * Stand-in for the real message server, used by the start run and the tests.
 * It does what shared/PROTOCOL.md describes, for real, in memory, on 127.0.0.1, over HTTPS with the
 * key and certificate for server.example in stubs/server.p12 (which the app's JVM takes as its trust store).
 * The app reaches it through -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT: PORT answers the
 * proxy's CONNECT and carries the TLS connection on to the HTTPS server.
 * Run: java standin.MessageServer PORT; tests: MessageServer.start(0), getPort(), stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageServer {

	private static class Account {
		String uid;
		String secret;
		List<JSONObject> queue = new ArrayList<JSONObject>();
	}

	private static class Group {
		String gid;
		String name;
		String admin;
		List<String> members = new ArrayList<String>();
	}

	// An answer other than 200
	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpsServer http;
	private final ServerSocket proxy;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> byNumber = new HashMap<String, Account>();
	private final Map<String, Account> byUid = new HashMap<String, Account>();
	private final Map<String, String> challenges = new HashMap<String, String>(); // UID -> challenge
	private final Map<String, String> tokens = new HashMap<String, String>(); // token -> UID
	private final Map<String, Group> groups = new HashMap<String, Group>();
	private int lastMid = 0;

	private MessageServer(int port) throws IOException {
		http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(tls()));
		http.createContext("/v1/", this::handle);
		http.start();
		proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::acceptTunnels);
		accept.setDaemon(true);
		accept.start();
	}

	private static SSLContext tls() throws IOException {
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, "standin".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "standin".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's own TLS, whatever provider a test puts first
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void acceptTunnels() {
		while (true) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client)).start();
			} catch (IOException e) {
				return; // stopped
			}
		}
	}

	// Answers the CONNECT request, then copies the bytes both ways between the client and the HTTPS server
	private void tunnel(Socket client) {
		try (Socket c = client; Socket server = new Socket("127.0.0.1", http.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			int last = 0, b;
			while (last != 0x0d0a0d0a && (b = in.read()) >= 0)
				last = (last << 8) | b;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> copy(in, server));
			up.start();
			copy(server.getInputStream(), c);
			up.join();
		} catch (IOException | InterruptedException e) {
			// the connection ends
		}
	}

	private static void copy(InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
		} catch (IOException e) {
			// the other side closed
		}
		try {
			to.shutdownOutput();
		} catch (IOException e) {
			// closed already
		}
	}

	public static MessageServer start(int port) throws IOException {
		return new MessageServer(port);
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	public void stop() {
		http.stop(0);
		try {
			proxy.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws IOException {
		MessageServer server = start(Integer.parseInt(args[0]));
		System.out.println("MessageServer listening on 127.0.0.1:" + server.getPort());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String answer;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (body.startsWith("r="))
				body = body.substring(2);
			JSONObject r = new JSONObject(URLDecoder.decode(body, StandardCharsets.UTF_8));
			String name = ex.getRequestURI().getPath().substring("/v1/".length());
			answer = answer(name, r).toString();
		} catch (Failure f) {
			code = f.code;
			answer = "{\"Error\":" + JSONObject.quote(f.getMessage()) + "}";
		} catch (JSONException | IllegalArgumentException e) {
			code = 400;
			answer = "{\"Error\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject answer(String name, JSONObject r) throws Failure, JSONException {
		switch (name) {
			case "register":
				return register(r.getString("PhoneNumber"));
			case "getchallenge": {
				Account a = account(r.getString("UID"));
				String challenge = randomHex(16);
				challenges.put(a.uid, challenge);
				return new JSONObject().put("Challenge", challenge);
			}
			case "auth":
				return auth(account(r.getString("UID")), r.getString("Response"));
			case "check": {
				caller(r);
				JSONArray numbers = r.getJSONArray("PhoneNumber");
				JSONObject found = new JSONObject();
				for (int i = 0; i < numbers.length(); i++) {
					Account a = byNumber.get(numbers.getString(i));
					if (a != null)
						found.put(numbers.getString(i), a.uid);
				}
				return new JSONObject().put("Numbers", found);
			}
			case "send": {
				Account from = caller(r);
				Account to = account(r.getString("To"));
				int mid = ++lastMid;
				queue(to, mid, from.uid, to.uid, r.getString("Msg") + ":" + from.uid);
				return new JSONObject().put("MID", mid);
			}
			case "groupsend": {
				Account from = caller(r);
				Group g = group(r.getString("GID"), from);
				int mid = ++lastMid;
				for (String member : g.members)
					if (!member.equals(from.uid))
						queue(byUid.get(member), mid, from.uid, g.gid, r.getString("Msg") + ":" + g.gid);
				return new JSONObject().put("MID", mid);
			}
			case "retrieve":
				return new JSONObject().put("Messages", new JSONArray(caller(r).queue));
			case "ack":
				return ack(caller(r), r.getJSONArray("MIDS"));
			case "groupcreate": {
				Account admin = caller(r);
				Group g = new Group();
				do {
					g.gid = randomHex(8);
				} while (groups.containsKey(g.gid) || byUid.containsKey(g.gid));
				g.name = r.getString("Name");
				g.admin = admin.uid;
				g.members.add(admin.uid);
				groups.put(g.gid, g);
				return new JSONObject().put("GID", g.gid);
			}
			case "groupaddmember":
				return groupAddMember(caller(r), r.getString("GID"), account(r.getString("UID")));
			default:
				throw new Failure(404, "Unknown path /v1/" + name);
		}
	}

	private JSONObject register(String number) throws JSONException {
		Account a = byNumber.get(number);
		if (a == null) {
			a = new Account();
			do {
				a.uid = randomHex(8);
			} while (byUid.containsKey(a.uid) || groups.containsKey(a.uid));
			byNumber.put(number, a);
			byUid.put(a.uid, a);
		}
		a.secret = randomHex(16);
		return new JSONObject().put("UID", a.uid).put("Secret", a.secret);
	}

	private JSONObject auth(Account a, String response) throws Failure, JSONException {
		String challenge = challenges.remove(a.uid);
		if (challenge == null || !hmac(challenge, a.secret).equals(response))
			throw new Failure(403, "Wrong response");
		String token = randomHex(16);
		tokens.put(token, a.uid);
		return new JSONObject().put("Token", token);
	}

	private JSONObject ack(Account a, JSONArray mids) throws JSONException {
		Set<Integer> drop = new HashSet<Integer>();
		for (int i = 0; i < mids.length(); i++)
			drop.add(mids.getInt(i));
		int n = 0;
		Iterator<JSONObject> it = a.queue.iterator();
		while (it.hasNext()) {
			if (drop.contains(it.next().getInt("MID"))) {
				it.remove();
				n++;
			}
		}
		return new JSONObject().put("Acked", n);
	}

	private JSONObject groupAddMember(Account caller, String gid, Account added) throws Failure, JSONException {
		Group g = group(gid, caller);
		if (!g.members.contains(added.uid))
			g.members.add(added.uid);

		// The new member learns the whole group, from the admin
		JSONObject info = new JSONObject().put("GID", g.gid).put("Name", g.name).put("Members", new JSONArray(g.members));
		queue(added, ++lastMid, g.admin, added.uid, "3:" + info);

		// The others but the caller learn the new member
		String joined = "4:" + new JSONObject().put("GID", g.gid).put("UID", added.uid);
		int mid = ++lastMid;
		for (String member : g.members)
			if (!member.equals(caller.uid) && !member.equals(added.uid))
				queue(byUid.get(member), mid, caller.uid, member, joined);
		return new JSONObject();
	}

	private void queue(Account to, int mid, String from, String toId, String message) throws JSONException {
		to.queue.add(new JSONObject()
				.put("MID", mid)
				.put("From", from)
				.put("To", toId)
				.put("Message", message)
				.put("Timestamp", System.currentTimeMillis() / 1000L));
	}

	private Account caller(JSONObject r) throws Failure {
		String uid = tokens.get(r.optString("Token"));
		if (uid == null)
			throw new Failure(401, "Bad token");
		return byUid.get(uid);
	}

	private Account account(String uid) throws Failure {
		Account a = byUid.get(uid);
		if (a == null)
			throw new Failure(404, "Unknown UID " + uid);
		return a;
	}

	private Group group(String gid, Account caller) throws Failure {
		Group g = groups.get(gid);
		if (g == null)
			throw new Failure(404, "Unknown GID " + gid);
		if (!g.members.contains(caller.uid))
			throw new Failure(403, "Not a member of " + gid);
		return g;
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	private static String hmac(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
