package nl.jalvimex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Display name and new-message notifications, kept in the ".ACCOUNT" preferences that
 * JalvimexApplication reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(getPackageName() + ".ACCOUNT");
		addPreferencesFromResource(R.xml.preferences);
	}
}
