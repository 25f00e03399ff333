/*
 * Shows one conversation as a bottom-anchored list of message bubbles, loaded through a
 * CursorLoader from the DataProvider messages table and drawn by the inner ChatViewBinder. The
 * host activity must implement OnFragmentInteractionListener. onActivityCreated reads the chat id
 * from it to start loader 0, and the binder asks it whether the chat is a group. onResume and
 * onPause start and stop the application's message polling, so new rows arrive while the chat is
 * on screen. Each finished load swaps in the new cursor and jumps to the last row, and while rows
 * are drawn the binder looks up sender names in the profile table.
 */
package nl.jalvimex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class ChatFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Column names of the messages table. The first three are mapped to text1, text2 and text3 in
     * onCreate, and the binder reads all four, so each must exist in the loaded cursor.
     */
    static final String MSGOUT_MSG = "msg";
    static final String MSGOUT_FROM_UID = "from_uid";
    static final String MSGOUT_FROM_MEMBER = "from_member";
    static final String MSGOUT_AT = "at";


    /**
	 * Interface used to communicate with parent
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * Chat id of the conversation to show, read once in onActivityCreated as the loader
		 * argument.
		 */
		public String getProfileChatId();
		/**
		 * Asked on every bind of text3, and only Boolean.TRUE shows the sender line.
		 */
		public Boolean groupCheck();
	}
	
	private OnFragmentInteractionListener mListener;

    /**
     * Shared by all instances and formats in the device's default time zone, giving for example
     * 14:05.
     */
    private static final SimpleDateFormat sdf =
            new SimpleDateFormat("HH:mm");
    private JalvimexApplication app;
    private SimpleCursorAdapter adapter;
    /**
     * Kept across binds and only reassigned for rows from another member, so the shown value comes
     * from the latest such lookup.
     */
    private String groupmemberName;
    private Boolean isGroup = false;
    private String profileChatId;

	
	public ChatFragment() {
	}
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here makes a wrong host fail at attach time, before onActivityCreated or the
			// binder call the listener.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Needs the attached activity. It supplies the own chat id for the query and the binder,
        // and it runs the polling.
        this.app = (JalvimexApplication) getActivity().getApplication();

        // Starts without a cursor, which onLoadFinished supplies. The adapter binds a row's views
        // in the order of the to-array, so text3's styling for notify rows overrides what text1
        // set.
        this.adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.chat_list_item,
                null,
                new String[] {MSGOUT_MSG, MSGOUT_AT, MSGOUT_FROM_UID},
                new int[] {R.id.text1, R.id.text2, R.id.text3}, 0 );
        this.adapter.setViewBinder(new ChatViewBinder());
        this.setListAdapter(this.adapter);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while this fragment is visible; onPause ends it.
        this.app.startPolling();
        // Moves to the last row so the newest message shows when the chat comes back.
        getListView().setSelection(getListView().getCount() - 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.app.stopPolling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);

        // Scroll view to bottom
        ListView l = getListView();
        // With normal transcript mode and stacking from the bottom, the list follows new rows when
        // it is already scrolled to the end.
        l.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        l.setStackFromBottom(true);

        Bundle args = new Bundle();
        // The "chat_id" key must match the one onCreateLoader reads.
        args.putString("chat_id", mListener.getProfileChatId());
        // If loader 0 already exists, initLoader reuses it and ignores these args.
        getLoaderManager().initLoader(0, args, this);
    }

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment no longer holds the detached activity.
		mListener = null;
	}
	
	/**
	 * Takes milliseconds since the epoch, so callers holding seconds multiply by 1000 first.
	 */
	private String getDisplayTime (long datetime) {
        Date netDate = new Date(datetime);
        return sdf.format(netDate);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String profileChatId = args.getString("chat_id");
        // Selects rows addressed to the chat id, plus rows sent from it to our own id, oldest
        // first. With chat id 42 and own id 7 it matches to_uid=42, and from_uid=42 with to_uid=7.
        // A null projection returns every column, including from_member, which the binder needs.
        CursorLoader loader = new CursorLoader (
                getActivity(),
                DataProvider.CONTENT_URI_MESSAGES,
                null,
                "to_uid = ? or (from_uid = ? and to_uid = ?)",
                new String [] {profileChatId, profileChatId, app.getChatId()},
                MSGOUT_AT + " ASC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the old cursor and closes it, so swapCursor is used instead of
        // changeCursor.
        adapter.swapCursor(data);
        getListView().setSelection(getListView().getCount() - 1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the list stops reading it.
        this.adapter.swapCursor(null);
    }

    /**
     * The adapter calls this once for each mapped view in a row. Returning true marks the view as
     * fully bound and skips the adapter's default text binding. The message is parsed again for
     * each of the three views.
     */
    class ChatViewBinder implements SimpleCursorAdapter.ViewBinder {
	    @SuppressLint("NewApi")
		@Override
	    public boolean setViewValue (View view, Cursor cursor, int columnIndex) {
            // Get data
            String msg = cursor.getString (cursor.getColumnIndex(MSGOUT_MSG));
            String from = cursor.getString(cursor.getColumnIndex(MSGOUT_FROM_UID));
            String from_member = cursor.getString(cursor.getColumnIndex(MSGOUT_FROM_MEMBER));

            // The message is split on ':' into a prefix, the text, the user name and the phone number
            StringTokenizer tokens = new StringTokenizer(msg, ":");
            String innermsg = null;
            String username = null;
            String phonenumber = null;

            // For "a:Hi:Ann:316123" this gives innermsg "Hi", username "Ann" and phonenumber
            // "316123". StringTokenizer skips empty tokens, and parts that are missing stay null.
            if (tokens.hasMoreTokens()) {
                tokens.nextToken();
                if (tokens.hasMoreTokens()) {
                    innermsg = tokens.nextToken();
                    if (tokens.hasMoreTokens()) {
                        username = tokens.nextToken();
                        if (tokens.hasMoreTokens()) {
                            phonenumber = tokens.nextToken();
                        }
                    }
                }
            }

	    	boolean bHandled = false;
	    	switch (view.getId()) {
	    	case R.id.text1:
	    	{
	    		TextView text = (TextView) view;
	    		// The casts assume text1 sits in a LinearLayout bubble inside a LinearLayout row
	    		// of chat_list_item.
	    		LinearLayout parent = (LinearLayout)view.getParent();
	    		LinearLayout root = (LinearLayout)parent.getParent();

	    		text.setText(innermsg);

	    		// If we are the sender
	            if (from.equals(app.getChatId())) {
	                // Own messages get a blue bubble with a grey border; the else branch uses
	                // white.
	                GradientDrawable gd = new GradientDrawable();
	                gd.setStroke(2, Color.parseColor("#d4d4d4"));
	                gd.setColor(Color.parseColor("#00aee9"));
	                gd.setCornerRadius(10);
	                gd.mutate();

	                // Background color and padding of the linear layout
	                parent.setBackgroundDrawable(gd);
	                // setBackground exists only from Jelly Bean on, so older versions keep
	                // setBackgroundDrawable.
	                int sdk = Build.VERSION.SDK_INT;
	                if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
	                    parent.setBackgroundDrawable(gd);
	                } else {
	                    parent.setBackground(gd);
	                }

	                // margin of the linear layout to right gravity
	                root.setGravity(Gravity.RIGHT);
	                // The wide left padding pushes the bubble to the right, and the receiver
	                // branch mirrors it.
	                root.setPadding(100, 10, 15, 10);

	                // For the color of the text
	                text.setTextColor(Color.WHITE);

                    // Encoded colons are restored only after the split, because ':' separates the
                    // fields.
                    msg=msg.replace("%3A", ":");

	                // Own messages show the whole stored text minus its first two characters, not
	                // the innermsg token, so "a:Hi" shows "Hi".
	                text.setText(msg.substring (2, msg.length()));
                }
	            // If we are the receiver
	            else {

	                GradientDrawable gd = new GradientDrawable();
	                gd.setStroke(2, Color.parseColor("#d4d4d4"));
	                gd.setColor(Color.WHITE);
	                gd.setCornerRadius(10);
	                gd.mutate();

	                // Background color and padding of the linear layout
	                parent.setBackgroundDrawable(gd);
	                int sdk = Build.VERSION.SDK_INT;
	                if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
	                    parent.setBackgroundDrawable(gd);
	                } else {
	                    parent.setBackground(gd);
	                }

	                // margin of the linear layout to left gravity
	                root.setGravity(Gravity.LEFT);
	                root.setPadding(15, 10, 100, 10);
	                parent.setPadding(15, 5, 15, 5);

	                // Text color for the messages of the receiver
	                text.setTextColor(Color.BLACK);

                    // The same colon restore is applied here to the text token only.
                    innermsg=innermsg.replace("%3A", ":");
	                text.setText(innermsg);
	            }

	    		bHandled = true;
	    		break;
	    	}
	    	
	    	case R.id.text2:
	    	{
	    		// Display the time in a readable format
	    		TextView time = (TextView) view;
	    		// The column holds seconds, so 1000 becomes 1,000,000 ms before formatting.
	    		int time_utc = cursor.getInt(columnIndex);
	    		String displayTime = getDisplayTime(time_utc*1000L);
	    		time.setText(displayTime);

                // If notify in the group, remove the time
                if (msg.equals(getResources().getString(R.string.nieuwegroep))) {
                    time.setVisibility(View.GONE);
                }

	    		bHandled = true;
	    		break;
	    	}
	    	case R.id.text3:
	    	{
	    		// Show the name of the group member who sent the message
	    		TextView fromText = (TextView) view;
	    		
	    		// Reset to visible first, because the list reuses row views that an earlier bind
	    		// may have hidden.
	    		fromText.setVisibility(View.VISIBLE);

                if (from_member != null) {
                    // Not show the own number
                    if (!from_member.equals(app.getChatId())) {
                        // "notify" marks a system notice. The row becomes a centred grey banner
                        // with no sender line.
                        if (from_member.equals("notify")) {
                            LinearLayout p = (LinearLayout)view.getParent();
                            LinearLayout r = (LinearLayout)p.getParent();

                            // Background to grey
                            p.setBackgroundColor(Color.LTGRAY);
                            // Padding on the text
                            p.setPadding(9, 5, 9, 5);
                            // Padding & gravity
                            r.setPadding(0, 15, 0, 15);
                            r.setGravity(Gravity.CENTER_HORIZONTAL);
                            fromText.setVisibility(View.GONE);

                        } else {

                            String[] selectionargs = new String[1];
                            selectionargs[0] = from_member;
                            // Runs one profile query for each bind of a row from another member
                            // and takes the sender's name from the "name" column.
                            Cursor c = getActivity().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, null, "chat_id = ?", selectionargs, null);
                            if (c.moveToFirst()) {
                                groupmemberName = c.getString(c.getColumnIndex("name"));

                            } else {
                                // Members without a profile show as "~" followed by the message's
                                // name and number tokens, such as "~Ann 316123".
                                groupmemberName = "~" + username + " " + phonenumber;
                            }
                            c.close();
                        }
                    } else {
                        // My own message gets no sender line, as when sent from here
                        fromText.setVisibility(View.GONE);
                    }
                } else {
                    fromText.setVisibility(View.GONE);
                }

                // Outside group chats the sender line is hidden whatever the branches above did.
                // Inside them the text is set, but a view hidden above stays hidden.
                if (mListener.groupCheck() == Boolean.TRUE) {
                    fromText.setText(groupmemberName + ":");
                    fromText.setTextColor(Color.GRAY);
                    fromText.setTypeface(null, Typeface.BOLD_ITALIC);
                } else {
                    fromText.setVisibility(View.GONE);
                }

                bHandled = true;
	    		break;
	    	}

	    	}
	    	
	    	// True for each of the three mapped ids, which are the only views this adapter binds.
	    	return bHandled;
	    }    	
	}
}
