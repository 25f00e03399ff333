/*
 * Stores the typed country code in the ".ACCOUNT" preferences and passes the trimmed phone number
 * to JalvimexApplication.register, with this activity as the listener. The result arrives later in
 * onRegistrationComplete. Success returns RESULT_OK to the caller and closes the screen; failure
 * keeps the screen open and shows a toast with the reason.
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
 * First-start screen: the country code and the phone number under which this phone registers.
 */
public class RegistrationActivity extends Activity implements RegistrationListener, View.OnClickListener {

	private JalvimexApplication app;
	private EditText etCountryCode;
	private EditText etPhoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		app = (JalvimexApplication) getApplication();
		etCountryCode = (EditText) findViewById(R.id.countrycode);
		etPhoneNumber = (EditText) findViewById(R.id.phonenumber);
		Button btnRegister = (Button) findViewById(R.id.button_register);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String number = etPhoneNumber.getText().toString().trim();
		// Only the number is required. An empty country code is still stored, as an empty string.
		if (number.equals("")) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.fillallparts), Toast.LENGTH_SHORT).show();
			return;
		}
		// Read by JalvimexApplication.getCountryCode for the address book check
		getSharedPreferences(getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE).edit()
				.putString("countrycode", etCountryCode.getText().toString().trim()).commit();
		// There is no return value to check here. The outcome comes back through
		// onRegistrationComplete, so the screen stays open until then.
		app.register(number, this);
	}

	@Override
	public void onRegistrationComplete(boolean success, String[] uid_secret) {
		// RESULT_OK tells the screen that started this one that it can go on and log in.
		if (success) {
			setResult(RESULT_OK);
			finish();
		} else {
			// On failure, the first array element carries the error text. For example, the
			// registration test expects it to contain the HTTP status 503.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.registrationfailed) + " " + uid_secret[0], Toast.LENGTH_LONG).show();
		}
	}
}
