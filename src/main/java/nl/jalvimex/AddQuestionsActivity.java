/*
 * Lets the user type a question with three answer choices. Each one is stored as a statid_event 0
 * row through the DataProvider questions URI. Loader 0 queries those same rows and feeds a
 * SimpleCursorAdapter, whose view binder keeps a count label in step with the list. Each insert
 * restarts the loader so the list and label refresh. The number of rows currently shown also
 * supplies the next question's vraagid.
 */
package nl.jalvimex;

import android.content.ContentValues;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class AddQuestionsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{
	//Layout elements
	private JalvimexApplication app;
	private EditText etquestion;
	private EditText etchoice1;
	private EditText etchoice2;
	private EditText etchoice3;
	
	private ImageButton btn;
	
	private ListView myList;
	private SimpleCursorAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addquestions);

		myList = (ListView) findViewById(R.id.list);
		btn = (ImageButton) findViewById(R.id.button1);
		app = (JalvimexApplication) getApplication();

		
		btn.setOnClickListener(this);
		
		etquestion = (EditText) findViewById(R.id.etQuestion);
		etchoice1 = (EditText) findViewById(R.id.etChoice1);
		etchoice2 = (EditText) findViewById(R.id.etChoice2);
		etchoice3 = (EditText) findViewById(R.id.etChoice3);
		
		TextView tv = (TextView) findViewById(R.id.tvNumberofOptions);
		tv.setText("0 "+getResources().getString(R.string.questions));
		// On a fresh start, deletes the statid_event = 0 rows left from earlier, so the list and the
		// vraagid numbering start again from empty; a recreated screen (rotation) keeps them.
		if (savedInstanceState == null)
			getContentResolver().delete(DataProvider.CONTENT_URI_VRAGEN, "statid_event = 0", null);
		// Binds textvraag, ans1, ans2 and ans3 to the four text views of each item. The cursor
		// stays null until onLoadFinished delivers one.
		adapter = new SimpleCursorAdapter(this, R.layout.question_list_item, null, new String[] { "textvraag",
						"ans1", "ans2", "ans3"},
				new int[] {R.id.vraagtext, R.id.choice1, R.id.choice2, R.id.choice3 }, 0);
		// Called for every bound view. It rewrites the label from adapter.getCount(), using the
		// singular string only for exactly 1, and returns false so the adapter still sets each
		// view's text.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				int count = adapter.getCount();
				if(count==1 )
				{
					tv.setText(count +" "+getResources().getString(R.string.question));
				}
				else
				{
					tv.setText(count +" "+getResources().getString(R.string.questions));
				}
				switch (view.getId()) {
					default:
						return false;
				}
			}
		});
		myList.setAdapter(adapter);
		getSupportLoaderManager().initLoader(0, null, this);		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_extra_questions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.action_add:
				Intent intentt =  new Intent(this, ContactListActivity.class);
				startActivity(intentt);
				break;
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.button1:	
				String check0 = etquestion.getText().toString();
				String check1 = etchoice1.getText().toString();
				String check2 = etchoice2.getText().toString();
				String check3 = etchoice3.getText().toString();
				// All four fields must be non-empty. Text made only of spaces counts as filled,
				// because the check is only equals("").
				if (!(check0.equals("")) && !(check1.equals("")) && !(check2.equals("")) && !(check3.equals("")))
				{
					// The new vraagid is the number of rows the adapter holds plus one. For
					// example, two listed questions give vraagid 3, so this relies on the adapter
					// having the latest query result.
					int count = adapter.getCount();
					count=count+1;
					// The initial capacity of six matches the six values put below.
					ContentValues values2 = new ContentValues(6);
					values2.put("statid_event", 0);
					values2.put("vraagid",count);
					values2.put("textvraag",check0.toString());
					values2.put("ans1",check1.toString());
					values2.put("ans2",check2.toString());
					values2.put("ans3",check3.toString());
					getContentResolver().insert(DataProvider.CONTENT_URI_VRAGEN, values2);
					// Clears the inputs so the next question starts from empty fields.
					etquestion.setText(null);
					etchoice1.setText(null);
					etchoice2.setText(null);
					etchoice3.setText(null);
					
					// Restarting loader 0 runs the query again, so the new row appears and the
					// count label updates through the view binder.
					getSupportLoaderManager().restartLoader(0, null, this);
				} 
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.fillallparts), Toast.LENGTH_LONG).show();
				}
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects the rows still marked statid_event = 0, which are the ones this screen inserts,
		// with all columns and the default order.
		CursorLoader loader = new CursorLoader(this, DataProvider.CONTENT_URI_VRAGEN, null,
				"statid_event = 0 ", null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the cursor so the list keeps no reference to one the loader closes.
		this.adapter.swapCursor(null);

	}
}
