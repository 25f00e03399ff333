/*
 * Drives the stat-type chooser and the creation forms in Robolectric. Each test builds an
 * activity, fills fields or answers picker dialogs through the helpers, clicks buttons or the add
 * menu item, then checks button texts, list rows, count labels, toasts and the next started
 * activity. The pickers need the main looper idled before and after the click. The list checks
 * wait through await, because their rows appear only once the looper and background tasks have
 * run.
 */
package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17-21: the stat choice and the creation forms. */
public class FormsTest extends AppTest {

	/** Clicks the button and answers its dialog: a date (year, month from 0, day) or a time. */
	private void pick(Activity a, int button, int... v) {
		// The click only shows a dialog fragment, and the dialog exists after the looper runs.
		// Pressing the positive button then sends the values to the form's callback, and the
		// second idle lets the form redraw its buttons. v holds three numbers for a date (month
		// from 0, so 0 is January) or two for a time.
		a.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (d instanceof DatePickerDialog)
			((DatePickerDialog) d).updateDate(v[0], v[1], v[2]);
		else
			((TimePickerDialog) d).updateTime(v[0], v[1]);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds '|' after each text, so the ids for "09:05" and "14:30" give "09:05|14:30|".
	 */
	private String texts(android.view.View v, int... ids) {
		String s = "";
		for (int id : ids)
			s += ((TextView) v.findViewById(id)).getText() + "|";
		return s;
	}

	/**
	 * Fills the question and up to three choices in that order. Fewer values leave the remaining
	 * fields as they were.
	 */
	private void type(Activity a, String... values) {
		int[] ids = { R.id.etQuestion, R.id.etChoice1, R.id.etChoice2, R.id.etChoice3 };
		for (int i = 0; i < values.length; i++)
			((EditText) a.findViewById(ids[i])).setText(values[i]);
	}

	/** Waits until the list has n rows and binds the last, as the list would. */
	private String lastRow(ListView list, int n, int... ids) {
		// The adapter count can lag behind the click, so this waits for exactly n rows, then binds
		// row n-1 with no recycled view.
		await(n + " rows", () -> list.getAdapter().getCount() == n);
		return texts(list.getAdapter().getView(n - 1, null, list), ids);
	}

	/**
	 * Each call takes one intent off the started-activity queue, so repeated calls check starts
	 * one after another.
	 */
	private String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void statChoiceOpensTheThreeForms() {
		Activity choice = Robolectric.buildActivity(StatChoiceActivity.class).setup().get();
		int[] buttons = { R.id.button_create_event, R.id.button_create_datepicker, R.id.button_create_poll };
		Class<?>[] forms = { CreateEventActivity.class, CreateDatePickerActivity.class, CreatePollActivity.class };
		// Button i must start form i; each click leaves exactly one intent for started() to take.
		for (int i = 0; i < 3; i++) {
			choice.findViewById(buttons[i]).performClick();
			assertEquals(forms[i].getName(), started(choice));
		}
	}

	@Test
	public void datePickerFormAddsRanges() {
		Activity form = Robolectric.buildActivity(CreateDatePickerActivity.class).setup().get();
		// Picking only the from date also moves the till date. 5 January 2030 is a Saturday, so
		// the weekday string comes first.
		pick(form, R.id.btnDatumVan, 2030, 0, 5);
		pick(form, R.id.btnTijdTot, 9, 5);
		// This form writes dates as a weekday name, then dd-MM-yyyy, then a trailing space, unlike
		// the yyyy-MM-dd in CreateEventActivity.
		String sat = app.getString(R.string.saturday) + " 05-01-2030 ";
		assertEquals(sat + "|" + sat + "|09:05|", texts(form.getWindow().getDecorView(), R.id.btnDatumVan, R.id.btnDatumTot, R.id.btnTijdTot));

		ListView list = (ListView) form.findViewById(R.id.list);
		// button1 adds the picked range as a list row. The label uses the singular word for one
		// range and the plural for two.
		form.findViewById(R.id.button1).performClick();
		assertEquals(sat + "|09:05|", lastRow(list, 1, R.id.textWhenDate, R.id.textWhenTimeTot));
		assertEquals("1 " + app.getString(R.string.date), ((TextView) form.findViewById(R.id.tvNumberofOptions)).getText());
		form.findViewById(R.id.button1).performClick();
		lastRow(list, 2);
		assertEquals("2 " + app.getString(R.string.dates), ((TextView) form.findViewById(R.id.tvNumberofOptions)).getText());
		// On this form the add item only reports that it does not work yet.
		shadowOf(form).clickMenuItem(R.id.action_add);
		assertEquals("Nog niet functioneel..", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pollFormNeedsAllFourFields() {
		Activity form = Robolectric.buildActivity(CreatePollActivity.class).setup().get();
		// With the last choice empty, the add item refuses with the fill-all-parts toast.
		type(form, "Where?", "Park", "Cafe");
		shadowOf(form).clickMenuItem(R.id.action_add);
		assertEquals(app.getString(R.string.fillallparts), ShadowToast.getTextOfLatestToast());
		type(form, "Where?", "Park", "Cafe", "Home");
		shadowOf(form).clickMenuItem(R.id.action_add);
		assertEquals("Nog niet functioneel..", ShadowToast.getTextOfLatestToast());
		// The complete form still ends with the same not-working toast, yet the question was
		// written with statid_event 0, as exactly one row.
		android.database.Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_VRAGEN,
				new String[] { "textvraag", "ans3" }, "statid_event = 0", null, null);
		c.moveToFirst();
		assertEquals("Where? Home 1", c.getString(0) + " " + c.getString(1) + " " + c.getCount());
		c.close();
	}

	@Test
	public void addQuestionsCountsThem() {
		// The controller is kept so the activity can be recreated at the end.
		ActivityController<AddQuestionsActivity> screen = Robolectric.buildActivity(AddQuestionsActivity.class).setup();
		Activity form = screen.get();
		ListView list = (ListView) form.findViewById(R.id.list);
		TextView label = (TextView) form.findViewById(R.id.tvNumberofOptions);
		type(form, "Where?", "Park", "Cafe");
		form.findViewById(R.id.button1).performClick();
		// A question with only two choices is refused by button1 as well.
		assertEquals(app.getString(R.string.fillallparts), ShadowToast.getTextOfLatestToast());
		type(form, "Where?", "Park", "Cafe", "Home");
		form.findViewById(R.id.button1).performClick();
		assertEquals("Where?|Park|Cafe|Home|", lastRow(list, 1, R.id.vraagtext, R.id.choice1, R.id.choice2, R.id.choice3));
		assertEquals("1 " + app.getString(R.string.question), label.getText());
		// A successful add clears the question field for the next one.
		assertEquals("", ((EditText) form.findViewById(R.id.etQuestion)).getText().toString());
		type(form, "When?", "Now", "Later", "Never");
		form.findViewById(R.id.button1).performClick();
		assertEquals("When?|", lastRow(list, 2, R.id.vraagtext));
		assertEquals("2 " + app.getString(R.string.questions), label.getText());
		// The add item leads on to the contact list.
		shadowOf(form).clickMenuItem(R.id.action_add);
		assertEquals(ContactListActivity.class.getName(), started(form));
		// rotated, the screen keeps what was typed in
		assertEquals("When?|", lastRow((ListView) screen.recreate().get().findViewById(R.id.list), 2, R.id.vraagtext));
	}

	@Test
	public void addDatesDialogsAndButton() {
		Activity form = Robolectric.buildActivity(AddDatesActivity.class).setup().get();
		// Picking only the from time also sets the till time, so both time buttons read 14:30.
		pick(form, R.id.btnDatumVan, 2030, 0, 5);
		pick(form, R.id.btnTijdVan, 14, 30);
		String sat = app.getString(R.string.saturday) + " 05-01-2030 ";
		assertEquals(sat + "|" + sat + "|14:30|14:30|", texts(form.getWindow().getDecorView(),
				R.id.btnDatumVan, R.id.btnDatumTot, R.id.btnTijdVan, R.id.btnTijdTot));
		form.findViewById(R.id.button1).performClick();
		// Here button1 adds no list row. It toasts the picked date text together with a count.
		assertEquals("text: " + sat + " count: 1", ShadowToast.getTextOfLatestToast());
		shadowOf(form).clickMenuItem(R.id.action_add);
		assertEquals(ContactListActivity.class.getName(), started(form));
	}
}
