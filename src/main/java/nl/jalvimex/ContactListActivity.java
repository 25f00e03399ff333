/*
 * Lists the profile rows with is_group 0 from DataProvider, sorted by name, with name and phone
 * number. A click opens ChatActivity for that profile, passing the row's _id as "profile_id" and
 * "type" as "0".
 */
package nl.jalvimex;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the stored contacts; a click opens the chat with that contact.
 */
public class ContactListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The projection has to include "_id": SimpleCursorAdapter needs that column, and its
		// value is the id that onListItemClick receives.
		Cursor c = getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
				new String[] { "_id", "name", "phonenumber" }, "is_group = ?", new String[] { "0" }, "name");
		setListAdapter(new SimpleCursorAdapter(this, R.layout.contacts_list_item, c,
				new String[] { "name", "phonenumber" }, new int[] { R.id.name, R.id.phonenumber }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ChatActivity.class);
		// id is the _id of the clicked profile row, and it is sent as a string rather than a long.
		intent.putExtra("profile_id", String.valueOf(id));
		intent.putExtra("type", "0");
		startActivity(intent);
	}
}
