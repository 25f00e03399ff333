package nl.jalvimex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import nl.jalvimex.http.HTTPRequest;
import nl.jalvimex.http.HTTPResult;
import nl.jalvimex.http.HTTPUtilities;
import nl.jalvimex.http.JSONBuilder;
import nl.jalvimex.http.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {
	
	/**
	 * Variables
	 */
		// Credentials, token and answer counters
		private String uid = null;
		private String secret = null;
		private String token = null;
		private int aantal1;
		private int aantal2;
		private int aantal3;
	 
		
		// App
		private JalvimexApplication app = null;

	/**
	 * Innitalize the server connection object
	 * 
	 * @param app
	 * @param uid
	 * @param secret
	 */
	public ServerConnection (JalvimexApplication app, String uid, String secret)
	{
		// Set credentials
		this.uid = uid;
		this.secret = secret;
		
		// Set app
		this.app = app;
	}
	
	/**
	 * Get a token belonging to this user and this secret
	 * 
	 * @return
	 */
	public boolean getToken ()
	{
		// Server url
		String serverUrlChallenge = "https://server.example/v1/getchallenge";
		String serverUrlAuth = "https://server.example/v1/auth";
		
		// Post parameters
		String params = new JSONBuilder ("UID", uid).toString();
		
		// Do post request
		try {
			// Parse result
			HTTPResult result = HTTPUtilities.doPostRequest (new HTTPRequest (serverUrlChallenge, params));

			// Check if result was ok
			if (!result.isSuccess())
			{
				Log.e ("Connection:getToken", "HTTP Error: " + result.getError());
				return false;
			}
			
			// Convert to jsonobject
			JSONObject jsonResult = new JSONObject (result.getResponse());
			String challenge = jsonResult.getString("Challenge");
			
			// Calculate hmac
			String chResponse = CryptoUtil.getHMAC(challenge, secret);
			
			// Check res
			if (chResponse == null)
			{
				Log.e ("Connection:getToken", "Cannot compute HMAC");
				return false;
			}
			
			// Post parameters
			JSONBuilder paramsAuthBuilder = new JSONBuilder();
			paramsAuthBuilder.addKeyValue("UID", uid);
			paramsAuthBuilder.addKeyValue("Response", chResponse);
			String paramsAuth = paramsAuthBuilder.toString();
									
			HTTPResult resultAuth = HTTPUtilities.doPostRequest(new HTTPRequest(serverUrlAuth, paramsAuth));
			
			// Check if result was ok
			if (!resultAuth.isSuccess())
			{
				Log.e ("Connection", "HTTP Error: " + resultAuth.getError() + ", " + resultAuth.getResponse());
				return false;
			}
			
			// Convert to jsonobject
			JSONObject jsonResultAuth = new JSONObject (resultAuth.getResponse());
			token = jsonResultAuth.getString("Token");
			return true;
			
		} catch (JSONException ex) {
			Log.e ("Connection:getToken", "JSONException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e ("Connection:getToken", "IOException: " + ex.getMessage() + " --> " + ex.toString());
		}
		return false;
	}
	
	public boolean hasToken ()
	{
		return token != null;
	}
	
	/**
	 * This will perform a new registration in the background
	 * @param phoneNumber	Phone number under which to register
	 * @param gcmid	The Google Cloud Messaging ID of this user
	 * @param listener	Application to notify of the result
	 */
	public static void doRegisterInBackground(final String phoneNumber, final String gcmid, final JalvimexApplication listener) {
        new AsyncTask<Void, Void, String[]>() {
        	/**
        	 * Register on secondary thread
        	 */
            @Override
            protected String[] doInBackground(Void... nothing) {
            	
            	// Server url
        		String serverUrl = "https://server.example/v1/register";
        		
        		// Some checking of the phone number at the local level
        		String phoneNumber1 = phoneNumber.replace(" ", "");
        		phoneNumber1 = phoneNumber1.replace("+", "");
        		phoneNumber1 = phoneNumber1.trim();
        		
        		// Post parameters
        		Map<String,String> paramMap = new HashMap<String,String>();
        		paramMap.put("PhoneNumber", phoneNumber1);
        		paramMap.put("GCMID", gcmid);
        		String params = JSONUtilities.mapToString(paramMap);
        		
        		// Resulting array
        		String ret[];        		
        		
        		// Do post request
        		try {
        			// Parse result
        			HTTPResult result = HTTPUtilities.doPostRequest(new HTTPRequest(serverUrl, params));

        			// Check if result was ok
        			if (!result.isSuccess())
        			{
        				Log.e ("doRegisterInBackground", "HTTP Error: " + result.getError());
        				ret = new String[1];
        				ret[0] = result.getError();
        				return ret;
        			}
        			
        			// Convert to jsonobject
        			JSONObject jsonResult = new JSONObject (result.getResponse());
        			ret = new String[2];
        			ret[0] = jsonResult.getString("UID");
        			ret[1] = jsonResult.getString("Secret");
        			
        			return ret;
        		} catch (IOException e) {
        			Log.e ("doRegisterInBackground", "IOException: " + e.getMessage());
        			ret = new String[1];
    				ret[0] = e.getMessage();
    				return ret;
        		} catch (JSONException e) {
        			Log.e ("doRegisterInBackground", "JSONException: " + e.getMessage());
        			ret = new String[1];
    				ret[0] = e.getMessage();
    				return ret;
				}
            }
            
            
            /**
        	 * Handle results of registration
        	 */
            @Override
            protected void onPostExecute (String[] result)
            {
            	listener.onRegistrationComplete(result.length == 2, result);
            }
            
        }.execute();
    }
	
	/**
	 * Log in on a background thread and notify the listener
	 * @param l
	 */
	public void doLogin (final LoginListener l)
	{
		new AsyncTask<Void, Void, Boolean>() {
			// Do login on another thread
        	@Override
            protected Boolean doInBackground(Void... nothing) {
            	return (getToken())?Boolean.TRUE:Boolean.FALSE;
            }
        	
        	// Alert listener of results
        	@Override
        	protected void onPostExecute (Boolean success)
        	{
        		l.onLoginComplete((success == Boolean.TRUE)?true:false);
        	}
        }.execute();
	}
	
	/**
	 * Do address book check
	 * 
	 * @param l
	 */
	public void doCheckAddressBook (final AddressBookListener l)
	{
		addToAddressBook("Team Jalvimex", "000000000000000a", "0000", false);
		new AsyncTask<Void, Void, Boolean>() {
			// Do the address book check on another thread
        	@Override
            protected Boolean doInBackground(Void... nothing) 
        	{
        		return (checkCompleteAddressBook())?Boolean.TRUE:Boolean.FALSE;
        	}
            
        	// Fire the callback
        	@Override
        	protected void onPostExecute (Boolean success)
        	{
        		l.onAddressBookComplete((success == Boolean.TRUE)?true:false);
        	}
        }.execute();
	}
	
	public boolean checkCompleteAddressBook ()
	{
		// Field names
				ArrayList<String> numbers = new ArrayList<String>();
				Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
				String _ID = ContactsContract.Contacts._ID;
				String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
				String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
				
				Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
				String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
				String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		    	
		    	// Set up basic URIs
		    	ContentResolver contentResolver = app.getContentResolver();
		    	
		    	// Run query over contacts
				Cursor cursor =	contentResolver.query(CONTENT_URI, null,null, null, null);
				Map<String, String> all = new HashMap<String, String>();
				
				// Loop trough the contacts
		    	if (cursor.getCount() > 0) 
		    	{
		    		while (cursor.moveToNext()) 
		            {
		    			// Basic attributes
		                String contact_id = cursor.getString(cursor.getColumnIndex( _ID ));
		                String contactName = cursor.getString(cursor.getColumnIndex( DISPLAY_NAME ));
		                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex( HAS_PHONE_NUMBER )));
		 
		                // Query the contacts' phone numbers
		                if (hasPhoneNumber > 0) 
		                {
		                	Cursor phoneCursor = contentResolver
									.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?",
										new String[] { contact_id }, null);
		                	
		                	// Saves phonenumbers found
		                    while (phoneCursor.moveToNext()) {
		                    	// Get phone number and filter illegal characters
		                    	String number = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
		                    	number = number.replace(" ", "");
		                    	number = number.trim();
		                    	
		                    	// Country code replaces a leading 0
		                    	String indicative = app.getCountryCode().toString();
		                    	indicative = indicative.replace("+", "");
		                    	indicative = indicative.trim();
		                    	switch(number.substring(0,1))
		                    	{
		                    	case "0":
		                    		number = number.substring(1, number.length());
		                    		number = indicative + number;
                        			break;
		                    	case "1":
				                    break;
		                    	case "+":
		                    		number = number.replace("+", "");
		                    		number = number.trim();
		                    		break;
		                    	default:
		                    		break;
		                    	}
		                    	
		                    	numbers.add(number);
		                    	all.put(number, contactName);
		                    }
		                    phoneCursor.close();
		                }
		            }
		    	}
				cursor.close();
				
                // Check in batches of at most 100 numbers
                int j = numbers.size();
                Map<String,String> result = new HashMap<String,String>();
                for (int i = 0; i < j; i += 100)
                {
                	List<String> tmp = numbers.subList(i, Math.min(i+100, j));
                	Map<String,String> partResult = checkPhoneNumbers(tmp);
                	result.putAll(partResult);
                }
                
                // Add every matched contact to the address book
            	for (String phnr : result.keySet())
            	{
            		phnr = phnr.trim();
            		String uid = result.get(phnr);
            		String name = all.get(phnr);
            		if (uid == null || name == null) {}
            		else if (uid.length() == 0 || name.length() == 0) {}
            		else addToAddressBook(name, uid, phnr, false);
            	}
            	
                return true;
	}
	
	
	/**
	 * Add this contact to the database
	 * @param name
	 * @param uid
	 * @param phonenumber
	 * @param isGroup
	 * @return
	 */
	public boolean addToAddressBook (String name, String uid, String phonenumber, boolean isGroup)
	{
		try
		{
				ContentValues values = new ContentValues(4);
	            values.put("name", name);
	            values.put("chat_id", uid);
	            values.put("phonenumber", phonenumber);
	            values.put("is_group", isGroup);
	            
	            // Insert into database
	            app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE,values);
	        	app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_FTS,values);
			return true;
		}
		catch (SQLException ex)
		{
			return false;
		}
	}
	
	/**
	 * Check whether a list of phone numbers exist in jalvimex
	 * 
	 * @param numbers
	 */
	public Map<String, String> checkPhoneNumbers (List<String> numbers)
	{
		if (!checkForToken()) return new HashMap<String, String>();
		
		// Server URL
		String serverUrl = "https://server.example/v1/check";
		
		// Post parameters
		JSONBuilder b = new JSONBuilder ();
		b.addKeyValue("Token", token);
		b.addArray("PhoneNumber", numbers);
		
		// Do the request
		try {
			// Parse result
			HTTPResult result = HTTPUtilities.doPostRequest (new HTTPRequest (serverUrl, b.toString()));
			
			// Return an empty if not success
			if (!result.isSuccess())
			{
				Log.e ("checkPhoneNumbers", "HTTP Error: " + result.getError());
				return new HashMap<String, String>();
			}
			
			// Convert to jsonobject
			JSONObject jsonResult = new JSONObject (result.getResponse());

			Map<String, String> res = new HashMap<String, String>();
			JSONObject nums = jsonResult.getJSONObject("Numbers");
			Iterator<String> it = nums.keys();
			while (it.hasNext()) {
				String key = it.next();
				res.put(key.trim(), nums.getString(key).trim());
			}
			return res;
			
		} catch (JSONException ex) {
			Log.e ("checkPhoneNumbers", "JSONException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e ("checkPhoneNumbers", "IOException: " + ex.getMessage());
		}
		return new HashMap<String, String>();
	}
	
	/**
	 * Try to retrieve new messages
	 */
	public void doRetrieveNewMessages ()
	{
		new AsyncTask<Void,Void,Boolean>() {
			// Do all of this on another thread
			
			@Override
            protected Boolean doInBackground(Void... nothing) {
            	return (retrieveMessages())?Boolean.TRUE:Boolean.FALSE;
            }
			
			@Override
			protected void onPostExecute (Boolean success)
			{
				if (success == Boolean.TRUE) {}
			}
		}.execute(null,null,null);
	}
	
	/**
	 * Check for token
	 * @return Has token (true/false)
	 */
	public boolean checkForToken ()
	{
		// Retrieve a new token if necessary
		if (token == null) getToken();
		
		// Check if not null
		return (token != null);
	}
	
	/**
	 * Retrieve messages from the server
	 */
	public boolean retrieveMessages ()
	{
		// Check for token
		if (!checkForToken()) return false;
		sendMessages();
		sendStats();
		sendAns();
		// Server URL
		String serverUrl = "https://server.example/v1/retrieve";
		
		// Post parameters
		JSONBuilder b = new JSONBuilder ();
		b.addKeyValue("Token", token);
		
		// Do the request
		try {
			// Parse result
			HTTPResult result = HTTPUtilities.doPostRequest (new HTTPRequest (serverUrl, b.toString()));
			
			// Return an empty if not success
			if (!result.isSuccess())
			{
				Log.e ("Connection:retrieveMessages", "HTTP Error: " + result.getError());
				return false;
			}
			
			// Convert to jsonobject
			JSONObject jsonResult = new JSONObject (result.getResponse());
			JSONArray nums = jsonResult.getJSONArray("Messages");
			
			// Check if there are new messages
			if (nums.length() == 0)
			{
				Log.i ("Connection:retrieveMessages", "No new messages");
			}
			else
			{
				// Store each message
				ArrayList<Integer> mids = new ArrayList<Integer>();
				if (nums.length() == 1)
				{
					JSONObject msg = nums.getJSONObject(0);
					String from = msg.getString("From");
					String to = msg.getString("To");
					String message = msg.getString("Message");
					routeMessage (msg.getString("MID"), from, to, msg.getString("Timestamp"), message);
					mids.add(msg.getInt("MID"));
				} else
				{
					// Group the messages
					boolean sendNotification = false;
					String notif = "";
					int msgs = 0;
					for (int i = 0; i < nums.length(); i ++)
					{
						// Pick mesasge
						JSONObject msg = nums.getJSONObject(i);
						String from = msg.getString("From");
						String to = msg.getString("To");
						String message = msg.getString("Message");
						
						// Process each message separately
						routeMessage (msg.getString("MID"), from, to, msg.getString("Timestamp"), message);
						
						// Only update notification if necessary
						if (!(from.equals(app.getCurrentChat()) || to.equals(app.getCurrentChat())))
						{
							sendNotification = true;
							msgs++;
							if (notif.equals(""))
								notif = message;
							else
								notif = msgs + " new messages";
						}
						
						// Add this message to the ack array
						mids.add(msg.getInt("MID"));
					}
					
					// Send notification to user
					if (sendNotification) sendNotification(notif,true);
				}
				
				// Send a "ack" to the server
				return ackMessages(mids);
			}
			return true;
			
		} catch (JSONException ex) {
			Log.e ("Connection:retrieveMessages", "JSONException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e ("Connection:retrieveMessages", "IOException: " + ex.getMessage());
		}
		return false;
	}
	
	// Send stats
	public boolean sendStats() {
		
		Cursor ress = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_STATS,new String[] {"eto", "titel", "locatie", "datevan", "datetot", "tijdvan", "tijdtot", "_id"}, "statid is null", null," eventat desc");
		int tmp_cnt = 0;
		for (ress.moveToFirst(); !ress.isAfterLast(); ress.moveToNext()) {
				String titel = "";
				String loc = "";
				String datevan = "";
				String datetot = "";
				String tijdvan = "";
				String tijdtot = "";
				
				if (ress.getString(1) != null)
					titel = ress.getString(1);
				if (ress.getString(2) != null)
					loc = ress.getString(2);
				if (ress.getString(3) != null)
					datevan = ress.getString(3);
				if (ress.getString(4) != null)
					datetot = ress.getString(4);
				if (ress.getString(5) != null)
					tijdvan = ress.getString(5);
				if (ress.getString(6) != null)
					tijdtot = ress.getString(6);
				String to = ress.getString(0);
				String msg = "" + titel + ":" + loc + ":" + datevan
						+ ":" + datetot + ":" + tijdvan + ":" + tijdtot;
				Cursor ress2 = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,new String[] {"is_group"}, "chat_id = ?", new String[] {to}, null);
				// A recipient without a profile row is sent to as a contact
				boolean group;
				if(ress2.moveToFirst() && ress2.getInt(0) == 1){
					group = true;
				}else{
					group = false;
				}
				ress2.close();
				String statid = sendMessage(to, msg, group);
				Log.i("Connection:sendStats", "Got STATID " + statid + " for stat " + msg);
				if (statid == null || statid.trim().length() == 0 || statid.trim().equals("0"))
				{
					// STATID was not fetched properly
					Log.i("Connection:sendStats", "Stat has no statid yet.. " + tmp_cnt);
				}
				else
				{
					ContentValues values = new ContentValues(1);
					values.put("statid", statid);
					Uri uri = Uri.parse("content://nl.jalvimex.provider/stats/" + ress.getString(ress.getColumnIndex("_id")));
					
					app.getApplicationContext().getContentResolver().update(uri, values, null, null);
				}
				tmp_cnt++;
		}
		ress.close();
		return (tmp_cnt != 0)?true:false;
	}
		public boolean sendMessages() {
			Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES,new String[] {"to_uid", "msg", "_id"}, "mid is null", null," at desc");
			int tmp_cnt = 0;
			for (res.moveToFirst(); !res.isAfterLast(); res.moveToNext()) {
							
					String to = res.getString(0);
					String msg = res.getString(1)+":"+app.getDisplayName()+":"+app.getPhoneNumber();
					Cursor res2 = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,new String[] {"is_group"}, "chat_id = ?", new String[] {to}, null);
					boolean group = res2.moveToFirst() && res2.getInt(0) == 1;
					res2.close();
					String mid = sendMessage(to,msg,group);
					if (mid == null || mid.trim().length() == 0 || mid.trim().equals("0"))
					{
						// MID was not fetched properly
					}
					else
					{
						ContentValues values = new ContentValues(1);
						values.put("mid", mid);
						Uri uri = Uri.parse("content://nl.jalvimex.provider/messages/" + res.getString(2));
						
						app.getApplicationContext().getContentResolver().update(uri, values, null, null);
					}
					tmp_cnt++;
			}
			res.close();
			return (tmp_cnt != 0)?true:false;
	}
	// Send answers
	public boolean sendAns() {
		
		Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS,new String[] {"ans_to", "ans", "statid_ans", "_id"}, "ansid is null and ans_to is not null", null," ans_at desc");
		int tmp_cnt = 0;
		Log.i("Connection:sendAns", "hoeveel nog te verzenden ans zijn er?: "+res.getCount());
		for (res.moveToFirst(); !res.isAfterLast(); res.moveToNext()) {
				String ans = "";
				String statid_ans = "";
				if (res.getString(res.getColumnIndex("ans")) != null)
					ans = res.getString(1);
				if (res.getString(res.getColumnIndex("statid_ans")) != null)
					statid_ans = res.getString(2);
					String to = res.getString(res.getColumnIndex("ans_to"));
				
				// Answers are sent with prefix 8
				String msg = "8:"+ans+":"+statid_ans;
				Log.i("Connection:sendAns", "to: "+to+" statid_ans: "+statid_ans+" msg: "+msg);
				String ansid = null;
				try {
					Cursor res2 = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,new String[] {"is_group"}, "chat_id = ?", new String[] {to}, null);
					res2.moveToFirst();
					
					if(res2.getCount() != 0){
							boolean group;
							if(res2.getInt(res2.getColumnIndex("is_group")) == 1){
								group = true;	
							}else{
								group = false;
							}
							ansid = sendMessage(to, msg, group);
						Log.i("Connection:sendAns", "Got ANSID - VERSTUREN "+ansid+" for msg "+msg+" group: "+group+" to "+to);
						
					}
					else{
						Log.i("Connection:sendAns", "Send ans ERROR: cursor count is 0, no group with this id");
					}
					res2.close();
					}
				catch(SQLException e) {
					Log.i("Connection:sendAns", "ERROR: ANSID - VERSTUREN ");
				}
				if (ansid == null || ansid.trim().length() == 0 || ansid.trim().equals("0"))
				{
						// ANSID was not fetched properly
				}
				else
				{
						ContentValues values = new ContentValues(1);
						values.put("ansid", ansid);
						Uri uri = Uri.parse("content://nl.jalvimex.provider/ans/" + res.getString(res.getColumnIndex("_id")));
						app.getApplicationContext().getContentResolver().update(uri, values, null, null);
				}
				tmp_cnt++;
		}
		res.close();
		return (tmp_cnt != 0)?true:false;
	}
		
	/**
	 * Send a message
	 * @param to
	 * @param msg
	 * @param group
	 * @return MID
	 */
	public String sendMessage (String to, String msg, boolean group)
	{
		// Server url
		String serverUrl = "https://server.example/v1";
		if (group)
			serverUrl += "/groupsend";
		else
			serverUrl += "/send";
		
		// Post parameters
		JSONObject b = new JSONObject();
		try {
			b.put("Token", token);
			if (group) b.put("GID", to);
			else b.put("To", to);
			
			// This is needed to send the message:
		    msg=msg.replace("%","%25");
		    msg=msg.replace("&","%26");
		    msg=msg.replace("+","%2B");
			msg=msg.replace("\"","");
			msg=msg.replace(";","%3B");
			
			b.put("Msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		// Do the request
		try {
			// Parse result
			HTTPResult result = HTTPUtilities.doPostRequest (new HTTPRequest (serverUrl, "r=" + b.toString()));

			// Check if result was ok
			if (!result.isSuccess())
			{
				Log.e ("Connection:sendMessage", "HTTP Error: " + result.getError());
				return null;
			}
			
			// Convert to jsonobject
			JSONObject jsonResult = new JSONObject (result.getResponse());
			String MID = jsonResult.getString("MID");
			
			Log.i("Connection:sendMessage", "Got MID: " + MID);
			return MID;
			
			
		} catch (JSONException ex) {
			Log.e ("Connection:sendMessage", "JSONException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e ("Connection:sendMessage", "IOException: " + ex.getMessage());
		}
		return null;
		
	}
	
	/**
	 * Send acknowledgement to server that messages with given IDs have been received
	 * @param mids
	 */
	public boolean ackMessages (List<Integer> mids)
	{
		// Check status
		if (!checkForToken()) return false;
		
		// Server URL
		String serverUrl = "https://server.example/v1/ack";
		
		// Post parameters
		JSONBuilder b = new JSONBuilder ();
		b.addKeyValue("Token", token);
		b.addIntArray("MIDS", mids);
		
		// Do the request
		try {
			// Parse result
			HTTPResult result = HTTPUtilities.doPostRequest (new HTTPRequest (serverUrl, b.toString()));

			// Check if result was ok
			if (!result.isSuccess())
			{
				Log.e ("Connection:ackMessages", "HTTP Error: " + result.getError());
				return false;
			}
			
			// Convert to jsonobject
			JSONObject jsonResult = new JSONObject (result.getResponse());
			int acked = jsonResult.getInt("Acked");
			if (acked == mids.size())
			{
				return true;
			}
			else
			{
				Log.w ("Connection:ackMessages", "Not all acked?");
				return false;
			}
			
		} catch (JSONException ex) {
			Log.e ("Connection:ackMessages", "JSONException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e ("Connection:ackMessages", "IOException: " + ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Route this message, return true if it was handled
	 */
	public boolean routeMessage (String MID, String from, String to, String timestamp, String message)
	{
		boolean ret = false;
		
		// Split prefix from post
		String prefix = message.substring(0,2);
		String post = message.substring(2);
		
		// Messaging stuff
		StringTokenizer tokens;
		String outermsg;
		String username;
		String phonenumber;
		String gid;
		
		try
		{
			switch (prefix)
			{
				case "1:":
					// Regular UID-based text message
					// Parse the message
					tokens = new StringTokenizer(post, ":");
					outermsg = tokens.nextToken();
					username = tokens.nextToken();
					tokens.nextToken();

					// Save this message
					addMessage (MID, from, to, timestamp, post);
					
					// Check if we should send a notification
					if (!(from.equals(app.getCurrentChat()) || to.equals(app.getCurrentChat())))
					{
						sendNotification(username + ": " + outermsg,true);
					}
					ret = true;
					break;
				case "2:":
					// Group text message
					// Parse the message
					tokens = new StringTokenizer(post, ":");
					outermsg = tokens.nextToken();
					username = tokens.nextToken();
					phonenumber = tokens.nextToken();
					gid = tokens.nextToken();

					// Save this message
					addGroupMessage (MID, gid, from, to, timestamp, "99:" + outermsg + ":" + username + ":" + phonenumber);
					
					// Check if we should send a notification
					if (!gid.equals(app.getCurrentChat()))
					{
						sendNotification(username + ": " + outermsg,true);
					}
					ret = true;
					break;
				case "3:":
					ret = addGroup(post, from);
					break;
				case "4:":
					ret = addGroupMember(post);
					break;
				case "5:":
					Log.e ("Connection", "Not implemented");
					break;
				case "6:":
					//Group stat message
					tokens = new StringTokenizer(post, ":");
					String titel = tokens.nextToken();
					String loc = tokens.nextToken();
					String datevan = tokens.nextToken();
					String datetot = tokens.nextToken();
					String tijdvan_uur = tokens.nextToken();
					String tijdvan_min = tokens.nextToken();
					String tijdtot_uur = tokens.nextToken();
					String tijdtot_min = tokens.nextToken();
					String tijdvan = tijdvan_uur + ":" + tijdvan_min;
					String tijdtot = tijdtot_uur + ":" + tijdtot_min;
					
					String gidstat = post.substring(post.lastIndexOf(':')+1, post.length());
					
					addGroupStat(MID, gidstat, from, to, timestamp,prefix+titel, datevan, datetot, tijdvan, tijdtot, loc);
					if (!gidstat.equals(app.getCurrentChat()))
						{ sendNotification("Stat: "+titel,true); }
					Log.i("Connection","STAT ONTVANGEN GID:"+gidstat);
					ret = true;
					break;
				case "7:":
					Log.e ("Connection", "Not implemented");
					break;
				case "8:":
					// Answer to a stat
					tokens = new StringTokenizer(post, ":");
					String ans = tokens.nextToken();
					String statid_ans = tokens.nextToken();
					String gidans = post.substring(post.lastIndexOf(':')+1, post.length());
					ret = addGroupAns(MID, gidans, from, to, timestamp, ans, statid_ans);
					break;
				default:
					Log.e ("Connection", "Not implemented");
					break;
			}
		}
		catch (NoSuchElementException ex)
		{
			Log.e("Connection:routeMessage", "NoSuchElementException: " + ex.getMessage());
		}
		return ret;
	}
	
	private boolean addGroupMember(String msg) {
		boolean ret = false;
		ContentValues values;
		try{
			JSONObject data = new JSONObject(msg);
			String gid = data.getString("GID");
			String uid = data.getString("UID");
			
			values = new ContentValues(2);
			values.put("chatid_member", uid);
			values.put("id_group", gid);
			app.getContentResolver().insert(DataProvider.CONTENT_URI_GROUPMEMBERS,values);
			ret = true;
			
		} catch(JSONException ex) {
			Log.e ("Connection:addGroupMember", "JSONException: " + ex.getMessage());
		} 
		return ret;
	}
		
	private boolean addGroup (String msg, String from)
	{
		ContentValues values, values2;
		boolean ret = false;
			try{		 
				// Parse json
				JSONObject data = new JSONObject (msg);
				String gid = data.getString("GID");
				String groupname = data.getString("Name");
				long now = System.currentTimeMillis()/1000L;
				
				// Adding conversation element
				values2 = new ContentValues(4);
				values2.put("other_id", gid);
				values2.put("last_msg", "99:"+app.getResources().getString(R.string.nieuwegroep));
				values2.put("last_at", now);
				values2.put("type", 0);
				app.getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION,values2);
					
				// Try to insert name into database
				values = new ContentValues(4);
				values.put("name", groupname);
				values.put("chat_id", gid);
				values.put("is_group", 1);
				values.put("admin", from);
				app.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE,values);
					
				
				// Get members
				JSONArray nums = data.getJSONArray("Members");
				int len = nums.length();
				for (int i = 0; i < len; i ++)
				{
					//adding other group members
					String val = nums.getString(i).trim();
					values = new ContentValues(2);
					values.put("chatid_member", val);
					values.put("id_group", gid);
					app.getContentResolver().insert(DataProvider.CONTENT_URI_GROUPMEMBERS,values);
				}
								
				
				ret = true;
 				
			} catch(JSONException ex) {
				Log.e ("Connection:addGroup", "JSONException: " + ex.getMessage());
			} 
		return ret;
	}

	/**
	 * Add this message to the database
	 * @param MID
	 * @param from
	 * @param to
	 * @param timestamp
	 * @param message
	 * @return true if the message was stored
	 */
	public boolean addMessage (String MID, String from, String to, String timestamp, String message)
	{
		ContentValues values;
		// Add message to database
		try {
			// Adding message
			values = new ContentValues(5);
		
			values.put("mid", MID);
			values.put("from_uid", from);
			values.put("to_uid", to);
			values.put("at", timestamp);
			values.put("msg", message);
			app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES,values);
			
			// Adding conversation element
			ContentValues values2 = new ContentValues(4);
			values2.put("other_id", from);
			values2.put("last_msg", message);
			values2.put("last_at", timestamp);
			app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION,values2);
		} catch (SQLException ex) {
			Log.e ("Connection:addMessage", "SQLException: " + ex.getMessage());
			return false;
		}
		return true;
	}
	public boolean addGroupMessage (String MID, String from, String from_member, String to, String timestamp, String message)
	{
		ContentValues values;
		// Add message to database
		try {
			// Adding message
			values = new ContentValues(5);
		
			values.put("mid", MID);
			values.put("from_uid", from);
			values.put("from_member", from_member);
			values.put("to_uid", to);
			values.put("at", timestamp);
			values.put("msg", message);
			app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES,values);
			
			// Adding conversation element
			ContentValues values2 = new ContentValues(4);
			values2.put("other_id", from);
			values2.put("last_msg", message);
			values2.put("last_at", timestamp);
			app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION,values2);

		} catch (SQLException ex) {
			Log.e ("Connection:addMessage", "SQLException: " + ex.getMessage());
			return false;
		}
		return true;
	}
	/**
	 * Add this answer to the database and update the answer counts of the stat
	 * @param MID
	 * @param from
	 * @param from_member
	 * @param to
	 * @param timestamp
	 * @param ans
	 * @param statid_ans
	 * @return true
	 */
	public boolean addGroupAns (String MID, String from, String from_member, String to, String timestamp, String ans, String statid_ans)
	{
		// Look up an earlier answer of this member to this stat
		Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_ANS, new String[] {"ansid","ans","ans_van","statid_ans"}, "statid_ans = ? and ans_van = ?",new String[]{statid_ans,from_member}, null);
		String ans_huidig_tmp ="";
		if(c.moveToFirst()){
			c.getString(c.getColumnIndex("ansid"));
			c.getString(c.getColumnIndex("statid_ans"));
			ans_huidig_tmp = c.getString(c.getColumnIndex("ans"));
			c.getString(c.getColumnIndex("ans_van"));
		}
		c.close();
		
		// Current answer counts of the stat
		Cursor c2 = app.getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[] {"ans1event","ans2event","ans3event"}, "statid = ?", new String[]{statid_ans}, null);
		if(c2.moveToFirst()){
			aantal1 = c2.getInt(c2.getColumnIndex("ans1event"));
			aantal2 = c2.getInt(c2.getColumnIndex("ans2event"));
			aantal3 = c2.getInt(c2.getColumnIndex("ans3event"));
		}
		c2.close();
		
		if((ans_huidig_tmp.equals(""))){
			//if ans NOT EXIST IN SQL ANS yet -> insert it.
			Log.i("server", "ans_huidig is leeg dus insert doen in ANS tabel");
					ContentValues values=new ContentValues(3);
					values.put("ans", ans);
					values.put("statid_ans", statid_ans);
					values.put("ans_van",from_member);
					app.getContentResolver().insert(DataProvider.CONTENT_URI_ANS,values);
			switch(ans){
			case"1":
				ContentValues valuesss =new ContentValues(1);
				valuesss.put("ans1event", String.valueOf(aantal1+1));	
				app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, valuesss, "statid = ?", new String[] {statid_ans});
			break;
			case "2":
				ContentValues valuesss2 =new ContentValues(1);
				valuesss2.put("ans2event", String.valueOf(aantal2+1));	
				app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, valuesss2, "statid = ?", new String[] {statid_ans});
			break;
			case "3":
				ContentValues valuesss3 =new ContentValues(1);
				valuesss3.put("ans3event", String.valueOf(aantal3+1));	
				app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, valuesss3, "statid = ?", new String[] {statid_ans});
			break;	
				}
		}
		else{
		
		// Move the vote from the earlier answer to the new one
		switch(ans_huidig_tmp){
		case "1":
			if(ans.equals("2")){
					ContentValues values=new ContentValues(2);
					values.put("ans2event", String.valueOf(aantal2+1));
					values.put("ans1event", String.valueOf(aantal1-1));
					app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values, "statid = ?", new String[] {statid_ans});
					ContentValues valuess12 =new ContentValues(1);
					valuess12.put("ans", String.valueOf(2));	
					app.getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess12, "statid_ans = ? and ans_van = ?", new String[] {statid_ans,from_member});
				}
				else if (ans.equals("3")){
					ContentValues values=new ContentValues(2);
					values.put("ans3event", String.valueOf(aantal3+1));
					values.put("ans1event", String.valueOf(aantal1-1));
					app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values, "statid = ?", new String[] {statid_ans});
					ContentValues valuess13 =new ContentValues(1);
					valuess13.put("ans", String.valueOf(3));	
					app.getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess13, "statid_ans = ? and ans_van = ?", new String[] {statid_ans,from_member});
			}
			break;
		case "2":
			if(ans.equals("1")){
					ContentValues values=new ContentValues(2);
					values.put("ans1event", String.valueOf(aantal1+1));
					values.put("ans2event", String.valueOf(aantal2-1));
					app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values, "statid = ?", new String[] {statid_ans});
					ContentValues valuess21 =new ContentValues(1);
					valuess21.put("ans", String.valueOf(1));	
					app.getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess21, "statid_ans = ? and ans_van = ?", new String[] {statid_ans,from_member});
				}
				else if (ans.equals("3")){
					ContentValues values=new ContentValues(2);
					values.put("ans3event", String.valueOf(aantal3+1));
					values.put("ans2event", String.valueOf(aantal2-1));
					app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values, "statid = ?", new String[] {statid_ans});
					ContentValues valuess23 =new ContentValues(1);
					valuess23.put("ans", String.valueOf(3));	
					app.getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess23, "statid_ans = ? and ans_van = ?", new String[] {statid_ans,from_member});
			}	
			break;
		case "3":
			if(ans.equals("1")){
					ContentValues values=new ContentValues(2);
					values.put("ans1event", String.valueOf(aantal1+1));
					values.put("ans3event", String.valueOf(aantal3-1));
					app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values, "statid = ?", new String[] {statid_ans});
					ContentValues valuess31 =new ContentValues(1);
					valuess31.put("ans", String.valueOf(1));	
					app.getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess31, "statid_ans = ? and ans_van = ?", new String[] {statid_ans,from_member});
				}
				else if (ans.equals("2")){
					ContentValues values=new ContentValues(2);
					values.put("ans3event", String.valueOf(aantal3-1));
					values.put("ans2event", String.valueOf(aantal2+1));
					app.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values, "statid = ?", new String[] {statid_ans});	
					ContentValues valuess32 =new ContentValues(1);
					valuess32.put("ans", String.valueOf(2));	
					app.getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess32, "statid_ans = ? and ans_van = ?", new String[] {statid_ans,from_member});
				}	
			break;
		}	
	}
		
		return true;
	}
	
	/**
	 * Add this STAT to the database
	 * @param MID
	 * @param from
	 * @param from_member
	 * @param to
	 * @param timestamp
	 * @param titel
	 * @param datevan
	 * @param datetot
	 * @param tijdvan
	 * @param tijdtot
	 * @param loc
	 * @return
	 */
	public boolean addGroupStat (String MID, String from, String from_member, String to, String timestamp, String titel, String datevan, String datetot, String tijdvan, String tijdtot, String loc)
	{
		if (MID != null)
		{
			try {
					// Adding STAT MESSAGE
					ContentValues values = new ContentValues(11);
					
					values.put("statid", MID);
					values.put("efrom", from);
					values.put("titel", titel);
					values.put("efrom_member", from_member);
					values.put("eto", to);
					values.put("datevan", datevan);
					values.put("datetot", datetot);
					values.put("tijdvan", tijdvan);
					values.put("tijdtot", tijdtot);
					values.put("locatie", loc);
					values.put("eventat", timestamp);
					values.put("stattype", "1");
					app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_STATS,values);
					
					// Adding conversation element
					ContentValues values2 = new ContentValues(4);
					values2.put("other_id", from);
					values2.put("last_msg", "99:"+app.getResources().getString(R.string.nieuwestat));
					values2.put("last_at", timestamp);
					values2.put("type", 1);
					app.getApplicationContext().getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION,values2);
			} 	
			catch (SQLException ex) 
			{
				Log.e ("Connection:addMessage", "SQLException: " + ex.getMessage());
				return false;
			}
			return true;
	}else return true;
	}
	/**
	 * Send a notification
	 * @param text
	 */
	private void sendNotification (String text, boolean launchApp)
	{
		// Only when new-message notifications are on in the settings
		if (!app.isNotify()) return;
		// Send a notification
		Context ctx = app.getBaseContext();
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder mBuilder = new Notification.Builder(ctx)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text.replace("%3A", ":"));

		// Check if ringtone is configured
		if (!TextUtils.isEmpty(app.getRingtone()))
		{
			mBuilder.setSound(Uri.parse(app.getRingtone()));
		}
		
		// Only launch if necessary
		if(launchApp) {
			// Launch the app
			Intent intent = new Intent(ctx, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pi);
		}
		
		// Send to notificationmanager
		mNotificationManager.notify(1,mBuilder.getNotification());
	}
	
	/**
	 * Make a new group
	 * @param groupname The name of the group
	 * @return GID of the new group
	 */
	public String groupCreate (String groupname)
	{
		// Server URL
		String serverUrl = "https://server.example/v1/groupcreate";
		
		// Post parameters
		JSONBuilder b = new JSONBuilder ();
		b.addKeyValue("Token", token);
		b.addKeyValue("Name", groupname);
		
		// Do the request
		try {
			// Parse result
			HTTPResult result = HTTPUtilities.doPostRequest (new HTTPRequest (serverUrl, b.toString()));

			// Check if result was ok
			if (!result.isSuccess())
			{
				Log.e ("Connection:groupCreate", "HTTP Error: " + result.getError());
				return "";
			}
			
			// Convert to jsonobject
			JSONObject jsonResult = new JSONObject (result.getResponse());
			return jsonResult.getString("GID");
			
			
		} catch (JSONException ex) {
			Log.e ("Connection:groupCreate", "JSONException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e ("Connection:groupCreate", "IOException: " + ex.getMessage());
		}
		return "";
	}
	
	/**
	 * Add a group member
	 * @param uid The UID to add to the group
	 * @param gid The group to add the user to
	 * @return True if this user was added to the group, false if not
	 */
	public boolean groupAddMember (String uid, String gid)
	{
		// Server URL
		String serverUrl = "https://server.example/v1/groupaddmember";
		
		// Post parameters
		JSONBuilder b = new JSONBuilder ();
		b.addKeyValue("Token", token);
		b.addKeyValue("GID", gid);
		b.addKeyValue("UID", uid);
		
		// Do the request
		try {
			// Parse result
			HTTPResult result = HTTPUtilities.doPostRequest (new HTTPRequest (serverUrl, b.toString()));

			// Check if result was ok
			if (!result.isSuccess())
			{
				Log.e ("Connection:groupAddMember", "HTTP Error: " + result.getError());
				return false;
			}
			
			return true;
			
		} catch (IOException ex) {
			Log.e ("Connection:groupAddMember", "IOException: " + ex.getMessage());
		}
		return false;
	}
}
