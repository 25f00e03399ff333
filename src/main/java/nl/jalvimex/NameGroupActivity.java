/*
 * Reuses the username layout to ask for a group name, with the hint changed to the group name
 * text. A trimmed, non-blank name is passed to CreateGroupActivity with "isupdate" set to "0". A
 * blank name only shows a toast. Otherwise this screen finishes, so pressing back from the member
 * picker does not return here.
 */
package nl.jalvimex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks the name of a new group, then lets CreateGroupActivity pick its members.
 */
public class NameGroupActivity extends Activity implements View.OnClickListener {

	private EditText etName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_username);
		etName = (EditText) findViewById(R.id.name);
		etName.setHint(R.string.groupname);
		Button btnNext = (Button) findViewById(R.id.button1);
		btnNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = etName.getText().toString().trim();
		if (name.equals("")) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.fillallparts), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, CreateGroupActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("isupdate", "0");
		startActivity(intent);
		finish();
	}
}
