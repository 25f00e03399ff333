/*
 * Stand-in for the support-v13 library's ActivityCompat, which no registry serves: the served
 * support-v4 ActivityCompat already holds everything the app calls (requestPermissions).
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
	protected ActivityCompat() {
	}
}
