/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), used by the start run and the tests.
 * It answers the two queries ServerConnection.checkCompleteAddressBook makes, from "name;number" lines:
 * those a test gives with setContacts, else the file stubs/contacts.txt (relative to the working folder).
 * Register it with Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private static List<String> contacts = null;

	/**
	 * Use these "name;number" lines instead of stubs/contacts.txt; null goes back to the file.
	 */
	public static void setContacts(List<String> lines) {
		contacts = lines;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> lines = lines();
		if (Contacts.CONTENT_URI.equals(uri)) {
			MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
			for (int i = 0; i < lines.size(); i++) {
				String[] entry = lines.get(i).split(";", 2);
				if (entry[0].trim().isEmpty()) continue;
				boolean hasNumber = entry.length > 1 && !entry[1].trim().isEmpty();
				c.addRow(new Object[] { i + 1, entry[0].trim(), hasNumber ? 1 : 0 });
			}
			return c;
		}
		if (Phone.CONTENT_URI.equals(uri)) {
			MatrixCursor c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER });
			for (int i = 0; i < lines.size(); i++) {
				String[] entry = lines.get(i).split(";", 2);
				String id = String.valueOf(i + 1);
				boolean hasNumber = entry.length > 1 && !entry[1].trim().isEmpty();
				if (hasNumber && (selectionArgs == null || selectionArgs[0].equals(id)))
					c.addRow(new Object[] { i + 1, entry[1].trim() });
			}
			return c;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static List<String> lines() {
		if (contacts != null) return contacts;
		try {
			return Files.readAllLines(Paths.get("stubs", "contacts.txt"), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
