/*
 * Shows an about screen with a rights line and the app's version name. The rights line joins a
 * string resource, the current year and one fixed character.
 */
package nl.jalvimex;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Calendar;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView tvVersion = (TextView)findViewById(R.id.Versie);
		TextView tvAllrightsreservered = (TextView)findViewById(R.id.allrightsreserverd);
		String rights=getString(R.string.allrightsreserved)+" "+Calendar.getInstance().get(Calendar.YEAR)+" "+(char) 0x00A9;
		tvAllrightsreservered.setText(rights);
		try {
		    // Looks up this app's own package. If that throws NameNotFoundException, the trace is
		    // printed and the version view keeps its layout text.
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    String version = pInfo.versionName;
		    tvVersion.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
	}
}
