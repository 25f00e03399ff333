/*
 * Serves the app's local SQLite data (contacts, messages, conversations, group members, stats,
 * questions, answers, events, polls, choices, dates, date pickers and a full-text table) to other
 * components through content URIs under the nl.jalvimex.provider authority. Each of query, insert,
 * update and delete asks the shared static UriMatcher for a code, picks a table or join from it,
 * and for the "/#" forms limits the work to the row whose id is the last path segment. The one
 * DbHelper, made in onCreate, opens the database file on the first data call and builds every
 * table, and a higher DATABASE_VERSION drops and rebuilds them all. query registers each cursor on
 * the request URI, and writes call notifyChange on the affected URI, so open cursors reload.
 * Inserting a received message also notifies the profile URI, and writing an answer of 1, 2 or 3
 * also notifies the stats URI.
 */
package nl.jalvimex;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

//ContentProvider class default constructor should be called,dus deze moet in de manifest.xml
public class DataProvider extends ContentProvider {

    //table paths
    public static final String TABLE_MESSAGES = "messages";
    /**
     * Table names are spliced straight into SQL by setTables, insert, update, delete and DbHelper,
     * so renaming one also renames the schema table; an installed database only gets the new name
     * after DATABASE_VERSION is raised and onUpgrade rebuilds it.
     */
    public static final String TABLE_PROFILE  = "profile";
    public static final String TABLE_CONVERSATION   = "conversation";
    public static final String TABLE_STATS = "stats";
    public static final String TABLE_VRAGEN = "vragen";
    public static final String TABLE_GROUPMEMBERS = "groupmembers";
    public static final String TABLE_ANS = "ans";
    public static final String TABLE_EVENT = "event";
    public static final String TABLE_DATES = "dates";
    public static final String TABLE_DATEPICKER = "datepicker";
    public static final String TABLE_POLL = "poll";
    public static final String TABLE_CHOICES = "choices";
    /**
     * TABLE_QUESTIONS is used only when creating and dropping tables; the questions URIs in query,
     * insert and update read and write the vragen table instead.
     */
    public static final String TABLE_QUESTIONS = "questions";

    /**
     * fts3 virtual table with the same column names as profile; within this class it is written
     * only by inserts on the fts URI, so its rows match profile only as far as callers insert them
     * there too.
     */
    private static final String FTS_VIRTUAL_TABLE = "fts";

