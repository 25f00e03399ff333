/*
 * Tests DataProvider's content URIs through the app's ContentResolver. It covers the joins of
 * profiles with answers and with group members, word-prefix search in the full-text table, search
 * suggestions, single-row URIs for query, update and delete, replacement in the conversation
 * table, and rejection of unknown URIs and unsupported operations. Two helpers turn argument lists
 * into ContentValues and query results into one string, so each expectation fits in a single
 * assertEquals.
 */
package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

/** Job 26: DataProvider's URIs. */
public class DataProviderTest extends AppTest {

	/**
	 * Takes keys and values in turn. An odd count fails with an index error on the last key.
	 */
	private ContentValues values(String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			v.put(kv[i], kv[i + 1]);
		return v;
	}

	/** The rows as "a,b;c,d" */
	private String rows(Uri uri, String[] projection, String where, String... args) {
		// Sorting by the first projected column makes the expected string independent of insert
		// order. Each row ends with ';' and a null column prints as "null"; no rows at all gives
		// the empty string.
		Cursor c = app.getContentResolver().query(uri, projection, where, args, projection[0]);
		String s = "";
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				s += (i > 0 ? "," : "") + c.getString(i);
			s += ";";
		}
		c.close();
		return s;
	}

	@Test
	public void joinsFtsAndSuggestions() {
		ContentResolver r = app.getContentResolver();
		// Only "b" has a profile. The answer and member rows for "x" have no match, and the joins
		// must still return them, with a null name.
		r.insert(DataProvider.CONTENT_URI_PROFILE, values("name", "Bob", "chat_id", "b", "phonenumber", "316"));
		r.insert(DataProvider.CONTENT_URI_FTS, values("name", "Bob Jansen", "chat_id", "b", "phonenumber", "316"));
		for (String who : new String[] { "b", "x" }) {
			r.insert(DataProvider.CONTENT_URI_ANS, values("ans", "1", "statid_ans", "7", "ans_van", who));
			r.insert(DataProvider.CONTENT_URI_GROUPMEMBERS, values("chatid_member", who, "id_group", "g"));
		}
		assertEquals("b,Bob;x,null;", rows(DataProvider.CONTENT_URI_JOIN_PROFILE_ANS, new String[] { "ans_van", "name" },
				"statid_ans = ?", "7"));
		assertEquals("b,Bob;x,null;", rows(DataProvider.CONTENT_URI_JOIN_PROFILE_GROUPMEMBERS,
				new String[] { "chatid_member", "name" }, "id_group = ?", "g"));
		// The full-text table matches a word prefix inside the name, here the second word, not
		// only at its start.
		assertEquals("Bob Jansen,b;", rows(DataProvider.CONTENT_URI_FTS, new String[] { "name", "chat_id" }, "fts MATCH ?", "jans*"));

		// The typed text is the last path segment. The result uses the search manager's suggestion
		// columns, and the intent data is the row's own _id.
		Cursor s = r.query(Uri.parse("content://nl.jalvimex.provider/search_suggest_query/bo"), null, "name LIKE ?",
				new String[] { "bo%" }, null);
		s.moveToFirst();
		assertEquals("Bob", s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals(s.getString(s.getColumnIndex("_id")), s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		s.close();
	}

	@Test
	public void singleRowsConversationsAndUnknownUris() {
		ContentResolver r = app.getContentResolver();
		// Insert returns the new row's URI ending in its id; a and b are used below as single-row
		// URIs.
		Uri a = r.insert(DataProvider.CONTENT_URI_STATS, values("titel", "6:A", "statid", "1"));
		Uri b = r.insert(DataProvider.CONTENT_URI_STATS, values("titel", "6:B", "statid", "2"));
		assertEquals("6:B;", rows(b, new String[] { "titel" }, null));
		// On a row URI, the query adds the given selection to the id condition, so a selection
		// that names another stat returns nothing.
		assertEquals("", rows(b, new String[] { "titel" }, "statid = ?", "1"));
		// The update behaves differently from that query. The row URI's stat changes even though
		// the selection names stat 2: A gets userkeuze 1 and B stays null.
		assertEquals(1, r.update(a, values("userkeuze", "1"), "statid = ?", new String[] { "2" }));
		assertEquals("6:A,1;6:B,null;", rows(DataProvider.CONTENT_URI_STATS, new String[] { "titel", "userkeuze" }, null));
		// Deleting through a row URI removes just that row.
		assertEquals(1, r.delete(b, null, null));
		assertEquals("6:A;", rows(DataProvider.CONTENT_URI_STATS, new String[] { "titel" }, null));

		r.insert(DataProvider.CONTENT_URI_CONVERSATION, values("other_id", "b", "last_msg", "hi", "last_at", "1"));
		// A second insert with the same other_id replaces the first, so only the newest last_msg
		// remains.
		r.insert(DataProvider.CONTENT_URI_CONVERSATION, values("other_id", "b", "last_msg", "again", "last_at", "2"));
		assertEquals("again;", rows(DataProvider.CONTENT_URI_CONVERSATION, new String[] { "last_msg" }, null));

		Uri q = r.insert(DataProvider.CONTENT_URI_QUESTIONS, values("statid_event", "0", "textvraag", "Where?"));
		// Question rows can be updated both through the table URI with a selection and through the
		// row URI returned by insert.
		assertEquals(1, r.update(DataProvider.CONTENT_URI_QUESTIONS, values("textvraag", "When?"), "statid_event = 0", null));
		assertEquals(1, r.update(q, values("ans1", "Now"), null, null));
		assertEquals("When?,Now;", rows(DataProvider.CONTENT_URI_QUESTIONS, new String[] { "textvraag", "ans1" }, null));

		// These all throw IllegalArgumentException: an unknown path, a non-numeric row id, an
		// insert on a row URI, an update on an unknown URI, and a delete on the whole conversation
		// table.
		Uri unknown = Uri.parse("content://nl.jalvimex.provider/nothing");
		assertThrows(IllegalArgumentException.class, () -> r.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> r.query(Uri.parse("content://nl.jalvimex.provider/stats/abc"), null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> r.insert(a, values("titel", "x")));
		assertThrows(IllegalArgumentException.class, () -> r.update(unknown, values("x", "y"), null, null));
		assertThrows(IllegalArgumentException.class, () -> r.delete(DataProvider.CONTENT_URI_CONVERSATION, null, null));
	}
}
