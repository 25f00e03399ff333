package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.json.JSONArray;
import org.junit.Test;

public class ProtocolRoundTripTest extends AppTest {

	@Test
	public void registerLogInSendRetrieveAndAck() throws Exception {
		register("Ann", "0612345678");
		ServerConnection conn = app.getServer();
		assertEquals("31612345678", app.getPhoneNumber());
		assertTrue(conn.getToken());

		Peer bob = new Peer("31623456789");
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
		assertEquals("99:hello:Bob:31623456789", c.getString(0));
		c.close();
		assertEquals(0, bob.retrieve().length());
	}

	@Test
	public void wrongSecretGivesNoToken() {
		register("Ann", "0612345678");
		ServerConnection wrong = new ServerConnection(app, app.getChatId(), "not the secret");
		assertFalse(wrong.getToken());
		assertFalse(wrong.hasToken());
	}
}
