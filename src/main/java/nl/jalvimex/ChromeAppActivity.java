/*
 * Shows the activity_chromeapp layout and has no logic of its own.
 */
package nl.jalvimex;

import android.app.Activity;
import android.os.Bundle;

public class ChromeAppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chromeapp);
	}
}
