/*
 * Lets the user pick contacts through a search box, then either creates a new group with them or
 * adds them to an existing one. Typing runs loader 0, a name search over non-group profiles that
 * leaves out current members, and its rows fill the search suggestions. Tapping a suggestion adds
 * that chat id to `ids` and reruns loader 1, whose rows fill the visible list of picked contacts.
 * The options menu then runs `createGroup` or `updateGroup` on a background task, which calls the
 * server, writes conversation, message, profile and member rows through the content provider, and
 * opens `MainActivity`. `onCreate` must build `contactsOut` before any loader 0 starts, because
 * `onCreateLoader` reads it.
 */
package nl.jalvimex;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CreateGroupActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, AddressBookListener {
	private SearchView searchView;
	private SimpleCursorAdapter adapter;
	private SimpleCursorAdapter badapter;
	/**
	 * Chat ids picked from the suggestions, kept free of duplicates by `onSuggestionClick`; both
	 * the loader 1 selection and the server add-member loops read it.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Chat ids of members already in the group; filled only when `isUpdate` is "1".
	 */
	private ArrayList<String> notContactsList = new ArrayList<String>();
	private String excluded_contacts;
	private String mSearchString;
	private String ids2;
	private ListView myList;
	private String groupname;;
	private String groupId;
	private JalvimexApplication app;
	private String isUpdate;
	private String excContact;
	/**
	 * Parenthesised, double-quoted id list for the "chat_id NOT IN" clause of loader 0; members a
	 * and b give ("a","b"), and no members give "()".
	 */
	private String contactsOut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupcontactlist);
		myList = (ListView) findViewById(R.id.list);
		app = (JalvimexApplication) getApplication();
		isUpdate = getIntent().getStringExtra("isupdate"); // 1 = ja
		groupname = getIntent().getStringExtra("name");
		groupId = getIntent().getStringExtra("gid");
		// Starts an address-book check; when it finishes, `onAddressBookComplete` installs the
		// suggestions adapter again.
		if(app.getServer()!=null){
			app.getServer().doCheckAddressBook(this);
		}
		// Requires the "isupdate" extra to be present. In update mode, the current members are
		// read so the search can leave them out.
		if(isUpdate.equals("1")){	
			Cursor c=getContentResolver().query(DataProvider.CONTENT_URI_GROUPMEMBERS, new String[] {"chatid_member"}, "id_group = ?",new String[] {groupId}, null);
			if (c!=null) {
				if (c.moveToFirst()) {
					// Walks the rows by count after `moveToFirst`, so an empty cursor adds
					// nothing.
					for(int i=0;i<c.getCount(); i++) {
						excContact = c.getString(c.getColumnIndex("chatid_member"));
						notContactsList.add(excContact);	
						Log.i("creategroup", excContact+" "+i);
						c.moveToNext();
					}
				}
				c.close();
			}
		}
		
		// Turns `notContactsList` into the `contactsOut` clause text.
		String[] resultContactout = new String[notContactsList.size()];


		String[] resultContactout1 = notContactsList.toArray(resultContactout);
		StringBuilder id_out = new StringBuilder();
		id_out.append("(");
		for (int i = 0; i < resultContactout1.length; i++) {
			id_out.append('"');
			id_out.append(String.valueOf(resultContactout1[i]));
			id_out.append('"');

			// Puts a comma only between items, never after the last one.
			if (i < resultContactout1.length - 1) {
				id_out.append(",");
			}
		}

		id_out.append(")");
		contactsOut = id_out.toString();

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);

		SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
		searchView.setSearchableInfo(searchableInfo);

		// Handles an ACTION_SEARCH launch intent the same way as a later `onNewIntent`.
		handleIntent(getIntent());

		// `adapter` holds the loader 0 suggestions and `badapter` holds the loader 1 picked
		// contacts; both map name and phonenumber into the same row layout.
		adapter = new SimpleCursorAdapter(this,
				R.layout.contacts_list_item, null, new String[] {
				"name", "phonenumber" },
				new int[] { R.id.name, R.id.phonenumber }, 0
				);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				boolean retValue = false;

				switch (view.getId()) {

				case R.id.phonenumber:
					TextView textView = (TextView) view;
					// Shows the stored number with a "+" in front, so 31612345678 appears as
					// +31612345678. Returning false for other views leaves the name to the default
					// text binding.
					textView.setText("+"+cursor.getString(columnIndex));
					retValue = true;
				}
				return retValue;
			}
		});
		badapter = new SimpleCursorAdapter(this,
				R.layout.contacts_list_item, null, new String[] {
				"name", "phonenumber" },
				new int[] { R.id.name, R.id.phonenumber }, 0);
		badapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				boolean retValue = false;

				switch (view.getId()) {

				case R.id.phonenumber:
					TextView textView = (TextView) view;
					textView.setText("+"+cursor.getString(columnIndex));
					retValue = true;
				}
				return retValue;
			}
		});
		myList.setAdapter(badapter);
		myList.setDividerHeight(3);
		myList.setClipToPadding(false);
		myList.setPadding(0, 15, 0, 10);
		
		searchView.setSuggestionsAdapter(adapter);
	}

	@Override
	public void onAddressBookComplete(boolean result) {
		searchView.setSuggestionsAdapter(adapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that later `getIntent` calls return it and not the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doSearch(query);
			Toast.makeText(getApplicationContext(), "query: "+query, Toast.LENGTH_LONG).show();
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri data = intent.getData();
			data.getLastPathSegment();
		}
	}

	private void doSearch(String query) {
		Bundle data = new Bundle();
		data.putString("query", query);
		// Loader 0 is the suggestion search. `initLoader` would reuse an existing loader and keep
		// its old arguments, so an existing, non-reset loader is restarted to apply the new query.
		Loader<?> loader = getSupportLoaderManager().getLoader(0);
		if (loader == null || loader.isReset()) {
			getSupportLoaderManager().initLoader(0, data, this);
		} else {
			getSupportLoaderManager().restartLoader(0, data, this);
		}
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		// Reads the chat_id of the tapped row from the cursor behind the suggestions.
		CursorAdapter c = searchView.getSuggestionsAdapter();
		Cursor cur = c.getCursor();
		cur.moveToPosition(position);
		String id = cur.getString(cur.getColumnIndex("chat_id"));
		if (!ids.contains(id))
			ids.add(id);

		// Rebuilds the selection from every pick so far, not just the new one; picks [a,b] give
		// chat_id in ("a","b"), so the list shows all of them.
		String[] result = new String[ids.size()];
		String[] result1 = ids.toArray(result);
		StringBuilder ids = new StringBuilder();
		ids.append("(");
		for (int i = 0; i < result1.length; i++) {
			ids.append('"');
			ids.append(String.valueOf(result1[i]));
			ids.append('"');

			if (i < result1.length - 1) {
				ids.append(",");
			}
		}
		ids.append(")");
		ids2 = ids.toString();
		String selection = "chat_id in "+ids2;
		Bundle data = new Bundle();
		data.putString("query", selection);
		Loader<?> loader = getSupportLoaderManager().getLoader(1);
		if (loader == null || loader.isReset()) {
			getSupportLoaderManager().initLoader(1, data, this);
		} else {
			getSupportLoaderManager().restartLoader(1, data, this);
		}
		// Clearing the box fires `onQueryTextChange` with empty text, which reloads the
		// suggestions with a "%%" filter.
		searchView.setQuery("", true);
		// Returning false keeps SearchView's default handling of the suggestion click.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.addmember_group, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_createGroup:
			// "0" marks a new group, which needs at least one pick. The update path runs even with
			// no picks and then writes only the notice rows.
			if(isUpdate.equals("0")){
				if(!ids.isEmpty()){ 
					createGroup();
				} else {
					Toast.makeText(this, getResources().getString(R.string.nocontacts), Toast.LENGTH_LONG).show();
				}
			} else {
				updateGroup();
			}
			result = true; 
			break;
		case R.id.action_refresh:
			// A manual address-book refresh; the toast appears only when a server object exists.
			if(app.getServer()!=null){
				app.getServer().doCheckAddressBook(this);
				Toast.makeText(this, getResources().getString(R.string.action_getcontacts), Toast.LENGTH_SHORT).show();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	private void createGroup(){
		final CreateGroupActivity activity = this;
		AsyncTask<Void, Void, Boolean> task=new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result;
				// The time is in seconds and is shared by the conversation's last_at and the
				// notice message's at.
				long time= System.currentTimeMillis()/1000;
				// An empty gid counts as failure, and no local rows are written.
				final String gid = app.getServer().groupCreate(groupname);
				if(gid.equals("")){
					result = false;
				} else {
					JalvimexApplication app = ((JalvimexApplication)activity.getApplication());
					String[] resultids = new String[ids.size()];

					String[] resultids1 = ids.toArray(resultids);

					// Writes the local rows for the new group: a conversation, a notify message, a
					// profile row with is_group 1 and the current user as admin, and the admin's
					// own member row.
					ContentValues values3 = new ContentValues(4);
					values3.put("other_id", gid);
					values3.put("last_msg", "3:" + getResources().getString(R.string.nieuwegroep));
					values3.put("last_at", time);
					values3.put("type", 0);
					getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION, values3);

					ContentValues valuess = new ContentValues(5);
					valuess.put("msg", "3:" + getResources().getString(R.string.nieuwegroep));
					valuess.put("to_uid", gid);
					valuess.put("from_uid", app.getChatId());
					valuess.put("from_member", "notify");
					valuess.put("at", time);
					getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, valuess);

					ContentValues values4 = new ContentValues(4);
					values4.put("name", groupname);
					values4.put("chat_id", gid);
					values4.put("is_group", 1);
					values4.put("admin", app.getChatId());
					getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, values4);

					ContentValues values5 = new ContentValues(2);
					values5.put("chatid_member", app.getChatId());
					values5.put("id_group", gid);
					getContentResolver().insert(DataProvider.CONTENT_URI_GROUPMEMBERS, values5);
					Log.i("creategroup", "gid: "+gid+" admin "+app.getChatId());
					// Adds each pick on the server and writes a local member row only when the
					// server returns true. A failed add is skipped, and the result stays true.
					for(int i=0; i<resultids1.length; i++){
						String val = String.valueOf(resultids1[i]);
						boolean res = app.getServer().groupAddMember(val, gid);
						if(res){
							ContentValues values = new ContentValues(2);
							values.put("chatid_member", val);
							values.put("id_group", gid);
							getContentResolver().insert(DataProvider.CONTENT_URI_GROUPMEMBERS, values);
						} 
					}
					result = true;
				}
				return result;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// On success it opens `MainActivity`; on failure it shows a toast and stays on
				// this screen.
				if(result==true){
					Intent i2 = new Intent(activity, MainActivity.class);
					startActivity(i2);	
				} else {
					Toast.makeText(activity, getResources().getString(R.string.couldnotcreategroup), Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
	}

	private void updateGroup(){
		final CreateGroupActivity activity = this;
		AsyncTask<Void, Void, Boolean> task=new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result;
				long time= System.currentTimeMillis()/1000;
				// An empty groupId means failure, and nothing is sent or written.
				if("".equals(groupId)){
					result = false;
				} else {
					JalvimexApplication app = ((JalvimexApplication)activity.getApplication());
					String[] result2 = new String[ids.size()];

					String[] result1 = ids.toArray(result2);

					// Same add loop as `createGroup`, except that failed adds are logged.
					for(int i=0; i<result1.length; i++){
						String val = String.valueOf(result1[i]);
						boolean res = app.getServer().groupAddMember(val, groupId);
						if(!res){
							Log.i("creategroup", "Kon " + val + " niet toevoegen aan groep.");
						} else {
							ContentValues values = new ContentValues(2);
							values.put("chatid_member", val);
							values.put("id_group", groupId);
							getContentResolver().insert(DataProvider.CONTENT_URI_GROUPMEMBERS, values);
						}
					} 

					// Conversation and notify message rows are written after the member loop,
					// whatever its outcome.
					ContentValues values3 = new ContentValues(4);
					values3.put("other_id", groupId);
					values3.put("last_msg", "2:" + getResources().getString(R.string.nieuwemember));
					values3.put("last_at", time);
					values3.put("type", 0);
					getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION, values3);

					ContentValues valuess = new ContentValues(4);
					valuess.put("msg", "2:" + getResources().getString(R.string.nieuwemember));
					valuess.put("to_uid", groupId);
					valuess.put("from_uid", app.getChatId());
					valuess.put("from_member", "notify");
					valuess.put("at", time);
					getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, valuess);
					result = true;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result==true){
					Intent i2 = new Intent(activity, MainActivity.class);
					startActivity(i2);	
				} else {
					Toast.makeText(activity, getResources().getString(R.string.couldnotcreategroup), Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submitted query runs the same search as typing.
		doSearch(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(final String newText) {
		CursorAdapter c = searchView.getSuggestionsAdapter();
		Cursor cur = c.getCursor();				
		// With no suggestion cursor yet, typing starts a search. Otherwise the search is run again
		// with the new text.
		if(cur == null){
			doSearch(newText);
		} else {
			final Bundle data = new Bundle();
			data.putString("query", newText);
			getSupportLoaderManager().restartLoader(0, data, this);
		}
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		CursorLoader cl;
		// Loader 1 uses the "chat_id in (...)" text from `onSuggestionClick`, limited to non-group
		// profiles, with no selection arguments.
		if(loaderId==1){
			String selection = args.getString("query");
			selection+=" AND is_group = 0 ";
			cl = new CursorLoader(this, DataProvider.CONTENT_URI_PROFILE, null, selection, null, null);
		} else {
			// Loader 0 matches names by substring: "an" becomes "%an%". It leaves out group
			// profiles and the ids in `contactsOut`.
			String selection = "name LIKE ? AND is_group = 0 "+" AND chat_id NOT IN "+contactsOut;
			mSearchString = args.getString("query");
			String[] mSelectionArgs = { "%" + mSearchString + "%" };	
			cl = new CursorLoader(this, DataProvider.CONTENT_URI_PROFILE, null, selection, mSelectionArgs, null);
		}
		return cl;

	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Sends each cursor to the adapter that belongs to its loader id.
		if (loader.getId()==1){
			badapter.swapCursor(cursor);
		} else {
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// On reset, the matching adapter gets a null cursor so it stops holding the old data.
		if (loader.getId()==1){
			badapter.swapCursor(null);
		} else {
			adapter.swapCursor(null);
		}
	}
}
