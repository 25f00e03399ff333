/*
 * Lists every stored stat, newest first by eventat, and opens the matching detail screen when a
 * row is tapped. onCreate builds a cursor adapter with no cursor yet. onActivityCreated then
 * starts a CursorLoader on the stats provider, and onLoadFinished swaps each result into that
 * adapter. A custom ViewBinder fills each row: it picks an icon by stattype, trims the title,
 * looks up sender or recipient names in the profile provider and formats the date. A tap re-reads
 * the tapped stat by _id and starts one of three activities chosen by stattype.
 */
package nl.jalvimex;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * this fragment contains all the main stats
 * stats are displayed in a sequential list,
 * ordered by eventat, newest first
 */
public class LatestStatsFragment extends ListFragment 
	implements AddressBookListener, LoaderManager.LoaderCallbacks<Cursor>  {

	/**
	 * Starts with a null cursor; the loader supplies cursors through swapCursor and takes them
	 * back on reset.
	 */
	private SimpleCursorAdapter adapter;
	private JalvimexApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		app = ((JalvimexApplication)getActivity().getApplication());
		
		app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[] { "statid" }, null, null, null).close();

		// The address book check runs only when the application has a server; this fragment
		// registers itself as the listener.
		if(app.getServer() != null) app.getServer().doCheckAddressBook(this);
		
		// eventat is mapped twice, to the icon and to the date view; the binder reads its own
		// columns by name, so this list mostly decides which views get bound.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.statmain_list_item, null,
			new String[] { "eventat","titel","efrom","eventat","userkeuze"  }, 
			new int[] { R.id.avatarstat, R.id.text1, R.id.text2, R.id.text3, R.id.text4 }, 0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				// All five values are read on every call, whatever view is being bound, so each of
				// these columns must be in the loader's projection.
				String titel = cursor.getString(cursor.getColumnIndex("titel"));
				String stattype = cursor.getString(cursor.getColumnIndex("stattype"));
				String statid = cursor.getString(cursor.getColumnIndex("statid"));
				String from = cursor.getString(cursor.getColumnIndex("efrom"));
				String vanmember = cursor.getString(cursor.getColumnIndex("efrom_member"));
				
				((View) view.getParent()).setBackgroundResource(R.drawable.itemselector);
				
				// The binder returns true for every view, so the adapter's default text binding
				// never runs, not even for the default case.
				switch(view.getId()) {

					case R.id.avatarstat:
						
						// A null stattype, or one other than 1, 2 or 3, leaves the image
						// unchanged.
						if(stattype != null) {
							
							switch(stattype) {
							
								case "1":
								
									// event
									Drawable eventimg = getResources().getDrawable(R.drawable.ic_action_event3);
									((ImageView)view).setImageDrawable(eventimg);
									break;
									
								case "2":
								
									// datepicker
									Drawable datepickerimg = getResources().getDrawable(R.drawable.ic_action_go_to_today3);
									((ImageView)view).setImageDrawable(datepickerimg);
									break;
									
								case "3":
								
									// poll
									Drawable pollimg = getResources().getDrawable(R.drawable.ic_action_help3);
									((ImageView)view).setImageDrawable(pollimg);
									break;
							}
						}
						break;
						
					case R.id.text1:
						
						// Splits the title on ':' and shows the second token, or the first when
						// there is only one; "%3A" is then turned back into ':'. For example
						// "poll:Lunch%3A noon" shows "Lunch: noon". A title made of only colons
						// has no token, and nextToken then throws.
						StringTokenizer st = new StringTokenizer(titel,":");
						String token1 = null;
						String token2 = null;
						
						if(st != null) token1 = st.nextToken();
						
						if(st.hasMoreTokens()) token2 = st.nextToken();
						
						if(token2 == null) {
						
							((TextView)view).setText(token1.replace("%3A", ":"));
							
						} else {
							
							((TextView)view).setText(token2.replace("%3A", ":"));
						}
						
						break;
						
					case R.id.text2:
					
						// from must be non-null here. When the stat was sent by this user, the row
						// shows the recipient (eto) instead of the sender.
						if(from.equals(app.getChatId())) {
						
							// from me
							// displays name of the recipient
							String to = cursor.getString(cursor.getColumnIndex("eto"));
							// One profile query runs per bound row, and its cursor is closed right
							// after use.
							Cursor res =  app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, 
								new String[] { "name" }, "chat_id = ?", new String[] { to }, null);	
								
							if (res.moveToFirst()) {
								
								String name = res.getString(res.getColumnIndex("name"));
								((TextView)view).setText(name);
							} else {

								((TextView)view).setText("?");
							}

							res.close();

						} else {
							
							// not from me
							Cursor res =  app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, 
								new String[] { "name" }, "chat_id = ?", new String[] { from }, null);	
								
							if (res.moveToFirst()) {
								
								String name = res.getString(res.getColumnIndex("name"));
						
								// A profile row whose name is null falls back to the vanuser text
								// followed by "?", the same as no row at all.
								if(name != null) {
									
									((TextView)view).setText(name);
									
								} else {
									
									((TextView)view).setText(getResources().getString(R.string.vanuser) + " " + "?");
								}
								
							} else {
									
								((TextView)view).setText(getResources().getString(R.string.vanuser) + " " + "?");
								
							}
						
							res.close();
						}
						
						break;
						
					case R.id.text3:
							
						// set date
						long timestamp = cursor.getInt(cursor.getColumnIndex("eventat")) * 1000L; 
						// eventat holds seconds and is multiplied by 1000L to get the milliseconds
						// that Date expects; the long literal makes the product long, so it cannot
						// overflow int. For example 90 becomes 90,000 ms. The date is formatted in
						// the device's default time zone.
						DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
						Date netDate = (new Date(timestamp));
						String dt = sdf.format(netDate);						

						((TextView)view).setText(dt);
				
					
						break;
						
					case R.id.text4:
	
						// When efrom_member is set, that member is named instead of efrom. Either
						// way the row shows vanmij for this user, otherwise vanuser plus the name,
						// or only the phone number when the name is null.
						if(vanmember != null) {
							
							// display member
							// two options: its from me or a group member
							if(vanmember.equals(app.getChatId())){
								
								((TextView)view).setText(getResources().getString(R.string.vanmij));
							
							} else {
							
								Cursor ress =  app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, 
									new String[] { "name", "phonenumber" }, "chat_id = ?", new String[] { vanmember }, null);	
										
								if (ress.moveToFirst()) {
									
									// user found
									String name = ress.getString(ress.getColumnIndex("name"));
									String phonenumber = ress.getString(ress.getColumnIndex("phonenumber"));
									
									// displays name or phone number
									if(name != null) {
										
										((TextView)view).setText(getResources().getString(R.string.vanuser) + " " + name);

									} else {
										
										((TextView)view).setText(phonenumber);
									}
									
								} else {
										
									((TextView)view).setText(getResources().getString(R.string.vanuser) + " " + "?");
									
								}
							
								ress.close();
							} 
							
						} else {
							
							// displays name of member
							if(from.equals(app.getChatId())) {
								
								((TextView)view).setText(getResources().getString(R.string.vanmij));
							
							} else {

								Cursor ress =  app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, 
									new String[] { "name", "phonenumber" }, "chat_id = ?", new String[] { from }, null);	
										
								if (ress.moveToFirst()) {
									
									// user found
									String name = ress.getString(ress.getColumnIndex("name"));
									String phonenumber = ress.getString(ress.getColumnIndex("phonenumber"));
									
									// displays name or phone number
									if(name != null) {
										
										((TextView)view).setText(getResources().getString(R.string.vanuser) + " " + name);

									} else {
										
										((TextView)view).setText(phonenumber);
									}
									
								} else {
										
									((TextView)view).setText(getResources().getString(R.string.vanuser) + " " + "?");
									
								}
							
								ress.close();
							}
						}
						break;
					
					default:
						break;
				}
				// Returning true tells the adapter that this binder set the view itself.
				return true;
			}
		});

		setListAdapter(adapter);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView l = getListView();
		l.setClipToPadding (true);
		l.setPadding(15, 1, 15, 1);

		// Sets on the ListView the same adapter that setListAdapter attached in onCreate.
		l.setAdapter(adapter); 
		// In normal transcript mode the list scrolls to the bottom on data changes only when the
		// last item is already visible.
		l.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL); 

        // Loader id 0 connects to onCreateLoader, onLoadFinished and onLoaderReset below.
        getLoaderManager().initLoader(0, null, this);

    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// query stats for intent
		String type = "1";
		// id is the row's _id column, which the cursor adapter passes in as the item id.
		Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_STATS, 			
			new String[] { "_id", "statid", "titel", "stattype", "efrom", "eto" }, "_id = ?", new String[] { String.valueOf(id) }, null);	
				
		if (res.moveToFirst()) {
		
			type = res.getString(res.getColumnIndex("stattype"));
			String van = res.getString(res.getColumnIndex("efrom"));
			String statid = res.getString(res.getColumnIndex("statid"));
			String vangroep1 = res.getString(res.getColumnIndex("eto"));
			String titel = res.getString(res.getColumnIndex("titel"));
			
			Cursor res2 =  app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, 
				new String[] { "_id", "name" }, "chat_id = ?", new String[] { van }, null);	

			if (res2.moveToFirst()) {

				String name = res2.getString(res2.getColumnIndex("name"));

			}
			
			// look up the recipient profile
			if(vangroep1 != null) {
				
				Cursor res3 =  app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, 
					new String[] { "_id", "name" }, "chat_id = ?", new String[] { vangroep1 }, null);	
						
				if (res3.moveToFirst()) {
				
					String name = res3.getString(res3.getColumnIndex("name"));
				}
				
				res3.close();
			}
		
			res.close();
			res2.close();
			
			Intent intent = null;
			
			// stattype must be "1", "2" or "3" here, so that intent is set before the extras are
			// added.
			switch(type) {
				
				case "1":
					
					intent = new Intent(getActivity(), StatEventActivity.class);
					break;
					
				case "2":
				
					intent = new Intent(getActivity(), StatDatePickerActivity.class);
					break;
					
				case "3":
				
					intent = new Intent(getActivity(), StatPollActivity.class);
					break;
			}
			
			// A stat with no statid has not been sent yet, so a toast with statisnotsend is shown
			// instead of opening it. profileChatId carries the eto value.
			if(statid != null) {
						
				intent.putExtra("profileChatId", vangroep1);
				intent.putExtra("statid", statid);
				startActivity(intent);
				
			} else {
			
				Toast.makeText(getActivity(), getResources().getString(R.string.statisnotsend),Toast.LENGTH_LONG).show();
			}
		
		} else {
		
			// Reached when no stats row has the tapped _id.
			Log.i("BLAAT", "ERR");
		}
	}
	
	@Override
	public void onAddressBookComplete(boolean succeeded) {

	}
	
   @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The projection must contain every column the binder reads by name, or getColumnIndex
        // returns -1. The order "eventat DESC" puts the newest stat first.
        CursorLoader loader = new CursorLoader(getActivity(), DataProvider.CONTENT_URI_STATS,
        new String[] {"_id","efrom","titel","userkeuze","stattype","eventat","statid","eto","efrom_member" }, null, null, "eventat DESC" );
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
		
        // Drops the adapter's reference so that it never reads a cursor the loader is about to
        // close.
        adapter.swapCursor(null);
    }	
}
