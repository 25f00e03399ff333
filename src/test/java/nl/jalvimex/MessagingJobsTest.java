/*
 * Drives the app's activities under Robolectric against the server, with Peer accounts on the
 * other end, to check starting a chat, sending, receiving, notifications, the latest-chats list,
 * and group creation, membership, info and messaging. Each test registers Ann with its own phone
 * number and creates peers by number, mostly adding them to the server address book so a profile
 * row exists before a chat is opened by its profile id. Outgoing messages are stored locally first
 * and reach the server after poll() advances the main looper past the polling delay; incoming ones
 * arrive the same way or through a direct retrieveMessages call. Assertions read back the content
 * provider, the rendered list rows and the notification manager, using await where a result shows
 * up only later.
 */
package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import nl.jalvimex.http.JSONBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Jobs 6-12: new chat, send, receive, latest chats, groups, group info, with peers on the server stand-in. */
public class MessagingJobsTest extends AppTest {

	@Test
	public void addChatListsContactsAndOpensTheChat() throws Exception {
		register("Ann", "0610000006");
		Peer bob = new Peer("31620000006");
		app.getServer().addToAddressBook("Bob", bob.uid, bob.number, false);
		MainActivity main = main();

		shadowOf(main).clickMenuItem(R.id.action_addChat);
		ContactListActivity list = follow(main, ContactListActivity.class);
		ListView lv = list.getListView();
		assertEquals(2, lv.getAdapter().getCount()); // with "Team Jalvimex" from the address book check
		assertEquals("Bob", text(lv, 0, R.id.name));

		// Tapping the first row must start ChatActivity for Bob; checking both the title and the
		// profile chat id shows the row leads to his uid, not just his name.
		shadowOf(lv).performItemClick(0);
		ChatActivity chat = follow(list, ChatActivity.class);
		assertEquals("Bob", chat.getActionBar().getTitle());
		assertEquals(bob.uid, chat.getProfileChatId());
	}

	@Test
	public void sendStoresShowsAndSendsOnThePoll() throws Exception {
		register("Ann", "0610000007");
		Peer bob = new Peer("31620000007");
		app.getServer().addToAddressBook("Bob", bob.uid, bob.number, false);
		ChatActivity chat = openChat(bob.uid);
		EditText field = chat.findViewById(R.id.msgEditChat);

		// The colon and the plus test escaping on the wire: colons separate the fields of a
		// message, so the colon in the text must arrive as %3A, while + stays as written.
		field.setText("hello: 5+2");
		chat.findViewById(R.id.sendchat_btn).performClick();
		field.setText("again");
		// Enter sends as the button does, so two messages exist; the later button press on the now
		// empty field must store nothing and leave the count at 2.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		chat.findViewById(R.id.sendchat_btn).performClick(); // empty field
		assertEquals("", field.getText().toString());
		// Both rows are stored before any network step; their mid column fills only once the poll
		// has sent them, which the await below waits for.
		assertEquals(2, count(DataProvider.CONTENT_URI_MESSAGES, null));

		poll();
		await("MIDs stored", () -> count(DataProvider.CONTENT_URI_MESSAGES, "mid is not null") == 2);
		JSONArray got = bob.retrieve();
		assertEquals(2, got.length());
		// Expected wire form: the escaped text, the name Ann, the number 0610000007 with its
		// leading 0 replaced by 31, and the sender's chat id appended last.
		assertEquals("2:hello%3A 5+2:Ann:31610000007:" + app.getChatId(), got.getJSONObject(0).getString("Message"));
		ListView lv = chatList(chat, 2);
		assertEquals("hello: 5+2", text(lv, 0, R.id.text1));
		// the time under a sent bubble reads on its blue as on a received one's white
		TextView time = lv.getAdapter().getView(0, null, lv).findViewById(R.id.text2);
		// Contrast ratio (L1 + 0.05) / (L2 + 0.05) must be at least 4.5 against each bubble
		// colour; against white, luminance 1, the time colour's luminance can be at most 1.05 /
		// 4.5 - 0.05, about 0.18. The bubble is always the numerator, so the check only passes
		// when the text is darker than both.
		for (int bubble : new int[] { Color.parseColor("#00aee9"), Color.WHITE })
			assertTrue((Color.luminance(bubble) + 0.05) / (Color.luminance(time.getCurrentTextColor()) + 0.05) >= 4.5);
		assertEquals("again", text(lv, 1, R.id.text1));
	}

