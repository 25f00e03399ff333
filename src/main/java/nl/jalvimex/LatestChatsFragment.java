/*
 * Lists conversations newest first from the conversation table through a loader, showing for each
 * row a title and a dated message preview. last_msg holds colon-separated fields: the first is
 * skipped, the second is the message text, the third a user name and the fourth a phone number.
 * The binder titles a row with the profile name found for other_id, or with "~" plus the name and
 * phone from the message when none exists. Clicking a row looks up the profile: if found,
 * ChatActivity opens with its _id and the conversation type; if not and the message carries a name
 * and phone, a profile is inserted and nothing opens.
 */
package nl.jalvimex;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class LatestChatsFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AddressBookListener
{
    private JalvimexApplication app;
    private SimpleCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (JalvimexApplication) getActivity().getApplication();


        app
                .getApplicationContext()
                .getContentResolver()
                .query(DataProvider.CONTENT_URI_CONVERSATION, new String[]{
                        "other_id"
                }, null, null , null ).close();

        // last_at is mapped to text2 and last_msg to text1; the binder rewrites both.
        adapter = new SimpleCursorAdapter(

                getActivity(),
                R.layout.main_list_item, null, new String[] {
                "last_at",
                "last_msg",

        }, new int[] { R.id.text2,
                R.id.text1, }, 0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor,
                                        int columnIndex) {
                String msg =cursor.getString(cursor.getColumnIndex("last_msg"));
                // StringTokenizer drops empty fields, so for "x::ann" the message text becomes
                // "ann". Example: "x:hello:ann:555" gives innermsg "hello", username "ann",
                // phonenumber "555".
                StringTokenizer tokens = new StringTokenizer(msg, ":");
                String innermsg = null;
                String username = null;
                String phonenumber=null;

                ((View)view.getParent()).setBackgroundResource(R.drawable.itemselector);
                if( tokens.hasMoreTokens()){
                    tokens.nextToken();
                    if( tokens.hasMoreTokens()){
                        innermsg = tokens.nextToken();
                        if( tokens.hasMoreTokens() ) {
                            username = tokens.nextToken();

                            if( tokens.hasMoreTokens() ) {
                                phonenumber = tokens.nextToken();
                            }
                        }
                    }
                }

                switch (view.getId()) {

                    case R.id.text1:
                        // Column 1 is other_id by the loader's projection order; when it equals
                        // the local chat id, false lets the adapter show last_msg as it is.
                        if(cursor.getString(1).equals(app.getChatId()))
                            return false;
                        else{

                            // A profile lookup runs for each bound title, using the row's other_id
                            // as chat_id.
                            Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
                                    new String[] {"name"},
                                    "chat_id = ?",
                                    new String[] { cursor.getString(cursor.getColumnIndex("other_id")) },
                                    null);
                            if(res.moveToFirst()){
                                ((TextView) view).setText(res.getString(0));

                            }else{
                                ((TextView) view).setText("~"+username+" "+phonenumber);
                            }

                            res.close();
                        }
                        return true;
                    case R.id.text2:
                        // Get the date from epoch and convert it into "dd-MM-yyyy"
                        long ep = cursor.getInt(3) * 1000L;
                        DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                        Date netDate = (new Date(ep));
                        String dt = sdf.format(netDate);
                        if (msg != null) {
                            // check the inner message coming from an group
                            innermsg = innermsg.replace("%3A",":");
                            if(innermsg.length() > 25){
                                innermsg = innermsg.substring(0, 25);
                                innermsg += "...";
                            }
                            ((TextView) view).setText(dt + ": "+innermsg);
                        } else
                            ((TextView) view).setText(dt+": "+"new message");
                        return true;
                }
                return false;
            }

        });
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView l = getListView();
        // these values are in pixels
        l.setClipToPadding(false);
        l.setPadding(0, 1, 0, 1);
        l.setAdapter(adapter);
        // Normal transcript mode scrolls to the newest item on data change only when the list is
        // already at the bottom.
        l.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Intent intent = new Intent(getActivity(), ChatActivity.class);

        // The click id is the row's _id column, used to read the conversation again.
        Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_CONVERSATION,
                new String [] {"other_id","type","last_msg"},
                "_id = ?",
                new String[] { String.valueOf(id) },
                null);


        if(res.moveToFirst()){

            String newid = res.getString(res.getColumnIndex("other_id"));
            String msg = res.getString(res.getColumnIndex("last_msg"));

            // Same field parsing as the binder, but the message text is discarded.
            StringTokenizer tokens = new StringTokenizer(msg, ":");
            String username = null;
            String phonenumber = null;
            if (tokens.hasMoreTokens()) {
                tokens.nextToken();
                if (tokens.hasMoreTokens()) {
                    tokens.nextToken();

                    if (tokens.hasMoreTokens()) {
                        username = tokens.nextToken();

                        if (tokens.hasMoreTokens()) {
                            phonenumber = tokens.nextToken();
                        }
                    }
                }
            }

            Cursor res2 = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
                    new String[] {"_id"},
                    "chat_id = ?",
                    new String[] {newid},
                    null);
            // A found profile replaces newid with that profile row's _id, which is what
            // ChatActivity receives as profile_id.
            if(res2.moveToFirst()){
                newid = res2.getString(0);
            }else{
                if(username != null && phonenumber != null){

                    // The new profile is saved as a non-group contact and the method returns
                    // without opening a chat; clicking again finds the profile.
                    ContentValues values = new ContentValues(4);
                    values.put("name", username);
                    values.put("phonenumber",phonenumber);
                    values.put("chat_id",newid);
                    values.put("is_group",0);

                    app.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE,values);
                    res.close();
                    res2.close();
                    return;
                }else{

                    // After this toast the flow continues and opens the chat with newid still
                    // holding other_id.
                    Toast toast  = Toast.makeText(app, "ERROR: can't add contact, no name or phonenumber", Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            res2.close();
            String type = res.getString(res.getColumnIndex("type"));
            res.close();
            intent.putExtra("profile_id",newid);
            intent.putExtra("type", type);
            startActivity(intent);
        }else {
            res.close();
            Log.i("BLAAT", "ERR");
            Toast toast  = Toast.makeText(app, "ERROR latestchatfragment:  uuh geen chatid?", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Projection order matters: the binder reads other_id and last_at by position 1 and 3.
        CursorLoader loader = new CursorLoader(
                getActivity(),
                DataProvider.CONTENT_URI_CONVERSATION, // URI content provider
                new String [] {"_id","other_id","last_msg","last_at"},
                null, // SELECT
                null,
                "last_at DESC" // ORDER BY
        );
        return loader;
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
    /**
     * No action is taken when the address book finishes.
     */
    @Override
    public void onAddressBookComplete(boolean result) {
    }
}
