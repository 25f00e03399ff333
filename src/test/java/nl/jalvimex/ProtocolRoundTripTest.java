/*
 * Exercises ServerConnection directly, without activities: registration and login, sending and
 * retrieving in both directions with acknowledgement, sending a pending stored row, and the
 * encoding of a request body, plus two failing logins, one against a socket that never answers and
 * one with a wrong secret.
 */
package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import nl.jalvimex.http.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ProtocolRoundTripTest extends AppTest {

	@Test
	public void registerLogInSendRetrieveAndAck() throws Exception {
		register("Ann", "0612345678");
		ServerConnection conn = app.getServer();
		// The national number 0612345678 is kept with its leading 0 replaced by 31.
		assertEquals("31612345678", app.getPhoneNumber());
		assertTrue(conn.getToken());

		Peer bob = new Peer("31623456789");
		// On the way to Bob the text gains the sender's chat id at its end.
		String mid = conn.sendMessage(bob.uid, "2:hi:Ann:31612345678", false);
		assertNotNull(mid);
		JSONArray got = bob.retrieve();
		assertEquals(1, got.length());
		assertEquals(app.getChatId(), got.getJSONObject(0).getString("From"));
		assertEquals("2:hi:Ann:31612345678:" + app.getChatId(), got.getJSONObject(0).getString("Message"));

		bob.send(app.getChatId(), "2:hello:Bob:31623456789");
		assertTrue("stored and acknowledged", conn.retrieveMessages());
		Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, new String[] { "msg" }, "from_uid = ?",
				new String[] { bob.uid }, null);
		assertTrue(c.moveToFirst());
		// The stored copy starts with 99: where the sent one had 2:.
		assertEquals("99:hello:Bob:31623456789", c.getString(0));
		c.close();
		// Bob's queue is empty again: nothing came back to him from this exchange.
		assertEquals(0, bob.retrieve().length());

		// a pending message to a chat without a profile row goes out as to a contact
		ContentValues pending = new ContentValues();
		pending.put("msg", "2:again");
		pending.put("to_uid", bob.uid);
		pending.put("from_uid", app.getChatId());
		// Inserted without a mid, like a message not yet sent, for sendMessages to send.
		app.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, pending);
		assertTrue(conn.sendMessages());
		assertEquals("2:again:Ann:31612345678:" + app.getChatId(), bob.retrieve().getJSONObject(0).getString("Message"));

		// the register body reaches the server with quotes and '+' as written
		String body = JSONUtilities.mapToString(Collections.singletonMap("GCMID", "a\"b+c&d"));
		// URLDecoder turns + into a space, so the value only comes back intact if mapToString
		// percent-encoded the +; substring(2) skips the two characters before the encoded JSON.
		assertEquals("a\"b+c&d", new JSONObject(URLDecoder.decode(body.substring(2), "UTF-8")).getString("GCMID"));
	}

	@Test
	public void aServerThatNeverAnswersFailsTheLogin() throws Exception {
		// Port 0 picks a free port on loopback; the kernel accepts connections into the backlog of
		// 50, but nothing ever reads or answers.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Sends HTTPS through the silent socket via https.proxyPort; the finally block points it
		// back at server's port for later tests.
		System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			// The login runs on its own thread so a hang fails after 30 s with a TimeoutException
			// instead of blocking the test; getToken must return false within that time.
			FutureTask<Boolean> login = new FutureTask<>(() -> new ServerConnection(app, "a", "b").getToken());
			new Thread(login).start();
			assertFalse(login.get(30, TimeUnit.SECONDS));
		} finally {
			System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
			silent.close();
		}
	}

	@Test
	public void wrongSecretGivesNoToken() {
		register("Ann", "0612345678");
		// The real chat id with a wrong secret: the HMAC it sends fails auth, so no token is
		// obtained or held.
		ServerConnection wrong = new ServerConnection(app, app.getChatId(), "not the secret");
		assertFalse(wrong.getToken());
		assertFalse(wrong.hasToken());
	}
}
