/*
 * Builds an editing screen with two date buttons and two time buttons (Van and Tot) above a list
 * of the rows whose statid_event is 0, read through the DataProvider questions URI. onCreate gives
 * the buttons the current date and time, clears those rows, and starts loader 0. The loader's
 * cursor flows through onLoadFinished into a SimpleCursorAdapter, whose view binder keeps a count
 * label current. Tapping a button opens a picker fragment. Its callback writes the formatted
 * choice back to the button stored in btnDatePicker or btnTimePicker, so showDatePicker or
 * showTimePicker must run before the matching callback fires.
 */
package nl.jalvimex;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class AddDatesActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{
	//Layout elements
	private JalvimexApplication app;
	private TextView et;
	private ImageButton btn;
	
	private ListView myList;
	private SimpleCursorAdapter adapter;
	
	/**
	 * btnDatePicker and btnTimePicker hold the button the open picker writes to. btnDatePicker2
	 * and btnTimePicker2 are set to the Tot buttons the first time the matching Van button is
	 * tapped, and are never cleared. From then on, every date or time pick is also copied to the
	 * Tot button.
	 */
	private Button btnDatePicker,btnDatePicker2,btnTimePicker,btnTimePicker2,btnDatumTot,btnDatumVan,btnTijdTot,btnTijdVan;
	/**
	 * Clock values are read once in onCreate and used only by updateDisplayDate and
	 * updateDisplayTime for the starting labels. The picker callbacks use their own arguments, so
	 * picks never change these fields.
	 */
	private Calendar mcurrentTime ;
	private int day;
	private int month;
	private int year;
	/**
	 * Calendar's DAY_OF_WEEK numbering: 1 is Sunday through 7 is Saturday. updateDisplayDate maps
	 * it to a weekday string.
	 */
	private int dayofweek;
	private int hour;
	private int minute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dates);
		
		

		myList = (ListView) findViewById(R.id.list);
		btn = (ImageButton) findViewById(R.id.button1);
		et = (TextView) findViewById(R.id.tvNumberofOptions);
		
		
		
		
		app = (JalvimexApplication) getApplication();

		
		btn.setOnClickListener(this);
		
		btnDatumTot= (Button)findViewById(R.id.btnDatumTot);
		btnDatumVan= (Button)findViewById(R.id.btnDatumVan);
		btnTijdTot = (Button)findViewById(R.id.btnTijdTot);
		btnTijdVan = (Button)findViewById(R.id.btnTijdVan);
		// The label starts at zero. The view binder replaces it once rows are bound.
		TextView tv = (TextView) findViewById(R.id.tvNumberofOptions);
		tv.setText("0 "+getResources().getString(R.string.dates));
		//get the current time
		mcurrentTime = Calendar.getInstance();
		dayofweek = mcurrentTime.get(Calendar.DAY_OF_WEEK);
		month =mcurrentTime.get(Calendar.MONTH);
		day=mcurrentTime.get(Calendar.DAY_OF_MONTH);
		year=mcurrentTime.get(Calendar.YEAR);
		hour=mcurrentTime.get(Calendar.HOUR_OF_DAY);
		minute=mcurrentTime.get(Calendar.MINUTE);
		
		app = (JalvimexApplication) getApplication();

		btnDatumTot.setOnClickListener(this);
		btnTijdTot.setOnClickListener(this);
		btnDatumVan.setOnClickListener(this);
		btnTijdVan.setOnClickListener(this);
		
		// Gives all four buttons today's date and the current time as their starting text, in the
		// same format the pickers later write.
		updateDisplayDate(R.id.btnDatumTot);
		updateDisplayDate(R.id.btnDatumVan);
		updateDisplayTime(R.id.btnTijdTot);
		updateDisplayTime(R.id.btnTijdVan);
		
		// Removes every statid_event = 0 row each time onCreate runs, including when the screen is
		// recreated, so the list starts empty before the loader's first query.
		getContentResolver().delete(DataProvider.CONTENT_URI_VRAGEN, "statid_event = 0", null);
		
		// Maps the columns textvraag, ans1, ans2 and ans3 onto the four text views of each list
		// item. The cursor is null until onLoadFinished supplies one.
		adapter = new SimpleCursorAdapter(this, R.layout.question_list_item, null, new String[] { "textvraag",
						"ans1", "ans2", "ans3"},
				new int[] {R.id.vraagtext, R.id.choice1, R.id.choice2, R.id.choice3 }, 0);
		// Runs for each view the adapter binds and rewrites the label from adapter.getCount(). The
		// singular string is used only when the count is exactly 1. With no rows nothing is bound,
		// so the label keeps its earlier text.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				int count = adapter.getCount();
				if(count==1 )
				{
					tv.setText(count +" "+getResources().getString(R.string.date));
				}
				else
				{
					tv.setText(count +" "+getResources().getString(R.string.dates));
				}
				// Returning false for every view lets SimpleCursorAdapter do its default text
				// binding. The binder only updates the count.
				switch (view.getId()) {
					default:
						return false;
				}
			}
		});
		myList.setAdapter(adapter);
		// Loader 0 uses this activity's callbacks. Its query is defined in onCreateLoader, and
		// each result arrives in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	/**
	 * Seeds the picker with today's date rather than the button's current text. The chosen date
	 * comes back through ondate, which writes to btnDatePicker.
	 */
	private void showDatePicker(int idd) {
		// Choosing a Van date also marks the Tot date button, so the Tot button receives the same
		// date.
		if(idd==R.id.btnDatumVan)
		{
			btnDatePicker2 = (Button) findViewById(R.id.btnDatumTot);
		}
		btnDatePicker=(Button) findViewById(idd);
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("year", calender.get(Calendar.YEAR));
		// Passes the start date in the fragment's arguments under the keys day, month and year.
		// month is Calendar's zero-based value.
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setCallBack(ondate);
		date.show(getSupportFragmentManager(), "Date Picker");
	}
	/**
	 * Works like showDatePicker for times. It seeds the picker with HOUR_OF_DAY (0 to 23) and the
	 * minute, and tapping Van also marks the Tot time button.
	 */
	private void showTimePicker(int idd) {
		if(idd==R.id.btnTijdVan)
		{
			btnTimePicker2=(Button) findViewById(R.id.btnTijdTot);
		}
		btnTimePicker=(Button) findViewById(idd);
		TimePickerFragment time = new TimePickerFragment();
		/**
		 * Set Up Current Time Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		args.putInt("hour", calender.get(Calendar.HOUR_OF_DAY));
		args.putInt("minute", calender.get(Calendar.MINUTE));
		time.setArguments(args);
		/**
		 * Set Call back to capture selected time
		 */
		time.setCallBack(onTime);
		time.show(getSupportFragmentManager(), "Time Picker");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.btnDatumTot:
				showDatePicker(R.id.btnDatumTot);
			break;
			case R.id.btnDatumVan:
				showDatePicker(R.id.btnDatumVan);
			break;
			case R.id.btnTijdTot:
				showTimePicker(R.id.btnTijdTot);
			break;
			case R.id.btnTijdVan:
				showTimePicker(R.id.btnTijdVan);
			break;
			case R.id.button1:	
				String check0 = btnDatumVan.getText().toString();
				String check1 = btnDatumTot.getText().toString();
				String check2 = btnTijdVan.getText().toString();
				String check3 = btnTijdTot.getText().toString();
				
				// When all four texts are non-empty, shows a toast with the Van date text and the
				// row count plus one. It then restarts loader 0 so the list is queried again.
				// Otherwise it shows the fillallparts message.
				if (!(check0.equals("")) && !(check1.equals("")) && !(check2.equals("")) && !(check3.equals("")))
				{
					int count = adapter.getCount();
					count=count+1;
					Toast.makeText(getApplicationContext(), "text: " + check0 + " count: " + count, Toast.LENGTH_LONG).show();
					getSupportLoaderManager().restartLoader(0, null, this);
				} 
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.fillallparts), Toast.LENGTH_LONG).show();
				}
			break;
		}
	}
	/**
	 * Builds "weekday dd-mm-year " (with a trailing space) from the day, month, year and dayofweek
	 * fields and writes it to the button with the given id.
	 */
	private void updateDisplayDate(int id) {
		Button btn = (Button) findViewById(id);
		CharSequence dday = null;
		if(dayofweek==1)
		{
			dday=getResources().getString(R.string.sunday);
		}
		else if(dayofweek==2)
		{
			dday=getResources().getString(R.string.monday);
		}
		else if(dayofweek==3)
		{
			dday=getResources().getString(R.string.tuesday);
		}
		else if(dayofweek==4)
		{
			dday=getResources().getString(R.string.wednesday);
		}
		else if(dayofweek==5)
		{
			dday=getResources().getString(R.string.thursday);
		}
		else if(dayofweek==6)
		{
			dday=getResources().getString(R.string.friday);
		}
		else if(dayofweek==7)
		{
			dday=getResources().getString(R.string.saturday);
		}
		// month is zero-based, so month < 9 means the shown month (month + 1) is a single digit
		// and needs a leading zero. For example, day 5 and month 2 give "05-03-" followed by the
		// year, while day 12 and month 10 give "12-11-".
		if(day<10 && month<9)
		{
			btn.setText(String.valueOf(dday+" 0"+String.valueOf(day)+"-0"+
					String.valueOf(month+1)+"-"+String.valueOf(year)+" "));
		}
		else if(day<10)
		{
			btn.setText(String.valueOf(dday+" 0"+String.valueOf(day)+"-"+
					String.valueOf(month+1)+"-"+String.valueOf(year)+" "));
		}
		else if(month<9)
		{
			btn.setText(String.valueOf(dday+" "+String.valueOf(day)+"-0"+
					String.valueOf(month+1)+"-"+String.valueOf(year)+" "));
		}
		else
		{
			btn.setText(String.valueOf(dday+" "+String.valueOf(day)+"-"+
					String.valueOf(month+1)+"-"+String.valueOf(year)+" "));	
		}
	}
	/**
	 * Writes hour:minute with each part zero-padded to two digits. For example, hour 9 and minute
	 * 5 give "09:05", hour 14 and minute 7 give "14:07", and hour 8 and minute 30 give "08:30".
	 */
	private void updateDisplayTime(int id) {
		Button btn = (Button) findViewById(id);
		if(minute<10 && hour<10)
		{
			btn.setText(String.valueOf("0"+String.valueOf(hour)+":0"+String.valueOf(minute)));
		}
		else if(hour<10)
		{
			btn.setText(String.valueOf("0"+String.valueOf(hour)+":"+String.valueOf(minute)));
		}
		else if(minute<10)
		{
			btn.setText(String.valueOf(String.valueOf(hour)+":0"+String.valueOf(minute)));
		}
		else
		{
			btn.setText(String.valueOf(String.valueOf(hour)+":"+String.valueOf(minute)));	
		}
	}
	/**
	 * Receives the picked date, works out its weekday, and writes it in the same format as
	 * updateDisplayDate to btnDatePicker, and also to btnDatePicker2 when that is set.
	 */
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		
		
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Setting the picked year, month and day on a fresh Calendar makes DAY_OF_WEEK return
			// that date's weekday. The time of day is left as it is and does not affect the
			// result.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			int dayofWeek = cal.get(Calendar.DAY_OF_WEEK);
			String dday = null;
			if(dayofWeek==1)
			{
				String dag =  getResources().getString(R.string.sunday);
				dday = String.valueOf(dag);
			}
			else if(dayofWeek==2)
			{
				String dag =  getResources().getString(R.string.monday);
				dday = String.valueOf(dag);
				
			}
			else if(dayofWeek==3)
			{
				String dag =  getResources().getString(R.string.tuesday);
				dday = String.valueOf(dag);
			}
			else if(dayofWeek==4)
			{
				String dag =  getResources().getString(R.string.wednesday);
				dday = String.valueOf(dag);
			}
			else if(dayofWeek==5)
			{
				String dag =  getResources().getString(R.string.thursday);
				dday = String.valueOf(dag);
			}
			else if(dayofWeek==6)
			{
				String dag =  getResources().getString(R.string.friday);
				dday = String.valueOf(dag);
			}
			else if(dayofWeek==7)
			{
				String dag = getResources().getString(R.string.saturday);
				dday = String.valueOf(dag);
			}
			// Same padding rule as updateDisplayDate, with monthOfYear zero-based. For example,
			// dayOfMonth 9 and monthOfYear 11 give "09-12-" followed by the year.
			if(dayOfMonth<10 && monthOfYear<9)
			{
				btnDatePicker.setText(String.valueOf(dday+" 0"+String.valueOf(dayOfMonth)+"-0"+
						String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
			}
			else if(dayOfMonth<10)
			{
				btnDatePicker.setText(String.valueOf(dday+" 0"+String.valueOf(dayOfMonth)+"-"+
						String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
			}
			else if(monthOfYear<9)
			{
				btnDatePicker.setText(String.valueOf(dday+" "+String.valueOf(dayOfMonth)+"-0"+
						String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
			}
			else
			{
				btnDatePicker.setText(String.valueOf(dday+" "+String.valueOf(dayOfMonth)+"-"+
						String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
			}
			// btnDatePicker2 is non-null only after a Van date button has been tapped. Without
			// this check the copy to the Tot button would throw.
			if(btnDatePicker2!=null)
			{
				if(dayOfMonth<10 && monthOfYear<9)
				{
					btnDatePicker2.setText(String.valueOf(dday+" 0"+String.valueOf(dayOfMonth)+"-0"+
							String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
				}
				else if(dayOfMonth<10)
				{
					btnDatePicker2.setText(String.valueOf(dday+" 0"+String.valueOf(dayOfMonth)+"-"+
							String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
				}
				else if(monthOfYear<9)
				{
					btnDatePicker2.setText(String.valueOf(dday+" "+String.valueOf(dayOfMonth)+"-0"+
							String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
				}
				else
				{
					btnDatePicker2.setText(String.valueOf(dday+" "+String.valueOf(dayOfMonth)+"-"+
							String.valueOf(monthOfYear+1)+"-"+String.valueOf(year)+" "));
				}
			}
		}
	};
	/**
	 * Receives the picked hour and minute and writes them, zero-padded as in updateDisplayTime, to
	 * btnTimePicker and, when set, btnTimePicker2.
	 */
	TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener() {
		
		
		public void onTimeSet(TimePicker view, int hour, int minute) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR, hour);
			cal.set(Calendar.MINUTE, minute);
			
			// For example, hour 7 and minute 45 fall through to the hour < 10 branch and give
			// "07:45".
			if(minute<10 && hour<10)
			{
				btnTimePicker.setText(String.valueOf("0"+String.valueOf(hour)+":0"+String.valueOf(minute)));
			}
			else if(hour<10)
			{
				btnTimePicker.setText(String.valueOf("0"+String.valueOf(hour)+":"+String.valueOf(minute)));
			}
			else if(minute<10)
			{
				btnTimePicker.setText(String.valueOf(String.valueOf(hour)+":0"+String.valueOf(minute)));
			}
			else
			{
				btnTimePicker.setText(String.valueOf(String.valueOf(hour)+":"+String.valueOf(minute)));
			}
			if(btnTimePicker2!=null)
			{
				if(minute<10 && hour<10)
				{
					btnTimePicker2.setText(String.valueOf("0"+String.valueOf(hour)+":0"+String.valueOf(minute)));
				}
				else if(hour<10)
				{
					btnTimePicker2.setText(String.valueOf("0"+String.valueOf(hour)+":"+String.valueOf(minute)));
				}
				else if(minute<10)
				{
					btnTimePicker2.setText(String.valueOf(String.valueOf(hour)+":0"+String.valueOf(minute)));
				}
				else
				{
					btnTimePicker2.setText(String.valueOf(String.valueOf(hour)+":"+String.valueOf(minute)));
				}
			}
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the create_extra_questions menu. The action_add item is handled in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.create_extra_questions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			// action_add opens ContactListActivity on top of this screen. The method returns true
			// for every item, handled or not.
			case R.id.action_add:
				Intent intentt =  new Intent(this, ContactListActivity.class);
				startActivity(intentt);
				break;
		}
		return true;
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(this, DataProvider.CONTENT_URI_VRAGEN, null,
				"statid_event = 0 ", null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Gives the new cursor to the adapter, which rebinds the list. That rebinding runs the
		// view binder and refreshes the count label.
		this.adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so the list holds no reference to a cursor the loader is
		// about to close.
		this.adapter.swapCursor(null);

	}
}
