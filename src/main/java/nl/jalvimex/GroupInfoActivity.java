/*
 * Shows one group's details: the group id and name come from the launching intent, the admin's
 * chat id comes from the profile table, and the group picture is decoded from a file path the
 * application object returns. Members are listed through a loader over the joined
 * profile/group-members URI, and a view binder draws each row, using the local user's own display
 * name and phone number for their own row and marking the admin. The admin is read synchronously
 * in onCreate before the loader starts, so it is already set when rows are bound. The
 * storage-permission request and its result both lead back to decoding the same picture.
 */
package nl.jalvimex;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class GroupInfoActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    private SimpleCursorAdapter adapter;
    private JalvimexApplication app;
    private SharedPreferences prefs;
    /**
     * Set from the intent in onCreate and read back from the loader arguments in onCreateLoader.
     */
    private String gid; //group ID
    /**
     * Chat id of the group's admin, or null when the profile query finds no row; the binder
     * compares each member's chat id against it.
     */
    private String admin;
    private String name;
    /**
     * Request code that onActivityResult checks before treating a result as a picked image.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Kept as a field so the row binder can fill the "created by" label when it binds the admin's
     * row.
     */
    private TextView createdbyuser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupinfo);

        app = (JalvimexApplication) getApplication();

        // Path of the group picture, later passed straight to BitmapFactory.decodeFile.
        String checkgroupprofilepic =  app.getGroupProfilePic().toString();

        gid = getIntent().getStringExtra("gid");
        name = getIntent().getStringExtra("name");

        // get view resources
        TextView naampje =  (TextView) findViewById(R.id.textViewGroupname);
        createdbyuser = (TextView) findViewById(R.id.textViewCreatedBy);
        ImageView groupprofilepic = (ImageView) findViewById(R.id.groupavatar);
        ListView l = (ListView) findViewById(R.id.list);
        Button exit = (Button) findViewById(R.id.btn_exitgroup);


        // The profile row whose chat_id equals the group id holds the group's admin; of the two
        // requested columns only admin is read.
        Cursor res = app.getApplicationContext().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
                new String[] { "admin", "name" },
                "chat_id = ? ",
                new String[] { gid },
                null);

        // With no matching row admin stays null, so the binder labels no member "(admin)" and
        // never fills the "created by" text.
        if(res.moveToFirst()){
            admin = res.getString(res.getColumnIndex("admin"));
        }
        res.close();

        naampje.setText(name);


        // read external storage
        if (Build.VERSION.SDK_INT > 22) {
            if (checkIfAlreadyhavePermission() == false) {
                // Request code 1 is the case handled in onRequestPermissionsResult, which decodes
                // the picture again once access is granted.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }


        if(checkgroupprofilepic != null){
            // Define image settings
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // decodeFile returns null when the file cannot be opened or decoded, for example
            // before storage permission is granted; the ImageView then keeps its layout image.
            Bitmap bitmap = BitmapFactory.decodeFile(checkgroupprofilepic);
            if(bitmap != null){
                groupprofilepic.setImageBitmap(bitmap);
            }
        }

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Toast.makeText(getApplicationContext(),"Delete group, not implemented yet", Toast.LENGTH_SHORT).show();
            }
        });

        // SimpleCursorAdapter pairs from[i] with to[i] for each target view, so only name and
        // phonenumber are bound; the binder reads chatid_member itself.
        adapter = new SimpleCursorAdapter(this,
                R.layout.contacts_list_item,
                null,
                new String[] { "name", "phonenumber", "chatid_member", "admin" },
                new int[] { R.id.name, R.id.phonenumber}, 0);
        l.setAdapter(adapter);

        // Every call reads the member's chat id, name and phone from the current row, whichever
        // view is being bound, and compares the chat id with the local user's from the
        // application.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                String member =cursor.getString(cursor.getColumnIndex("chatid_member"));
                String naam = cursor.getString(cursor.getColumnIndex("name"));
                String phonenumber = cursor.getString(cursor.getColumnIndex("phonenumber"));
                String chatid = app.getChatId();

                ((View)view.getParent()).setBackgroundResource(R.drawable.itemselector);

                switch (view.getId()) {
                    case R.id.phonenumber:
                        TextView textphone = (TextView) view;
                        // The local user's own row shows the phone number held by the application
                        // instead of the stored one.
                        if(chatid.equals(member)){
                            textphone.setText(app.getPhoneNumber().toString());
                        }else{
                            textphone.setText(phonenumber);
                        }
                        return true;
                    case R.id.name:
                        // Example: if the local chat id and admin are both "abc" and the row's
                        // member is "abc", the name view shows the display name followed by "
                        // (admin)".
                        if( member.equals(chatid)){
                            if(( admin != null)&&admin.equals(member)){
                                TextView text = (TextView) view;
                                text.setText(app.getDisplayName().toString()+" (admin)");
                            }else {
                                TextView text = (TextView) view;
                                text.setText(app.getDisplayName().toString());
                            }
                        }else{
                            TextView text = (TextView) view;
                            // Another member who is admin also fills the "created by" label with
                            // the resource string, ": " and their name; when the local user is
                            // admin this label is not set here.
                            if(member.equals(admin)){
                                createdbyuser.setText(getResources().getString(R.string.vanuser)+": "+naam);
                                text.setText(naam +" (admin)");
                            }else{
                                // A member without a stored name is shown with empty text.
                                if(naam != null){
                                    text.setText(naam);
                                }else{
                                    naam = "";
                                    text.setText(naam);
                                }
                            }
                        }
                        return true;
                    case R.id.avatar:

                        ImageView profilepicmember = (ImageView) findViewById(R.id.groupavatar);
                        String checkgroupprofilepic = app.getGroupProfilePic().toString();

                        if(checkgroupprofilepic != null){
                            // Define image settings
                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeFile(checkgroupprofilepic);
                            if(bitmap != null){
                                profilepicmember.setImageBitmap(bitmap);
                            }
                        }
                        return true;
                }
                // Returning false leaves binding of any other view to the adapter's default.
                return false;
            }
        });

        // The group id travels in the loader arguments; onCreateLoader reads it back from them.
        Bundle args = new Bundle();
        args.putString("gid", gid);
        getSupportLoaderManager().initLoader(0, args, this);
    }
    /**
     * True only when READ_EXTERNAL_STORAGE is currently granted to this app.
     */
    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted; only the first entry
                // is checked because a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    ImageView groupprofilepic = (ImageView) findViewById(R.id.groupavatar);
                    String checkgroupprofilepic =  app.getGroupProfilePic().toString();


                    if(checkgroupprofilepic != null){
                        // Define image settings
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(checkgroupprofilepic);
                        if(bitmap != null){
                            groupprofilepic.setImageBitmap(bitmap);
                        }

                    }

                } else {
                    // On denial the picture is not decoded and the user is asked by a toast to
                    // grant access.
                    Toast.makeText(this, "Please give your permission.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful result with this request code that carries an Intent.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            Uri selectedImage = data.getData();
            try {
                // The bitmap is loaded from the content URI for display, while the file path is
                // read separately from the DATA column so it can be stored.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                ImageView imageView = (ImageView) findViewById(R.id.groupavatar);
                imageView.setImageBitmap(bitmap);

                // The picked path is saved under the key groupProfilePic.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("groupProfilePic", picturePath);
                editor.commit();

            }catch (IOException e) {
                e.printStackTrace();

            }
        }
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        gid = args.getString("gid");

        // A null projection returns all columns of the joined rows, filtered to members whose
        // id_group matches.
        CursorLoader loader = new CursorLoader(this,
                DataProvider.CONTENT_URI_JOIN_PROFILE_GROUPMEMBERS, // URI content provider
                null, // colums to return
                "id_group = ? ", // SELECT
                new String[] { gid },
                null
        );
        return loader;
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so swapCursor replaces it in the adapter without closing the
        // previous one.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader's cursor is about to become invalid.
        adapter.swapCursor(null);
    }
}