	@Test
	public void receivedMessageIsStoredShownNotifiedAndAcknowledged() throws Exception {
		register("Ann", "0610000008");
		Peer bob = new Peer("31620000008");
		MainActivity main = main();
		// "hi: there" as ChatActivity escapes it
		bob.send(app.getChatId(), "2:hi%3A there:Bob:31620000008");

		poll();
		await("message stored", () -> count(DataProvider.CONTENT_URI_MESSAGES, null) == 1);
		// Bob is not in the address book in this test, so his row is labelled with a tilde, his
		// name and his number rather than a contact name.
		ListView latest = latestChats(main, 1);
		assertEquals("~Bob 31620000008", text(latest, 0, R.id.text1));
		// The second line starts with the date, checked in full in a later test, so only the
		// unescaped text at its end is compared.
		assertTrue(text(latest, 0, R.id.text2).endsWith(": hi: there"));
		await("notification", () -> notifications().length == 1);
		assertEquals("Bob: hi: there", notifications()[0].extras.getString(Notification.EXTRA_TEXT));
		// waiting() reads the server queue without acknowledging; reaching 0 shows the app
		// acknowledged the message after storing it.
		await("acknowledged", () -> waiting() == 0);
	}

	@Test
	public void notifiesOnlyWhileItsChatIsNotOpen() throws Exception {
		register("Ann", "0610000014");
		Peer bob = new Peer("31620000014");
		app.getServer().addToAddressBook("Bob", bob.uid, bob.number, false);
		// setup() leaves the chat resumed, so while it stays open Bob's incoming messages appear
		// in its list and raise no notification.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(bob.uid)).setup();
		bob.send(app.getChatId(), "2:one:Bob:31620000014");
		bob.send(app.getChatId(), "2:two:Bob:31620000014");
		poll();
		ListView lv = chatList(chat.get(), 2);
		assertEquals("two", text(lv, 1, R.id.text1));
		assertEquals(0, notifications().length);

		// Pausing the chat and bringing up the main screen means Bob's chat is no longer the open
		// one; the next two messages must then fold into a single notification reading 2 new
		// messages, not one each.
		chat.pause();
		main();
		bob.send(app.getChatId(), "2:three:Bob:31620000014");
		bob.send(app.getChatId(), "2:four:Bob:31620000014");
		poll();
		await("one notification for both", () -> notifications().length == 1
				&& "2 new messages".equals(notifications()[0].extras.getString(Notification.EXTRA_TEXT)));
	}

	@Test
	public void latestChatsNewestFirstAndUnknownSenderBecomesContactOnFirstClick() throws Exception {
		register("Ann", "0610000009");
		Peer bob = new Peer("31620000009");
		app.getServer().addToAddressBook("Carl", "c0ffee00", "31630000009", false);
		// last_at is kept in seconds: now in seconds minus 86400 is one day back, and the date
		// check below multiplies by 1000 to get the milliseconds Date needs.
		long yesterday = System.currentTimeMillis() / 1000L - 86400;
		ContentValues old = new ContentValues();
		old.put("other_id", "c0ffee00");
		old.put("last_msg", "2:see you");
		old.put("last_at", yesterday);
		// Carl's conversation is inserted directly and is a day older than Bob's message, so
		// newest-first puts Bob at row 0 and Carl at row 1.
		app.getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION, old);
		MainActivity main = main();
		bob.send(app.getChatId(), "2:hi:Bob:31620000009");

		poll();
		ListView lv = latestChats(main, 2);
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("dd-MM-yyyy");
		assertEquals("~Bob 31620000009", text(lv, 0, R.id.text1));
		// Each second line is the dd-MM-yyyy date of last_at, a colon and the text, so today's
		// message reads as today's date followed by ": hi".
		assertEquals(day.format(new java.util.Date()) + ": hi", text(lv, 0, R.id.text2));
		assertEquals("Carl", text(lv, 1, R.id.text1));
		assertEquals(day.format(new java.util.Date(yesterday * 1000L)) + ": see you", text(lv, 1, R.id.text2));

