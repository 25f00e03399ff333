/*
 * Robolectric tests of the event stats in which Bob, a Peer, talks to the message server directly
 * while Ann uses the app. Each test drives the app's screens and then checks the DataProvider
 * tables, the list rows as the adapters bind them, toasts, notifications, started intents and the
 * messages Bob retrieves. group() sets the bob and gid fields that most helpers read, so it must
 * run first. The tests that feed ServerConnection.routeMessage by hand use register alone. Results
 * show up later than the calls that cause them, so checks wait through await.
 */
package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import nl.jalvimex.http.JSONBuilder;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContactsProvider;

/** Jobs 13-16 and 27: event stats, their lists, answers, details and the tracker. */
public class StatsTest extends AppTest {
	/**
	 * The three count labels in answer order. Passed to texts, they give strings such as
	 * "1(100%)|0(0%)|0(0%)".
	 */
	static final int[] TOTALS = { R.id.ans1Total, R.id.ans2Total, R.id.ans3Total };
	Peer bob;
	String gid;

	/**
	 * Static so it keeps counting across the separate instances JUnit creates for each test. Each
	 * group() call therefore gets numbers not used before in this JVM.
	 */
	static int accounts;

	/** New accounts for Ann (this app) and Bob: Bob makes the group "Team" with Ann in it; Bob is in Ann's contacts. */
	private void group() throws Exception {
		// With accounts at 1, n is "000001": Ann registers 0610000001, Bob's contact line is
		// "Bob;0620000001" and his Peer is built with 31620000001.
		String n = String.format("%06d", ++accounts);
		ContactsProvider.setContacts(Arrays.asList("Bob;0620" + n));
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		register("Ann", "0610" + n);
		bob = new Peer("31620" + n);
		gid = Peer.post("groupcreate", new JSONBuilder("Token", bob.token).addKeyValue("Name", "Team")).getString("GID");
		Peer.post("groupaddmember", new JSONBuilder("Token", bob.token).addKeyValue("GID", gid).addKeyValue("UID", app.getChatId()));
		// Ann's app first checks the address book and then fetches its queue. When Bob added her,
		// the server put the group's info in that queue.
		assertTrue(app.getServer().checkCompleteAddressBook());
		assertTrue(app.getServer().retrieveMessages());
	}