    //column names
    public static final String COL_TYPE = "type";
    //TABLE_MESSAGES
    public static final String COL_ID = "_id";
    /**
     * Declared unique but nullable: two rows with the same non-null mid make insertOrThrow raise a
     * constraint exception, while any number of rows may leave it null. delete on messages/#
     * matches its segment against this column.
     */
    public static final String COL_MID = "mid";
    public static final String COL_MSG = "msg";
    /**
     * Both from_uid and to_uid are NOT NULL in the messages table; insert reads to_uid to tell a
     * received message from a sent one and uses from_uid to find the sender's profile row.
     */
    public static final String COL_FROM = "from_uid";
    public static final String COL_FROM_MEMBER = "from_member";
    public static final String COL_TO = "to_uid";
    /**
     * COL_AT, COL_QAT, COL_EVENT_AT, COL_DATE_AT, COL_DATEPICKER_AT and COL_POLL_AT all hold "at",
     * so they are interchangeable in SQL; the table named in the statement decides which column is
     * meant.
     */
    public static final String COL_AT = "at";
    //TABLE_PROFILE(contacts)
    public static final String COL_NAME = "name";
    public static final String COL_PHONENUMBER = "phonenumber";
    /**
     * Unique and NOT NULL in profile; it is the key that ans.ans_van and
     * groupmembers.chatid_member are joined on, and the WHERE key for the unread-count update in
     * insert.
     */
    public static final String COL_CHATID = "chat_id";
    /**
     * Unread counter on a profile row, default 0, raised by one for each received message inserted
     * through the messages URI.
     */
    public static final String COL_COUNT = "count";
    public static final String COL_ISGROUP = "is_group";
    public static final String COL_ADMIN = "admin";
    /**
     * Joined to profile.chat_id by the join_profile_groupmembers URI; it and id_group are both
     * nullable text.
     */
    public static final String COL_CHATID_MEMBER = "chatid_member";
    public static final String COL_ID_GROUP = "id_group";
    public static final String COL_QAT = "at";
    //TABLE_CONVERSATION
    public static final String COL_OTHER = "other_id";
    /**
     * last_msg and last_at are NOT NULL and last_at has no default, so every conversation insert
     * has to supply both.
     */
    public static final String COL_LAST_MSG = "last_msg";
    public static final String COL_LAST_AT = "last_at";
    //TABLE_STATS
    public static final String COL_STATID = "statid";
    public static final String COL_EVENTFROM = "efrom";
    public static final String COL_EVENTFROM_MEMBER = "efrom_member";
    public static final String COL_EVENTTO = "eto";
    public static final String COL_TITEL = "titel";
    public static final String COL_LOCATION = "location";
    /**
     * COL_DESCRIPTION and COL_DP_DESCRIPTION both hold "desc"; the event and datepicker tables use
     * it, while stats uses COL_DESC ("description").
     */
    public static final String COL_DESCRIPTION = "desc";
    public static final String COL_DATEVAN = "datevan";
    public static final String COL_DATETOT = "datetot";
    public static final String COL_TIJDVAN = "tijdvan";
    public static final String COL_TIJDTOT = "tijdtot";
    /**
     * Plain text column in stats; nothing in this class reads it.
     */
    public static final String COL_STATTYPE = "stattype";
    //vragen
    public static final String COL_VRAAGID = "vraagid";
    /**
     * COL_TEXT and COL_QTEXT both hold "textvraag", used by the vragen and questions tables.
     */
    public static final String COL_TEXT = "textvraag";
    public  static final String COL_ANS1 = "ans1";
    public  static final String COL_ANS2 = "ans2";
    public  static final String COL_ANS3 = "ans3";
    public static final String COL_VAT = "v_at";
    public static final String COL_ANSKEUZE = "ans_keuze";
    /**
     * ans_total1 to ans_total3 are integer columns of vragen with default 0, so a fresh question
     * row starts with zero in each.
     */
    public static final String COL_ANSTOTAL1 = "ans_total1";
    public static final String COL_ANSTOTAL2 = "ans_total2";
    public static final String COL_ANSTOTAL3 = "ans_total3";
    //ans of others to poll only
    public static final String COL_ANSID = "ansid";
    public static final String COL_STATID_ANS = "statid_ans";
    public static final String COL_ANS_FROM = "ans_from";
    public static final String COL_ANS_TO = "ans_to";
    /**
     * Stored as text; insert and update on the ans URI call toString on this value and compare it
     * with "1", "2" and "3" to decide whether the stats URI is notified as well.
     */
    public static final String COL_ANS = "ans";
    /**
     * Joined to profile.chat_id by join_profile_ans, so each answer row can carry the answering
     * contact's profile columns.
     */
    public static final String COL_ANS_CHATID_VAN = "ans_van";
    public static final String COL_ANS_AT = "ans_at";
    //EVENT
    public static final String COL_EVENTID  = "event_id";
    public static final String COL_TITLE  = "title";
    /**
     * "locatie" is the location column of the stats table; the event table uses COL_LOCATION
     * ("location").
     */
    public static final String COL_LOC  = "locatie";
    public static final String COL_DESC = "description";
    public static final String COL_EVENTCHOICE = "choice";
    /**
     * These four strings (date_from, date_till, time_from, time_till) are the columns of the dates
     * table, and the event table is built from the datefrom/datetill/timefrom/timetill constants
     * below, so choose a constant by its string rather than by the heading above it.
     */
    public static final String COL_DATEFROM = "date_from";
    public static final String COL_DATETILL = "date_till";
    public static final String COL_TIMEFROM = "time_from";
    public static final String COL_TIMETILL = "time_till";
    public static final String COL_EVENT_AT = "at";
    //DATES
    public static final String COL_DP_ID = "dp_id";
    /**
     * datepicker_id is a column of dates; the datepicker table's own key column is dp_id.
     */
    public static final String COL_DATEPICKER_ID = "datepicker_id";
    public static final String COL_DATE_FROM = "datefrom";
    public static final String COL_DATE_TILL = "datetill";
    public static final String COL_TIME_FROM = "timefrom";
    public static final String COL_TIME_TILL = "timetill";
    public static final String COL_DATE_AT = "at";
    //DATEPICKER
    public static final String COL_DP_TITLE  = "title";
    public static final String COL_DP_DESCRIPTION = "desc";
    public static final String COL_DATEPICKER_AT = "at";
    //POLL
    public static final String COL_POLLID = "pollid";
    /**
     * COL_STATID_EVENT and COL_EVENT_ID both hold "statid_event", the column the vragen and
     * questions tables use to point at a stats row.
     */
    public static final String COL_STATID_EVENT = "statid_event";
    /**
     * COL_POLLID and COL_POLL_ID both hold "pollid"; the poll and choices tables are built with
     * the same pollid, question and at columns.
     */
    public static final String COL_POLL_ID = "pollid";
    public static final String COL_POLL_AT = "at";
    /**
     * Same string as COL_TYPE, so it names the type column of conversation or event depending on
     * the table queried.
     */
    public static final String COL_TYPEPUBLIC = "type";
    /**
     * qid exists only in the questions table.
     */
    public static final String COL_Q_ID = "qid";
    //CHOICES
    public static final String COL_QUESTION = "question";
    public static final String COL_QTEXT = "textvraag";
    public static final String COL_CHOICE1 = "ans1";
    public static final String COL_CHOICE2 = "ans2";
    public static final String COL_CHOICE3 = "ans3";
    public static final String COL_CHOICETEXT  = "choicetext";
    public static final String COL_QCHOICE = "q_choice";
    /**
     * ans1event to ans3event are integer columns of stats with default 0.
     */
    public static final String COL_ANS1EVENT = "ans1event";
    public static final String COL_ANS2EVENT = "ans2event";
    public static final String COL_ANS3EVENT = "ans3event";
    public static final String COL_EVENT_ID = "statid_event";
    public static final String COL_ANS_USERKEUZE = "userkeuze";
    /**
     * eventat defaults to current_timestamp in stats, so a row inserted without it gets the insert
     * time as text.
     */
    public static final String COL_EVENTAT = "eventat";

    //URI
    public static final Uri CONTENT_URI_CONVERSATION = Uri.parse("content://nl.jalvimex.provider/conversation");
    /**
     * Each URI is the authority plus one path, and the path must equal a pattern registered with
     * uriMatcher, which is why some differ from the table name, e.g. polls for the poll table and
     * events for event.
     */
    public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://nl.jalvimex.provider/messages");
    public static final Uri CONTENT_URI_PROFILE = Uri.parse("content://nl.jalvimex.provider/profile");
    public static final Uri CONTENT_URI_STATS = Uri.parse("content://nl.jalvimex.provider/stats");
    public static final Uri CONTENT_URI_VRAGEN = Uri.parse("content://nl.jalvimex.provider/vragen");
    public static final Uri CONTENT_URI_ANS = Uri.parse("content://nl.jalvimex.provider/ans");
    /**
     * groups and groups/# match GROUPS_ALLROWS and GROUPS_SINGLE_ROW, but none of the four data
     * methods has a case for those codes, so requests on them reach default and throw
     * IllegalArgumentException.
     */
    public static final Uri CONTENT_URI_GROUPS = Uri.parse("content://nl.jalvimex.provider/groups");
    public static final Uri CONTENT_URI_GROUPMEMBERS = Uri.parse("content://nl.jalvimex.provider/groupmembers");
    public static final Uri CONTENT_URI_DATES = Uri.parse("content://nl.jalvimex.provider/dates");
    public static final Uri CONTENT_URI_POLLS = Uri.parse("content://nl.jalvimex.provider/polls");
    public static final Uri CONTENT_URI_CHOICES = Uri.parse("content://nl.jalvimex.provider/choices");
    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://nl.jalvimex.provider/events");
    public static final Uri CONTENT_URI_DATEPICKERS = Uri.parse("content://nl.jalvimex.provider/datepickers");
    public static final Uri CONTENT_URI_QUESTIONS = Uri.parse("content://nl.jalvimex.provider/questions");
    /**
     * Both join URIs are readable only: query has cases for them, while insert, update and delete
     * send them to default.
     */
    public static final Uri CONTENT_URI_JOIN_PROFILE_ANS = Uri.parse("content://nl.jalvimex.provider/join_profile_ans");
    public static final Uri CONTENT_URI_JOIN_PROFILE_GROUPMEMBERS = Uri.parse("content://nl.jalvimex.provider/join_profile_groupmembers");
    public static final Uri CONTENT_URI_FTS = Uri.parse("content://nl.jalvimex.provider/fts");

