/*
 * Shows one stat with three answer buttons, lets the user give or change their answer, and lists
 * the counts, percentages and voter names for each choice. onCreate reads the intent extras and
 * looks up the stat row by its statid to get its type, which picks the action bar colour, and the
 * chat that answers go to. Each button click reads the stat row by its _id. On a first answer it
 * inserts an answer row, and on a change it rewrites the existing one. It then stores the choice
 * in the stat row's userkeuze and calls update. update recounts the answer rows per choice,
 * recolours the buttons and starts or restarts loaders 1 to 3. The cursors from those loaders are
 * merged by joinCursors into the three-column list.
 */
package nl.jalvimex;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Loader ids 1, 2 and 3 stand for answer choices 1, 2 and 3; the same ids are used in update,
 * onCreateLoader and onLoadFinished.
 */
public class GroupDetailActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private TextView vraag, total1, total2, total3;
	private Button btnkeuze1, btnkeuze2, btnkeuze3;

	/**
	 * Only aantal2 and aantal3 are ever written, by the second button, which reads them from the
	 * stat row's ans2event and ans3event columns.
	 */
	private int aantal1, aantal2, aantal3;
	/**
	 * The latest cursor delivered by loaders 1, 2 and 3. joinCursors does nothing until all three
	 * are non-null.
	 */
	private Cursor cur1, cur2, cur3;
	/**
	 * statidd is the "statid" extra, statid is the value read back from the stat row, and id is
	 * the row's _id from the "vraagId" extra. fromgroup is the chat that answers are addressed to.
	 * statid is overwritten again in onCreateLoader from the loader args.
	 */
	private String statid, id, statidd, type, fromgroup, profileChatId;
	private ListView l1;
	private SimpleCursorAdapter adapter;
	private MatrixCursor matrixCursor;
	/**
	 * Scratch values for the row being built in joinCursors; they are reset to null at the start
	 * of every row.
	 */
	private String naam1, naam2, naam3;
	private JalvimexApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vraagdetail);

		app = ((JalvimexApplication) getApplication());
		// Fetches new messages from the server and starts polling as soon as the screen opens;
		// onResume repeats both steps.
		app.getServer().doRetrieveNewMessages();
		app.startPolling();
		profileChatId = getIntent().getStringExtra("profileChatId");
		statidd = getIntent().getStringExtra("statid");
		id = getIntent().getStringExtra("vraagId");

		l1 = (ListView) findViewById(R.id.listVraagDetail);
		l1.setDividerHeight(0);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		vraag = (TextView) findViewById(R.id.textVraagDetail);
		btnkeuze1 = (Button) findViewById(R.id.keuzeknop1Detail);
		btnkeuze2 = (Button) findViewById(R.id.keuzeknop2Detail);
		btnkeuze3 = (Button) findViewById(R.id.keuzeknop3Detail);
		total1 = (TextView) findViewById(R.id.ans1TotalDetail);
		total2 = (TextView) findViewById(R.id.ans2TotalDetail);
		total3 = (TextView) findViewById(R.id.ans3TotalDetail);

		// Looks the stat up by its statid here, while the click handlers and update look it up by
		// _id. If no row matches, statid, type and fromgroup all stay null.
		Cursor c = getContentResolver().query(DataProvider.CONTENT_URI_STATS,
				new String[] { "_id", "statid", "stattype", "efrom", "eto" },
				"statid = ?", new String[] { statidd }, null);

		if (c.moveToFirst()) {
			statid = c.getString(c.getColumnIndex("statid"));
			type = c.getString(c.getColumnIndex("stattype"));
			fromgroup = c.getString(c.getColumnIndex("efrom"));
			// A stat of my own is answered to the chat it was sent to
			if (app.getChatId().equals(fromgroup)) {
				fromgroup = c.getString(c.getColumnIndex("eto"));
			}
		}
		c.close();

		// Sets blue as the default first, so a null type or a value other than "1", "2" or "3"
		// keeps this colour.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#058ab6")));
		if (type != null) {

			actionBar.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#058ab6")));

			switch (type) {
			case "1":
				actionBar.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#058ab6")));// blue
				break;
			case "2":
				actionBar.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#05b322")));
				break;
			case "3":
				actionBar.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#b305b3")));
				break;
			}
		}
		// Runs once before the listeners are attached, so counts, button colours and loaders are
		// set before the first click. onResume calls it again.
		update();

		btnkeuze1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Re-reads the stat row on every click instead of trusting cached fields, so the
				// choice is compared with what is stored now. The local statid hides the field of
				// the same name.
				Cursor c = getContentResolver().query(
						DataProvider.CONTENT_URI_STATS,
						new String[] { "_id", "statid", "userkeuze" },
						"_id = ?", new String[] { id }, null);
				// A null keuze means the user has not answered this stat yet; a non-null one is
				// "1", "2" or "3" as written by the handlers.
				String keuze = null, statid = null;
				// Obtain the shared Tracker instance.
				JalvimexApplication application = (JalvimexApplication) getApplicationContext();
				// The analytics event is sent on every click, before any database change, even
				// when the user taps their current choice again.
				Tracker t = application
						.getTracker(JalvimexApplication.TrackerName.APP_TRACKER);

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
						.setCategory(app.getDisplayName().toString())
						.setAction("ans").build());
				if (c.moveToFirst()) {
					keuze = c.getString(c.getColumnIndex("userkeuze"));
					statid = c.getString(c.getColumnIndex("statid"));
				}
				c.close();

				// First answer: a new answer row is inserted carrying the choice, the target chat,
				// and the user's chat id as both ans_from and ans_van. The stat row then records
				// the choice in userkeuze.
				if (keuze == null) {
					// A stat row that has no statid cannot be answered; the user only gets the
					// "Sending stat.." toast and nothing is written.
					if (statid != null) {
						try {
							ContentValues values = new ContentValues(5);
							values.put("ans", String.valueOf(1));
							values.put("ans_to", fromgroup);
							values.put("ans_from", app.getChatId());
							values.put("statid_ans", statid);
							values.put("ans_van", app.getChatId());
							getContentResolver().insert(
									DataProvider.CONTENT_URI_ANS, values);
							ContentValues values3 = new ContentValues(1);
							values3.put("userkeuze", String.valueOf(1));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values3,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}
						app.getServer().doRetrieveNewMessages();
						update();
					} else {
						Toast.makeText(app, "Sending stat.. ",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Change of answer: the user's own answer row is found by statid_ans plus
					// ans_van, its ans is set to the new choice and ansid is cleared. userkeuze is
					// then updated to match. Case "1" is the current choice and writes nothing.
					switch (keuze) {
					case "1":
						break;
					case "2":
						try {
							ContentValues values = new ContentValues(2);
							values.put("ans", String.valueOf(1));
							values.putNull("ansid");
							getContentResolver().update(
									DataProvider.CONTENT_URI_ANS,
									values,
									"statid_ans = ? and ans_van = ?",
									new String[] { statid, app.getChatId() });
							ContentValues values2 = new ContentValues(1);
							values2.put("userkeuze", String.valueOf(1));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values2,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}
						break;
					case "3":
						try {
							ContentValues values = new ContentValues(1);
							values.put("ans", String.valueOf(1));
							values.putNull("ansid");
							getContentResolver().update(
									DataProvider.CONTENT_URI_ANS,
									values,
									"statid_ans = ? and ans_van = ?",
									new String[] { statid, app.getChatId() });
							ContentValues values3 = new ContentValues(1);
							values3.put("userkeuze", String.valueOf(1));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values3,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}
						break;
					}
					// Runs for every stored choice, including a repeat tap on the current one.
					app.getServer().doRetrieveNewMessages();
					update();
				}
			}

		});
		btnkeuze2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Unlike the other two buttons, this one also reads the stat row's ans2event and
				// ans3event counters.
				Cursor c = getContentResolver().query(
						DataProvider.CONTENT_URI_STATS,
						new String[] { "_id", "statid", "userkeuze", "ans2event", "ans3event" },
						"_id = ?", new String[] { id }, null);
				String keuze = null, statid = null;

				// Obtain the shared Tracker instance.
				JalvimexApplication application = (JalvimexApplication) getApplicationContext();
				Tracker t = application
						.getTracker(JalvimexApplication.TrackerName.APP_TRACKER);

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
						.setCategory(app.getDisplayName().toString())
						.setAction("ans").build());

				if (c.moveToFirst()) {
					keuze = c.getString(c.getColumnIndex("userkeuze"));
					statid = c.getString(c.getColumnIndex("statid"));
					aantal2 = c.getInt(c.getColumnIndex("ans2event"));
					aantal3 = c.getInt(c.getColumnIndex("ans3event"));
				}
				c.close();

				if (keuze == null) {
					if (statid != null) {
						try {
							ContentValues values = new ContentValues(5);
							values.put("ans", String.valueOf(2));
							values.put("ans_to", fromgroup);
							values.put("ans_from", app.getChatId());
							values.put("statid_ans", statid);
							values.put("ans_van", app.getChatId());
							getContentResolver().insert(
									DataProvider.CONTENT_URI_ANS, values);
							ContentValues values3 = new ContentValues(1);
							values3.put("userkeuze", String.valueOf(2));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values3,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}

						app.getServer().doRetrieveNewMessages();
						update();
					} else {
						Toast.makeText(app, "Sending stat.. ",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Case "1" refreshes inside the case and again after the if block. Case "2" is
					// the current choice and writes nothing.
					switch (keuze) {
					case "1":
						try {
							ContentValues values = new ContentValues(2);
							values.put("ans", String.valueOf(2));
							values.putNull("ansid");
							getContentResolver().update(
									DataProvider.CONTENT_URI_ANS,
									values,
									"statid_ans = ? and ans_van = ?",
									new String[] { statid, app.getChatId() });
							ContentValues values2 = new ContentValues(1);
							values2.put("userkeuze", String.valueOf(2));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values2,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}
						app.getServer().doRetrieveNewMessages();
						update();
						break;
					case "2":
						break;
					// Moving from 3 to 2 also shifts the stored counters. For example, ans2event 4
					// and ans3event 2 become 5 and 1 in the same update that sets userkeuze to 2.
					case "3":
						try {
							ContentValues values3 = new ContentValues(3);
							values3.put("ans2event",
									String.valueOf(aantal2 + 1));
							values3.put("ans3event",
									String.valueOf(aantal3 - 1));
							values3.put("userkeuze", String.valueOf(2));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values3,
									"_id = ?", new String[] { id });
							ContentValues values = new ContentValues(2);
							values.put("ans", String.valueOf(2));
							values.putNull("ansid");
							getContentResolver().update(
									DataProvider.CONTENT_URI_ANS,
									values,
									"statid_ans = ? and ans_van = ?",
									new String[] { statid, app.getChatId() });
						} catch (SQLException e) {
						}
						break;
					}
				}
				// Runs on every path of this handler, including the toast branch and a repeat tap
				// on choice 2.
				app.getServer().doRetrieveNewMessages();
				update();
			}
		});
		btnkeuze3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Same flow as the first button, with 3 as the written choice.
				Cursor c = getContentResolver().query(
						DataProvider.CONTENT_URI_STATS,
						new String[] { "_id", "statid", "userkeuze" },
						"_id = ?", new String[] { id }, null);
				String keuze = null, statid = null;
				// Obtain the shared Tracker instance.
				JalvimexApplication application = (JalvimexApplication) getApplicationContext();
				Tracker t = application
						.getTracker(JalvimexApplication.TrackerName.APP_TRACKER);

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
						.setCategory(app.getDisplayName().toString())
						.setAction("ans").build());
				if (c.moveToFirst()) {
					keuze = c.getString(c.getColumnIndex("userkeuze"));
					statid = c.getString(c.getColumnIndex("statid"));
				}
				c.close();

				if (keuze == null) {
					if (statid != null) {
						try {
							ContentValues values = new ContentValues(5);
							values.put("ans", String.valueOf(3));
							values.put("ans_to", fromgroup);
							values.put("ans_from", app.getChatId());
							values.put("statid_ans", statid);
							values.put("ans_van", app.getChatId());
							getContentResolver().insert(
									DataProvider.CONTENT_URI_ANS, values);
							ContentValues values3 = new ContentValues(1);
							values3.put("userkeuze", String.valueOf(3));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values3,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}

						app.getServer().doRetrieveNewMessages();
						update();
					} else {
						Toast.makeText(app, "Sending stat.. ",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Case "3" is the current choice and writes nothing; the refresh after the
					// switch still runs.
					switch (keuze) {
					case "1":
						try {
							ContentValues values = new ContentValues(2);
							values.put("ans", String.valueOf(3));
							values.putNull("ansid");
							getContentResolver().update(
									DataProvider.CONTENT_URI_ANS,
									values,
									"statid_ans = ? and ans_van = ?",
									new String[] { statid, app.getChatId() });
							ContentValues values3 = new ContentValues(1);
							values3.put("userkeuze", String.valueOf(3));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values3,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}

						break;
					case "2":
						try {
							ContentValues values = new ContentValues(2);
							values.put("ans", String.valueOf(3));
							values.putNull("ansid");
							getContentResolver().update(
									DataProvider.CONTENT_URI_ANS,
									values,
									"statid_ans = ? and ans_van = ?",
									new String[] { statid, app.getChatId() });
							ContentValues values2 = new ContentValues(1);
							values2.put("userkeuze", String.valueOf(3));
							getContentResolver().update(
									DataProvider.CONTENT_URI_STATS, values2,
									"_id = ?", new String[] { id });
						} catch (SQLException e) {
						}
						break;
					case "3":
						break;
					}
					app.getServer().doRetrieveNewMessages();
					update();
				}
			}

		});

	}

	/**
	 * Rebuilds the whole result view from the provider: the user's own choice from the stat row,
	 * then one count query per choice over the answer rows for the current statid.
	 */
	public void update() {

		Cursor c = getContentResolver().query(DataProvider.CONTENT_URI_STATS,
				null, "_id = ?", new String[] { id }, null);
		String keuze = null;
		if (c.moveToFirst()) {
			keuze = c.getString(c.getColumnIndex("userkeuze"));
		}

		Cursor res = app
				.getApplicationContext()
				.getContentResolver()
				.query(DataProvider.CONTENT_URI_ANS,
						new String[] { "ans", "statid_ans", "ans_van" },
						"statid_ans = ? AND ans= 1", new String[] { statid },
						null);
		// Only the row count is used; the projected columns are never read.
		int countu1 = res.getCount();
		res.close();
		Cursor res2 = app
				.getApplicationContext()
				.getContentResolver()
				.query(DataProvider.CONTENT_URI_ANS,
						new String[] { "ans", "statid_ans", "ans_van" },
						"statid_ans = ? AND ans= 2", new String[] { statid },
						null);
		int countu2 = res2.getCount();
		res2.close();
		Cursor res3 = app
				.getApplicationContext()
				.getContentResolver()
				.query(DataProvider.CONTENT_URI_ANS,
						new String[] { "ans", "statid_ans", "ans_van" },
						"statid_ans = ? AND ans= 3", new String[] { statid },
						null);
		int countu3 = res3.getCount();
		res3.close();

		// With no answers the total is 0, and 0.0 / 0 gives NaN, so each NaN percentage is reset
		// to 0. With counts 2, 1 and 1 the total is 4 and the percentages are 50, 25 and 25.
		int totaal = countu1 + countu2 + countu3;
		Double p1 = (double) countu1 / totaal * 100;
		Double p2 = (double) countu2 / totaal * 100;
		Double p3 = (double) countu3 / totaal * 100;
		if (p1.isNaN()) {
			p1 = 0.0;
		}
		if (p2.isNaN()) {
			p2 = 0.0;
		}
		if (p3.isNaN()) {
			p3 = 0.0;
		}
		// "%.0f" rounds to whole percents, so the shown values need not add up to 100. With counts
		// 1, 1 and 1 each shows 33, for 99 in total.
		String perc1 = String.format("%.0f", p1);
		String perc2 = String.format("%.0f", p2);
		String perc3 = String.format("%.0f", p3);
		// The chosen button gets the highlight background and white text, and the other two are
		// reset to white with black text. A null keuze resets all three.
		if (keuze == null) {
			btnkeuze1.setBackgroundColor(Color.WHITE);
			btnkeuze2.setBackgroundColor(Color.WHITE);
			btnkeuze3.setBackgroundColor(Color.WHITE);
			btnkeuze1.setTextColor(Color.BLACK);
			btnkeuze2.setTextColor(Color.BLACK);
			btnkeuze3.setTextColor(Color.BLACK);
		} else if (keuze.equals("1")) {
			btnkeuze1.setBackgroundColor(Color.parseColor("#ff33B5E5"));
			btnkeuze1.setBackgroundColor(Color.parseColor("#FF7722"));
			btnkeuze2.setBackgroundColor(Color.WHITE);
			btnkeuze3.setBackgroundColor(Color.WHITE);
			btnkeuze1.setTextColor(Color.WHITE);
			btnkeuze2.setTextColor(Color.BLACK);
			btnkeuze3.setTextColor(Color.BLACK);
		} else if (keuze.equals("2")) {
			btnkeuze1.setBackgroundColor(Color.WHITE);
			btnkeuze2.setBackgroundColor(Color.parseColor("#ff33B5E5"));
			btnkeuze2.setBackgroundColor(Color.parseColor("#FF7722"));
			btnkeuze3.setBackgroundColor(Color.WHITE);
			btnkeuze1.setTextColor(Color.BLACK);
			btnkeuze2.setTextColor(Color.WHITE);
			btnkeuze3.setTextColor(Color.BLACK);
		} else if (keuze.equals("3")) {
			btnkeuze1.setBackgroundColor(Color.WHITE);
			btnkeuze2.setBackgroundColor(Color.WHITE);
			btnkeuze3.setBackgroundColor(Color.parseColor("#ff33B5E5"));
			btnkeuze3.setBackgroundColor(Color.parseColor("#FF7722"));
			btnkeuze1.setTextColor(Color.BLACK);
			btnkeuze2.setTextColor(Color.BLACK);
			btnkeuze3.setTextColor(Color.WHITE);
		}

		c.close();
		// Each total is shown as count then percent, for example "2(50%)".
		total1.setText(countu1 + "(" + perc1 + "%)");
		total2.setText(countu2 + "(" + perc2 + "%)");
		total3.setText(countu3 + "(" + perc3 + "%)");

		// The statid travels in the args so that onCreateLoader can build its selection from it.
		Bundle args = new Bundle();
		args.putString("statId", statid);

		// An existing, unreset loader is restarted so the new args take effect and fresh data is
		// delivered. Otherwise it is created with initLoader.
		Loader<?> loader = getSupportLoaderManager().getLoader(1);
		if (loader != null && !loader.isReset()) {
			getSupportLoaderManager().restartLoader(1, args, this);
		} else {
			getSupportLoaderManager().initLoader(1, args, this);
		}

		loader = getSupportLoaderManager().getLoader(2);
		if (loader != null && !loader.isReset()) {
			getSupportLoaderManager().restartLoader(2, args, this);
		} else {
			getSupportLoaderManager().initLoader(2, args, this);
		}

		loader = getSupportLoaderManager().getLoader(3);
		if (loader != null && !loader.isReset()) {
			getSupportLoaderManager().restartLoader(3, args, this);
		} else {
			getSupportLoaderManager().initLoader(3, args, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also resumes polling, fetches messages, refreshes the view and clears every notification
		// the app has posted.
		Log.i("GroupDetailActivity", "Resume");
		app.startPolling();
		app.getServer().doRetrieveNewMessages();
		update();
		NotificationManager mNotificationManager = (NotificationManager) app
				.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) item is consumed and returns true with no other action; any other item
		// goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:

			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle args) {
		// Copies the statid from the args back into the field, so the loaders and the counts in
		// update use the same value.
		statid = args.getString("statId");

		CursorLoader cl = null;
		// Each loader queries the joined profile and answer data for one choice; the id doubles as
		// the ans value. Any other id returns a null loader.
		switch (i) {
		case 1:
			cl = new CursorLoader(this, DataProvider.CONTENT_URI_JOIN_PROFILE_ANS,
					null, "ans = (1) AND statid_ans = ?",
					new String[] { statid }, null);
			break;
		case 2:
			cl = new CursorLoader(this, DataProvider.CONTENT_URI_JOIN_PROFILE_ANS,
					null, "ans = (2)  AND statid_ans = ?",
					new String[] { statid }, null);
			break;
		case 3:
			cl = new CursorLoader(this, DataProvider.CONTENT_URI_JOIN_PROFILE_ANS,
					null, "ans = (3)  AND statid_ans = ?",
					new String[] { statid }, null);
			break;
		}

		return cl;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Stores the cursor under its loader id and tries to merge. Each later delivery from a
		// restarted loader rebuilds the whole list.
		switch (loader.getId()) {
		case 1:
			cur1 = data;
			joinCursors();
			break;
		case 2:
			cur2 = data;
			joinCursors();
			break;
		case 3:
			cur3 = data;
			joinCursors();
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter exists only once all three loaders have delivered
		if (adapter != null)
			adapter.swapCursor(null);
	}

	/**
	 * Lays the three voter lists side by side: row i holds the i-th voter of each choice. With 3,
	 * 1 and 0 voters there are 3 rows; row 0 has names in the first two columns, and rows 1 and 2
	 * only in the first.
	 */
	private void joinCursors() {

		if (cur1 == null || cur2 == null || cur3 == null)
			return;

		// The _id column is filled with the row index because a CursorAdapter needs an _id column.
		final String columns[] = { "_id", "ans1_user", "ans2_user", "ans3_user" };
		matrixCursor = new MatrixCursor(columns);

		int count1 = cur1.getCount();
		int count2 = cur2.getCount();
		int count3 = cur3.getCount();

		int maxcount = Math.max(count1, Math.max(count2, count3));
		String userchatid = app.getChatId();
		for (int i = 0; i < maxcount; i++) {

			// Columns with fewer voters stay empty in later rows
			naam1 = null;
			naam2 = null;
			naam3 = null;
			String checkchatid;
			// A null profile name is shown as "?". The user's own answer, matched by ans_van, is
			// replaced with their display name followed by "(u)".
			if (cur1.moveToPosition(i)) {
				naam1 = cur1.getString(cur1.getColumnIndex("name"));
				if (naam1 == null) {
					naam1 = "?";
				}

				checkchatid = cur1.getString(cur1.getColumnIndex("ans_van"));
				if (checkchatid.equals(userchatid)) {
					naam1 = app.getDisplayName() + "(u)";
				}

			}
			if (cur2.moveToPosition(i)) {
				naam2 = cur2.getString(cur2.getColumnIndex("name"));
				checkchatid = cur2.getString(cur2.getColumnIndex("ans_van"));
				if (naam2 == null) {
					naam2 = "?";
				}
				if (checkchatid.equals(userchatid)) {
					naam2 = app.getDisplayName() + "(u)";
				}
			}
			if (cur3.moveToPosition(i)) {
				naam3 = cur3.getString(cur3.getColumnIndex("name"));
				checkchatid = cur3.getString(cur3.getColumnIndex("ans_van"));
				if (naam3 == null) {
					naam3 = "?";

				}
				if (checkchatid.equals(userchatid)) {
					naam3 = app.getDisplayName() + "(u)";
				}
			}
			if (naam1 != null || naam2 != null || naam3 != null) {
				matrixCursor.addRow(new Object[] { i, naam1, naam2, naam3 });
			}
		}

		// A new adapter over the new MatrixCursor is set on the list after every successful merge,
		// replacing the previous one.
		adapter = new SimpleCursorAdapter(this, R.layout.detail_list_item,
				matrixCursor, new String[] { "ans1_user", "ans2_user",
						"ans3_user" }, new int[] { R.id.text1, R.id.text2,
						R.id.text3 }, 0);
		l1.setAdapter(adapter);

	}

}
