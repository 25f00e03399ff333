/*
 * Lets the user build a list of date and time ranges. Four buttons show a from-date, till-date,
 * from-time and till-time, all filled with the moment the activity was created. Tapping one opens
 * a picker fragment, and its callback writes the chosen value back into that button. The image
 * button inserts the four button texts as one row into the content provider, resets the buttons,
 * and restarts loader 0. That loader reloads every row with datepicker_id 0 into the list. The
 * tapped button is kept in fields by showDatePicker and showTimePicker, which the picker callbacks
 * read later, so those fields must be set before a dialog is shown.
 */
package nl.jalvimex;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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

public class CreateDatePickerActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>  {
		/**
		 * btnDatePicker and btnTimePicker hold the button whose picker is open. The "2" fields
		 * hold the till button that a from pick also writes to. They are never cleared, so after
		 * the first from pick, later picks of that kind also write to the till button.
		 */
		private Button btnDatePicker, btnTimePicker, btnDatePicker2, btnTimePicker2;
		private Button btnDatumTot;
		private Button btnDatumVan;
		private Button btnTijdTot;
		private Button btnTijdVan;

		/**
		 * A snapshot of the current date and time, taken once in onCreate. month is zero-based as
		 * in Calendar.MONTH, and dayofweek runs from 1 (Sunday) to 7 (Saturday). Every reset shows
		 * this snapshot, not the time of the reset.
		 */
		private int year;
	    private int month;
	    private int day;
	    private int hour;
	    private int minute;
	    private int dayofweek;
	    
