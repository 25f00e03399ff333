/*
 * Shows the main screen: a two-tab layout ("Chat" and "Stat") plus a side drawer listing upcoming
 * calendar entries from the stats table of DataProvider. The entries are loaded through loader id
 * 1 and drawn by a custom ViewBinder that reformats dates, resolves sender names and counts
 * answers. onCreate builds the UI and may launch the username or registration screens. It then
 * starts login through onActivityResult, and onLoginComplete turns polling on when login succeeds.
 * Polling runs while the activity is resumed and stops in onPause and onDestroy. When a server
 * object exists, the address book check waits for READ_CONTACTS on Android M and up.
 */
package nl.jalvimex;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity hands itself to the server calls doLogin and doCheckAddressBook as their listener,
 * and acts as the loader callback and the click handler for the promo button.
 */
public class MainActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, LoginListener, View.OnClickListener, AddressBookListener {

    /**
     * Feeds the drawer list; its cursor starts as null and is replaced through swapCursor when
     * loader 1 delivers or resets.
     */
    private SimpleCursorAdapter badapter;
    private DrawerLayout dLayout;
    private ListView dList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Current action bar title, kept by setTitle and the drawer close callback.
     */
    private CharSequence mTitle;

    private JalvimexApplication app;
    private ActionBar ab;
    private SharedPreferences prefs;
    /**
     * Dismissed in onDestroy when set.
     */
    private AlertDialog disclaimer;

