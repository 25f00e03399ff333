/*
 * Holds app-wide state: account data in a private SharedPreferences file, the ServerConnection, a
 * repeating message poll and cached analytics trackers. Registration is a chain of callbacks.
 * register asks GcmUtil for a push id, onGCMRegistrationComplete passes it with the phone number
 * to ServerConnection, and onRegistrationComplete stores the returned uid and secret, builds the
 * server connection and reports back to the RegistrationActivity. Screens call startPolling and
 * stopPolling, and the Handler loop fetches messages only while polling is on and a server
 * connection exists. onCreate also starts UpdateService.
 */
package nl.jalvimex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import nl.jalvimex.gcm.GcmListener;
import nl.jalvimex.gcm.GcmUtil;

public class JalvimexApplication extends Application implements RegistrationListener , GcmListener {
	private static final String PROPERTY_ID = "UA-00000000-0";
    public static int GENERAL_TRACKER = 0;

	public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	}
	/**
	 * Holds one tracker per TrackerName, created on the first request through getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	private SharedPreferences prefs = null;
	private ServerConnection server = null;
	private GcmUtil gcmutil = null;
	/**
	 * act and phoneNumber are set by register and read later by the registration callbacks.
	 */
	private RegistrationActivity act = null;
	private String phoneNumber = null;
	/**
	 * Read by the poll runnable on every tick.
	 */
	private boolean poll = false;
	private Handler handler;
	private Runnable runnable;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Context ctx = getApplicationContext();
		// Every getter below reads this file. "UID" and "Secret" are written when registration
		// succeeds.
		this.prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE);
		
		// Initialize server class if we are registered
		if (this.isRegistered()) {
			// Without a stored registration, server stays null until onRegistrationComplete
			// creates it.
			this.server = new ServerConnection(this, prefs.getString("UID", ""), prefs.getString("Secret", ""));
		}
		
		// GCM helper class
		gcmutil = new GcmUtil(getApplicationContext());

		// Setup an asynchronous timer
		this.handler = new Handler();
		this.runnable = new Runnable() {
			@Override
			public void run() {
				// Not before registration has made the server connection
				if (poll && server != null)
					server.doRetrieveNewMessages();
	        	// Reposts itself every 10 seconds even while poll is off, so the loop keeps going
	        	// and only the fetch is skipped.
	        	handler.postDelayed(this, 10000);
			}
		};
        // Start the UpdateService
        startService(new Intent(this, UpdateService.class));
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single tracker per name.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {

	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      Tracker t;
	      if (trackerId == TrackerName.APP_TRACKER) {
	          t = analytics.newTracker(PROPERTY_ID);
	      }
	      else if (trackerId == TrackerName.GLOBAL_TRACKER) {
	          t = analytics.newTracker(R.xml.global_tracker);
	      }
	      else {
	          t = analytics.newTracker(R.xml.ecommerce_tracker);
	      }
	      mTrackers.put(trackerId, t);

	    }
	    return mTrackers.get(trackerId);
	  }	
	
	public boolean isRegistered () {
		return this.prefs.getBoolean("IsRegistered", false);
	}
	
	public boolean register (String phoneNumber, RegistrationActivity act) {
		boolean returnValue = false;
		
		// act must also implement RegistrationListener. If it does not, register returns false and
		// starts nothing.
		if (act instanceof RegistrationListener == false) {
			returnValue = false;
		}
		// Schedule the registration process.
		else {
			// Phone numbers start with the country code
			if(phoneNumber.substring(0, 2).equals("06")){
				phoneNumber = "316" + phoneNumber.substring(2);
			}
			
			// Store local variables in class so they are available in the callback
			this.act = act;
			this.phoneNumber = phoneNumber;
			
			// Returns before registration finishes; the result comes through the callbacks below.
			gcmutil.doRegister(act, this);
			returnValue = true;
		}
		
		return returnValue;
	}

	/**
	 * When the Google Cloud Messaging registration process is completed this callback
	 * will start the registration process at our own server
	 */
	@Override
	public void onGCMRegistrationComplete(boolean status, String gcmid) {
		if (status == true) {		
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("GCMID", gcmid);
			editor.commit(); 		
		} else {
			// A failed push registration still goes on to server registration, with an empty
			// gcmid.
			gcmid = "";
		}

		ServerConnection.doRegisterInBackground(phoneNumber, gcmid, this);
	}

	@Override
	public void onRegistrationComplete(boolean success, String[] uid_secret) {
		// If the registration failed, notify the caller
		if (success == false) {
			// On failure, uid_secret is passed on exactly as received.
			act.onRegistrationComplete(false, uid_secret);
		}
		// If the registration was a success we store the credentials in the preferences
		// and let the caller know that the registration is successful
		else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsRegistered", true);
			editor.putString("phonenumber", this.phoneNumber);
			// Index 0 is the uid and index 1 the secret. onCreate reads the same keys, so the next
			// start rebuilds the connection.
			editor.putString("UID", uid_secret[0]);
			editor.putString("Secret", uid_secret[1]);
			editor.commit();
			this.server = new ServerConnection(this, uid_secret[0], uid_secret[1]);
			act.onRegistrationComplete(true, null);
		}
	}
	
	public void startPolling () {
		if (this.poll == false) {
			this.poll = true;
			Log.i("JalvimexApplication", "Starting to poll");
			// Keep a single polling loop
			this.handler.removeCallbacks(runnable);
			this.handler.postDelayed(runnable, 100);
		}
	}
	
	public void stopPolling () {
		Log.i("JalvimexApplication", "Stopping polling");
		// Only clears the flag. The runnable keeps rescheduling itself but stops fetching.
		this.poll = false;
	}
	
	public ServerConnection getServer () {
		return server;
	}
	
	public String getDisplayName () {
		return prefs.getString("display_name", "");
	}
	
	public String getPhoneNumber () {
		return prefs.getString("phonenumber", "");
	}
	
	public String getEmail () {
		return prefs.getString("email", "");	
	}
	
	public String getProfilePic () {
		return prefs.getString("profilePic", "");
	}
	
	public String getGroupProfilePic () {
		return prefs.getString("groupProfilePic", "");
	}

	public String getChatId () {
		// The own chat id is the server uid, and it is "" before registration.
		return prefs.getString("UID", "");
	}

    public String getCountryCode () {
        return prefs.getString("countrycode", "");
    }

	public void setChatId (String chatId) {
		// Writes the same "UID" key that registration and onCreate use for the server connection.
		prefs.edit().putString("UID", chatId).commit();
	}
	
	public String getCurrentChat () {
		// Returns null when no current chat has been stored.
		return prefs.getString("current_chat", null);
	}
	
	public void setCurrentChat (String chatId) {
		prefs.edit().putString("current_chat", chatId).commit();
	}
	
	public boolean isNotify() {
		// Notifications default to on when the setting has never been saved.
		return prefs.getBoolean("notifications_new_message", true);
	}
	
	public String getRingtone() {
		// Falls back to the system default notification sound when no ringtone has been chosen.
		return prefs.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}
}