		/**
		 * Label showing how many ranges have been added, kept in step with the list count in
		 * onClick.
		 */
		private TextView et;
	    private Calendar mcurrentTime;
	    private JalvimexApplication app;
	    private ListView myList;
	    private ImageButton btn;
	    private SimpleCursorAdapter adapter;

	    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_create_datepicker);

			
			myList = (ListView) findViewById(R.id.list);
			btn = (ImageButton) findViewById(R.id.button1);
			app = (JalvimexApplication) getApplication();
			et = (TextView) findViewById(R.id.tvNumberofOptions);
			et.setText("0 " + getResources().getString(R.string.dates));

			ActionBar ab = getActionBar();
			Drawable d = getResources().getDrawable(R.drawable.ic_action_go_to_today); 
			ab.setLogo(d);
			
			
			btn.setOnClickListener(this);
			btnDatumTot = (Button)findViewById(R.id.btnDatumTot);
			btnDatumVan = (Button)findViewById(R.id.btnDatumVan);
			btnTijdTot= (Button)findViewById(R.id.btnTijdTot);
			btnTijdVan = (Button)findViewById(R.id.btnTijdVan);
			// A single Calendar read supplies all snapshot fields, so date and time belong to the
			// same instant.
			mcurrentTime = Calendar.getInstance();
		    dayofweek = mcurrentTime.get(Calendar.DAY_OF_WEEK);
	        month = mcurrentTime.get(Calendar.MONTH);
	        day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
	        year =  mcurrentTime.get(Calendar.YEAR);
	        hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
	        minute = mcurrentTime.get(Calendar.MINUTE); 
	        app = (JalvimexApplication) getApplication();

			btnDatumTot.setOnClickListener(this);
			btnTijdTot.setOnClickListener(this);
			btnDatumVan.setOnClickListener(this);
			btnTijdVan.setOnClickListener(this);

			

			// Filling all four buttons up front means an insert stores real text even if no picker
			// was opened.
			updateDisplayDate(R.id.btnDatumTot);
			updateDisplayDate(R.id.btnDatumVan);
			updateDisplayTime(R.id.btnTijdTot);
			updateDisplayTime(R.id.btnTijdVan);

			// Cursor columns are matched to views by position: date_from goes to textWhenDate,
			// time_from to textWhenTime, and so on. The cursor starts as null until the loader
			// delivers one.
			adapter = new SimpleCursorAdapter(this, R.layout.date_list_item2, null,
					new String[] { "date_from", "time_from", "date_till", "time_till" }, new int[]
							{ R.id.textWhenDate, R.id.textWhenTime , R.id.textWhenDateTot , R.id.textWhenTimeTot }, 0);

			// Returning false for every column leaves binding to SimpleCursorAdapter's default,
			// which sets the column text on the view.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					view.getId();
					return false;
				}
			});
			// Assign adapter to ListView
			myList.setAdapter(adapter);
			// Prepare the loader. Either re-connect with an existing one, or start a new one.
			getSupportLoaderManager().initLoader(0, null, this);
		}
		/**
		 * Picking the from date also targets the till button, so the till date starts out equal to
		 * the chosen from date.
		 */
		private void showDatePicker(int idd){
			if(idd==R.id.btnDatumVan)
				btnDatePicker2 = (Button)findViewById(R.id.btnDatumTot);
			btnDatePicker = (Button)findViewById(idd);
	         DatePickerFragment date = new DatePickerFragment();
	         /**
	          * Set Up Current Date Into dialog
	          */
	         Calendar calender = Calendar.getInstance();
	         Bundle args = new Bundle();
	         // The dialog opens on today's date, not on the date already shown on the button.
	         args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
	         args.putInt("month", calender.get(Calendar.MONTH));
	         args.putInt("year", calender.get(Calendar.YEAR));
	         date.setArguments(args);
	         /**
	          * Set Call back to capture selected date
	          */
	         date.setCallBack(ondate);
	         date.show(getSupportFragmentManager(), "Date Picker");
	      
		}
		/**
		 * Works like showDatePicker for times: a from-time pick also writes to btnTijdTot, and the
		 * dialog opens on the current hour and minute.
		 */
		private void showTimePicker(int idd){
			if(idd==R.id.btnTijdVan)
				btnTimePicker2 = (Button)findViewById(R.id.btnTijdTot);
			btnTimePicker = (Button)findViewById(idd);
	         TimePickerFragment time = new TimePickerFragment();
	         /**
	          * Set Time into dialog
	          */
	         Calendar calender = Calendar.getInstance();
	         Bundle args = new Bundle();
	         args.putInt("hour", calender.get(Calendar.HOUR_OF_DAY));
	         args.putInt("minute", calender.get(Calendar.MINUTE));
	         time.setArguments(args);
	         /**
	          * Set call back to capture selected time
	          */
	         time.setCallBack(onTime);
	         time.show(getSupportFragmentManager(), "Time Picker");
	      
		}
		@Override
		public void onClick(View v) {
			
			
			// Picker buttons only open dialogs; only button1 changes stored data.
			switch (v.getId()) {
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
			 		// The texts are stored exactly as shown, including the weekday name and the
			 		// trailing space that the date format adds.
			 		String check0 = btnDatumVan.getText().toString();
			 		String check1 = btnDatumTot.getText().toString();
			 		String check2 = btnTijdVan.getText().toString();
			 		String check3 = btnTijdTot.getText().toString();
			 		long now = System.currentTimeMillis() / 1000L;
			 		// The count comes from the cursor loaded before this insert, so the new row's
			 		// number is that count plus one. With an empty list this gives 1 and the
			 		// singular label.
			 		int count = adapter.getCount();
			 		
			 		count = count + 1;
			 		if(count == 1)
			 			et.setText(count + " " + getResources().getString(R.string.date));
			 		else
			 			et.setText(count + " " + getResources().getString(R.string.dates));
			 	   
			 		// The capacity of 7 matches the seven keys put below.
			 		ContentValues values2 = new ContentValues(7);
					// The value 0 must match the "datepicker_id = 0" selection in onCreateLoader,
					// or the new row would not appear in the list.
					values2.put("datepicker_id", 0);
					values2.put("question", count);
					values2.put("date_from"  , check0.toString());
					values2.put("date_till", check1.toString());
					values2.put("time_from", check2.toString());
					values2.put("time_till", check3.toString());
					// at is stored in whole seconds since the epoch, because of the division by
					// 1000 above.
					values2.put("at", now);
					getContentResolver().insert(DataProvider.CONTENT_URI_DATES,values2);
			 		
			 		 // The buttons go back to the onCreate snapshot, not to the values just saved.
			 		 updateDisplayDate(R.id.btnDatumTot);
				     updateDisplayDate(R.id.btnDatumVan);
				     updateDisplayTime(R.id.btnTijdTot);
				     updateDisplayTime(R.id.btnTijdVan);
					// And restart it so that it will wack it's onLoadFinished()
					// callback and the list will be updated accordingly
					getSupportLoaderManager().restartLoader(0, null, this);
			 		
				  	break;
				default : break;
			}		
		}
		  /**
		   * The weekday comes from a Calendar set to the picked year, month and day. For example,
		   * dayOfMonth 5 and monthOfYear 8 give "weekday 05-09-year ", and 12 and 9 give
		   * "12-10-year ". monthOfYear is zero-based, hence the +1 and the "< 9" test for a
		   * leading zero.
		   */
		  DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		         @Override
		         public void onDateSet(DatePicker view, int year, int monthOfYear,
		               int dayOfMonth) {
		        	 Calendar cal = Calendar.getInstance(); 
				        cal.set(Calendar.YEAR, year);
				        cal.set(Calendar.MONTH, monthOfYear);
				        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				        
		        	 // The DAY_OF_WEEK values 1 to 7 are Calendar.SUNDAY through
		        	 // Calendar.SATURDAY, so each one maps to one weekday string.
		        	 int dayofWeek = cal.get(Calendar.DAY_OF_WEEK); 
		        	 String dday = null;
		        	 if (dayofWeek == 1){
		        		 String dag = getResources().getString(R.string.sunday);
		        		 dday = String.valueOf(dag);
					 }else if (dayofWeek == 2){
						 String dag = getResources().getString(R.string.monday);
		        		 dday = String.valueOf(dag);
					 }else if(dayofWeek == 3){
						 String dag = getResources().getString(R.string.tuesday);
		        		 dday = String.valueOf(dag);
					 }else if (dayofWeek == 4){
						 String dag = getResources().getString(R.string.wednesday);
		        		 dday = String.valueOf(dag);
					 }else if (dayofWeek == 5){
						 String dag = getResources().getString(R.string.thursday);
		        		 dday = String.valueOf(dag);
					 }else if (dayofWeek == 6){
						 String dag = getResources().getString(R.string.friday);
		        		 dday = String.valueOf(dag);
					 }else if (dayofWeek == 7){
						 String dag = getResources().getString(R.string.saturday);
		        		 dday = String.valueOf(dag);
					 }
		        	 // monthOfYear is zero-based; months 1-9 get a leading zero
		        	 if (dayOfMonth < 10 && monthOfYear < 9)
		        		 btnDatePicker.setText(String.valueOf(dday + " " + "0" + String.valueOf(dayOfMonth) +"-" + "0" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		             else if (dayOfMonth < 10)
		            	 btnDatePicker.setText(String.valueOf(dday + " " + "0" + String.valueOf(dayOfMonth) +"-" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		             else if (monthOfYear < 9)
		            	 btnDatePicker.setText(String.valueOf(dday + " " + String.valueOf(dayOfMonth) +"-" + "0" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		             else
		                 btnDatePicker.setText(String.valueOf(dday + " " + String.valueOf(dayOfMonth) +"-" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		             
		             // Set only after a from-date pick, so a till pick alone changes just its own
		             // button.
		             if(btnDatePicker2 != null){
		            	 if (dayOfMonth < 10 && monthOfYear < 9)
		            		 btnDatePicker2.setText(String.valueOf(dday + " " + "0" + String.valueOf(dayOfMonth) +"-" + "0" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		                 else if (dayOfMonth < 10)
		                	 btnDatePicker2.setText(String.valueOf(dday + " " + "0" + String.valueOf(dayOfMonth) +"-" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		                 else if (monthOfYear < 9)
		                	 btnDatePicker2.setText(String.valueOf(dday + " " + String.valueOf(dayOfMonth) +"-" + "0" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		                 else
		                	 btnDatePicker2.setText(String.valueOf(dday + " " + String.valueOf(dayOfMonth) +"-" + (String.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year)+ " "));
		            	 
		             }
		         }//End of onDateSet
		      };
		      /**
		       * Pads hour and minute to two digits each. For example, hour 7 and minute 5 give
		       * "07:05", and hour 14 with minute 30 gives "14:30".
		       */
		      TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener() {
		         @Override
		         public void onTimeSet(TimePicker view, int hour, int minute) {
		        	 Calendar cal = Calendar.getInstance(); 
				        cal.set(Calendar.HOUR, hour);
				        cal.set(Calendar.MINUTE, minute);
		        	 if (minute < 10 && hour < 10)
		        		 btnTimePicker.setText(String.valueOf( "0" + String.valueOf(hour) +":" + "0" + String.valueOf(minute)));
		             else if (hour < 10)
		            	 btnTimePicker.setText(String.valueOf( "0" + String.valueOf(hour) +":" + String.valueOf(minute)));
		             else if (minute < 10)
		            	 btnTimePicker.setText(String.valueOf( String.valueOf(hour) +":" + "0" + String.valueOf(minute)));
		             else
		            	 btnTimePicker.setText(String.valueOf( String.valueOf(hour) +":" + String.valueOf(minute)));
		             // Mirrors the time onto btnTijdTot once a from-time pick has set this field.
		             if(btnTimePicker2 != null){ 
		            	 if (minute < 10 && hour < 10)
		            		 btnTimePicker2.setText(String.valueOf( "0" + String.valueOf(hour) +":" + "0" + String.valueOf(minute)));
		            	 else if (hour < 10)
		            		 btnTimePicker2.setText(String.valueOf( "0" + String.valueOf(hour) +":" + String.valueOf(minute)));
		            	 else if (minute < 10)
		            		 btnTimePicker2.setText(String.valueOf( String.valueOf(hour) +":" + "0" + String.valueOf(minute)));
		            	 else
		            		 btnTimePicker2.setText(String.valueOf( String.valueOf(hour) +":" + String.valueOf(minute)));
		            	 
		             }
		         }//End of onTimeSet
		      };
		  /**
		   * Same weekday lookup and dd-mm-yyyy padding as ondate, but built from the onCreate
		   * snapshot fields instead of a picked date.
		   */
		  private void updateDisplayDate(int id) {
				Button btn = (Button) findViewById(id);
				String dday = null;
				if (dayofweek == 1){
	        		 String dag = getResources().getString(R.string.sunday);
	        		 dday = String.valueOf(dag);
				 }else if (dayofweek == 2){
					 String dag = getResources().getString(R.string.monday);
	        		 dday = String.valueOf(dag);
				 }else if(dayofweek == 3){
					 String dag = getResources().getString(R.string.tuesday);
	        		 dday = String.valueOf(dag);
				 }else if (dayofweek == 4){
					 String dag = getResources().getString(R.string.wednesday);
	        		 dday = String.valueOf(dag);
				 }else if (dayofweek == 5){
					 String dag = getResources().getString(R.string.thursday);
	        		 dday = String.valueOf(dag);
				 }else if (dayofweek == 6){
					 String dag = getResources().getString(R.string.friday);
	        		 dday = String.valueOf(dag);
				 }else if (dayofweek == 7){
					 String dag = getResources().getString(R.string.saturday);
	        		 dday = String.valueOf(dag);
				 }
				
	        	 if (day < 10 && month < 9)
	        		 btn.setText(String.valueOf( dday + " " + "0" + String.valueOf(day) +"-" + "0" + (String.valueOf(month + 1)) + "-" + String.valueOf(year)+ " "));
	             else if (day < 10)
	            	 btn.setText(String.valueOf(dday + " " + "0" + String.valueOf(day) +"-" + (String.valueOf(month + 1)) + "-" + String.valueOf(year)+ " "));
	             else if (month < 9)
	            	 btn.setText(String.valueOf(dday + " " + String.valueOf(day) +"-" + "0" + (String.valueOf(month + 1)) + "-" + String.valueOf(year)+ " "));
	             else
	                 btn.setText(String.valueOf(dday + " "+  String.valueOf(day) +"-" + (String.valueOf(month + 1)) + "-" + String.valueOf(year)+ " "));
				
				

			}// End of updateDisplayDate(int id)
		  /**
		   * Formats the snapshot hour and minute with the same zero padding as onTime.
		   */
		  private void updateDisplayTime(int id) {
				Button btn = (Button) findViewById(id);
				
	        	 if (minute < 10 && hour < 10)
	        		 btn.setText(String.valueOf( "0" + String.valueOf(hour) +":" + "0" + String.valueOf(minute)));
	             else if (hour < 10)
	            	 btn.setText(String.valueOf( "0" + String.valueOf(hour) +":" + String.valueOf(minute)));
	             else if (minute < 10)
	            	 btn.setText(String.valueOf( String.valueOf(hour) +":" + "0" + String.valueOf(minute)));
	             else
	            	 btn.setText(String.valueOf( String.valueOf(hour) +":" + String.valueOf(minute)));
				
				

			}// End of updateDisplayTime(int id)
		  @Override
			public boolean onCreateOptionsMenu(Menu menu) {
				// Inflate the menu; this adds items to the action bar if it is present.
				getMenuInflater().inflate(R.menu.create_extra_questions, menu);
				// Returning true makes the inflated menu visible.
				return true;
			}

			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				// Handle action bar item clicks here.
				switch (item.getItemId()) {
				// This item only shows a short toast; no other screen is opened.
				case R.id.action_add:
					@SuppressWarnings("unused")
					Intent i = new Intent(this, ContactListActivity.class);
					Toast.makeText(getApplicationContext(), "Nog niet functioneel..", Toast.LENGTH_SHORT).show();
					break;
				default : break;
				}
				// Returns true for every item, including unknown ones, so none reach the
				// superclass.
				return true;
			}

			/**
			 * The selection matches the datepicker_id written in onClick. A null projection and
			 * sort order return all columns in the provider's default order.
			 */
			@Override
			public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

				CursorLoader loader = new CursorLoader(this,
						DataProvider.CONTENT_URI_DATES, null, "datepicker_id = 0 ", null,
						null);
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// swapCursor hands the new cursor to the list without closing the old one; the
				// loader manages the cursors' lifetime.
				adapter.swapCursor(data);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Drops the adapter's reference once the loader's cursor is about to be closed.
				adapter.swapCursor(null);
			}
}
