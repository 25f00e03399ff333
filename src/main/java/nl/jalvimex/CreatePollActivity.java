/*
 * Collects a poll question and three answer choices. `onCreate` deletes rows stored under
 * statid_event 0; the add menu item stores the four texts as one row under that same key and shows
 * a toast. All state lives in the four text fields until that insert.
 */
package nl.jalvimex;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

public class CreatePollActivity extends FragmentActivity {

	private JalvimexApplication app;
	private EditText etquestion;
	private EditText etchoice1;
	private EditText etchoice2;
	private EditText etchoice3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_poll);
		app = (JalvimexApplication) getApplication();
		
		ActionBar ab = getActionBar();
		ab.setLogo(getResources().getDrawable(R.drawable.ic_action_help));

		etquestion=(EditText)findViewById(R.id.etQuestion);
		etchoice1=(EditText)findViewById(R.id.etChoice1);
		etchoice2=(EditText)findViewById(R.id.etChoice2);
		etchoice3=(EditText)findViewById(R.id.etChoice3);

		// Clears rows left under statid_event 0, the key the insert below uses, so each visit
		// starts with no stored draft.
		getContentResolver().delete(DataProvider.CONTENT_URI_VRAGEN, "statid_event = 0", null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_extra_questions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_add: 
			String check0 = etquestion.getText().toString();
			String check1 = etchoice1.getText().toString();
			String check2 = etchoice2.getText().toString();
			String check3 = etchoice3.getText().toString();			
			// All four fields must be non-empty; if any is empty, the `fillallparts` toast is
			// shown and nothing is stored.
			if (!check0.equals("") && !check1.equals("") && !check2.equals("") && !check3.equals("")) {
				ContentValues values2 = new ContentValues(6);
				values2.put("statid_event", 0);
				values2.put("textvraag", check0.toString());
				values2.put("ans1", check1.toString());
				values2.put("ans2", check2.toString());
				values2.put("ans3", check3.toString());
				getContentResolver().insert(DataProvider.CONTENT_URI_VRAGEN, values2);
				new Intent(this,ContactListActivity.class);
				Toast.makeText(getApplicationContext(), "Nog niet functioneel..", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.fillallparts), Toast.LENGTH_SHORT).show();
			}

			break;
		default:
			break;
		}
		// Returns true for every item, including unknown ones, so the menu event is always
		// consumed here.
		return true;	
	}
}
