/*
 * Checks the settings screen, the about and ChromeApp screens, and UpdateService. The settings
 * test opens SettingsActivity from the main menu, changes entries by their list position, and
 * checks both the values the app then reports and that notifications for incoming messages follow
 * the notify switch. The service test starts UpdateService once before registration and once
 * after, then waits for the waiting message to be stored.
 */
package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class SettingsAboutUpdateTest extends AppTest {

	@Test
	public void settingsAreStoredWhereTheAppReadsThemAndNotificationsFollowThem() throws Exception {
		register("Ann", "0612345678");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Robolectric records the activity the menu started without running it, so the test
		// launches that intent itself.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = settings.getListView();

		// Position 0 is the display name; the dialog's positive button saves the edited text, and
		// idling the main looper runs any posted work before the check.
		list.performItemClick(null, 0, 0);
		((EditTextPreference) settings.findPreference("display_name")).getEditText().setText("Annie");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Annie", app.getDisplayName());

		// Position 2 starts the ringtone picker; receiveResult returns the chosen URI as the
		// picker would, and the app must keep its string form.
		list.performItemClick(null, 2, 2);
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), app.getRingtone());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Peer bob = new Peer("31623456789");
		bob.send(app.getChatId(), "2:hi:Bob:31623456789");
		// With notifications on, the fetched message posts exactly one; cancelAll clears it so the
		// later count starts from 0.
		assertTrue(app.getServer().retrieveMessages());
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		nm.cancelAll();

		// Position 1 switches notifications off; the next message is still retrieved but posts
		// nothing.
		list.performItemClick(null, 1, 1);
		assertFalse(app.isNotify());
		bob.send(app.getChatId(), "2:again:Bob:31623456789");
		assertTrue(app.getServer().retrieveMessages());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void aboutAndChromeAppScreensOpenByIntent() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.Versie)).getText().toString());
		assertEquals(app.getString(R.string.allrightsreserved) + " " + Calendar.getInstance().get(Calendar.YEAR) + " \u00a9",
				((TextView) about.findViewById(R.id.allrightsreserverd)).getText().toString());

		ChromeAppActivity chrome = Robolectric.buildActivity(ChromeAppActivity.class, new Intent(app, ChromeAppActivity.class))
				.setup().get();
		// ChromeAppActivity must put exactly one view in its content frame.
		assertEquals(1, ((ViewGroup) chrome.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void updateServiceFetchesWaitingMessagesOnceRegistered() throws Exception {
		// Not registered: nothing to fetch with, and no failure
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);

		register("Ann", "0612345678");
		Peer bob = new Peer("31623456789");
		bob.send(app.getChatId(), "2:hi:Bob:31623456789");
		// startCommand(0, 1) passes no flags and start id 1; no activity runs in this test, so
		// only the service can fetch the message.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		await("the message", () -> {
			try (Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, new String[] { "msg" },
					"from_uid = ?", new String[] { bob.uid }, null)) {
				// Matches only Bob's row, which must be stored with the 99: prefix.
				return c.moveToFirst() && c.getString(0).equals("99:hi:Bob:31623456789");
			}
		});
	}
}
