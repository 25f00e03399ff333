/*
 * Registers the device with Google Cloud Messaging and reports the result to a GcmListener.
 * doRegister first checks Google Play Services, then runs registration on an AsyncTask with up to
 * five attempts and doubling waits between them. The result comes back on the main thread through
 * onPostExecute. The client, the last registration id and the activity used for dialogs and toasts
 * are instance fields, shared by every call on the same instance.
 */
package nl.jalvimex.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Random;

public class GcmUtil {

  // Number of attempts before giving up on registering
  private static final int MAX_ATTEMPTS = 5;
  // Timeout that will double with each retry
  private static final int BACKOFF_MILLI_SECONDS = 2000;
  /**
   * Adds 0 to 999 ms of jitter to the first backoff.
   */
  private static final Random random = new Random();
  private static final String TAG = "GcmUtil";

  /**
   * GCM sender ID (project number).
   */
  private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  /**
   * Set by doRegister and used by onPostExecute for the failure toast.
   */
  private Activity activity = null;

  private GoogleCloudMessaging gcm;

  /**
   * Holds the id from gcm.register after a success, and is passed to the listener even when
   * registration fails.
   */
  private String gcmid = null;
  private Context context;

  /**
   * Request code for the Play Services error dialog; its result returns to the given activity.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  public GcmUtil(Context context) {
	  this.context = context;
  }
  
  public void doRegister(Activity fromActivity, GcmListener caller) {
	  // Cleared first, so a failed registration reports an empty id rather than one from an
	  // earlier call.
	  gcmid = new String("");
  	  this.activity = fromActivity;
  	  Log.i(TAG, "Starting registering");
  	  // Check device for Play Services APK.
  	  if (checkPlayServices(fromActivity)) {
  	    gcm = GoogleCloudMessaging.getInstance(context);
  	    registerInBackground(caller);
  	  } else {
  	    Log.i(TAG, "No valid Google Play Services APK found.");
  	    // On this path the listener receives the message text in the id parameter, and no
  	    // background task starts.
  	    caller.onGCMRegistrationComplete(false, "No valid Google Play Services APK found.");
  	  }
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. If
   * it doesn't, display a dialog that allows users to download the APK from
   * the Google Play Store or enable it in the device's system settings.
   */
  private boolean checkPlayServices(Activity activity) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      // A recoverable error shows the dialog but still returns false, so this call skips
      // registration even if the user then resolves the problem.
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
          GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        Log.i(TAG, "This device is not supported.");
        return false;
      }
      return false;
    }
    return true;
  }

  private void registerInBackground(final GcmListener caller) {
      AsyncTask<Void, Void, Boolean> registrationTask = new AsyncTask<Void, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... params) {
        	boolean registered = false;
            // The first wait is 2000 to 2999 ms and doubles after each failed try, e.g. 2500,
            // 5000, 10000 and 20000 ms before attempts 2 to 5.
            long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                if (isCancelled()) {
                    return false;
                }
                Log.i(TAG,"Attempt #" + i + " to register");
                try {
                    if(gcm == null){
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // A blocking network call, which is why it runs in doInBackground and not on
                    // the main thread.
                    gcmid = gcm.register(SENDER_ID);                    
                    registered = true;
                    break;
                } catch (IOException e) { 
                  	Log.e("IOException",e.getMessage());
                    try {
                        // No sleep after the last failed attempt; the loop ends with registered
                        // still false.
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        Log.d(TAG,  "Sleeping for " + backoff + " ms before retry");
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        Log.d(TAG, "Thread interrupted: abort remaining retries!");
                        // Restores the interrupt status; the loop then continues to the next
                        // attempt without waiting.
                        Thread.currentThread().interrupt();
                    }
                    // increase backoff exponentially
                    backoff *= 2;
                }
            }
          
          if (registered) return Boolean.TRUE;
          return Boolean.FALSE;
        }
    	
    	
        @Override
        protected void onPostExecute(Boolean res) {
        	// doInBackground returns only the Boolean.TRUE or Boolean.FALSE constants, so
        	// comparing identity matches them. A cancelled task calls onCancelled, not this
        	// method.
        	if (res == Boolean.FALSE) Toast.makeText(activity, "Registration for GCM failed",
                    Toast.LENGTH_LONG).show();
        	caller.onGCMRegistrationComplete(res == Boolean.TRUE, gcmid);
        }
    };
   
    // Runs on AsyncTask's default executor, so doRegister returns before registration finishes.
    registrationTask.execute(null, null, null);
  }
}