		shadowOf(lv).performItemClick(0);
		assertNull("first click only adds the contact", shadowOf(main).getNextStartedActivity());
		// The unknown sender is saved as a contact, is_group 0, under the name he sent.
		assertEquals(1, count(DataProvider.CONTENT_URI_PROFILE, "name = 'Bob' and is_group = 0"));
		shadowOf(lv).performItemClick(0);
		assertEquals(bob.uid, follow(main, ChatActivity.class).getProfileChatId());
		// Carl is already a contact, so a single tap opens his chat.
		shadowOf(lv).performItemClick(1);
		assertEquals("Carl", follow(main, ChatActivity.class).getActionBar().getTitle());
	}

	@Test
	public void createGroupFromTheMainMenu() throws Exception {
		register("Ann", "0610000010");
		Peer bob = new Peer("31620000010");
		app.getServer().addToAddressBook("Bob", bob.uid, bob.number, false);
		MainActivity main = main();
		shadowOf(main).clickMenuItem(R.id.action_addGroup);
		NameGroupActivity name = follow(main, NameGroupActivity.class);
		((EditText) name.findViewById(R.id.name)).setText("Friends + family");
		// button1 confirms the name and leads on to contact picking; the + in the name must
		// survive unchanged into the group row and into the message Bob gets.
		name.findViewById(R.id.button1).performClick();
		CreateGroupActivity create = follow(name, CreateGroupActivity.class);

		// Creating with nobody picked shows the nocontacts toast and writes no group row.
		shadowOf(create).clickMenuItem(R.id.action_createGroup);
		assertEquals(create.getString(R.string.nocontacts), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(DataProvider.CONTENT_URI_PROFILE, "is_group = 1"));

		pick(create, "Bo", 1);
		shadowOf(create).clickMenuItem(R.id.action_createGroup);
		// Waits until CreateGroupActivity has started its next screen before the stored group is
		// read.
		await("back to the main screen", () -> shadowOf(create).peekNextStartedActivity() != null);
		Cursor g = app.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "chat_id", "admin" },
				"is_group = 1 and name = 'Friends + family'", null, null);
		assertTrue(g.moveToFirst());
		String gid = g.getString(0);
		// The creating account is recorded as the group's admin.
		assertEquals(app.getChatId(), g.getString(1));
		g.close();
		// With one contact picked, both the member rows and the Members array Bob receives hold
		// two entries.
		assertEquals(2, count(DataProvider.CONTENT_URI_GROUPMEMBERS, "id_group = '" + gid + "'"));
		assertEquals(1, count(DataProvider.CONTENT_URI_CONVERSATION, "other_id = '" + gid + "'"));
		// Bob's message is JSON after a two-character prefix, carrying the new GID, the name and
		// the members.
		JSONObject got = new JSONObject(bob.retrieve().getJSONObject(0).getString("Message").substring(2));
		assertEquals(gid, got.getString("GID"));
		assertEquals("Friends + family", got.getString("Name"));
		assertEquals(2, got.getJSONArray("Members").length());
	}

	@Test
	public void addMemberFromTheGroupChatMenu() throws Exception {
		register("Ann", "0610000011");
		Peer bob = new Peer("31620000011"), carol = new Peer("31630000011");
		app.getServer().addToAddressBook("Bob", bob.uid, bob.number, false);
		app.getServer().addToAddressBook("Carol", carol.uid, carol.number, false);
		// Bob creates the group on the server, so the app learns of it only through groupFrom's
		// retrieve.
		String gid = groupFrom(bob, "Club");

		ChatActivity chat = openChat(gid);
		shadowOf(chat).clickMenuItem(R.id.action_addmember);
		CreateGroupActivity add = follow(chat, CreateGroupActivity.class);
		pick(add, "o", 1); // Carol; Bob is a member already
		shadowOf(add).clickMenuItem(R.id.action_createGroup);
		await("back to the main screen", () -> shadowOf(add).peekNextStartedActivity() != null);

		// Carol is stored as a member; on the server she gets a message starting with "3:", and
		// Bob, already a member, gets one whose JSON names her UID.
		assertEquals(1, count(DataProvider.CONTENT_URI_GROUPMEMBERS, "id_group = '" + gid + "' and chatid_member = '" + carol.uid + "'"));
		assertTrue(carol.retrieve().getJSONObject(0).getString("Message").startsWith("3:"));
		JSONObject joined = new JSONObject(bob.retrieve().getJSONObject(0).getString("Message").substring(2));
		assertEquals(carol.uid, joined.getString("UID"));
	}

	@Test
	public void groupInfoShowsMembersAdminAndCreator() throws Exception {
		register("Ann", "0610000012");
		Peer bob = new Peer("31620000012");
		app.getServer().addToAddressBook("Bob", bob.uid, bob.number, false);
		String gid = groupFrom(bob, "Club");

		ChatActivity chat = openChat(gid);
		shadowOf(chat).clickMenuItem(R.id.action_groupinfo);
		GroupInfoActivity info = follow(chat, GroupInfoActivity.class);
		ListView lv = info.findViewById(R.id.list);
		// The adapter may be missing or short at first, so the member count is awaited before any
		// row is read.
		await("members", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals("Club", ((TextView) info.findViewById(R.id.textViewGroupname)).getText().toString());
		// Bob, who made the group on the server, comes first with (admin) after his name and is
		// also shown as its creator; Ann follows untagged.
		assertEquals("Bob (admin)", text(lv, 0, R.id.name));
		assertEquals("Ann", text(lv, 1, R.id.name));
		assertEquals(info.getString(R.string.vanuser) + ": Bob",
				((TextView) info.findViewById(R.id.textViewCreatedBy)).getText().toString());

		// storage granted after the start: the group picture comes into the group avatar
		ImageView avatar = info.findViewById(R.id.groupavatar);
		Drawable before = avatar.getDrawable();
		// commit() writes synchronously, so the path is in place before the permission callback
		// runs; the launcher icon is loaded relative to the working directory.
		app.getSharedPreferences(app.getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE).edit()
				.putString("groupProfilePic", new File("src/main/res/drawable/ic_launcher.png").getAbsolutePath()).commit();
		// The grant for request code 1 is delivered by hand; assertNotSame compares identity, so
		// it proves a different Drawable object was set, not which picture.
		info.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertNotSame(before, avatar.getDrawable());
	}

	@Test
	public void groupMessagesReachEveryOtherMemberUnderTheGroup() throws Exception {
		register("Ann", "0610000013");
		Peer bob = new Peer("31620000013"), carol = new Peer("31630000013");
		app.getServer().addToAddressBook("Bob", bob.uid, bob.number, false);
		String gid = groupFrom(bob, "Club", carol);
		assertEquals("Carol came by \"4:\"", 3, count(DataProvider.CONTENT_URI_GROUPMEMBERS, "id_group = '" + gid + "'"));
		// Empties Carol's queue of the membership messages so her next retrieve holds only the two
		// group messages.
		carol.retrieve();

		ChatActivity chat = openChat(gid);
		EditText field = chat.findViewById(R.id.msgEditChat);
		field.setText("hi all");
		chat.findViewById(R.id.sendchat_btn).performClick();
		await("sent", () -> count(DataProvider.CONTENT_URI_MESSAGES, "mid is not null and msg = '2:hi all'") == 1);
		// Bob's group send must reach every other member, Ann through the poll and Carol in her
		// queue.
		bob.groupSend(gid, "2:yo:Bob:31620000013");
		poll();
		ListView lv = chatList(chat, 2);
		// Group messages end with the group id instead of the sender's chat id; Bob gets Ann's
		// line, Carol gets Ann's and then Bob's, in that order.
		String hi = "2:hi all:Ann:31610000013:" + gid;
		assertEquals(hi, bob.retrieve().getJSONObject(0).getString("Message"));
		JSONArray toCarol = carol.retrieve();
		assertEquals(hi, toCarol.getJSONObject(0).getString("Message"));
		assertEquals("2:yo:Bob:31620000013:" + gid, toCarol.getJSONObject(1).getString("Message"));
		assertEquals("yo", text(lv, 1, R.id.text1));
		// In a group chat a received row names its sender, with a colon, in text3.
		assertEquals("Bob:", text(lv, 1, R.id.text3));
		// The conversation keeps Bob's text in last_msg under a 99: prefix, not the 2: it came
		// with.
		assertEquals(1, count(DataProvider.CONTENT_URI_CONVERSATION, "other_id = '" + gid + "' and last_msg like '99:yo:%'"));
		// No notification, since the group's chat is open.
		assertEquals(0, notifications().length);
		// my own message, should the server hand it back, gets no sender line, and not Bob's name
		app.getServer().routeMessage("99999", app.getChatId(), app.getChatId(), String.valueOf(System.currentTimeMillis() / 1000 + 1),
				"2:me too:Ann:31610000013:" + gid);
		lv = chatList(chat, 3);
		text(lv, 1, R.id.text3);
		assertEquals(View.GONE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.text3).getVisibility());
	}

	// ---- helpers

	/** Types part of a name letter by letter and picks the first suggestion, as a tap on it does. */
	private void pick(CreateGroupActivity create, String part, int suggestions) {
		SearchView sv = create.findViewById(R.id.searchView);
		// Setting the query one prefix at a time and waiting for a cursor after each gives the
		// suggestion search the same sequence of queries typing would.
		for (int i = 1; i <= part.length(); i++) {
			sv.setQuery(part.substring(0, i), false);
			await("suggestions for " + sv.getQuery(), () -> sv.getSuggestionsAdapter().getCursor() != null);
		}
		// suggestions is the exact count expected for the full text, so an extra or missing match
		// fails here rather than at the pick.
		await("suggestions", () -> sv.getSuggestionsAdapter().getCursor().getCount() == suggestions);
		// The picked list's size before the tap lets the wait below detect exactly one new entry.
		int picked = ((ListView) create.findViewById(R.id.list)).getCount();
		// The platform's own search_src_text field is found by name, as it has no id in R.
		AutoCompleteTextView src = sv.findViewById(create.getResources().getIdentifier("search_src_text", "id", "android"));
		// The listener is called for position 0 with null view and parent, so only the position is
		// passed.
		src.getOnItemClickListener().onItemClick(null, null, 0, 0);
		await("picked", () -> ((ListView) create.findViewById(R.id.list)).getCount() == picked + 1);
	}

	/** A group that the admin peer makes on the server with this app's account (and others) as members; the app fetches it. */
	private String groupFrom(Peer admin, String name, Peer... others) throws Exception {
		// groupcreate returns the new GID; each add is authorised by the admin's token.
		String gid = Peer.post("groupcreate", new JSONBuilder("Token", admin.token).addKeyValue("Name", name)).getString("GID");
		Peer.post("groupaddmember", new JSONBuilder("Token", admin.token).addKeyValue("GID", gid).addKeyValue("UID", app.getChatId()));
		for (Peer p : others)
			Peer.post("groupaddmember", new JSONBuilder("Token", admin.token).addKeyValue("GID", gid).addKeyValue("UID", p.uid));
		// retrieveMessages must succeed so the app has stored the group and its members before the
		// caller opens it.
		assertTrue(app.getServer().retrieveMessages());
		return gid;
	}

	/** The main screen, with its requests for the contacts permission put aside. */
	private static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	/** The intent ContactListActivity and LatestChatsFragment open a chat with. */
	private Intent chatIntent(String chatId) {
		// Looks up the profile by chat_id; the assert fails if there is none, so a peer must be in
		// the address book, or the group fetched, before its chat opens.
		Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "_id" }, "chat_id = ?",
				new String[] { chatId }, null);
		assertTrue(c.moveToFirst());
		// The chat is addressed by the profile's _id, not its chat id, with type "0".
		Intent i = new Intent(app, ChatActivity.class).putExtra("profile_id", c.getString(0)).putExtra("type", "0");
		c.close();
		return i;
	}

	private ChatActivity openChat(String chatId) {
		return Robolectric.buildActivity(ChatActivity.class, chatIntent(chatId)).setup().get();
	}

	private static String text(ListView lv, int row, int id) {
		// A null convertView makes the adapter build a new row from its current data on every
		// call.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	private ListView chatList(ChatActivity chat, int rows) {
		ListView lv = ((ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.chatFragment)).getListView();
		// The wait is for the exact number, so too many rows keep it waiting as surely as too few.
		await(rows + " chat rows", () -> lv.getAdapter().getCount() == rows);
		return lv;
	}

	private ListView latestChats(MainActivity main, int rows) {
		ListView lv = ((LatestChatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.latestChatsFragment))
				.getListView();
		await(rows + " conversations", () -> lv.getAdapter().getCount() == rows);
		return lv;
	}

	private int count(android.net.Uri uri, String where) {
		// A null where counts every row; the cursor is closed before returning.
		Cursor c = app.getContentResolver().query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Lets the 10 s polling handler fire. */
	private static void poll() {
		// Runs main-looper work posted up to 11 seconds ahead, one more than the 10 s interval, so
		// a poll scheduled for 10 s fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
	}

	private Notification[] notifications() {
		// Everything currently posted through the system NotificationManager, as the Robolectric
		// shadow records it.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.toArray(new Notification[0]);
	}

	/** How many messages wait for the app's account on the server, read (not acknowledged) with its own credentials. */
	private int waiting() {
		String uid = app.getChatId();
		// The secret saved at registration in the ACCOUNT preferences lets the test log in as the
		// app's own account.
		String secret = app.getSharedPreferences(app.getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE).getString("Secret", "");
		try {
			// Same challenge-response as Peer uses: the HMAC of challenge and secret is the
			// Response; no ack follows, so reading leaves the messages waiting.
			String challenge = Peer.post("getchallenge", new JSONBuilder("UID", uid)).getString("Challenge");
			String token = Peer.post("auth", new JSONBuilder("UID", uid).addKeyValue("Response", CryptoUtil.getHMAC(challenge, secret)))
					.getString("Token");
			return Peer.post("retrieve", new JSONBuilder("Token", token)).getJSONArray("Messages").length();
		} catch (Exception e) {
			// Any network or JSON failure becomes a test failure, so callers, await lambdas among
			// them, need no throws clause.
			throw new AssertionError(e);
		}
	}
}