    //integer values used in UriMatcher for matching content URIs
    private static final int MESSAGES_ALLROWS = 1;
    /**
     * These codes are only compared inside the switch statements, so each just has to be distinct;
     * an unregistered URI yields UriMatcher.NO_MATCH and lands in default.
     */
    private static final int MESSAGES_SINGLE_ROW = 2;
    private static final int PROFILE_ALLROWS = 3;
    private static final int PROFILE_SINGLE_ROW = 4;
    private static final int CONVERSATION_ALLROWS = 5;
    private static final int STATS_ALLROWS = 6;
    private static final int STATS_SINGLE_ROW = 7;
    private static final int VRAGEN_ALLROWS = 8;
    private static final int VRAGEN_SINGLE_ROW = 9;
    private static final int ANS_ALLROWS = 10;
    private static final int ANS_SINGLE_ROW = 11;
    private static final int JOIN_PROFILE_ANS = 12;
    private static final int GROUPS_ALLROWS = 13;
    private static final int GROUPS_SINGLE_ROW = 14;
    private static final int GROUPMEMBERS_ALLROWS  = 15;
    private static final int GROUPMEMBERS_SINGLE_ROW = 16;
    private static final int FTS_ALLROW = 17;
    /**
     * Shared by the bare search_suggest_query path and the one-segment form registered below.
     */
    private static final int SEARCH = 18;
    private static final int JOIN_PROFILE_GROUPMEMBERS = 19;
    private static final int DATES_ALLROWS = 20;
    private static final int DATES_SINGLE_ROW = 21;
    private static final int POLL_ALLROWS = 22;
    private static final int POLL_SINGLE_ROW = 23;
    private static final int CHOICES_ALLROWS = 24;
    private static final int CHOICES_SINGLE_ROW =25;
    private static final int EVENTS_ALLROWS = 26;
    private static final int EVENTS_SINGLE_ROW = 27;
    private static final int DATEPICKERS_ALLROWS = 28;
    private static final int DATEPICKERS_SINGLE_ROW = 29;
    private static final int QUESTIONS_ALLROWS = 30;
    private static final int QUESTIONS_SINGLE_ROW = 31;

    /*
    UriMatcher, used to match against incoming requests
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        //table 1
        uriMatcher.addURI("nl.jalvimex.provider", "messages", MESSAGES_ALLROWS);
        // "#" matches only a run of digits, so the last segment that query later concatenates into
        // appendWhere is numeric; a path such as messages/abc gets NO_MATCH.
        uriMatcher.addURI("nl.jalvimex.provider", "messages/#", MESSAGES_SINGLE_ROW);
        //table 2
        uriMatcher.addURI("nl.jalvimex.provider", "profile", PROFILE_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider", "profile/#", PROFILE_SINGLE_ROW);
        //table 3
        uriMatcher.addURI("nl.jalvimex.provider", "conversation", CONVERSATION_ALLROWS);
        //table 4
        uriMatcher.addURI("nl.jalvimex.provider", "stats", STATS_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider", "stats/#", STATS_SINGLE_ROW);
        //table 5
        uriMatcher.addURI("nl.jalvimex.provider", "vragen", VRAGEN_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider", "vragen/#", VRAGEN_SINGLE_ROW);
        //table 6
        uriMatcher.addURI("nl.jalvimex.provider", "ans", ANS_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider", "ans/#", ANS_SINGLE_ROW);
        //joins
        uriMatcher.addURI("nl.jalvimex.provider", "join_profile_ans",JOIN_PROFILE_ANS);
        //table 7
        uriMatcher.addURI("nl.jalvimex.provider","groups", GROUPS_ALLROWS);
        // Registered like the other tables, though no case in query, insert, update or delete
        // handles these codes.
        uriMatcher.addURI("nl.jalvimex.provider","groups/#", GROUPS_SINGLE_ROW);
        //table 8
        uriMatcher.addURI("nl.jalvimex.provider","groupmembers", GROUPMEMBERS_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider","groupmembers/#", GROUPMEMBERS_SINGLE_ROW);
        //functionality
        uriMatcher.addURI("nl.jalvimex.provider","join_profile_groupmembers",JOIN_PROFILE_GROUPMEMBERS);
        uriMatcher.addURI("nl.jalvimex.provider","fts", FTS_ALLROW);
        // Search suggestions arrive on search_suggest_query, with the typed text usually added as
        // one more segment; "*" matches any text there, so both forms map to SEARCH.
        uriMatcher.addURI("nl.jalvimex.provider", "search_suggest_query", SEARCH);
        uriMatcher.addURI("nl.jalvimex.provider", "search_suggest_query/*", SEARCH);
        //table 9
        uriMatcher.addURI("nl.jalvimex.provider","events", EVENTS_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider","events/#", EVENTS_SINGLE_ROW);
        //table 10
        uriMatcher.addURI("nl.jalvimex.provider","polls", POLL_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider","polls/#", POLL_SINGLE_ROW);
        //table 11
        uriMatcher.addURI("nl.jalvimex.provider","choices", CHOICES_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider","choices/#", CHOICES_SINGLE_ROW);
        //table 12
        uriMatcher.addURI("nl.jalvimex.provider","dates", DATES_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider","dates/#", DATES_SINGLE_ROW);
        //table 13
        uriMatcher.addURI("nl.jalvimex.provider","datepickers", DATEPICKERS_ALLROWS);
        uriMatcher.addURI("nl.jalvimex.provider","datepickers/#", DATEPICKERS_SINGLE_ROW);
        //table 14
        uriMatcher.addURI("nl.jalvimex.provider","questions", QUESTIONS_ALLROWS);
        // The questions patterns are served from the vragen table in every method that handles
        // them.
        uriMatcher.addURI("nl.jalvimex.provider","questions/#", QUESTIONS_SINGLE_ROW);
    }

    //search suggestions from the profile table: row id and name
    private static final HashMap<String, String> SEARCH_PROJECTION_MAP;
    static {
        // Rewrites the column names a suggestion client asks for into SQL over profile: _id passes
        // through, suggest_text_1 becomes "name AS suggest_text_1" and suggest_intent_data becomes
        // "_id AS suggest_intent_data", so a suggestion shows the contact name and hands back its
        // row id.
        SEARCH_PROJECTION_MAP = new HashMap<String, String>();
        SEARCH_PROJECTION_MAP.put(BaseColumns._ID, BaseColumns._ID);
        SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                COL_NAME + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                BaseColumns._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA);
    }

    /**
     * Set once in onCreate and shared by all four data methods; SQLiteOpenHelper keeps the opened
     * database, so later getReadableDatabase/getWritableDatabase calls reuse it.
     */
    private DbHelper dbHelper;