	/**
	 * Returns the first row's single column, or null if no row matches. The column may be an SQL
	 * expression such as count(*) or a || concatenation, and a null where matches every row.
	 */
	private String one(Uri uri, String column, String where, String... args) {
		Cursor c = app.getContentResolver().query(uri, new String[] { column }, where, args, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/**
	 * Opens the group chat through the profile row whose chat_id is the group id. The tab is
	 * passed as the type extra, "0" or "1" in these tests.
	 */
	private ChatActivity groupChat(String tab) {
		return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("profile_id", one(DataProvider.CONTENT_URI_PROFILE, "_id", "chat_id = ?", gid)).putExtra("type", tab))
				.setup().get();
	}

	/**
	 * Only the title and location are filled; the add menu item then submits the form as it
	 * stands.
	 */
	private void fill(Activity form, String title) {
		((EditText) form.findViewById(R.id.etTitel)).setText(title);
		((EditText) form.findViewById(R.id.etLocatie)).setText("Cafe");
		shadowOf(form).clickMenuItem(R.id.action_add);
	}

	/**
	 * Stat titles are stored with a "6:" prefix, so "Dinner" is looked up as titel "6:Dinner". The
	 * row appears only once the app has stored the stat, hence the wait.
	 */
	private String statid(String title) {
		await("statid of " + title, () -> one(DataProvider.CONTENT_URI_STATS, "statid", "titel = ?", "6:" + title) != null);
		return one(DataProvider.CONTENT_URI_STATS, "statid", "titel = ?", "6:" + title);
	}

	/** As ChatActivity's add item starts it */
	private String ownStat(String title) {
		fill(Robolectric.buildActivity(CreateEventActivity.class, new Intent(app, CreateEventActivity.class).putExtra("gid", gid))
				.setup().get(), title);
		return statid(title);
	}

	/** As the stat lists start it */
	private StatEventActivity statScreen(String statid) {
		return Robolectric.buildActivity(StatEventActivity.class, new Intent(app, StatEventActivity.class)
				.putExtra("statid", statid).putExtra("profileChatId", gid)).setup().get();
	}

	/** The list's rows as its adapter binds them, once it has n of them. */
	private View[] rows(ListView list, int n) {
		// getView with a null convertView binds new row views from the adapter, so rows can be
		// read without the list being laid out. Waiting for exactly n rows also works with n = 0,
		// to wait for a list to empty.
		await(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		View[] rows = new View[n];
		for (int i = 0; i < n; i++)
			rows[i] = list.getAdapter().getView(i, null, list);
		return rows;
	}

	private String texts(View v, int... ids) {
		List<String> s = new ArrayList<String>();
		for (int id : ids)
			s.add(((TextView) v.findViewById(id)).getText().toString());
		return String.join("|", s);
	}

	/**
	 * Always clicks position 0 with item 0's id, so it only fits the one-row lists used here.
	 */
	private void click(ListView list, View row) {
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
	}

	private void answersSent() {
		// Waits until no answer row that has an ans_to is still without an ansid.
		await("answers sent", () -> one(DataProvider.CONTENT_URI_ANS, "_id", "ansid is null and ans_to is not null") == null);
	}

	/**
	 * Joins the Message field of each entry Bob retrieves with commas. Earlier messages come
	 * first, hence the endsWith checks.
	 */
	private String messages(Peer p) throws Exception {
		JSONArray got = p.retrieve();
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < got.length(); i++)
			s.add(got.getJSONObject(i).getString("Message"));
		return String.join(",", s);
	}

	/**
	 * The chosen button must show #FF7722 and the other two white. A background that is not a
	 * ColorDrawable fails the cast.
	 */
	private void assertHighlight(Activity a, int chosen) {
		for (int id : new int[] { R.id.keuzeknop1, R.id.keuzeknop2, R.id.keuzeknop3 })
			assertEquals(id == chosen ? Color.parseColor("#FF7722") : Color.WHITE,
					((ColorDrawable) a.findViewById(id).getBackground()).getColor());
	}

	@Test
	public void createEventFromGroupChat() throws Exception {
		group();
		ChatActivity chat = groupChat("0");
		shadowOf(chat).clickMenuItem(R.id.action_add);
		CreateEventActivity form = follow(chat, CreateEventActivity.class);
		// Saving the empty form only shows the fillallparts toast.
		shadowOf(form).clickMenuItem(R.id.action_add);
		assertEquals(app.getString(R.string.fillallparts), ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.btnDatumTot).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 4 is May and the stored datetot is 2030-05-02.
		d.updateDate(2030, 4, 2);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		fill(form, "Dinner");
		assertTrue(form.isFinishing());
		// Stat type 1, sent from Ann's chat id to the group.
		assertEquals("Cafe 2030-05-02 1 " + app.getChatId() + " " + gid, one(DataProvider.CONTENT_URI_STATS,
				"locatie||' '||datetot||' '||stattype||' '||efrom||' '||eto", "titel = '6:Dinner'"));

		String statid = statid("Dinner");
		assertEquals("From me", texts(statScreen(statid).getWindow().getDecorView(), R.id.textVanUser));
		JSONArray got = bob.retrieve();
		assertEquals(statid, got.getJSONObject(0).getString("MID"));
		// The group message holds the title, the location, two dates and two hh:mm times, then the
		// group id the server appends to group sends. The start date is only checked for its form.
		assertTrue(got.getJSONObject(0).getString("Message").matches("6:Dinner:Cafe:\\d{4}-\\d\\d-\\d\\d:2030-05-02:\\d\\d:\\d\\d:\\d\\d:\\d\\d:" + gid));
	}

	@Test
	public void createEventFromMainMenuIsNotOpenedBeforeItIsSent() throws Exception {
		group();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_addStat);
		CreateEventActivity form = follow(main, CreateEventActivity.class);
		Spinner to = (Spinner) form.findViewById(R.id.spinnerTo);
		// Selects the spinner row whose cursor column 2 holds the group id.
		for (int i = 0; i < to.getCount(); i++)
			if (gid.equals(((Cursor) to.getItemAtPosition(i)).getString(2)))
				to.setSelection(i);
		List<Runnable> offline = new ArrayList<Runnable>();
		// From here on, AsyncTasks are queued in offline instead of being run, so the new stat is
		// stored but not sent.
		ShadowPausedAsyncTask.overrideExecutor(offline::add);
		fill(form, "Party");

		ListView list = ((LatestStatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.latestStatsFragment)).getListView();
		View row = rows(list, 1)[0];
		assertEquals("Party|Team|" + app.getString(R.string.vanmij), texts(row, R.id.text1, R.id.text2, R.id.text4));
		click(list, row);
		// Clicking an unsent stat in the list only shows statisnotsend and starts no activity.
		assertEquals(app.getString(R.string.statisnotsend), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Running the held tasks sends the stat; Bob's message id then equals the stat's statid.
		offline.forEach(Runnable::run);
		assertEquals(statid("Party"), bob.retrieve().getJSONObject(0).getString("MID"));
	}

	@Test
	public void receivedStatShowsInBothListsAndOpens() throws Exception {
		group();
		// Colons inside fields travel as %3A and are shown as ":", giving "Lunch: now" and "Park:
		// east" below.
		String statid = bob.groupSend(gid, "6:Lunch%3A now:Park%3A east:2030-05-01:2030-05-02:12:00:13:00");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals("Stat: Lunch: now", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		ListView list = ((LatestStatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.latestStatsFragment)).getListView();
		ChatActivity chat = groupChat("1");
		ListView chatList = ((StatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.statFragment)).getListView();
		// text3 is compared with today's date, not with the stat's 2030-05-01.
		String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
		for (ListView l : new ListView[] { list, chatList }) {
			View row = rows(l, 1)[0];
			assertEquals("Lunch: now|Team|" + today + "|From Bob", texts(row, R.id.text1, R.id.text2, R.id.text3, R.id.text4));
			assertEquals(R.drawable.ic_action_event3,
					shadowOf(((ImageView) row.findViewById(R.id.avatarstat)).getDrawable()).getCreatedFromResId());
			click(l, row);
		}
		// The main list's click is followed into StatEventActivity. The chat list's click is
		// checked through the statid of the intent it started.
		StatEventActivity stat = follow(main, StatEventActivity.class);
		assertEquals(statid, shadowOf(chat).getNextStartedActivity().getStringExtra("statid"));
		// 2030-05-01 is a Wednesday, shown as "WE 01-05-2030".
		assertEquals("Lunch: now|From Bob|Park: east|WE 01-05-2030", texts(stat.getWindow().getDecorView(),
				R.id.textTitel, R.id.textVanUser, R.id.textWhere, R.id.textWhenDate));
	}

	@Test
	public void aStatOpensTheScreenOfItsType() throws Exception {
		group();
		String statid = bob.groupSend(gid, "6:Which day:Park:2030-05-01:2030-05-02:12:00:13:00");
		assertTrue(app.getServer().retrieveMessages());
		// Received stats are stored with stattype 1, as routedStatsAndAnswers checks. Setting the
		// type to 3 must make both lists open StatPollActivity instead.
		ContentValues poll = new ContentValues();
		poll.put("stattype", "3");
		app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, poll, "statid = ?", new String[] { statid });
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = ((LatestStatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.latestStatsFragment)).getListView();
		ChatActivity chat = groupChat("1");
		ListView chatList = ((StatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.statFragment)).getListView();
		click(list, rows(list, 1)[0]);
		click(chatList, rows(chatList, 1)[0]);
		for (Activity from : new Activity[] { main, chat })
			assertEquals(StatPollActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void answerOneThenThree() throws Exception {
		group();
		// A stat dated in 2020; it is not among the drawer's rows checked below, which hold Lunch
		// only.
		String past = bob.groupSend(gid, "6:Past:Park:2020-05-01:2020-05-02:12:00:13:00");
		String statid = ownStat("Lunch");
		await("past stat", () -> one(DataProvider.CONTENT_URI_STATS, "_id", "statid = ?", past) != null);
		statScreen(past).findViewById(R.id.keuzeknop1).performClick();
		answersSent();
		StatEventActivity stat = statScreen(statid);
		stat.findViewById(R.id.keuzeknop1).performClick();
		assertEquals("1(100%)|0(0%)|0(0%)", texts(stat.getWindow().getDecorView(), TOTALS));
		assertHighlight(stat, R.id.keuzeknop1);
		answersSent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// While Ann's answer is 1, the drawer has one row, Lunch. After she changes her answer to
		// 3, the drawer is awaited down to 0 rows.
		assertEquals("Lunch", texts(rows(drawer, 1)[0], R.id.text3));

		stat.findViewById(R.id.keuzeknop3).performClick();
		assertEquals("0(0%)|0(0%)|1(100%)", texts(stat.getWindow().getDecorView(), TOTALS));
		assertHighlight(stat, R.id.keuzeknop3);
		// Changing the answer replaces Ann's answer row: only one row remains, holding 3.
		assertEquals("3", one(DataProvider.CONTENT_URI_ANS, "group_concat(ans)", "statid_ans = ?", statid));
		answersSent();
		rows(drawer, 0);
		String bobGets = messages(bob);
		// Bob gets each answer as "8:<answer>:<statid>" plus the group id the server appends. The
		// order is Past's 1, then Lunch's 1, then Lunch's 3.
		assertTrue(bobGets, bobGets.endsWith(":" + gid + ",8:1:" + past + ":" + gid + ",8:1:" + statid + ":" + gid + ",8:3:" + statid + ":" + gid));
	}

	@Test
	public void othersAnswersChangeTheCountsAndDetails() throws Exception {
		group();
		String statid = ownStat("Dinner");
		// Bob's answer 2 to Ann's stat reaches the app through its polling, started here, after 11
		// s of looper time.
		bob.groupSend(gid, "8:2:" + statid);
		app.startPolling();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		await("Bob's answer", () -> one(DataProvider.CONTENT_URI_ANS, "ans", "ans_van = ?", bob.uid) != null);
		StatEventActivity stat = statScreen(statid);
		assertEquals("0(0%)|1(100%)|0(0%)", texts(stat.getWindow().getDecorView(), TOTALS));

		stat.findViewById(R.id.buttonDetails).performClick();
		GroupDetailActivity detail = follow(stat, GroupDetailActivity.class);
		ListView list = (ListView) detail.findViewById(R.id.listVraagDetail);
		// Before Ann answers, the only row is Bob's, with text1 and text3 empty.
		assertEquals("|Bob|", texts(rows(list, 1)[0], R.id.text1, R.id.text2, R.id.text3));
		detail.findViewById(R.id.keuzeknop1Detail).performClick();
		// Ann's answer 1 from the details screen joins Bob's 2: two answers at 50% each.
		assertEquals("1(50%)|1(50%)|0(0%)", texts(detail.getWindow().getDecorView(),
				R.id.ans1TotalDetail, R.id.ans2TotalDetail, R.id.ans3TotalDetail));
		await("details list", () -> texts(list.getAdapter().getView(0, null, list), R.id.text1, R.id.text2, R.id.text3).equals("Ann(u)|Bob|"));
		answersSent();

		stat.findViewById(R.id.keuzeknop3).performClick();
		// Moving Ann's answer to 3 on the stat screen takes it away from answer 1, so the counts
		// become 0, 1 and 1 out of two.
		assertEquals("0(0%)|1(50%)|1(50%)", texts(stat.getWindow().getDecorView(), TOTALS));
		answersSent();
		String bobGets = messages(bob);
		assertTrue(bobGets, bobGets.endsWith(":" + gid + ",8:1:" + statid + ":" + gid + ",8:3:" + statid + ":" + gid));
	}

	/** routeMessage's prefixes, and addGroupAns's counts as members answer and change their answers */
	@Test
	public void routedStatsAndAnswers() throws Exception {
		register("Ann", "0612345678");
		ServerConnection conn = app.getServer();
		// Each of these is refused and stores no stat: the unknown prefixes 5, 7 and 9, a stat
		// with only a title and location, and an answer without a stat id.
		for (String bad : new String[] { "5:x", "7:x", "9:x", "6:Lunch:Park", "8:1" })
			assertFalse(bad, conn.routeMessage("90", "b", app.getChatId(), "1400000000", bad));
		assertNull(one(DataProvider.CONTENT_URI_STATS, "_id", null));

		// The stat's statid is the message id 91. The stored row keeps the "6:" title, with efrom
		// set to the last field g, efrom_member to the sender b, and stattype 1.
		assertTrue(conn.routeMessage("91", "b", app.getChatId(), "1400000000", "6:Lunch:Park:2030-05-01:2030-05-02:12:00:13:30:g"));
		assertEquals("6:Lunch Park 2030-05-01 2030-05-02 12:00 13:30 g b 1", one(DataProvider.CONTENT_URI_STATS, "titel||' '||locatie"
				+ "||' '||datevan||' '||datetot||' '||tijdvan||' '||tijdtot||' '||efrom||' '||efrom_member||' '||stattype", "statid = '91'"));

		// b answers 1 twice, c changes from 1 to 3 and d answers 2. The end is one answer each, so
		// 1 of 3 shows as 33%, with three answer rows, one per member.
		String[][] answers = { { "b", "1" }, { "c", "1" }, { "d", "2" }, { "b", "1" }, { "c", "3" } };
		for (int i = 0; i < answers.length; i++)
			assertTrue(conn.routeMessage(String.valueOf(92 + i), answers[i][0], app.getChatId(), "1400000000", "8:" + answers[i][1] + ":91:g"));
		assertEquals("1(33%)|1(33%)|1(33%)", texts(statScreen("91").getWindow().getDecorView(), TOTALS));
		assertEquals("1 1 1", one(DataProvider.CONTENT_URI_STATS, "ans1event || ' ' || ans2event || ' ' || ans3event", "statid = '91'"));
		assertEquals("3", one(DataProvider.CONTENT_URI_ANS, "count(*)", "statid_ans = '91'"));
	}

	@Test
	public void detailsMoveTheCountsFromThreeToTwo() throws Exception {
		register("Ann", "0612345678");
		ServerConnection conn = app.getServer();
		assertTrue(conn.routeMessage("91", "b", app.getChatId(), "1400000000", "6:Lunch:Park:2030-05-01:2030-05-02:12:00:13:30:g"));
		assertTrue(conn.routeMessage("92", "c", app.getChatId(), "1400000000", "8:2:91:g"));
		assertTrue(conn.routeMessage("93", "d", app.getChatId(), "1400000000", "8:3:91:g"));
		// vraagId is the stat row's _id, and profileChatId g matches the stat's last field.
		Intent open = new Intent(app, GroupDetailActivity.class).putExtra("statid", "91").putExtra("profileChatId", "g")
				.putExtra("vraagId", one(DataProvider.CONTENT_URI_STATS, "_id", "statid = '91'"));
		// a list loader reset before all three lists came in
		GroupDetailActivity early = Robolectric.buildActivity(GroupDetailActivity.class, open).create().get();
		early.onLoaderReset(early.getSupportLoaderManager().getLoader(1));

		GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, open).setup().get();
		detail.findViewById(R.id.keuzeknop3Detail).performClick();
		detail.findViewById(R.id.keuzeknop2Detail).performClick();
		assertEquals("2 0", one(DataProvider.CONTENT_URI_STATS, "ans2event || ' ' || ans3event", "statid = '91'"));
	}

	@Test
	public void chatAndAnswerReachTheTracker() throws Exception {
		group();
		String statid = bob.groupSend(gid, "6:Lunch:Park:2030-05-01:2030-05-02:12:00:13:00");
		ChatActivity chat = groupChat("0");
		EditText edit = (EditText) chat.findViewById(R.id.msgEditChat);
		edit.setText("hi");
		// One chat goes out by the button and one by the Enter key, then one answer follows: two
		// chat hits and one ans hit.
		chat.findViewById(R.id.sendchat_btn).performClick();
		edit.setText("there");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await("stat", () -> one(DataProvider.CONTENT_URI_STATS, "_id", "statid = ?", statid) != null);
		statScreen(statid).findViewById(R.id.keuzeknop2).performClick();

		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
			hits.add(item.msg);
		assertEquals(Arrays.asList("UA-00000000-0 {category=Ann, action=chat}", "UA-00000000-0 {category=Ann, action=chat}",
				"UA-00000000-0 {category=Ann, action=ans}"), hits);
	}
}
