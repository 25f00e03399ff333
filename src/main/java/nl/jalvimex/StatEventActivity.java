/*
 * Shows one poll-style stat with three answer buttons and lets the current user pick or change an
 * answer. onCreate loads the stat row by the "statid" extra, resolves the sender's name, fills the
 * header and wires the buttons and a loader-backed list. Each answer button writes to two tables:
 * a row in the answers table and the userkeuze column of the stat row. update() then re-reads both
 * to redraw counts, percentages and button colors. update() is called from onCreate, onResume and
 * every button click, so the screen always reflects the stored state rather than the click itself.
 */
package nl.jalvimex;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class StatEventActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Chat id of the member who sent the stat (column efrom_member), used to look up the display
	 * name shown as sender.
	 */
	private String vanuser;
	private String to;
	private String locatie;
	private String titel;
	/**
	 * Row id of the stat in the stats table; the answer buttons re-read the stat by this id, and
	 * the details button passes it on as "vraagId".
	 */
	private String _id;
	private String profileChatId;
	private String vandatum;
	private String totdatum;
	private String vantijd;
	private String tottijd;
	private String vannaam;
	private String tonaam;
	/**
	 * Chat the stat came from (efrom); after onCreate it is the chat that this user's answers are
	 * addressed to (ans_to).
	 */
	private String fromgroup;
	/**
	 * Stat id from the launching intent; it keys the stat row, the answer rows (statid_ans) and
	 * the list loader (statid_event).
	 */
	private String statid;
	private JalvimexApplication app;
	private TextView tvtotal1;
	private TextView tvtotal2;
	private TextView tvtotal3;
	private String total1;
	private String total2;
	private String total3;
	/**
	 * The user's stored choice when onCreate ran: "1", "2", "3" or null when not yet answered.
	 */
	private String keuze;
	/**
	 * Adapter for the list under the stat; it has no cursor until loader 0 delivers one.
	 */
	private CustomAdapter badapter;
	private Button btn1;
	private Button btn2;
	private Button btn3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statevent);
		
		app = (JalvimexApplication)getApplication();
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutStat);
		LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll3);
		LinearLayout ll5 = (LinearLayout) findViewById(R.id.ll5);
		TableRow tr = (TableRow) findViewById(R.id.tableRow2);
		TableRow tr4 = (TableRow) findViewById(R.id.tableRow4);
		ll.setBackgroundColor(Color.WHITE);
		ll3.setBackgroundColor(Color.WHITE);
		ll5.setBackgroundColor(Color.WHITE);
		tr.setBackgroundColor(Color.WHITE);
		tr4.setBackgroundColor(Color.WHITE);
		
		ActionBar ab = getActionBar();
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#058ab6")));
		ab.setTitle("");
		
		// If the intent has no "statid" extra, statid is null and the queries below find no stat
		// row.
		statid = getIntent().getStringExtra("statid");
		profileChatId = getIntent().getStringExtra("profileChatId");
		
		// When no stat row matches, every field read below stays null.
		Cursor c = this.getContentResolver().query(DataProvider.CONTENT_URI_STATS, null, "statid = ?", new String[] {statid}, null);
		if (c.moveToFirst()) {
	    	_id = c.getString(c.getColumnIndex("_id"));
	    	titel = c.getString(c.getColumnIndex("titel"));
	    	fromgroup = c.getString(c.getColumnIndex("efrom"));
	    	vanuser = c.getString(c.getColumnIndex("efrom_member"));
	    	to  = c.getString(c.getColumnIndex("eto"));
	    	locatie = c.getString(c.getColumnIndex("locatie"));
	    	vandatum = c.getString(c.getColumnIndex("datevan"));
	    	totdatum = c.getString(c.getColumnIndex("datetot"));
	    	vantijd = c.getString(c.getColumnIndex("tijdvan"));
	    	tottijd = c.getString(c.getColumnIndex("tijdtot"));
	    	keuze = c.getString(c.getColumnIndex("userkeuze"));
		}
		// A stat of my own has my chat id as efrom: its answers go to the chat it was sent to
		if(app.getChatId().equals(fromgroup)) fromgroup = to;
		
		// The name comes from the profiles table by chat id; " ?" is shown when the sender is
		// unknown or has no profile row.
		if(vanuser != null) {
			Cursor cursor = this.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] {"_id" , "name"}, "chat_id = ?", new String[] {vanuser}, null);
			if (cursor.moveToFirst()) {
		    	vannaam = cursor.getString(cursor.getColumnIndex("name"));
			} else {
				vannaam = " ?";
			}
			cursor.close();
		} else {
			vannaam = " ?";
		}
		c.close();
		
	// When the sender is this user, the name is replaced by the localized string for "me".
	if (app.getChatId().equals(vanuser)){
		this.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] {"_id" , "name"}, "chat_id = ?", new String[] {vanuser}, null).close();
		vannaam = getResources().getString(R.string.mij);		
	}
		
		TextView tvtitel = (TextView) findViewById(R.id.textTitel);
		TextView tvvanuser = (TextView) findViewById(R.id.textVanUser);
		TextView tvlocatie = (TextView) findViewById(R.id.textWhere);		
		TextView tvdatevan = (TextView) findViewById(R.id.textWhenDate);
		TextView tvdatetot = (TextView) findViewById(R.id.textWhenDateTot);
		TextView tvtijdvan = (TextView) findViewById(R.id.textWhenTime);
		TextView tvtijdtot = (TextView) findViewById(R.id.textWhenTimeTot);
		
		tvtotal1 = (TextView)findViewById(R.id.ans1Total);
		tvtotal2 = (TextView)findViewById(R.id.ans2Total);
		tvtotal3 = (TextView)findViewById(R.id.ans3Total);
	 
		int count1 = 0;
		int count2 = 0;
		int count3 = 0;
		
		// Each of the three queries counts the answer rows for this stat with one answer value;
		// only getCount is used, not the returned columns.
		Cursor res = this.app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS,new String[] {"ans","statid_ans","ans_van"},"statid_ans = ? AND ans= 1", new String[] {statid},null);
         count1 = res.getCount();
         res.close();
   
        Cursor res2 = this.app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS,new String[] {"ans","statid_ans","ans_van"},"statid_ans = ? AND ans= 2", new String[] {statid},null);
         count2 = res2.getCount();
         res2.close();
        
        Cursor res3= this.app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS,new String[] {"ans","statid_ans","ans_van"},"statid_ans = ? AND ans= 3", new String[] {statid},null);
        count3 = res3.getCount();
        res3.close();
        
        // Example: counts 3, 1 and 0 give totaal 4 and percentages 75, 25 and 0.
        int totaal = count1 + count2 + count3;
        Double p1 = (((double)count1/(double)totaal) * 100);
		Double p2 = (((double)count2/(double)totaal) * 100);
		Double p3 = (((double)count3/(double)totaal) * 100);
        
        // no answers yet gives 0/0
        if(Double.isNaN(p1)) {p1 = (double) 0;};
        if(Double.isNaN(p2)) {p2 = (double) 0;};
        if(Double.isNaN(p3)) {p3 = (double) 0;};
        
		// "%.0f" rounds to whole numbers, so the shown percentages need not add to 100: counts 1,
		// 1, 1 show 33% each.
		String perc1 = String.format("%.0f", p1);
		String perc2 = String.format("%.0f", p2);
		String perc3 = String.format("%.0f", p3);
	
		tvtotal1.setText(String.valueOf(count1) + "(" + perc1 +"%)");
		tvtotal2.setText(String.valueOf(count2) + "(" + perc2 +"%)");
		tvtotal3.setText(String.valueOf(count3) + "(" + perc3 +"%)");
		
		Button btndetails = (Button) findViewById(R.id.buttonDetails);
		btn1 = (Button) findViewById(R.id.keuzeknop1);
		btn2 = (Button) findViewById(R.id.keuzeknop2);
		btn3 = (Button) findViewById(R.id.keuzeknop3);
		
		// show the part of the title after ':' if there is one
		StringTokenizer st = new StringTokenizer(titel,":");
		// titel must contain at least one character other than ':', or the first nextToken call
		// throws NoSuchElementException.
		String token1 = null;
		String token2= null;
		
		if(st != null) {
		token1 = st.nextToken();
		}
		
		if(st.hasMoreTokens()) {
		token2 = st.nextToken();
		}
		
		// Example: "Group:Lunch%3A noon" splits into "Group" and "Lunch%3A noon", and "Lunch:
		// noon" is shown. With "a:b:c" only "b" is shown.
		if(token2 == null) {
			tvtitel.setText((token1.replace("%3A", ":")));
		} else {
			tvtitel.setText((token2.replace("%3A", ":")));	
		}
		
		tvvanuser.setText(getResources().getString(R.string.vanuser) + " " +vannaam);
		tvlocatie.setText(locatie.replace("%3A", ":"));
		tvdatetot.setText(totdatum);
		tvtijdvan.setText(vantijd + " - ");
		tvtijdtot.setText(tottijd );
		
		//get datum
		String dag = vandatum.substring(8, Math.min(vandatum.length(), vandatum.length()));
		// vandatum is read as yyyy-MM-dd: the day above is everything from index 8, the month is
		// indices 5 to 6 and the year indices 0 to 3. They are shown reordered as dd-MM-yyyy.
		String maand = vandatum.substring(5, Math.min(vandatum.length(), 7));
		String jaar = vandatum.substring(0, Math.min(vandatum.length(), 4));
			
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date strDate = null;
		
		// If vandatum does not parse, strDate stays null and formatting the weekday below throws,
		// so a parseable date is a precondition.
		try {
			strDate = sdf.parse(vandatum);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// "EEEE" gives the full weekday name in the default locale. Only its first two characters
		// are kept, upper-cased below, giving a line like "MO dd-MM-yyyy" in English.
		SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE");
		String dayOfTheWeek = sdf1.format(strDate);
		String dagvweek = dayOfTheWeek.substring(0, Math.min(vandatum.length(), 2));
				
		tvdatevan.setText(dagvweek.toUpperCase() + " " + dag + "-" + maand + "-" + jaar);
		
		// Draws the current counts and button colors from the database right after the views are
		// found.
		update();
		
		// Opens GroupDetailActivity for this stat; without a statid only a short toast is shown.
		btndetails.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
		   
	    if(statid != null) {
					Intent intent = new Intent(getApplicationContext(), GroupDetailActivity.class);
					intent.putExtra("vraagId", _id);
					intent.putExtra("statid", statid);
					intent.putExtra("profileChatId", profileChatId);
					
					startActivity(intent);
	    } else {
			Toast.makeText(app, "Stat is not send yet..", Toast.LENGTH_SHORT).show();	
	    }
		 }
		});
		
	// Initial coloring from the choice read in onCreate: the chosen button gets the #FF7722
	// background and white text, the other two white with black text. update() later repaints them
	// the same way from a fresh read.
	if(keuze == null) {
		btn1.setBackgroundColor(Color.WHITE);
		btn2.setBackgroundColor(Color.WHITE);
		btn3.setBackgroundColor(Color.WHITE);
		
		btn1.setTextColor(Color.BLACK);
		btn2.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.BLACK);
		}else {
		
	if(keuze.equals("1")) {
		btn1.setBackgroundColor(Color.parseColor("#ff33B5E5"));
		btn1.setBackgroundColor(Color.parseColor("#FF7722"));
		btn2.setBackgroundColor(Color.WHITE);
		btn3.setBackgroundColor(Color.WHITE);
		
		btn1.setTextColor(Color.WHITE);
		btn2.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.BLACK);
			
		} else if(keuze.equals("2")) {
		btn1.setBackgroundColor(Color.WHITE);
		btn2.setBackgroundColor(Color.parseColor("#ff33B5E5"));
		btn2.setBackgroundColor(Color.parseColor("#FF7722"));
		btn3.setBackgroundColor(Color.WHITE);
		
		btn1.setTextColor(Color.BLACK);
		btn2.setTextColor(Color.WHITE);
		btn3.setTextColor(Color.BLACK);
			
		} else if(keuze.equals("3")) {
		btn1.setBackgroundColor(Color.WHITE);
		btn2.setBackgroundColor(Color.WHITE);
		btn3.setBackgroundColor(Color.parseColor("#ff33B5E5"));
		btn3.setBackgroundColor(Color.parseColor("#FF7722"));

		btn1.setTextColor(Color.BLACK);
		btn2.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.WHITE);		
		}
	}
	
		// Answer 1. The click handlers for 2 and 3 follow the same steps with their own value.
		btn1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
	// The stat is re-read by _id so that the choice and statid are current at click time; the
	// locals shadow the fields of the same names.
	Cursor c = StatEventActivity.this.getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[] {"_id","statid","userkeuze"}, "_id = ?", new String[] {_id}, null);
				
				String keuze = null;
				String statid = null;
				
				// Sends an analytics event with action "ans", filed under the user's display name.
				Tracker t = ((JalvimexApplication) getApplicationContext()).getTracker(JalvimexApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
				.setCategory(app.getDisplayName().toString())
				.setAction("ans")
				.build());
				
				if (c.moveToFirst()) {
					keuze = c.getString(c.getColumnIndex("userkeuze"));
					statid = c.getString(c.getColumnIndex("statid"));
				}
				c.close();
				// No stored choice means this user has no answer row yet, so one is inserted;
				// otherwise the existing row is changed.
				if (keuze == null) {
					// A stat without a statid has no server id, so no answer can be stored and
					// only a toast is shown.
					if(statid != null) {						
					
			try{
		    	// ans_from and ans_van both hold this user's chat id. The change branches find
		    	// this user's row by statid_ans and ans_van. ans_to is fromgroup (see onCreate).
		    	ContentValues values = new ContentValues(5);
		    	values.put("ans", String.valueOf(1));
		    	values.put("ans_to", fromgroup);
		    	values.put("ans_from", app.getChatId());
		    	values.put("statid_ans", statid);
		    	values.put("ans_van", app.getChatId());
		    	// If the insert throws SQLException, the userkeuze update is skipped too, leaving
		    	// the stat unanswered and the button state unchanged.
		    	getContentResolver().insert(DataProvider.CONTENT_URI_ANS, values);
		    	
		    	ContentValues values3 = new ContentValues(1);
		    	values3.put("userkeuze", String.valueOf(1));
		    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values3, "statid = ?", new String[] {statid});
		    	}
				
				catch(SQLException e){
				}
			
			app.getServer().doRetrieveNewMessages();			
		    update();
				} else {
					Toast.makeText(app, getResources().getString(R.string.statisnotsend), Toast.LENGTH_LONG).show();
				}
		} else 	
		{
				// Clicking the answer already stored matches no case, so nothing is written and
				// only the refresh below runs.
				switch (keuze) {
				case "2" : 
				{
					try {
					ContentValues values = new ContentValues(2);
			    	values.put("ans", String.valueOf(1));
			    	// Changing an answer rewrites this user's row in place and clears its ansid,
			    	// instead of adding a second row; the counts therefore move one vote between
			    	// answers.
			    	values.putNull("ansid");
			    	getContentResolver().update(DataProvider.CONTENT_URI_ANS, values, "statid_ans = ? and ans_van = ?", new String[] {statid,app.getChatId()});
			    	
			    	ContentValues values2 = new ContentValues(1);
			    	values2.put("userkeuze", String.valueOf(1));
			    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values2, "statid = ?", new String[] {statid});
				}
					catch(SQLException e){
					}
				break;
				}
					
	case "3" : 
						try {
						ContentValues values = new ContentValues(1);
		    	values.put("ans", String.valueOf(1));
		    	values.putNull("ansid");
		    	getContentResolver().update(DataProvider.CONTENT_URI_ANS, values, "statid_ans = ? and ans_van = ?", new String[] {statid,app.getChatId()});
		    	
		    	ContentValues values3 = new ContentValues(1);
		    	values3.put("userkeuze", String.valueOf(1));
		    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values3, "statid = ?", new String[] {statid});
					}catch(SQLException e){
					}
				break;
				}
				}
		// Reached after either branch: it asks the server for new messages and redraws from the
		// database.
		app.getServer().doRetrieveNewMessages();
		update();
			}
		});
		
		// Answer 2, with the same insert-or-change steps as answer 1.
		btn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
	Cursor c = StatEventActivity.this.getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[] {"_id","statid","userkeuze"}, "_id = ?", new String[] {_id}, null);
				
				String keuze = null;
				String statid = null;
				
				Tracker t = ((JalvimexApplication) getApplicationContext()).getTracker(JalvimexApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
				.setCategory(app.getDisplayName().toString())
				.setAction("ans")
				.build());
					
				if (c.moveToFirst()) {
					keuze = c.getString(c.getColumnIndex("userkeuze"));
					statid = c.getString(c.getColumnIndex("statid"));
				}
				c.close();
				if (keuze == null) {
					if(statid != null) {
			try{
		    	ContentValues values = new ContentValues(5);
		    	values.put("ans", String.valueOf(2));
		    	values.put("ans_to", fromgroup);
		    	values.put("ans_from", app.getChatId());
		    	values.put("statid_ans", statid);
		    	values.put("ans_van", app.getChatId());
		    	getContentResolver().insert(DataProvider.CONTENT_URI_ANS, values);
		    	
		    	ContentValues values3 = new ContentValues(1);
		    	values3.put("userkeuze", String.valueOf(2));
		    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values3, "statid = ?", new String[] {statid});
		    	}
				
				catch(SQLException e){
				}
			
			app.getServer().doRetrieveNewMessages();			
		    update();
				} else {
					Toast.makeText(app, getResources().getString(R.string.statisnotsend), Toast.LENGTH_LONG).show();
				}
					
				} else 	
				{
				switch (keuze) {
				   	
				case "1" : 
					try {
					ContentValues values = new ContentValues(2);
			    	values.put("ans", String.valueOf(2));
			    	values.putNull("ansid");
			    	getContentResolver().update(DataProvider.CONTENT_URI_ANS, values, "statid_ans = ? and ans_van = ?", new String[] {statid,app.getChatId()});
			    	
			    	ContentValues values2 = new ContentValues(1);
			    	values2.put("userkeuze", String.valueOf(2));
			    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values2, "statid = ?", new String[] {statid});
					}catch (SQLException e){
					}
			
				app.getServer().doRetrieveNewMessages();
			
				update();
				break;
					
				case "3" : 
					try{
					ContentValues valuess = new ContentValues(2);
			    	valuess.put("ans", String.valueOf(2));
			    	valuess.putNull("ansid");
			    	getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess, "statid_ans = ? and ans_van = ?", new String[] {statid,app.getChatId()});
			    	
			    	ContentValues values3 = new ContentValues(1);
			    	values3.put("userkeuze", String.valueOf(2));
			    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values3, "statid = ?", new String[] {statid});
					}
					catch(SQLException e){
					}
				
					break;
				}
				}
				app.getServer().doRetrieveNewMessages();
				update();
			}
		});
		
		// Answer 3, with the same insert-or-change steps as answer 1.
		btn3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
	Cursor c = StatEventActivity.this.getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[] {"_id","statid","userkeuze"}, "_id = ?", new String[] {_id}, null);
				
				String keuze = null;
				String statid = null;
				
				Tracker t = ((JalvimexApplication) getApplicationContext()).getTracker(JalvimexApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
				.setCategory(app.getDisplayName().toString())
				.setAction("ans")
				.build());
				
				if (c.moveToFirst()) {
					keuze = c.getString(c.getColumnIndex("userkeuze"));
					statid = c.getString(c.getColumnIndex("statid"));
				}
				c.close();
				if (keuze == null) {
					if(statid != null) {
			try{
		    	ContentValues values = new ContentValues(5);
		    	values.put("ans", String.valueOf(3));
		    	values.put("ans_to", fromgroup);
		    	values.put("ans_from", app.getChatId());
		    	values.put("statid_ans", statid);
		    	values.put("ans_van", app.getChatId());
		    	getContentResolver().insert(DataProvider.CONTENT_URI_ANS, values);
		    	
		    	ContentValues values3 = new ContentValues(1);
		    	values3.put("userkeuze", String.valueOf(3));
		    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values3, "statid = ?", new String[] {statid});
		    	}
				
				catch(SQLException e){
				}
			
			app.getServer().doRetrieveNewMessages();			
		    update();
				} else {
					Toast.makeText(app, getResources().getString(R.string.statisnotsend), Toast.LENGTH_LONG).show();
				}
				
				} else 	
				{
				switch (keuze) {
				case "1" : 
					try {
					ContentValues valuess = new ContentValues(2);
			    	valuess.put("ans", String.valueOf(3));
			    	valuess.putNull("ansid");
			    	getContentResolver().update(DataProvider.CONTENT_URI_ANS, valuess, "statid_ans = ? and ans_van = ?", new String[] {statid,app.getChatId()});
			    	
			    	ContentValues values3 = new ContentValues(1);
			    	values3.put("userkeuze", String.valueOf(3));
			    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values3, "statid = ?", new String[] {statid});
					}
					catch(SQLException e){
					}
			
				   break;
	
				case "2" : 
					try {
					ContentValues values = new ContentValues(2);
			    	values.put("ans", String.valueOf(3));
			    	values.putNull("ansid");
			    	getContentResolver().update(DataProvider.CONTENT_URI_ANS, values, "statid_ans = ? and ans_van = ?", new String[] {statid,app.getChatId()});
			    	
			    	ContentValues values2 = new ContentValues(1);
			    	values2.put("userkeuze", String.valueOf(3));
			    	StatEventActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_STATS, values2, "statid = ?", new String[] {statid});
					}
					catch(SQLException e){
					}
			
				break;
			
				}}
				app.getServer().doRetrieveNewMessages();	
				update();
			}
		});
			 
			ListView l = (ListView) findViewById(R.id.listView1);

			// Loader 0 feeds badapter through onLoadFinished. Results are delivered only once the
			// activity has started, which is after badapter is set below.
			this.getSupportLoaderManager().initLoader(0, null, this);
	
			 // Created with a null cursor; onLoadFinished swaps in the loaded cursor.
			 badapter = new CustomAdapter(this,null,0);		
			l.setAdapter(badapter);
	}
	
	 /**
	  * Recomputes everything that depends on stored answers: it reads userkeuze from the stat row,
	  * counts answer rows per value, and repaints the totals and buttons. It runs on the UI thread
	  * and queries the provider directly.
	  */
	 public void update() {
		 
			int countu1 =0;
			int countu2 =0;
			int countu3 =0;
			
			Double p1;
			Double p2;
			Double p3;
			
			String huidige_keuze = null;
				
			// When the stat row is missing, huidige_keuze stays null and all three buttons are
			// drawn unselected.
			Cursor res0 = this.app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_STATS,new String[] {"userkeuze"},"statid = ?", new String[] {statid},null);
		    if(res0.moveToFirst()) { 	  
			 huidige_keuze = res0.getString(res0.getColumnIndex("userkeuze"));
		    }
	         res0.close();
	         
			Cursor res = this.app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS,new String[] {"ans","statid_ans","ans_van"},"statid_ans = ? AND ans= 1", new String[] {statid},null);
	         countu1 = res.getCount();
	         res.close();
	   
	        Cursor res2 = this.app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS,new String[] {"ans","statid_ans","ans_van"},"statid_ans = ? AND ans= 2", new String[] {statid},null);
	        countu2 = res2.getCount();
	         res2.close();
	        
	        Cursor res3= this.app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS,new String[] {"ans","statid_ans","ans_van"},"statid_ans = ? AND ans= 3", new String[] {statid},null);
	        countu3 = res3.getCount();
		         res3.close();
	        
			// With no answers totaal is 0, every division gives NaN, and the checks below turn
			// that into 0%.
			int totaal = countu1 + countu2 + countu3;
	        
	         p1 = (((double)countu1/(double)totaal) * 100);
	         p2 = (((double)countu2/(double)totaal) * 100);
	         p3 = (((double)countu3/(double)totaal) * 100);
	        
	        if(Double.isNaN(p1)) {p1 = (double) 0;};
	        if(Double.isNaN(p2)) {p2 = (double) 0;};
	        if(Double.isNaN(p3)) {p3 = (double) 0;};
	        
			String perc1 = String.format("%.0f", p1);
			String perc2 = String.format("%.0f", p2);
			String perc3 = String.format("%.0f", p3);
						
			tvtotal1.setText(String.valueOf(countu1) + "(" + perc1 +"%)");
			tvtotal2.setText(String.valueOf(countu2) + "(" + perc2 +"%)");
			tvtotal3.setText(String.valueOf(countu3) + "(" + perc3 +"%)");
			
			// An unknown value other than "1", "2" or "3" leaves the button colors as they were.
			if(huidige_keuze == null) {
				btn1.setBackgroundColor(Color.WHITE);
				btn2.setBackgroundColor(Color.WHITE);
				btn3.setBackgroundColor(Color.WHITE);
				
				btn1.setTextColor(Color.BLACK);
				btn2.setTextColor(Color.BLACK);
				btn3.setTextColor(Color.BLACK);
				}
			else {
				
		if(huidige_keuze.equals("1")) {
		btn1.setBackgroundColor(Color.parseColor("#FF7722"));
		btn2.setBackgroundColor(Color.WHITE);
		btn3.setBackgroundColor(Color.WHITE);
				
		btn1.setTextColor(Color.WHITE);
		btn2.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.BLACK);
					
		} else if(huidige_keuze.equals("2")) {
		btn1.setBackgroundColor(Color.WHITE);
		btn2.setBackgroundColor(Color.parseColor("#FF7722"));
		btn3.setBackgroundColor(Color.WHITE);
				
		btn1.setTextColor(Color.BLACK);
		btn2.setTextColor(Color.WHITE);
		btn3.setTextColor(Color.BLACK);
					
		} else if(huidige_keuze.equals("3")) {
		btn1.setBackgroundColor(Color.WHITE);
		btn2.setBackgroundColor(Color.WHITE);
		btn3.setBackgroundColor(Color.parseColor("#FF7722"));
				
		btn1.setTextColor(Color.BLACK);
		btn2.setTextColor(Color.BLACK);
		btn3.setTextColor(Color.WHITE);		
		}
	}
		
	 }

	 @Override
		protected void onResume() {
			super.onResume();

				app.startPolling();
			
			if (app.getServer() != null)
				app.getServer().doRetrieveNewMessages();
			update();
			
			NotificationManager mNotificationManager = (NotificationManager)
					app.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
					// All of the app's notifications are removed while this screen is visible.
					mNotificationManager.cancelAll();
			
		}
	
	 /**
	  * Loads the rows of CONTENT_URI_VRAGEN whose statid_event equals this stat's id, for the
	  * list.
	  */
	 public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		 CursorLoader cl = new CursorLoader(this, DataProvider.CONTENT_URI_VRAGEN, null, "statid_event = (?)", new String[] {statid}, null);
			return cl;
	 }
	 /**
	  * The adapter takes over the loader's cursor; the loader keeps ownership and closes it.
	  */
	 public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		 badapter.swapCursor(data);		
	  }
	 
	 /**
	  * Drops the adapter's reference before the loader closes the old cursor.
	  */
	 public void onLoaderReset(Loader<Cursor> loader) {
		 badapter.swapCursor(null);
	}
	 
	 /**
	  * Binds each loaded row to a stat_list_item2 view.
	  */
	 class CustomAdapter extends CursorAdapter{
			 
		 public CustomAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}
		
		/**
		 * Fills the row's title, from and to date and time, and location straight from the cursor
		 * columns. A fresh ViewHolder is built on every bind.
		 */
		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
					
			ViewHolder holder = new ViewHolder();
			holder.titelv = (TextView) convertView.findViewById(R.id.textTitel);
			holder.dateVanv = (TextView) convertView.findViewById(R.id.textWhenDate);
			holder.tijdVanv = (TextView) convertView.findViewById(R.id.textWhenTime);
			holder.dateTotv = (TextView) convertView.findViewById(R.id.textWhenDateTot);
			holder.tijdTotv = (TextView) convertView.findViewById(R.id.textWhenTimeTot);
			holder.waarv = (TextView) convertView.findViewById(R.id.textWhere);
			holder.vraagv = (TextView) convertView.findViewById(R.id.textVraag); 
			
			holder.titelv.setText(cursor.getString(cursor.getColumnIndex("titel")));
			holder.dateVanv.setText(cursor.getString(cursor.getColumnIndex("datevan")));
			holder.tijdVanv.setText("  " + cursor.getString(cursor.getColumnIndex("tijdvan")) + " - ");
			holder.dateTotv.setText(cursor.getString(cursor.getColumnIndex("datetot")));
			holder.tijdTotv.setText("  " + cursor.getString(cursor.getColumnIndex("tijdtot")));
			holder.waarv.setText(cursor.getString(cursor.getColumnIndex("locatie")));
			
		Button mButton1 = (Button) convertView.findViewById(R.id.keuzeknop1);
		Button mButton2 = (Button) convertView.findViewById(R.id.keuzeknop2);
	    Button mButton3 = (Button) convertView.findViewById(R.id.keuzeknop3);
	   	
	    // Each button is tagged with the row's cursor position.
	    mButton1.setTag(Integer.valueOf(cursor.getPosition()));
		mButton2.setTag(Integer.valueOf(cursor.getPosition()));
	    mButton3.setTag(Integer.valueOf(cursor.getPosition()));
		
		mButton1.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {}
		});
		mButton2.setOnClickListener(new View.OnClickListener() {
			 
			public void onClick(View arg0) {}
		});
		mButton3.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
			}
		});
			
	}
	
	/**
	 * Inflates a row and binds it at once; CursorAdapter then calls bindView on the new view
	 * itself as well.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	LayoutInflater inflater = LayoutInflater.from(context);
	View view = inflater.inflate(R.layout.stat_list_item2, parent, false);
	
	bindView(view, context, cursor);
	return view;
	}
	 
}
	/**
	 * Holds the text views of one list row while bindView fills them.
	 */
	static class ViewHolder {
		TextView titelv;
		TextView naamv;
		TextView dateVanv;
		TextView tijdVanv;
		TextView dateTotv;
		TextView tijdTotv;
		TextView vraagv;
		TextView waarv;
		TextView percentagev;

	}
	
	}