    /**
     * Returns true because nothing here can fail; errors in opening the file or building the
     * schema show up later, from the first data call.
     */
    @Override
    public boolean onCreate() {
        /**
         * Creates a new helper object. Note that the database itself isn't opened until
         * something tries to access it, and it's only created if it doesn't already exist.
         */
        dbHelper = new DbHelper(getContext());
        return true;
    }

    /**
     * Builds a SELECT with SQLiteQueryBuilder, where the switch chooses only the FROM clause, an
     * optional id restriction and, for search, a projection map; the caller's projection,
     * selection, arguments and sortOrder pass through as given. Example: profile/12 with selection
     * "name LIKE ?" reads from profile WHERE _id = 12 AND (name LIKE ?).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Reads use the readable handle, which SQLiteOpenHelper returns as the same writable
        // connection when that can be opened.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch(uriMatcher.match(uri)){
            //all rows
            case MESSAGES_ALLROWS:
                qb.setTables(TABLE_MESSAGES);
                break;
            case MESSAGES_SINGLE_ROW:
                qb.setTables(TABLE_MESSAGES);
                // appendWhere is ANDed with the caller's selection, so a selection on a single-row
                // URI can only narrow that one row further; for profile/12 plus "is_group = 1" a
                // contact row comes back empty.
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case PROFILE_ALLROWS:
                qb.setTables(TABLE_PROFILE);
                break;
            case PROFILE_SINGLE_ROW:
                qb.setTables(TABLE_PROFILE);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            // conversation has no single-row pattern, so one conversation is read through a
            // selection on this URI, e.g. on other_id.
            case CONVERSATION_ALLROWS:
                qb.setTables(TABLE_CONVERSATION);
                break;
            case STATS_ALLROWS:
                qb.setTables(TABLE_STATS);
                break;
            case STATS_SINGLE_ROW:
                qb.setTables(TABLE_STATS);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case VRAGEN_ALLROWS:
                qb.setTables(TABLE_VRAGEN);
                break;
            case VRAGEN_SINGLE_ROW:
                qb.setTables(TABLE_VRAGEN);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case ANS_ALLROWS:
                qb.setTables(TABLE_ANS);
                break;
            case ANS_SINGLE_ROW:
                qb.setTables(TABLE_ANS);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case JOIN_PROFILE_ANS:
                // LEFT OUTER JOIN keeps every answer even when ans_van matches no profile chat_id,
                // with null profile columns in that case. Both tables have _id, so a projection
                // has to name ans._id or profile._id, as a bare _id is ambiguous to SQLite.
                String join_profile_ans = TABLE_ANS + " LEFT OUTER JOIN "
                        + TABLE_PROFILE + " ON (" + TABLE_ANS + "." + COL_ANS_CHATID_VAN +
                        " = " + TABLE_PROFILE + "." + COL_CHATID + ")";
                qb.setTables(join_profile_ans);
                break;
            case GROUPMEMBERS_ALLROWS:
                qb.setTables(TABLE_GROUPMEMBERS);
                break;
            case GROUPMEMBERS_SINGLE_ROW:
                qb.setTables(TABLE_GROUPMEMBERS);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case FTS_ALLROW:
                qb.setTables(FTS_VIRTUAL_TABLE);
                break;
            case JOIN_PROFILE_GROUPMEMBERS:
                // Same shape as the answer join: every groupmembers row is kept, profile columns
                // are null for a member whose chatid_member has no profile, and _id needs a table
                // prefix.
                String join_profile_groupmembers = TABLE_GROUPMEMBERS+ " LEFT OUTER JOIN "
                        + TABLE_PROFILE + " ON (" + TABLE_GROUPMEMBERS + "." + COL_CHATID_MEMBER +
                        " = " + TABLE_PROFILE + "." + COL_CHATID + ")";
                qb.setTables(join_profile_groupmembers);
                break;
            case DATES_ALLROWS:
                qb.setTables(TABLE_DATES);
                break;
            case DATES_SINGLE_ROW:
                qb.setTables(TABLE_DATES);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case POLL_ALLROWS:
                qb.setTables(TABLE_POLL);
                break;
            case POLL_SINGLE_ROW:
                qb.setTables(TABLE_POLL);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case CHOICES_ALLROWS:
                qb.setTables(TABLE_CHOICES);
                break;
            case CHOICES_SINGLE_ROW:
                qb.setTables(TABLE_CHOICES);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case EVENTS_ALLROWS:
                qb.setTables(TABLE_EVENT);
                break;
            case EVENTS_SINGLE_ROW:
                qb.setTables(TABLE_EVENT);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            case DATEPICKERS_ALLROWS:
                qb.setTables(TABLE_DATEPICKER);
                break;
            case DATEPICKERS_SINGLE_ROW:
                qb.setTables(TABLE_DATEPICKER);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            // Reads the vragen table; TABLE_QUESTIONS is not used by any query case.
            case QUESTIONS_ALLROWS:
                qb.setTables(TABLE_VRAGEN);
                break;
            case QUESTIONS_SINGLE_ROW:
                qb.setTables(TABLE_VRAGEN);
                qb.appendWhere(COL_ID + " = " + uri.getLastPathSegment());
                break;
            // The typed text in the last segment is not read here, so the rows come from the
            // caller's selection; with a null projection the builder returns the three mapped
            // columns, and a requested name missing from the map makes SQLiteQueryBuilder throw.
            case SEARCH:
                qb.setTables(TABLE_PROFILE);
                qb.setProjectionMap(SEARCH_PROJECTION_MAP);
                break;
            // Reached by NO_MATCH and by every registered code without a case here, the groups
            // codes included.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        //query the database and account for changes
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Cursor notification registers for descendant URIs, so a cursor on messages reloads when
        // insert notifies messages/7, and one on stats reloads when an answer write notifies
        // CONTENT_URI_STATS.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long id;
        Uri _uri = null;

        switch (uriMatcher.match(uri)){
            case MESSAGES_ALLROWS:
                id = db.insertOrThrow(TABLE_MESSAGES, null, values);
                // A message whose values hold no to_uid, or a null one, counts as received: the
                // profile row whose chat_id equals from_uid has count raised by one, and profile
                // observers are notified so unread counts refresh. A message with to_uid set
                // counts as sent and leaves count unchanged.
                if(values.get(DataProvider.COL_TO) == null) {   //alleen notifyChange als je ontangt, niet als je zet
                    // from_uid is bound as an argument; when no profile has that chat_id the
                    // UPDATE matches nothing and no error is raised.
                    db.execSQL("update profile set count = count+1 where chat_id = ?",
                            new Object[]{values.get(DataProvider.COL_FROM)});
                    getContext().getContentResolver().notifyChange(CONTENT_URI_PROFILE, null);
                }
                break;
            case CONVERSATION_ALLROWS:
                // other_id is unique, so inserting a conversation for an other_id that already has
                // a row deletes that row and inserts the new one under a fresh _id. Example: rows
                // for X then Y, then X again, leaves X with the latest last_msg and the highest
                // _id, and that id is returned.
                id = db.insertWithOnConflict(TABLE_CONVERSATION, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case PROFILE_ALLROWS:
                id = db.insertOrThrow(TABLE_PROFILE, null, values);
                break;
            case STATS_ALLROWS:
                id = db.insertOrThrow(TABLE_STATS, null, values);
                break;
            case VRAGEN_ALLROWS:
                id = db.insertOrThrow(TABLE_VRAGEN, null, values);
                break;
            // The questions URI inserts into vragen, the same table as the vragen URI above.
            case QUESTIONS_ALLROWS:
                id = db.insertOrThrow(TABLE_VRAGEN, null, values);
                break;
            case ANS_ALLROWS:
                id = db.insertOrThrow(TABLE_ANS, null, values);

                // A row inserted here needs an ans value, since toString is called on it; the
                // string form decides the notification path below.
                String ans = values.get(COL_ANS).toString();
                int count = -1;
                switch (ans) {
                    case "1":  count = 1;
                        break;
                    case "2": count = 2;
                        break;
                    case "3": count = 3;
                        break;
                }
                //a valid answer also changes the stats
                switch(count){
                    // The three cases act the same: notify the stats URI and the new row's URI,
                    // then return early, skipping the shared notification after the outer switch.
                    // Any other value, e.g. "0" or "yes", leaves count at -1, breaks out and is
                    // notified only through that shared path. Example: ans "2" stored as rowid 9
                    // notifies stats and ans/9 and returns ans/9.
                    case 1:
                        getContext().getContentResolver().notifyChange(CONTENT_URI_STATS, null);
                        Uri _uri1 = ContentUris.withAppendedId(uri, id);
                        getContext().getContentResolver().notifyChange(_uri1, null);
                        return _uri1;
                    case 2:
                        getContext().getContentResolver().notifyChange(CONTENT_URI_STATS, null);
                        Uri _uri2 = ContentUris.withAppendedId(uri, id);
                        getContext().getContentResolver().notifyChange(_uri2, null);
                        return _uri2;
                    case 3:
                        getContext().getContentResolver().notifyChange(CONTENT_URI_STATS, null);
                        Uri _uri3 = ContentUris.withAppendedId(uri, id);
                        getContext().getContentResolver().notifyChange(_uri3, null);
                        return _uri3;
                }

                break;
            case GROUPMEMBERS_ALLROWS:
                id = db.insertOrThrow(TABLE_GROUPMEMBERS, null, values);
                break;
            // The id returned for the fts table is the virtual table's own rowid, not the _id
            // column it was given.
            case FTS_ALLROW:
                id = db.insertOrThrow(FTS_VIRTUAL_TABLE, null, values);
                break;
            case DATES_ALLROWS:
                id = db.insertOrThrow(TABLE_DATES, null, values);
                break;
            case DATEPICKERS_ALLROWS:
                id = db.insertOrThrow(TABLE_DATEPICKER, null, values);
                break;

            case POLL_ALLROWS:
                id = db.insertOrThrow(TABLE_POLL, null, values);
                break;
            case CHOICES_ALLROWS:
                id = db.insertOrThrow(TABLE_CHOICES, null, values);
                break;
            case EVENTS_ALLROWS:
                id = db.insertOrThrow(TABLE_EVENT, null, values);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        _uri = ContentUris.withAppendedId(uri, id); //appends an ID to a content URI
        /*set this content provider to respond to changes in a cursor
        synching data between an underlying content provider and a Cursor*/
        getContext().getContentResolver().notifyChange(_uri, null);
        // Callers can pass this URI back to query, update or delete for the single-row form of the
        // same table where those methods have one.
        return _uri;
    }

    /**
     * Table URIs apply the caller's selection; "/#" URIs ignore selection and selectionArgs and
     * bind the last segment to "_id = ?". Returns the number of rows changed, and observers on the
     * request URI are notified even when it is 0. The vragen and conversation URIs have no branch
     * here; vragen rows are updated through the questions URIs.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        // Holds the string form of the ans value in the answer branch; no other branch reads it.
        String keuze = "";
        switch(uriMatcher.match(uri)){
            case MESSAGES_ALLROWS:
                count = db.update(TABLE_MESSAGES, values, selection, selectionArgs);
                break;
            case MESSAGES_SINGLE_ROW:
                // The id is bound as an argument here, unlike query, which concatenates it; both
                // rely on the "#" pattern to keep it numeric.
                count = db.update(TABLE_MESSAGES, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case PROFILE_ALLROWS:
                count = db.update(TABLE_PROFILE, values, selection, selectionArgs);
                break;
            case PROFILE_SINGLE_ROW:
                count = db.update(TABLE_PROFILE, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case STATS_ALLROWS:
                count = db.update(TABLE_STATS, values, selection, selectionArgs);
                break;
            case STATS_SINGLE_ROW:
                count = db.update(TABLE_STATS, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            // An update here needs an ans value in values, since toString is called on it. For
            // "1", "2" or "3" the stats URI and the request URI are notified and count is returned
            // at once; any other value breaks out and only the request URI is notified at the end.
            case ANS_ALLROWS:
                count = db.update(TABLE_ANS, values, selection, selectionArgs);
                keuze = values.get(COL_ANS).toString();
                int countS = -1;
                switch (keuze) {
                    case "1":  countS = 1;
                        break;
                    case "2": countS = 2;
                        break;
                    case "3": countS = 3;
                        break;
                }
                //a valid answer also changes the stats
                switch (countS){
                    case 1:
                        getContext().getContentResolver().notifyChange(CONTENT_URI_STATS, null);
                        getContext().getContentResolver().notifyChange(uri, null);
                        return count;
                    case 2:
                        getContext().getContentResolver().notifyChange(CONTENT_URI_STATS, null);
                        getContext().getContentResolver().notifyChange(uri, null);
                        return count;
                    case 3:
                        getContext().getContentResolver().notifyChange(CONTENT_URI_STATS, null);
                        getContext().getContentResolver().notifyChange(uri, null);
                        return count;
                }
                break;
            // Unlike the table URI, a single-row answer update does not look at ans and notifies
            // only its own URI, so stats observers are not told.
            case ANS_SINGLE_ROW:
                count = db.update(TABLE_ANS, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case GROUPMEMBERS_ALLROWS:
                count = db.update(TABLE_GROUPMEMBERS, values, selection, selectionArgs);
                break;
            case GROUPMEMBERS_SINGLE_ROW:
                count = db.update(TABLE_GROUPMEMBERS, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case DATES_ALLROWS:
                count = db.update(TABLE_DATES, values, selection, selectionArgs);
                break;
            case DATES_SINGLE_ROW:
                count = db.update(TABLE_DATES, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case POLL_ALLROWS:
                count = db.update(TABLE_POLL, values, selection, selectionArgs);
                break;
            case POLL_SINGLE_ROW:
                count = db.update(TABLE_POLL, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case CHOICES_ALLROWS:
                count = db.update(TABLE_CHOICES, values, selection, selectionArgs);
                break;
            case CHOICES_SINGLE_ROW:
                count = db.update(TABLE_CHOICES, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case EVENTS_ALLROWS:
                count = db.update(TABLE_EVENT, values, selection, selectionArgs);
                break;
            case EVENTS_SINGLE_ROW:
                count = db.update(TABLE_EVENT, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case DATEPICKERS_ALLROWS:
                count = db.update(TABLE_DATEPICKER, values, selection, selectionArgs);
                break;
            case DATEPICKERS_SINGLE_ROW:
                count = db.update(TABLE_DATEPICKER, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            // Updates vragen, as query and insert do for the questions URIs.
            case QUESTIONS_ALLROWS:
                count = db.update(TABLE_VRAGEN, values, selection, selectionArgs);
                break;
            case QUESTIONS_SINGLE_ROW:
                count = db.update(TABLE_VRAGEN, values, COL_ID + " = ?",
                        new String[]{uri.getLastPathSegment()});
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Notifies the exact URI used, so a "/#" update reaches cursors on that row and on nothing
        // wider than it.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Deletes are handled for messages, profile, stats, vragen, ans, groupmembers and dates; every
     * other URI throws. On a table URI a null selection deletes all its rows, and the return value
     * is the number removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;

        switch (uriMatcher.match(uri)){
            case MESSAGES_ALLROWS:
                count = db.delete(TABLE_MESSAGES, selection, selectionArgs);
                break;
            case MESSAGES_SINGLE_ROW:
                // A messages/# delete matches the segment against mid, while query and update on
                // messages/# match _id, so the same URI can address different rows in different
                // methods.
                count = db.delete(TABLE_MESSAGES, COL_MID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case PROFILE_ALLROWS:
                count = db.delete(TABLE_PROFILE, selection, selectionArgs);
                break;
            case PROFILE_SINGLE_ROW:
                count = db.delete(TABLE_PROFILE, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case STATS_ALLROWS:
                count = db.delete(TABLE_STATS, selection, selectionArgs);
                break;
            case STATS_SINGLE_ROW:
                count = db.delete(TABLE_STATS, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case VRAGEN_ALLROWS:
                count = db.delete(TABLE_VRAGEN, selection, selectionArgs);
                break;
            case VRAGEN_SINGLE_ROW:
                count = db.delete(TABLE_VRAGEN, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case ANS_ALLROWS:
                count = db.delete(TABLE_ANS, selection, selectionArgs);
                break;
            case ANS_SINGLE_ROW:
                count = db.delete(TABLE_ANS, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case GROUPMEMBERS_ALLROWS:
                count = db.delete(TABLE_GROUPMEMBERS, selection, selectionArgs);
                break;
            case GROUPMEMBERS_SINGLE_ROW:
                count = db.delete(TABLE_GROUPMEMBERS, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            case DATES_ALLROWS:
                count = db.delete(TABLE_DATES, selection, selectionArgs);
                break;
            case DATES_SINGLE_ROW:
                count = db.delete(TABLE_DATES, COL_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Observers are notified even when count is 0, after every successful delete.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so the provider reports no MIME type.
        return null;
    }

    /**
     * Owns the schema: onCreate builds all tables at once for a new database file, and opening an
     * older version routes through onUpgrade, which drops and rebuilds them, so stored rows do not
     * survive a version change.
     */
    private static class DbHelper extends SQLiteOpenHelper{

        //database declarations
        private static final String DATABASE_NAME = "jalvimex.db";
        /**
         * Raising this number is how an installed database picks up schema changes made below; the
         * next open calls onUpgrade, which drops every listed table, so all local rows are lost.
         */
        private static final int DATABASE_VERSION = 64;

        /**
         * Instantiates an open helper for the provider's SQLite data repository
         * Do not do database creation and upgrade here.
         */
        public DbHelper(Context context){
            // A null factory gives the default cursors; this only records name and version, and
            // the file is opened on the first getReadableDatabase or getWritableDatabase call.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates the data repository. This is called when the provider attempts to open the
         * repository and SQLite reports that it doesn't exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the main table of personal info, PROFILE
            String  DATABASE_TABLE_CREATE = "CREATE TABLE " +
                    TABLE_PROFILE + "" +
                    "(" +COL_ID +" integer primary key autoincrement, "+
                    COL_NAME + " text not null, "+ COL_PHONENUMBER + " text, "+ COL_CHATID+ " text not null unique, "+
                    COL_ISGROUP + " integer default 0, " + COL_ADMIN + " text, " + COL_COUNT + " integer default 0);";
            // chat_id is unique and NOT NULL, so inserting a second contact with the same chat_id
            // makes insertOrThrow throw; count starts at 0 and is_group defaults to 0.
            db.execSQL(DATABASE_TABLE_CREATE);

            String CREATE_TABLE_GROUPMEMBERS = "CREATE TABLE "
                    + TABLE_GROUPMEMBERS  + "(" + COL_ID + " integer primary key autoincrement, "
                    + COL_CHATID_MEMBER + " text null, "
                    + COL_ID_GROUP + " text null );";
            // Both groupmembers columns are nullable with no unique constraint, so the same member
            // can be stored twice for one group.
            db.execSQL(CREATE_TABLE_GROUPMEMBERS);

            String CREATE_TABLE_MESSAGES = "CREATE TABLE "
                    + TABLE_MESSAGES + "(" + COL_ID + " integer primary key autoincrement, "
                    + COL_MID + " text null unique, "
                    + COL_MSG + " text not null, "
                    + COL_FROM + " text not null, "
                    + COL_FROM_MEMBER + " text, "
                    + COL_TO + " text not null, "
                    + COL_AT +" integer default current_timestamp);";
            // at has integer affinity but defaults to current_timestamp, which SQLite stores as
            // text such as "YYYY-MM-DD HH:MM:SS" because it is not a number; values a caller
            // supplies are stored as given.
            db.execSQL(CREATE_TABLE_MESSAGES);

            String CREATE_TABLE_ANS = "CREATE TABLE "
                    + TABLE_ANS + "(" + COL_ID + " integer primary key autoincrement, "
                    + COL_ANSID + " text, "
                    + COL_ANS_AT + " integer default current_timestamp, "
                    + COL_STATID_ANS + " text, "
                    + COL_ANS_FROM + " text, "
                    + COL_ANS_TO + " text, "
                    + COL_ANS + " text, "
                    + COL_ANS_CHATID_VAN + " text);";
            // No column here is NOT NULL or unique; the answer value and the answering chat id are
            // plain text.
            db.execSQL(CREATE_TABLE_ANS);

            String CREATE_TABLE_VRAGEN = "CREATE TABLE "
                    + TABLE_VRAGEN + "(" + COL_ID +" integer primary key autoincrement, "
                    + COL_EVENT_ID + " text, "
                    + COL_VRAAGID + " text, "
                    + COL_TEXT + " text, "
                    + COL_ANS1 + " text, "
                    + COL_ANS2 + " text, "
                    + COL_ANS3 + " text, "
                    + COL_VAT + " integer default current_timestamp, "
                    + COL_ANSKEUZE + " text, "
                    + COL_ANSTOTAL1 + " integer default 0, "
                    + COL_ANSTOTAL2 + " integer default 0, "
                    + COL_ANSTOTAL3 + " integer default 0);";
            // The questions URIs also write here. Each row carries three answer texts and the
            // three ans_total counters that start at 0.
            db.execSQL(CREATE_TABLE_VRAGEN);

            String CREATE_TABLE_QUESTIONS= "CREATE TABLE "
                    + TABLE_QUESTIONS + "(" + COL_ID+" integer primary key autoincrement, "
                    + COL_Q_ID + " text, "
                    + COL_EVENT_ID + " text, "
                    + COL_TEXT + " text, "
                    + COL_ANS1 + " text, "
                    + COL_ANS2 + " text, "
                    + COL_ANS3 + " text, "
                    + COL_VAT + " integer default current_timestamp, "
                    + COL_ANSKEUZE + " text);";
            // The same question columns as vragen plus qid, but without the ans_total counters.
            db.execSQL(CREATE_TABLE_QUESTIONS);

            String CREATE_TABLE_CONVERSATION = "CREATE TABLE "
                    + TABLE_CONVERSATION + "(" + COL_ID + " integer primary key autoincrement, "
                    + COL_OTHER + " text not null unique, "
                    + COL_LAST_MSG + " text not null, "
                    + COL_TYPE + " integer default 0, "
                    + COL_LAST_AT + " integer not null);";
            // other_id is the unique column that makes the CONFLICT_REPLACE insert replace a
            // contact's earlier conversation row.
            db.execSQL(CREATE_TABLE_CONVERSATION);

            String CREATE_TABLE_EVENT = "CREATE TABLE "
                    + TABLE_EVENT + "("
                    + COL_ID + " integer primary key autoincrement, "
                    + COL_EVENTID + " text not null, "
                    + COL_TITLE + " text not null, "
                    + COL_LOCATION + " text, "
                    + COL_DESCRIPTION + " text, "
                    + COL_EVENTCHOICE + " text, "
                    + COL_TYPE + " text, "
                    + COL_DATE_FROM + " integer not null, "
                    + COL_DATE_TILL + " integer not null, "
                    + COL_TIME_FROM + " integer not null, "
                    + COL_TIME_TILL + " integer not null, "
                    + COL_EVENT_AT + " integer not null);";
            // event_id, title, the four date/time columns (datefrom, datetill, timefrom, timetill)
            // and at are NOT NULL with no defaults, so an insert missing any of them fails in
            // insertOrThrow.
            db.execSQL(CREATE_TABLE_EVENT);

            String CREATE_TABLE_DATEPICKER = "CREATE TABLE "
                    + TABLE_DATEPICKER  + "("
                    + COL_ID + " integer primary key autoincrement, "
                    + COL_DP_ID + " text not null, "
                    + COL_DP_TITLE + " text not null, "
                    + COL_DP_DESCRIPTION + " text, "
                    + COL_DATEPICKER_AT + " integer not null);";
            // dp_id, title and at are required; "desc" is the only optional column.
            db.execSQL(CREATE_TABLE_DATEPICKER);

            String CREATE_TABLE_POLL = "CREATE TABLE "
                    + TABLE_POLL + "("
                    + COL_ID + " integer primary key autoincrement, "
                    + COL_POLL_ID + " text not null, "
                    + COL_QUESTION + " text not null, "
                    + COL_POLL_AT + " integer not null);";
            // Every column is NOT NULL, so a poll insert needs pollid, question and at.
            db.execSQL(CREATE_TABLE_POLL);

            String CREATE_TABLE_DATES = "CREATE TABLE "
                    + TABLE_DATES + "("
                    + COL_ID + " integer primary key autoincrement, "
                    + COL_DATEPICKER_ID + " text not null, "
                    + COL_QUESTION + " text not null, "
                    + COL_DATEFROM + " integer not null, "
                    + COL_DATETILL + " integer not null, "
                    + COL_TIMEFROM + " integer not null, "
                    + COL_TIMETILL + " integer not null, "
                    + COL_DATE_AT + " integer not null);";
            // Uses the date_from, date_till, time_from and time_till columns, all NOT NULL,
            // together with datepicker_id, question and at.
            db.execSQL(CREATE_TABLE_DATES);

            String CREATE_TABLE_CHOICES = "CREATE TABLE "
                    + TABLE_CHOICES + "("
                    + COL_ID + " integer primary key autoincrement, "
                    + COL_POLL_ID + " text not null, "
                    + COL_QUESTION + " text not null, "
                    + COL_POLL_AT + " integer not null);";
            // Built with exactly the poll table's columns, so the same ContentValues keys fit both
            // tables.
            db.execSQL(CREATE_TABLE_CHOICES);

            String CREATE_TABLE_STATS = "CREATE TABLE "
                    + TABLE_STATS + "(" + COL_ID+" integer primary key autoincrement, "
                    + COL_STATID + " text, "
                    + COL_EVENTFROM + " text, "
                    + COL_EVENTFROM_MEMBER + " text, "
                    + COL_EVENTTO + " text, "
                    + COL_TITEL + " text, "
                    + COL_LOC + " text, "
                    + COL_DESC + " text, "
                    + COL_DATEVAN + " text, "
                    + COL_DATETOT + " text, "
                    + COL_TIJDVAN + " text, "
                    + COL_TIJDTOT + " text, "
                    + COL_STATTYPE + " text, "
                    + COL_ANS1EVENT + " integer default 0, "
                    + COL_ANS2EVENT + " integer default 0, "
                    + COL_ANS3EVENT + " integer default 0, "
                    + COL_ANS_USERKEUZE + " text, "
                    + COL_EVENTAT + " integer default current_timestamp);";
            // The ans1event to ans3event counters start at 0; eventat defaults to the insert time
            // as text, and every other column is nullable text.
            db.execSQL(CREATE_TABLE_STATS);

            String CREATE_VIRTUAL_TABLE_FTS = "CREATE VIRTUAL TABLE "
                    + FTS_VIRTUAL_TABLE + " USING fts3(" + COL_ID + ", "
                    + COL_NAME + ", " + COL_CHATID + ", "
                    + COL_ISGROUP + ", " + COL_ADMIN + ", "
                    + COL_COUNT + ", " + COL_PHONENUMBER +");";
            // fts3 ignores column types and stores all values as text, keeping its own rowid, so
            // _id here is an ordinary column; rows are searched with MATCH against this table.
            db.execSQL(CREATE_VIRTUAL_TABLE_FTS);
        }

        /**
         * Upgrades the data repository if the version changes
         * @param db The database
         * @param oldVersion The old database version
         * @param newVersion The new database version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Kills the tables and re-creates them
            db.execSQL("drop table if exists " + TABLE_MESSAGES);
            // "if exists" lets each drop succeed whether or not the older schema had that table,
            // including groups, which onCreate no longer creates.
            db.execSQL("drop table if exists " + TABLE_PROFILE);
            db.execSQL("drop table if exists " + TABLE_VRAGEN);
            db.execSQL("drop table if exists " + TABLE_ANS);
            db.execSQL("drop table if exists " + TABLE_CONVERSATION);
            db.execSQL("drop table if exists " + TABLE_STATS);
            db.execSQL("drop table if exists groups");
            db.execSQL("drop table if exists " + TABLE_GROUPMEMBERS);
            db.execSQL("drop table if exists " + TABLE_EVENT);
            db.execSQL("drop table if exists " + TABLE_DATES);
            db.execSQL("drop table if exists " + TABLE_DATEPICKER);
            db.execSQL("drop table if exists " + TABLE_CHOICES);
            db.execSQL("drop table if exists " + TABLE_POLL);
            db.execSQL("drop table if exists " + TABLE_QUESTIONS);
            // All drops run before onCreate, because each CREATE TABLE there would fail if a table
            // of that name were still present.
            db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);

            // Recreates the database with a new version
            onCreate(db);
        }
    }
}
