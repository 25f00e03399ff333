/*
 * Shows a conversation screen for one stored profile, with two tabs and a side drawer that lists
 * upcoming events. onCreate reads the intent's profile id and tab index, then looks up the profile
 * row to fill the name, chat id and group flag. Those fields drive the title, the options menu and
 * the fragments through the getters. Typed text goes through send into the messages and
 * conversation tables before the server is asked to poll. Loader -2 feeds today's and later chosen
 * events into the drawer adapter, whose binder formats each row and runs further lookups. onResume
 * marks this chat as current and onPause clears it.
 */
package nl.jalvimex;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the host callback for the chat fragment, the stat fragment and the edit-contact dialog,
 * and as the loader callback for the drawer's event cursor.
 */
public class ChatActivity extends FragmentActivity implements
ChatFragment.OnFragmentInteractionListener, StatFragment.OnFragmentInteractionListener, EditContactDialog.OnFragmentInteractionListener, LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Drawer container; its toggle swaps the action bar title between the profile name and the
     * calendar label.
     */
    private DrawerLayout dLayout;
    private ListView dList;
    int i =0;
    /**
     * Only written by setTitle, which shows it in the action bar.
     */
    private CharSequence mTitle;
    private ActionBarDrawerToggle drawerToggle;
    private JalvimexApplication app;
    private SimpleCursorAdapter adapter;
    /**
     * Row the drawer list scrolls to after layout; nothing in this class assigns it, so it stays
     * 0.
     */
    private int position;
    private ImageButton  sendBtn_chat;
    private EditText msgEditChat;
    /**
     * Filled from the profile row in onCreate. They stay null if that row is missing, and onPause
     * needs profileId non-null to build its update URI.
     */
    private String profileId, profileName,profileChatId;
    private boolean isGroup;
    /**
     * Holds the time taken when the event loader was last created, which sets the lower date bound
     * of the query.
     */
    private Calendar mcurrentTime;

    int key = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        app = ((JalvimexApplication)getApplication());

        TableRow row = (TableRow)findViewById(R.id.tableRow4);
        row.setBackgroundColor(Color.WHITE);

        ListView list = (ListView) findViewById(R.id.left_drawer2);
        list.setBackgroundColor(Color.WHITE);

        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // The intent must carry profile_id; it is appended to the profile URI both here and in
        // onPause.
        profileId = getIntent().getStringExtra("profile_id");
        msgEditChat = ((EditText) findViewById(R.id.msgEditChat));
        sendBtn_chat = (ImageButton) findViewById(R.id.sendchat_btn);

        // Enter and D-pad center send the message on key down. The listener returns true for those
        // keys even when the field is empty, so the key never reaches the EditText.
        msgEditChat.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            String msg = msgEditChat.getText().toString();
                            if (!TextUtils.isEmpty(msg)) {
                                // Colons are escaped so the only raw colon is the one after the
                                // "2:" prefix; "a:b" is sent as "2:a%3Ab".
                                msg =  msg.replace(":", "%3A");
                                send("2:" + msg);
                                msgEditChat.setText(null);

                                // Logs one "chat" event per sent message, filed under the user's
                                // display name.
                                Tracker t = ((JalvimexApplication) getApplicationContext()).
                                        getTracker(JalvimexApplication.TrackerName.APP_TRACKER);
                                t.send((new HitBuilders.EventBuilder().
                                        setCategory(app.getDisplayName().toString()).
                                        setAction("chat")).build());
                            }
                            return true;
                    }
                }
                return false;
            }
        });
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        /*TabLayout*/

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        // setup must run before any tab is added, because this TabHost is found in a layout rather
        // than hosted by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Chat");
        tabSpec.setContent(R.id.tabChat);
        tabSpec.setIndicator("Chat");

        tabHost.addTab(tabSpec);


        tabSpec = tabHost.newTabSpec("Stat");
        tabSpec.setContent(R.id.tabStat);
        tabSpec.setIndicator("Stat");


        tabHost.addTab(tabSpec);
        tabHost.getTabWidget().setBackgroundColor(Color.parseColor("#FF7722"));
        TabWidget widget = tabHost.getTabWidget();
        // Gives each tab indicator white text and the selector background; children without a
        // title view are skipped.
        for(int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildAt(i);

            // Look for the title view to ensure this is an indicator and not a divider.
            TextView tv = (TextView)v.findViewById(android.R.id.title);
            if(tv == null) {
                continue;
            }
            tv.setTextColor(Color.WHITE);
            v.setBackgroundResource(R.drawable.tab_selector);
        }
        String type = getIntent().getStringExtra("type");
        // The type extra picks the starting tab by index (0 Chat, 1 Stat). It must be a numeric
        // string; a null or non-numeric value makes parseInt throw.
        int type2 = Integer.parseInt(type); //string to int
        tabHost.setCurrentTab(type2);
        final Cursor c = this.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, profileId),
                null, null, null, null);
        // When no profile row matches, isGroup stays false and the name and chat id stay null.
        if (c.moveToFirst()) {
            isGroup = c.getInt(c.getColumnIndex("is_group")) != 0;
            profileName = c.getString(c.getColumnIndex("name"));
            profileChatId = c.getString(c.getColumnIndex("chat_id"));
            actionBar.setTitle(profileName);
        }
        c.close();

        // Does the same as the Enter-key path: escape, prefix, send, clear the field, then record
        // an analytics event.
        sendBtn_chat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.sendchat_btn) {
                    String msg = msgEditChat.getText().toString();
                    if (!TextUtils.isEmpty(msg)) {
                        msg =  msg.replace(":", "%3A");
                        send("2:" + msg);
                        msgEditChat.setText(null);

                        Tracker t = ((JalvimexApplication) getApplicationContext()).getTracker(
                                JalvimexApplication.TrackerName.APP_TRACKER);
                        t.send((new HitBuilders.EventBuilder()
                                .setCategory(app.getDisplayName().toString())
                                .setAction("chat")).build());

                    }
                }
            }
        });

        dLayout = (DrawerLayout)  findViewById(R.id.drawer_layout2);
        dList = (ListView) findViewById(R.id.left_drawer2);
        dList.setDividerHeight(10);
        dList.setPadding(0,10,0,10);
        dLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Maps columns to views by position: datevan to text1, datetot to text11 and text2, titel
        // to text3, tijdvan to text4, tijdtot to text5, efrom to text12, locatie to text6 and
        // ans1event to text7. The binder below replaces most of these values.
        adapter = new SimpleCursorAdapter(this, R.layout.calendar_list_item, null,
                new String[]{"datevan","datetot","datetot",
                        "titel","tijdvan","tijdtot",
                        "efrom","locatie","ans1event"},
                new int[] { R.id.text1,R.id.text11,
                        R.id.text2, R.id.text3, R.id.text4,R.id.text5,R.id.text12,
                        R.id.text6, R.id.text7 }, 0);
        // Runs once per mapped view of each row and reads every column it needs each time.
        // Returning true means it filled the view; returning false lets the adapter set the mapped
        // column's text.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            // Bind the Cursor to the View
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                String dagVan = cursor.getString(cursor.getColumnIndex("datevan"));
                String titel = cursor.getString(cursor.getColumnIndex("titel"));
                String tijdVan = cursor.getString(cursor.getColumnIndex("tijdvan"));
                cursor.getString(cursor.getColumnIndex("ans1event"));
                String chatid_van = cursor.getString(cursor.getColumnIndex("efrom"));
                String statid = cursor.getString(cursor.getColumnIndex("statid"));


                switch (view.getId()) {

                    case R.id.text1:
                        TextView textDagvweek = (TextView) view;
                        // Takes the day-of-month digits of a yyyy-MM-dd value, characters 8 and 9,
                        // and at most one more character if the string is longer.
                        String ss= dagVan.substring(8,Math.min(dagVan.length(),11));
                        textDagvweek.setText(ss);

                        return true;

                    case R.id.text11:
                        TextView textMaand = (TextView) view;
                        // Characters 5 and 6 hold the month number. Values "01" to "12" become
                        // localized names, and anything else is shown as the raw digits.
                        String maand = dagVan.substring(5,Math.min(dagVan.length(),7));
                        switch(maand){
                            case "01":
                                maand = getResources().getString(R.string.januari);
                                break;
                            case "02":
                                maand = getResources().getString(R.string.februari);
                                break;
                            case "03":
                                maand = getResources().getString(R.string.march);
                                break;
                            case "04":
                                maand = getResources().getString(R.string.april);
                                break;
                            case "05":
                                maand = getResources().getString(R.string.mai);
                                break;
                            case "06":
                                maand = getResources().getString(R.string.june);
                                break;
                            case "07":
                                maand = getResources().getString(R.string.july);
                                break;
                            case "08":
                                maand = getResources().getString(R.string.august);
                                break;
                            case "09":
                                maand = getResources().getString(R.string.september);
                                break;
                            case "10":
                                maand = getResources().getString(R.string.oktober);
                                break;
                            case "11":
                                maand = getResources().getString(R.string.november);
                                break;
                            case "12":
                                maand = getResources().getString(R.string.december);
                                break;
                        }
                        textMaand.setText(" "+maand);
                        return true;

                    case R.id.text12:
                        TextView textVan = (TextView) view;
                        textVan.setTextColor(Color.WHITE);
                        // The sender view is always hidden, but its text is still filled in. For
                        // other senders the name comes from the last profile row whose chat_id
                        // matches efrom. efrom must be non-null, because equals is called on it.
                        view.setVisibility(View.GONE);
                        if(!chatid_van.equals(app.getChatId())){

                            String [] selectargs= {chatid_van};
                            Cursor c = getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] {
                                            "name" },
                                    "chat_id= ?",
                                    selectargs, null);
                            if (c.moveToLast()) {
                                String naam = c.getString(c.getColumnIndex("name"));
                                textVan.setText(naam);
                            }
                            c.close();
                        }else{
                            String naam = "Unexpected error";
                            textVan.setText("van "+naam);
                        }

                        return true;

                    case R.id.text2:
                        TextView textDag = (TextView) view;
                        dagVan.substring(8,Math.min(dagVan.length(),11));


                        // Parses the date part, formats the full weekday name in the default
                        // locale, and shows its first two letters in upper case. The bound uses
                        // dagVan's length, which is at least 10 for a parseable date, so the cut
                        // is at 2.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date strDate = null;
                        try {
                            strDate = sdf.parse(dagVan);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE");
                        String dayOfTheWeek = sdf1.format(strDate);

                        textDag.setText(dayOfTheWeek.substring(0,Math.min(dagVan.length(),2)).toUpperCase());
                        return true;

                    case R.id.text3:
                        TextView textTitel = (TextView) view;
                        textTitel.setTextColor(Color.WHITE);

                        if(titel!=null && titel != ""){
                            // Titles stored with a "6:" type prefix lose those two characters;
                            // other titles are shown unchanged.
                            if(titel.startsWith("6:")) {
                                String title2 = titel.substring(2);
                                textTitel.setText(title2);
                            }else{
                                String title2 = titel.substring(0);
                                textTitel.setText(title2);
                            }

                        }
                        return true;

                    case R.id.text4:
                        TextView textTijdvan = (TextView) view;
                        textTijdvan.setTextColor(Color.WHITE);
                        // The end time follows in text5 through the adapter's default binding,
                        // giving "start - end".
                        textTijdvan.setText(tijdVan+" - ");
                        return true;
                    case R.id.text5:
                        TextView textTijdtot = (TextView) view;
                        textTijdtot.setTextColor(Color.WHITE);
                        // Only the color is set here; returning false below lets the adapter write
                        // tijdtot into this view.
                        break;
                    case R.id.text6:
                        TextView textLoc = (TextView) view;
                        textLoc.setTextColor(Color.WHITE);
                        // Also falls through to return false, so locatie is written by the
                        // adapter.
                        break;

                    case R.id.text7:
                        TextView textUitgenodigd = (TextView) view;
                        textUitgenodigd.setTextColor(Color.parseColor("#9cce04"));
                        // Shows in green how many answer rows for this event have ans = 1. This is
                        // a provider query for every bind of every row. Rows without a statid show
                        // an empty label.
                        if(statid!=null) {
                            Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS, new String[]{
                                            "ans", "statid_ans", "ans_van"},
                                    "statid_ans = ? AND ans= 1",
                                    new String[]{statid}, null);
                            if (res.moveToFirst()) {
                                textUitgenodigd.setText(String.valueOf(res.getCount()));
                            }else{
                                textUitgenodigd.setText(String.valueOf("0"));
                            }

                            res.close();
                        }else{
                            textUitgenodigd.setText("");
                        }

                        return true;

                }
                return false;
            }
        });


        // The toggle is only created further down, so this first call passes null; the second
        // registration after the toggle is built is the one that stays in place.
        dLayout.setDrawerListener(drawerToggle);

        dList.setAdapter(adapter);
        // Posted so the selection is applied after the list has been laid out.
        dList.post(new Runnable() {
            @Override
            public void run() {
                dList.setSelection(position);
            }
        });

        dList.setOnItemClickListener(new DrawerItemClickListener());

        // Opening the drawer shows the calendar label as the title, and closing it restores the
        // profile name. Both rebuild the options menu.
        drawerToggle = new ActionBarDrawerToggle(this,dLayout,R.drawable.ic_navigation_drawer,
                R.string.drawer_open,R.string.drawer_close){

            public void onDrawerClosed(View view) {
                getActionBar().setTitle(profileName);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(getResources().getString(R.string.calendar));
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        dLayout.setDrawerListener(drawerToggle);

        if(savedInstanceState == null) {
            selectItem(0);
        }

        dList.setSelector(android.R.color.white);

        // Loader id -2 must match the checks in onCreateLoader, onLoadFinished and onLoaderReset;
        // any other id gets a null loader.
        getSupportLoaderManager().initLoader(-2, null, this);
    }
    private void selectItem(int position) {

    }

    /**
     * Shows the fixed text "Calender" as the action bar title, whatever title is passed in.
     */
    public void setTitle(CharSequence title) {
        mTitle = "Calender";
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the activity has restored its state; drawerToggle is
        // built in onCreate, so it is non-null here.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can reload its resources after a rotation or similar change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Polling starts on each resume, and every notification this app has posted is cleared,
        // since the user is now looking at a chat.
        app.startPolling();

        NotificationManager mNotificationManager = (NotificationManager)app.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();


        // Records this chat as the one on screen; onPause resets it to null, so the two calls must
        // stay paired.
        app.setCurrentChat(profileChatId);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Boolean.TRUE is unboxed, so this is a plain check of isGroup. Group chats get the group
        // menu, others the private one.
        if (isGroup==Boolean.TRUE) {
            getMenuInflater().inflate(R.menu.groupmenu, menu);
        } else {
            getMenuInflater().inflate(R.menu.privatemenu, menu);

        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity in the task and finishes the
                // activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case R.id.action_groupinfo:
                Intent intent2 = new Intent(this, GroupInfoActivity.class);
                intent2.putExtra("gid", profileChatId);
                intent2.putExtra("name", profileName);
                startActivity(intent2);
                return true;

            case R.id.action_add:
                Intent intent24 = new Intent(this, CreateEventActivity.class);
                intent24.putExtra("profile_id", profileId);
                intent24.putExtra("gid", profileChatId);
                startActivity(intent24);
                return true;

            case R.id.action_addmember:
                Intent intent23 = new Intent(this, CreateGroupActivity.class);
                intent23.putExtra("name", profileName);
                intent23.putExtra("gid", profileChatId);
                // isupdate is passed as the string "1" so the group screen opens for an existing
                // group, named by gid, rather than creating one.
                intent23.putExtra("isupdate",String.valueOf(1));
                startActivity(intent23);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onEditContact(String name) {
        getActionBar().setTitle(name);
    }
    private class DrawerItemClickListener implements ListView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            selectItem(position);
        }
    }
    /**
     * Both callers pass a "2:"-prefixed string, so the empty branch only runs for other callers.
     * Timestamps are in whole seconds.
     */
    private void send(String txt) {
        long now = System.currentTimeMillis() / 1000L;

        if (!txt.isEmpty()){
            // Stores the outgoing message, addressed from the user's chat id to this profile's
            // chat id.
            ContentValues values = new ContentValues(4);
            values.put("msg", txt);
            values.put("to_uid", profileChatId);
            values.put("from_uid", app.getChatId());
            values.put("at", now);
            getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES
                    , values);

            // Updates the conversation summary with this message as the latest one.
            ContentValues values2 = new ContentValues(3);
            values2.put("other_id", profileChatId);
            values2.put("last_msg", txt);
            values2.put("last_at", now);
            getContentResolver().insert(DataProvider.CONTENT_URI_CONVERSATION
                    , values2);
            // Asks the server helper to poll right away rather than waiting for the next scheduled
            // poll.
            app.getServer().doRetrieveNewMessages();
        }else{
            Toast.makeText(getApplicationContext(), "Please type a message.. ", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen resets this profile's count column to 0, which clears its unread
        // counter.
        ContentValues values = new ContentValues(1);
        values.put("count", 0);
        getContentResolver().update(Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE,profileId), values, null, null);
        app.setCurrentChat(null);
        super.onPause();
    }
    /**
     * Read by the hosted fragments, which have no access to this activity's profile lookup
     * otherwise.
     */
    @Override
    public String getProfileName() {
        return profileName;
    }
    @Override
    public String getProfileChatId() {
        return profileChatId;
    }
    @Override
    public Boolean groupCheck() {
        return isGroup;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cl = null;
        // Builds today's date as zero-padded yyyy-MM-dd. Calendar.MONTH starts at 0, hence the +1;
        // month index 2 and day 5 become "-03" and "-05".
        mcurrentTime = Calendar.getInstance();
        int year = mcurrentTime.get(Calendar.YEAR);
        int month = mcurrentTime.get(Calendar.MONTH);
        int day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
        month += 1;
        String time = null;
        if(month < 10 && day < 10){
            time = String.valueOf(year + "-0" + month + "-0" +day);
        }else if(month < 10){
            time = String.valueOf(year + "-0" + month + "-" +day);
        }else if(day < 10){
            time = String.valueOf(year + "-" + month + "-0" +day);
        }else{
            time = String.valueOf(year + "-" + month + "-" +day);
        }
        String [] selArgs = {time};
        Log.i("chat","time nu "+time + " y: " + year + " m: " + month + " d: " + day);
        // The filter compares text, so datevan >= today works only because both sides are
        // zero-padded ISO dates. It keeps events from today on where userkeuze is 1, earliest
        // first.
        if (id == -2) {
            cl = new CursorLoader(this, DataProvider.CONTENT_URI_STATS, new String[]{
                    "_id", "statid", "titel", "tijdvan",
                    "tijdtot", "datevan", "datetot",
                    "locatie", "ans1event", "ans1event", "efrom"},
                    "datevan >= ? AND userkeuze= 1",selArgs, "datevan ASC");
        }
        return cl;
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == -2) {
            // Hands the finished cursor to the drawer adapter; the loader keeps ownership, so
            // swapCursor is used rather than changeCursor.
            adapter.swapCursor(data);
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == -2) {
            // Drops the adapter's reference before the loader closes the old cursor, so the list
            // never reads a closed cursor.
            adapter.swapCursor(null);
        }
    }
}
