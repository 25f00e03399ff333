/*
 * Runs MainActivity and the registration and name screens in Robolectric against the local message
 * server. It checks the first-start flow, the login state shown in the action bar subtitle, the
 * stat drawer, a failing registration, and the import of address-book contacts whose numbers the
 * server knows. Background work is awaited with await or drain. Peer objects are built from a
 * phone number and give other users' tokens and uids, and Peer.post sends requests to the same
 * server. Preferences are read from and written to the ".ACCOUNT" file the app uses.
 */
package nl.jalvimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.jalvimex.http.JSONBuilder;
import standin.ContactsProvider;

public class MainActivityTest extends AppTest {

	@Test
	public void firstStartShowsTabsAndAsksNameAndRegistration() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		TabHost tabs = (TabHost) main.findViewById(R.id.tabHost);
		// Before any registration, the main screen already has two tabs and the drawer, and the
		// stat promo is visible because there are no stats.
		assertEquals(2, tabs.getTabWidget().getTabCount());
		assertNotNull(main.findViewById(R.id.left_drawer));
		assertEquals(View.VISIBLE, main.findViewById(R.id.klikhiervoorstat).getVisibility());
		// The poll comes round while the app is not registered yet
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

		// Registration is started last, so it is on top
		Intent top = shadowOf(main).getNextStartedActivity();
		Intent below = shadowOf(main).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), top.getComponent().getClassName());
		// Both screens were asked for, with the name screen below the registration screen.
		assertEquals(UsernameActivity.class.getName(), below.getComponent().getClassName());
	}

	@Test
	public void aStartWithTheNameGivenButNoRegistrationAsksTheRegistration() {
		// With a display name already stored, only the registration screen starts; a second intent
		// is not there.
		prefs().edit().putString("display_name", "Ann").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(RegistrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aStatHidesThePromoAndTheDrawerListsUpcomingStatsAnsweredOne() {
		// Of the three stats, only one is listed: the one dated today with userkeuze 1. The 2000
		// one is past, and the one with answer 2 is left out.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		stat("6:Party", today, 1);
		stat("6:Gone", "2000-01-01", 1);
		stat("6:Maybe", today, 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Any stored stat hides the promo.
		assertEquals(View.GONE, main.findViewById(R.id.klikhiervoorstat).getVisibility());
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		await("the drawer", () -> drawer.getAdapter().getCount() > 0);
		assertEquals(1, drawer.getAdapter().getCount());
		View row = drawer.getAdapter().getView(0, null, drawer);
		// The drawer row shows the title without its "6:" prefix.
		assertEquals("Party", ((TextView) row.findViewById(R.id.text3)).getText().toString());
	}

	@Test
	public void firstStartRegistersTakesTheNameAndLogsIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The two intents are kept so the screens can be built from them and their results
		// reported back to MainActivity.
		Intent toRegistration = shadowOf(main).getNextStartedActivity();
		Intent toName = shadowOf(main).getNextStartedActivity();

		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup().get();
		// An empty number gives the fill-all-parts toast and sends no request.
		reg.findViewById(R.id.button_register).performClick();
		assertEquals(app.getString(R.string.fillallparts), ShadowToast.getTextOfLatestToast());
		((EditText) reg.findViewById(R.id.phonenumber)).setText("0612345678");
		reg.findViewById(R.id.button_register).performClick();
		await("registration", reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// After success, the stored GCMID starts with "gcm-", getPhoneNumber returns the number in
		// the same form the check call below looks up, and a non-empty Secret is stored.
		assertTrue(prefs().getString("GCMID", "").startsWith("gcm-"));
		assertEquals("31612345678", app.getPhoneNumber());
		// A second registered user asks the server's check call which chat id belongs to this
		// phone's number. It must equal the app's own chat id, which shows the registration
		// reached the server.
		Peer other = new Peer("31699999999");
		assertEquals(app.getChatId(), Peer.post("check", new JSONBuilder("Token", other.token)
				.addArray("PhoneNumber", List.of("31612345678"))).getJSONObject("Numbers").getString("31612345678"));
		assertFalse(prefs().getString("Secret", "").isEmpty());

		// Reporting RESULT_OK from the registration makes MainActivity log in. The subtitle shows
		// "connecting..." at once and "online" once the login completes.
		shadowOf(main).receiveResult(toRegistration, Activity.RESULT_OK, null);
		assertEquals("connecting...", main.getActionBar().getSubtitle());
		await("online", () -> "online".equals(main.getActionBar().getSubtitle()));

		UsernameActivity name = Robolectric.buildActivity(UsernameActivity.class, toName).setup().get();
		// An empty name keeps the name screen open.
		name.findViewById(R.id.button1).performClick();
		assertFalse(name.isFinishing());
		((EditText) name.findViewById(R.id.name)).setText("Ann");
		name.findViewById(R.id.button1).performClick();
		assertTrue(name.isFinishing());
		assertEquals("Ann", app.getDisplayName());
		// The name result leaves the login state as it was.
		shadowOf(main).receiveResult(toName, Activity.RESULT_OK, null);
		assertEquals("online", main.getActionBar().getSubtitle());
	}

	@Test
	public void aServerErrorOnRegistrationIsShown() throws Exception {
		// A server that answers 503 in place of the stand-in
		ServerSocket failing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = failing.accept()) {
				// Reads one request, up to 4096 bytes, answers it with 503 and an empty body, then
				// closes the socket.
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
			} catch (IOException e) {
				// the test ends
			}
		}).start();
		// The app reaches its HTTPS server through the proxy set in AppTest, so this port sends
		// the registration to the socket above.
		System.setProperty("https.proxyPort", String.valueOf(failing.getLocalPort()));
		try {
			RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
			((EditText) reg.findViewById(R.id.phonenumber)).setText("0612345678");
			reg.findViewById(R.id.button_register).performClick();
			String failed = app.getString(R.string.registrationfailed);
			// The failure toast includes the status code. The screen stays open and the app stays
			// unregistered.
			await("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("503"));
			assertFalse(reg.isFinishing());
			assertFalse(app.isRegistered());
		} finally {
			// Puts the proxy back on the shared server, so later tests in the class still reach
			// it.
			System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
			failing.close();
		}
	}

	@Test
	public void refreshLogsInAgainAndAWrongSecretGoesOffline() throws Exception {
		register("Ann", "0612345678");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the login started by MainActivity finish before the subtitle is checked.
		drain();
		assertEquals("online", main.getActionBar().getSubtitle());

		// The number registers again elsewhere: the app's secret is no longer the server's
		Peer.post("register", new JSONBuilder("PhoneNumber", "31612345678").addKeyValue("GCMID", ""));
		// Refresh shows its toast and logs in again. The changed secret makes that login fail, so
		// the subtitle turns to offline.
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertEquals(app.getString(R.string.action_refresh) + "..", ShadowToast.getTextOfLatestToast());
		await("offline", () -> "offline".equals(main.getActionBar().getSubtitle()));
	}

	@Test
	public void registeredContactsBecomeProfiles() throws Exception {
		Peer bram = new Peer("31623456789");
		Peer sanne = new Peer("31634567890");
		// Three address-book entries written in different notations. The first two were registered
		// with the server above and become profiles whose chat_id is that user's uid, with the
		// same row in the full-text table. The third was never registered and gets no profile.
		ContactsProvider.setContacts(List.of("Bram;+31 6 23456789", "Sanne;06 34567890", "Daan;0645678901"));
		register("Ann", "0612345678");
		// The permission is granted before MainActivity starts, so it checks the address book
		// without asking.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.buildActivity(MainActivity.class).setup();

		await("the contacts", () -> chatId(DataProvider.CONTENT_URI_PROFILE, "Bram") != null
				&& chatId(DataProvider.CONTENT_URI_PROFILE, "Sanne") != null);
		assertEquals(bram.uid, chatId(DataProvider.CONTENT_URI_PROFILE, "Bram"));
		assertEquals(sanne.uid, chatId(DataProvider.CONTENT_URI_PROFILE, "Sanne"));
		assertEquals(sanne.uid, chatId(DataProvider.CONTENT_URI_FTS, "Sanne"));
		assertNull(chatId(DataProvider.CONTENT_URI_PROFILE, "Daan"));
	}

	@Test
	public void theAnswerToThePermissionRequestChecksTheAddressBook() throws Exception {
		ContactsProvider.setContacts(List.of("Bram;+31 6 23456789"));
		register("Ann", "0612345678");
		// Without the permission, MainActivity asks for READ_CONTACTS, and drain lets its start-up
		// work finish before the answer is simulated.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, asked.requestedPermissions);
		drain();

		// The contact registers only now, so its profile can only come from the check run on the
		// permission answer.
		Peer bram = new Peer("31623456789");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		await("Bram", () -> bram.uid.equals(chatId(DataProvider.CONTENT_URI_PROFILE, "Bram")));
	}

	/** Waits for the background tasks queued so far (AsyncTask runs them one at a time) and their results. */
	static void drain() throws Exception {
		// An empty task on AsyncTask's default serial executor completes only after every task
		// queued before it. get waits up to 10 seconds, then idling the looper delivers their
		// results.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				return null;
			}
		}.execute().get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE);
	}

	private void stat(String title, String date, int answer) {
		ContentValues v = new ContentValues();
		// The title's hash gives each test stat its own statid.
		v.put("statid", title.hashCode());
		v.put("titel", title);
		v.put("datevan", date);
		v.put("datetot", date);
		v.put("tijdvan", "20:00");
		v.put("tijdtot", "23:00");
		v.put("efrom", "0000000000000001");
		v.put("userkeuze", answer);
		app.getContentResolver().insert(DataProvider.CONTENT_URI_STATS, v);
	}

	private String chatId(Uri uri, String name) {
		// Returns the chat_id of the first row with exactly that name, or null when there is none.
		try (Cursor c = app.getContentResolver().query(uri, new String[] { "chat_id" }, "name = ?", new String[] { name }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
