/*
 * Asks for a display name using the same layout as the group name screen. A trimmed, non-blank
 * name is stored under "display_name" in the ".ACCOUNT" preferences before the screen returns
 * RESULT_OK; a blank name only shows a toast and leaves the screen open.
 */
package nl.jalvimex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks the display name that is sent along with each message.
 */
public class UsernameActivity extends Activity implements View.OnClickListener {

	private EditText etName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_username);
		etName = (EditText) findViewById(R.id.name);
		Button btnOk = (Button) findViewById(R.id.button1);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = etName.getText().toString().trim();
		if (name.equals("")) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.fillallparts), Toast.LENGTH_SHORT).show();
			return;
		}
		// Read by JalvimexApplication.getDisplayName
		getSharedPreferences(getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE).edit()
				.putString("display_name", name).commit();
		// Only a saved name ends with RESULT_OK. Leaving by back gives the default
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
}
