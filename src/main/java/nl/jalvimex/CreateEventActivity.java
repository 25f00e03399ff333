/*
 * Collects an event's title, place, and from and till date and time, then stores them as one stat
 * row through DataProvider, starts a message poll and closes. Four buttons show the dates and
 * times. Clicking one opens a date or time dialog fragment, and its callback writes into the van
 * or tot Calendar that onClick chose, then redraws that button. The save step reads the button
 * texts, not the calendars, so every change to a calendar must be followed by updateButton. The
 * recipient is the "gid" extra when one is given; otherwise it is the chat_id of the profile
 * picked in the spinner.
 */
package nl.jalvimex;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Form for an event stat: title, place, from and till date and time, and, when no group is given,
 * the contact or group it goes to. The add item stores it in the stats table; the next poll sends
 * it.
 */
public class CreateEventActivity extends FragmentActivity implements View.OnClickListener {

	private JalvimexApplication app;
	private EditText etTitel;
	private EditText etLocatie;
	private Spinner spinnerTo;
	/**
	 * Recipient chat id taken from the "gid" extra. When it is null, the spinner decides the
	 * recipient.
	 */
	private String gid;
	/**
	 * Both calendars start at the moment the form opens, so a button that is never touched is
	 * saved with the current date or time.
	 */
	private Calendar van = Calendar.getInstance();
	private Calendar tot = Calendar.getInstance();
	/**
	 * The calendar and button of the last click. The two dialog callbacks write into these, so a
	 * result always lands on whichever button was clicked last.
	 */
	private Calendar picked;
	private Button btnPicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_event);
		app = (JalvimexApplication) getApplication();

		ActionBar ab = getActionBar();
		ab.setLogo(getResources().getDrawable(R.drawable.ic_action_event3));

		etTitel = (EditText) findViewById(R.id.etTitel);
		etLocatie = (EditText) findViewById(R.id.etLocatie);
		spinnerTo = (Spinner) findViewById(R.id.spinnerTo);
		gid = getIntent().getStringExtra("gid");
		// With no gid, the spinner lists every profile with no selection, so groups are included
		// and the event can go to a contact or a group. The cursor carries "_id" for the adapter
		// and "chat_id" for saving. With a gid, the spinner is hidden and ignored.
		if (gid == null) {
			Cursor c = getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
					new String[] { "_id", "name", "chat_id" }, null, null, "name");
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c,
					new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerTo.setAdapter(adapter);
		} else {
			spinnerTo.setVisibility(View.GONE);
		}

		// Each button gets its text from van or tot straight away, so it shows a value before any
		// dialog is used.
		int[] buttons = { R.id.btnDatumVan, R.id.btnDatumTot, R.id.btnTijdVan, R.id.btnTijdTot };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
			updateButton(id);
		}
	}

	@Override
	public void onClick(View v) {
		btnPicked = (Button) v;
		// The date and time buttons of one side share a single Calendar. Picking a time therefore
		// keeps the date already picked, and picking a date keeps the time.
		picked = (v.getId() == R.id.btnDatumVan || v.getId() == R.id.btnTijdVan) ? van : tot;
		Bundle args = new Bundle();
		// The arguments give the dialog its starting value. The month is passed as Calendar counts
		// it, from 0, which is also what DatePickerDialog expects.
		if (v.getId() == R.id.btnDatumVan || v.getId() == R.id.btnDatumTot) {
			DatePickerFragment date = new DatePickerFragment();
			args.putInt("day", picked.get(Calendar.DAY_OF_MONTH));
			args.putInt("month", picked.get(Calendar.MONTH));
			args.putInt("year", picked.get(Calendar.YEAR));
			date.setArguments(args);
			date.setCallBack(ondate);
			date.show(getSupportFragmentManager(), "Date Picker");
		} else {
			TimePickerFragment time = new TimePickerFragment();
			args.putInt("hour", picked.get(Calendar.HOUR_OF_DAY));
			args.putInt("minute", picked.get(Calendar.MINUTE));
			time.setArguments(args);
			time.setCallBack(onTime);
			time.show(getSupportFragmentManager(), "Time Picker");
		}
	}

	/**
	 * Handed to every date fragment this form opens. monthOfYear counts from 0, the same as
	 * Calendar, so it can be passed straight to set.
	 */
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// set(year, month, day) leaves the hour and minute as they were.
			picked.set(year, monthOfYear, dayOfMonth);
			updateButton(btnPicked.getId());
		}
	};

	TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Only the hour and minute change; the date part of the calendar stays as it was.
			picked.set(Calendar.HOUR_OF_DAY, hour);
			picked.set(Calendar.MINUTE, minute);
			updateButton(btnPicked.getId());
		}
	};

	private void updateButton(int id) {
		// For example, btnTijdTot gives cal = tot and date = false, so the text reads like
		// "09:05". btnDatumVan gives van formatted as "yyyy-MM-dd", like "2030-01-05".
		Calendar cal = (id == R.id.btnDatumVan || id == R.id.btnTijdVan) ? van : tot;
		boolean date = (id == R.id.btnDatumVan || id == R.id.btnDatumTot);
		((Button) findViewById(id)).setText(new SimpleDateFormat(date ? "yyyy-MM-dd" : "HH:mm").format(cal.getTime()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_extra_questions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only action_add is handled here; any other item goes to the superclass.
		if (item.getItemId() != R.id.action_add)
			return super.onOptionsItemSelected(item);
		String titel = etTitel.getText().toString().trim();
		String locatie = etLocatie.getText().toString().trim();
		String to = gid;
		// The spinner's selected item is its cursor, already moved to the chosen row, so chat_id
		// can be read from it directly. An empty profile table leaves to as null, and the form is
		// refused.
		if (to == null && spinnerTo.getSelectedItem() != null) {
			Cursor c = (Cursor) spinnerTo.getSelectedItem();
			to = c.getString(c.getColumnIndex("chat_id"));
		}
		// Title, place and recipient are all required. The toast keeps the form open, and the item
		// still counts as handled.
		if (titel.equals("") || locatie.equals("") || to == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.fillallparts), Toast.LENGTH_SHORT).show();
			return true;
		}
		// A raw ':' would split the "6:" message, as ChatActivity escapes it in texts
		ContentValues values = new ContentValues(10);
		// The "6:" prefix is added after escaping, so its colon is the only raw one. For example,
		// "Meet: pub" is stored as "6:Meet%3A pub".
		values.put("titel", "6:" + titel.replace(":", "%3A"));
		values.put("locatie", locatie.replace(":", "%3A"));
		// Dates and times are stored as the button texts, in the yyyy-MM-dd and HH:mm forms that
		// updateButton writes.
		values.put("datevan", ((Button) findViewById(R.id.btnDatumVan)).getText().toString());
		values.put("datetot", ((Button) findViewById(R.id.btnDatumTot)).getText().toString());
		values.put("tijdvan", ((Button) findViewById(R.id.btnTijdVan)).getText().toString());
		values.put("tijdtot", ((Button) findViewById(R.id.btnTijdTot)).getText().toString());
		values.put("stattype", "1");
		// The sender and the sending member are both this phone's own chat id.
		values.put("efrom", app.getChatId());
		values.put("efrom_member", app.getChatId());
		values.put("eto", to);
		// Creation time in whole seconds since the epoch.
		values.put("eventat", System.currentTimeMillis() / 1000L);
		getContentResolver().insert(DataProvider.CONTENT_URI_STATS, values);
		// Starts a message poll now, so the stored stat goes out without waiting for a scheduled
		// poll.
		app.getServer().doRetrieveNewMessages();
		finish();
		return true;
	}
}
