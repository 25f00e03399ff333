/*
 * Shows a list of stat rows from the stats table for one profile chat, newest first, and opens a
 * type-specific activity when a row is tapped. The host activity must implement
 * OnFragmentInteractionListener, which onAttach checks. onCreate builds the adapter with a
 * ViewBinder that looks up display names in the profile table row by row. onActivityCreated then
 * starts loader 0 with the host's profile chat id, and the loader callbacks swap each query result
 * into that adapter.
 */
package nl.jalvimex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class StatFragment extends ListFragment implements AddressBookListener, LoaderManager.LoaderCallbacks<Cursor> {

/**
 * Shared by the list and the loader callbacks; it has no cursor until onLoadFinished delivers one.
 */
private SimpleCursorAdapter adapter;

private JalvimexApplication app;
/**
 * Host activity cast in onAttach; onActivityCreated reads the loader's chat id from it.
 */
private OnFragmentInteractionListener mListener;


@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
	mListener = (OnFragmentInteractionListener) activity;
    }
    catch (ClassCastException e) {
        // Rethrown with the host named, so a wrong host fails at attach time rather than later in
        // onActivityCreated.
        throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
		app = (JalvimexApplication)getActivity().getApplication();

		// The address-book check only starts when the application already has a server object, and
		// its result goes to onAddressBookComplete.
		if (app.getServer() != null) {
			app.getServer().doCheckAddressBook(this);
		}
		
		// The cursor starts null and arrives through the loader. The from-columns only tie views
		// to the binder: eventat is listed for both the avatar and text3, and text4 is listed with
		// userkeuze but shows sender text.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.statmain_list_item, null,new String[]{"eventat","titel","efrom","eventat","userkeuze"}, new int[]{R.id.avatarstat,R.id.text1 ,R.id.text2,R.id.text3,R.id.text4 },0);
		// Every branch returns true, so SimpleCursorAdapter's default binding never runs.
		// columnIndex is ignored, and each branch reads the columns it needs by name.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				// All these columns are read for every bound view, so the loader projection in
				// onCreateLoader has to include each of them.
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				String titel = cursor.getString(cursor.getColumnIndex("titel"));
				String stattype = cursor.getString(cursor.getColumnIndex("stattype"));
				String statid = cursor.getString(cursor.getColumnIndex("statid"));
				String from = cursor.getString(cursor.getColumnIndex("efrom"));
				String vanmember = cursor.getString(cursor.getColumnIndex("efrom_member"));

				View row = (View)view.getParent();
				// Each bound view's parent is taken as the row, so the selector background is set
				// once per view in that row.
				row.setBackgroundResource(R.drawable.itemselector);
				switch(view.getId()) {
				case R.id.avatarstat:

					// A null stattype, or one other than "1" to "3", leaves the ImageView
					// unchanged.
					if (stattype != null) {
						switch(stattype) {
						case "1": {
							Drawable avatarimg = getResources().getDrawable(R.drawable.ic_action_event3);

							((ImageView) view).setImageDrawable(avatarimg);
						}
						break;
						case "2": {
							Drawable avatarimg = getResources().getDrawable(R.drawable.ic_action_go_to_today3);

							((ImageView) view).setImageDrawable(avatarimg);
						}
						break;
						case "3": {
							Drawable avatarimg = getResources().getDrawable(R.drawable.ic_action_help3);

							((ImageView) view).setImageDrawable(avatarimg);
						}
						break;
						}
					}
					return true;

				case R.id.text1:	
				{
					// Show the part after the first ':' if present; "%3A" stands for an escaped ':'
					StringTokenizer st = new StringTokenizer(titel, ":");
					// For titel "Meeting:Room%3A5", token2 is "Room%3A5" and the text shown is
					// "Room:5". For "Lunch", token2 stays null and "Lunch" is shown. For "a:b:c",
					// only "b" is shown. An empty titel, or one made only of ':', makes nextToken
					// throw NoSuchElementException.
					String token1 = null,token2 = null;
					if(st!=null)
					{	
						token1 = st.nextToken().toString();
					}
					if(st.hasMoreTokens())
					{	
						token2 = st.nextToken().toString();
					}
					if (token2 == null) {
						token1 = token1.replace("%3A", ":");
						String txt =  token1.toString();
						((TextView) view).setText(txt);
						return true;

					}
					else
					{
						token2 = token2.replace("%3A", ":");
						String txt =  token2.toString();
						((TextView) view).setText(txt);
						return true;
					}
				}

				case R.id.text2:	
				{
					// When the current user sent the row, the recipient's (eto) profile name is
					// shown; with no matching profile the text is left as it was.
					if (from.equals(app.getChatId())) {
			    		String to = cursor.getString(cursor.getColumnIndex("eto"));

		    			Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "name" },"chat_id = ?",new String[] { to },
				        null);
    					if (res.moveToFirst()) {
    						String name = res.getString(res.getColumnIndex("name"));
    						((TextView) view).setText(name);
    					}
    					res.close();
			        	return true;
					}
					else
					{
						// For rows from others the sender's name is shown, or "?" when the profile
						// is missing or its name is null.
						Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "name" },"chat_id = ?",new String[] { from },
				        null);
						if (res.moveToFirst()) {
							String name = res.getString(res.getColumnIndex("name"));
							if (name != null) {
								((TextView) view).setText(name);
							}
    						else
    						{
    							((TextView) view).setText("?");
    						}
						}
						else
						{
							((TextView) view).setText("?");
						}
						res.close();
			        	return true;
					}
				}
	
				case R.id.text3:	
				{
					// Stored in seconds, Date needs milliseconds
					long timestamp = cursor.getInt(cursor.getColumnIndex("eventat"));
					// Seconds to milliseconds, e.g. 1000 becomes 1000000. The value is read with
					// getInt, so it must fit in an int before it is widened.
					timestamp *= 1000;

					// Formatting uses the device's default time zone, so the day shown follows
					// local time.
					DateFormat sdf  = new SimpleDateFormat("dd-MM-yyyy");
		    		Date netDate = (new Date(timestamp));

					String dt = sdf.format(netDate);
					
					((TextView) view).setText(dt);
					
					return true;
				}
				
				case R.id.text4:
				{
					// When efrom_member is present it is the person named instead of efrom. The
					// current user gets R.string.vanmij; others get vanuser plus the profile name,
					// the raw phone number when the name is null, or vanuser plus "?" when no
					// profile matches.
					if (vanmember != null ) {
						if (vanmember.equals(app.getChatId())) {
							((TextView) view).setText(getResources().getString(R.string.vanmij));
							return true;							
						}
						else
						{
							Cursor ress = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "name","phonenumber" },"chat_id = ?",new String[] { vanmember },null);
	
							if (ress.moveToFirst()) {
	
								String name = ress.getString(ress.getColumnIndex("name"));
								String phonenumber = ress.getString(ress.getColumnIndex("phonenumber"));
	
								if (name != null) {
									((TextView) view).setText(getResources().getString(R.string.vanuser) + " " + name);
								}
								else
								{
									((TextView) view).setText(phonenumber);
								}
							}
							else
							{
								((TextView) view).setText(getResources().getString(R.string.vanuser) + " ?");
							}
							ress.close();
							return true;			
						}
					}
					else
					{
						// Same lookup as above, keyed on efrom for rows without efrom_member.
						if (from.equals(app.getChatId())) {
							((TextView) view).setText(getResources().getString(R.string.vanmij));
							return true;							
						}
						else
						{
							Cursor ress = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "name","phonenumber" },"chat_id = ?",new String[] { from },null);
	
							if (ress.moveToFirst()) {
	
								String name = ress.getString(ress.getColumnIndex("name"));
								String phonenumber = ress.getString(ress.getColumnIndex("phonenumber"));
	
								if (name != null) {
									((TextView) view).setText(getResources().getString(R.string.vanuser) + " " + name);
								}
								else
								{
									((TextView) view).setText(phonenumber);
								}
							}
							else
							{
								((TextView) view).setText(getResources().getString(R.string.vanuser) + " ?");
							}
							ress.close();
							return true;			
						}
					}
				}
				}
				// Reached only for views outside the four ids; returning true still blocks default
				// binding.
				return true;
				
			}
		});
		
		setListAdapter(adapter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getListView needs the fragment's view, which exists by this callback; the same adapter
		// is set on the list again.
		ListView l = this.getListView();

		l.setDividerHeight(3);
		l.setClipToPadding(false);
		l.setPadding(0,15,0,10);
		l.setAdapter(adapter);
		// TRANSCRIPT_MODE_NORMAL scrolls to the end on a data change only when the last item is
		// already visible.
		l.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		
		Bundle args = new Bundle();
	    args.putString("chat_id", mListener.getProfileChatId());
		// initLoader reuses an existing loader 0, for example after a configuration change; the
		// args only apply when the loader is first created.
		getLoaderManager().initLoader(0, args, this);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = null;
		// The tapped row is queried again by its _id, which the adapter supplies from the "_id"
		// column.
		Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[] { "statid", "stattype" ,"efrom" ,"eto" }, "_id = ?",new String[] { String.valueOf(id) }, null);
		String van,vangroep,statid,type;
		if (res.moveToFirst()) {
			type =  res.getString(res.getColumnIndex("stattype"));		
			van =  res.getString(res.getColumnIndex("efrom"));
			statid =  res.getString(res.getColumnIndex("statid"));
			vangroep =  res.getString(res.getColumnIndex("eto"));

			String metelefoonoruser;
			Cursor res2 = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "_id","name" },"chat_id = ?",new String[] {  van  },
		    null);
			if (res2.moveToFirst()) {
				metelefoonoruser = getResources().getString(R.string.vanuser) + " " + res2.getString(res2.getColumnIndex("name")) ;
			}

		    Cursor res3 = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "_id","name" },"chat_id = ?",new String[] {  vangroep  },
		    null);
		    if (res3.moveToFirst()) {
		    	res3.getString(res3.getColumnIndex("name"));
		    }
		    res.close();
		    res2.close();
		    res3.close();

		    // type picks the target activity; a stattype outside "1" to "3" leaves intent null.
		    switch(type) {
		    
		    case "1": {
			intent = new Intent(getActivity(), StatEventActivity.class);
			}
			break;
		    
		    case "2": {
		    	intent = new Intent(getActivity(), StatDatePickerActivity.class);
		    	}
		    	break;
		    case "3": {
		    	intent = new Intent(getActivity(), StatPollActivity.class);
		    	}
		    break;
		    }

									
			// A null statid shows the statisnotsend message instead of opening the activity.
			// Otherwise eto is passed as profileChatId, together with the statid.
			if (statid != null) {
				intent.putExtra("profileChatId",vangroep);
				intent.putExtra("statid",statid);				
				startActivity(intent);
			}
			else
			{
				Toast.makeText(getActivity(),getResources().getString(R.string.statisnotsend),Toast.LENGTH_LONG).show();
			}
			
   		}
		else
		{
			// When no row matches, only the cursor is closed and a log line written.
			res.close();
			Log.i("BLAAT","ERR");
		}
		
	}



	/**
	 * Nothing happens on completion; the list changes only through the loader.
	 */
	@Override
	public void onAddressBookComplete(boolean success) {
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		String profileChatId = args.getString("chat_id");
		// Matches rows sent to the profile chat, or sent by it to the current user. For profile P
		// and user U, that is eto = P, or efrom = P with eto = U. Rows are sorted newest first by
		// eventat.
		CursorLoader loader = new CursorLoader(getActivity(),DataProvider.CONTENT_URI_STATS,new String[] { "_id","efrom","efrom_member","titel","userkeuze","stattype" ,"eventat" ,"statid" , "eto" },"eto = ? or (efrom = ? and eto = ?)",new String[] { profileChatId,profileChatId ,app.getChatId() },"eventat DESC");
		return loader;
	
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns and closes it.
		adapter.swapCursor(data);	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads a closed cursor.
		adapter.swapCursor(null);

	}

    /**
     * Implemented by the host activity; only getProfileChatId is called here.
     */
    public interface OnFragmentInteractionListener {
    public String getProfileChatId();
    public String getProfileName();
    }

	
}