    /**
     * Row the drawer list scrolls to once it is laid out; 0 unless assigned.
     */
    private int position;
    /**
     * Reassigned on every onCreateLoader call to compute today's date.
     */
    private Calendar mcurrentTime;
    /**
     * Shown when the stats table has no rows; a click opens CreateEventActivity.
     */
    private Button promostat;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Context ctx = getApplicationContext();
        // Private preferences file whose name is the package name followed by ".ACCOUNT".
        prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE);

        app = (JalvimexApplication) getApplication();
        ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // When a TabHost is inflated from a layout and not hosted by a TabActivity, setup() must
        // run before addTab.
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

        // Each tab indicator gets white title text and the selector background; an indicator
        // without a standard title TextView is skipped.
        for (int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildAt(i);

            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv == null) {
                continue;
            }
            tv.setTextColor(Color.WHITE);
            v.setBackgroundResource(R.drawable.tab_selector);
        }
        tabHost.setCurrentTab(0);



        promostat =(Button)findViewById(R.id.klikhiervoorstat);
        promostat.setOnClickListener(this);

        // The stats table is queried only to test whether it is empty. With no rows the promo
        // button is made visible; otherwise it keeps the visibility set in the layout.
        final Cursor checkcursor2 = getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[]{"titel"}, null, null, null);
        if (!checkcursor2.moveToFirst()) {

            promostat.setVisibility(View.VISIBLE);

        }
        checkcursor2.close();


        // Without a server object the address book is not checked. On M and later READ_CONTACTS is
        // a runtime permission, so when it is missing it is requested and the check runs from
        // onRequestPermissionsResult on grant. Below M it was granted at install.
        if (app.getServer() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS},
                            PERMISSIONS_REQUEST_READ_CONTACTS);


                } else {

                    app.getServer().doCheckAddressBook(this);
                }
            } else {
                app.getServer().doCheckAddressBook(this);
            }
        }

        // Dates rows with datepicker_id 0 are deleted here and again on every resume.
        getContentResolver().delete(DataProvider.CONTENT_URI_DATES, "datepicker_id = 0", null);

        dLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        dList = (ListView) findViewById(R.id.left_drawer);
        // Divider height and padding are in pixels.
        dList.setDividerHeight(10);
        dList.setPadding(0, 10, 0, 10);

        dLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


        // Columns are paired by index with view ids, so "datetot" feeds both text11 and text2. The
        // binder still reads datevan for those views and overrides the default. The cursor stays
        // null until the loader delivers one.
        badapter = new SimpleCursorAdapter(this, R.layout.calendar_list_item, null,
                new String[]{"datevan", "datetot", "datetot", "titel", "tijdvan", "tijdtot", "efrom", "locatie", "ans1event"},
                new int[]{R.id.text1, R.id.text11, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text12, R.id.text6, R.id.text7}, 0);

        //Verbind de data met de adapter
        badapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            // Runs for each mapped view of a row. Returning true means the binder has set the
            // view. Returning false, as for text5 (tijdtot) and text6 (locatie), lets the adapter
            // put the column text in as usual after the colour is set.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                TextView textDag, textDagvweek, textMaand, textTitel, textTijdvan, textTijdtot, textLoc, textUitgenodigd, textVan;


                // Columns are looked up by name, so statid must be in the loader projection even
                // though it has no mapped view.
                String dagVan = cursor.getString(cursor.getColumnIndex("datevan"));
                String titel = cursor.getString(cursor.getColumnIndex("titel"));

                String tijdVan = cursor.getString(cursor.getColumnIndex("tijdvan"));


                String chatid_van = cursor.getString(cursor.getColumnIndex("efrom"));
                String ss = "", maand = "";
                String statid = cursor.getString(cursor.getColumnIndex("statid"));


                switch (view.getId()) {

                    case R.id.text1:

                        textDagvweek = (TextView) view;
                        // For a value in yyyy-MM-dd form, indices 8 up to min(length, 11) give the
                        // two day digits, since a 10-character string ends the cut at 10.
                        ss = dagVan.substring(8, Math.min(dagVan.length(), 11));

                        textDagvweek.setText(ss);
                        return true;

                    case R.id.text11:  //maand
                        textMaand = (TextView) view;

                        // Indices 5 and 6 hold the month digits, which are swapped for the
                        // localized month name. A value outside 01 to 12 falls through the switch
                        // and is shown as the raw digits.
                        maand = dagVan.substring(5, Math.min(dagVan.length(), 7));

                        switch (maand) {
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
                        // The leading space separates the month name from the day number shown
                        // beside it.
                        textMaand.setText(" " + maand);
                        return true;

                    case R.id.text12:  //van wie
                        textVan = (TextView) view;
                        textVan.setTextColor(Color.WHITE);
                        // The sender view is hidden, but its text is still filled in.
                        view.setVisibility(View.GONE);

                        // For a sender other than the own chat id, the name comes from the last
                        // matching profile row, and the text is left unchanged when no row
                        // matches. The own chat id shows "van mij".
                        if (!chatid_van.equals(app.getChatId())) {
                            final String[] selectargs = {chatid_van};
                            Cursor c = getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[]{"name"}, "chat_id= ?", selectargs, null);
                            if (c.moveToLast()) {
                                String naam = c.getString(c.getColumnIndex("name"));
                                textVan.setText(naam);
                            }
                            c.close();
                        } else {
                            String naam = "mij";
                            textVan.setText("van " + naam);

                        }
                        return true;


                    case R.id.text2:
                        textDag = (TextView) view;

                        // datum input
                        String input_date = dagVan.substring(8, Math.min(dagVan.length(), 11));
                        // The date is parsed as yyyy-MM-dd and formatted as the full weekday name
                        // in the default locale. Its first two letters are shown in upper case. A
                        // parse failure is only logged and dt1 stays null.
                        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                        Date dt1 = null;
                        try {
                            dt1 = format1.parse(dagVan);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        DateFormat format2 = new SimpleDateFormat("EEEE");
                        String finalDay = format2.format(dt1);

                        textDag.setText(finalDay.substring(0, Math.min(dagVan.length(), 2)).toUpperCase());
                        return true;


                    case R.id.text3:
                        textTitel = (TextView) view;
                        textTitel.setTextColor(Color.WHITE);
                        String title2 = "";
                        if (titel != null && !titel.isEmpty()) {

                            // A "6:" prefix is stripped from the title before display, so
                            // "6:Meeting" shows as "Meeting". A null or empty title leaves the
                            // view's text untouched.
                            if (titel.startsWith("6:")) {
                                title2 = titel.substring(2);
                                textTitel.setText(title2);

                            } else {
                                title2 = titel.substring(0);
                                textTitel.setText(title2);
                            }
                        }
                        return true;


                    case R.id.text4:
                        textTijdvan = (TextView) view;
                        textTijdvan.setTextColor(Color.WHITE);
                        // The trailing " - " joins this start time to the end time that the
                        // default binding puts in text5.
                        textTijdvan.setText(tijdVan + " - ");

                        return true;

                    case R.id.text5:
                        textTijdtot = (TextView) view;
                        textTijdtot.setTextColor(Color.WHITE);
                        // Breaking out of the switch returns false, so the adapter binds tijdtot
                        // itself.
                        break;

                    case R.id.text6:
                        textLoc = (TextView) view;
                        textLoc.setTextColor(Color.WHITE);
                        break;

                    case R.id.text7:
                        textUitgenodigd = (TextView) view;
                        textUitgenodigd.setTextColor(Color.parseColor("#9cce04"));

                        // The count is the number of answer rows for this statid with ans = 1,
                        // shown as "0" when none match. A row without a statid shows an empty
                        // text.
                        if (statid != null) {
                            final Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_ANS, new String[]{"ans", "statid_ans", "ans_van"}, "statid_ans = ? AND ans= 1", new String[]{statid}, null);


                            if (res.moveToFirst()) {
                                textUitgenodigd.setText(String.valueOf(res.getCount()));
                            } else {
                                textUitgenodigd.setText(String.valueOf("0"));
                            }
                            res.close();
                        } else {
                            textUitgenodigd.setText("");
                        }
                        return true;
                }
                return false;
            }
        });


        dLayout.setDrawerListener(drawerToggle);

        dList.setAdapter(badapter);

        // Posting defers the selection until the list has been laid out, after the current message
        // on the UI thread.
        dList.post(new Runnable() {
            @Override
            public void run() {
                dList.setSelection(position);

            }

        });
        dList.setOnItemClickListener(new DrawerItemClickListener());

        // When the drawer opens the title changes to the calendar label, and when it closes the
        // app name returns. Both callbacks rebuild the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, dLayout,
                R.drawable.ic_navigation_drawer, //nav menu toggle icon
                R.string.drawer_open, // nav drawer open - description for accessibility
                R.string.drawer_close // nav drawer close - description for accessibility
        ) {
            public void onDrawerClosed(View view) {
                mTitle = getString(R.string.app_name);
                getActionBar().setTitle(mTitle);
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(getResources().getString(R.string.calendar));
                supportInvalidateOptionsMenu();
            }
        };

        // Registers the toggle as the drawer's listener, so its open and close callbacks and icon
        // state follow the drawer.
        dLayout.setDrawerListener(drawerToggle);


        // Runs only on a fresh start, not when state is restored.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        //De achtergrond kleur van de gekozen item
        dList.setSelector(android.R.color.white);


        // With an empty display name the username screen opens with request code 1. The
        // registration screen may open as well, and each result comes back to onActivityResult,
        // which starts the login.
        if (app.getDisplayName().equals("")) {
            final Intent intent = new Intent(this, UsernameActivity.class);
            startActivityForResult(intent, 1);

        }


        // An unregistered user goes to registration first. A registered one gets onActivityResult
        // called at once so the login starts without waiting for a child screen.
        if (!app.isRegistered()) {
            final Intent intent = new Intent(this, RegistrationActivity.class);
            startActivityForResult(intent, 1);
        } else {
            onActivityResult(0, 0, null);
        }

        //Start de loader voor de agenda
        getSupportLoaderManager().initLoader(1, null, this);


    }


    @Override
    public void onAddressBookComplete (boolean success) {

    }


    private void selectItem(int position) {


    }


    /**
     * Stores the title in mTitle and shows it in the action bar.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told about the configuration change so its drawer indicator stays in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {

        // Only the promo button is handled; clicks from other views do nothing.
        switch (v.getId()) {
            case R.id.klikhiervoorstat:

                Intent intents2 = new Intent(this, CreateEventActivity.class);
                startActivity(intents2);  //intent openen


                break;
        }
    }

    /**
     * The request code, result code and data are ignored, so a return from either child screen and
     * the direct call in onCreate all lead to the same login step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With a token, polling starts at once. A login is requested either way, and
        // onLoginComplete sets the final subtitle. Before registration there is nothing to log in with.
        if (app.getServer() == null)
            return;
        if (app.getServer().hasToken()) {
            ab.setSubtitle("online");
            app.startPolling();
        } else {
            ab.setSubtitle("connecting...");
        }
        app.getServer().doLogin(this);
    }

    @Override
    public void onLoginComplete(boolean success) {
        if (success) {
            ab.setSubtitle("online");
            app.startPolling();
        } else {
            ab.setSubtitle("offline");

        }
    }


    @Override
    protected void onResume() {

        // Polling restarts every time the activity comes to the foreground, matching the stop in
        // onPause.
        app.startPolling();

        getContentResolver().delete(DataProvider.CONTENT_URI_DATES, "datepicker_id = 0", null);

        // When the stats table has rows the promo button is hidden. When it is empty, moveToFirst
        // fails and the visibility is left as it was.
        final Cursor checkcursor2 = getContentResolver().query(DataProvider.CONTENT_URI_STATS, new String[]{"titel"}, null, null, null);
        if (checkcursor2.moveToFirst()) {
            if (checkcursor2.getCount() == 0) {
                promostat.setVisibility(View.VISIBLE);
            } else {
                promostat.setVisibility(View.GONE);
            }
        }
        checkcursor2.close();

        NotificationManager mNotificationManager =
                (NotificationManager) app.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification the app has posted is cleared whenever this screen resumes.
        mNotificationManager.cancelAll();

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Handle item selection
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {


            case R.id.action_addGroup:

                final Intent intent3 = new Intent(this, NameGroupActivity.class);
                startActivity(intent3);
                return true;

            case R.id.action_addChat:

                final Intent intent = new Intent(this, ContactListActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_addStat:

                Intent intents = new Intent(this, CreateEventActivity.class);
                startActivity(intents);
                return true;

            case R.id.action_settings:
                final Intent intent2 = new Intent(this, SettingsActivity.class);
                startActivity(intent2);

                return true;


            case R.id.action_refresh:

                // Refresh logs in again when a server object exists, shows the refresh label
                // followed by "..", and starts polling in any case.
                if (app.getServer() != null) {

                    app.getServer().doLogin(this);
                }
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.action_refresh)+"..", Toast.LENGTH_SHORT).show();
                app.startPolling();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        if(requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // The address book check runs only when the first result is a grant; a denial or an
            // empty result does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                app.getServer().doCheckAddressBook(this);

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onDestroy stops polling a second time, so both paths leave it off.
        app.stopPolling();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (disclaimer != null)
            disclaimer.dismiss();
        super.onDestroy();
        app.stopPolling();
    }


    //Eigen gemaakte methoden ----------------------->>>>

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Hands the tapped drawer position to selectItem.
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        String time = null;


        // Today's date is built as yyyy-MM-dd with zero padding. Calendar.MONTH counts from 0, so
        // it is incremented: month index 2 and day 7 become "-03-07" after the year.
        mcurrentTime = Calendar.getInstance();
        int year = mcurrentTime.get(Calendar.YEAR);
        int month = mcurrentTime.get(Calendar.MONTH);
        int day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
        month++;
        if (month < 10 && day < 10) {
            time = String.valueOf(year + "-0" + month + "-0" + day);

        } else if (month < 10) {
            time = String.valueOf(year + "-0" + month + "-" + day);

        } else if (day < 10) {
            time = String.valueOf(year + "-" + month + "-0" + day);

        } else {
            time = String.valueOf(year + "-" + month + "-" + day);

        }

        // The selection compares datevan as strings. The zero-padded year-month-day form sorts in
        // date order, so ">= today" keeps today and later dates, limited to rows with userkeuze =
        // 1.
        final String[] selArgs;
        selArgs = new String[]{time};

        // An id other than 1 returns a null loader.
        switch (id) {
            case 1:
                loader =
                        new CursorLoader(
                                //context
                                this,
                                //Uri
                                DataProvider.CONTENT_URI_STATS,
                                //projection
                                new String[]{"_id", "statid", "titel", "tijdvan", "tijdtot", "datevan", "datetot", "locatie", "ans1event", "efrom"},
                                //selection
                                "datevan >= ? AND userkeuze= 1",
                                //selectionargs
                                selArgs,
                                //sortorder (alfabetisch)
                                "datevan ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, because the CursorLoader owns and closes the
        // cursors it delivers.
        badapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its reference before the loader closes the cursor.
        badapter.swapCursor(null);
    }


}
