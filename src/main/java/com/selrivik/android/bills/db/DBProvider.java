/*
 * Stores the bills data in one SQLite database and exposes it as a ContentProvider over six
 * tables: events, templates, categories, priorities, recurring events and partial payments. Each
 * table has a fixed CONTENT_URI, and every override picks its table by comparing the incoming URI
 * against those six. Insert fills in default columns, update stamps a modified date, and delete
 * only flags rows and cascades changes into rows that point at the deleted one. Each write
 * notifies observers of the table URI or row URI. The static helpers at the end read totals back
 * through the ContentResolver, so they land in the five-argument query here.
 */
package com.selrivik.android.bills.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.selrivik.android.bills.Utils;

import java.util.HashMap;

/**
 * Table names are public so helper code can build raw SQL against the same tables this provider
 * creates.
 */
public class DBProvider extends ContentProvider {

    public static final String AUTHORITY ="com.selrivik.android.bills";
    public static final String EVENT_TABLE = "events";
    public static final String CATEGORIES_TABLE = "categories";
    public static final String TEMPLATE_TABLE = "template";
    public static final String PRIORITY_TABLE = "priority";
    public static final String RECURSIVE_EVENT_TABLE = "recursive_events";
    public static final String PARTIAL_PAYMENT_TABLE = "partial_payment";
    private static final String TAG = "BillsProvider";
    private static final String DATABASE_NAME = "bills_nsquare.db";
    /**
     * Any change to this number makes DatabaseHelper.onUpgrade run on existing installs, which
     * drops every table and recreates it empty, so all stored rows are discarded.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Created once in onCreate and shared by every query, insert, update and delete, which all
     * open the writable database through it.
     */
    private DatabaseHelper mOpenHelper;


    /**
     * SQLite has no LONG type, so by its affinity rules columns declared LONG get NUMERIC
     * affinity. Amount is TEXT here but LONG in the template and recurring tables, and the sum()
     * queries below depend on SQLite converting numeric-looking text.
     */
    static final String DATABASE_CREATE1 = "create table " + EVENT_TABLE + "( "+ "_id" + " INTEGER PRIMARY KEY  , "+ Event.TITLE + " TEXT , "+ Event.RECURSIVE_ID + " LONG  , " + Event.TYPE + " INTEGER  , " +
                Event.CATERGORY_ID + " LONG  , " +Event.PRIORITY_ID + " LONG  , " +Event.SYNC_ID + " TEXT  , " +
                Event.AMOUNT + " TEXT  , " + Event.IS_REMIND + " INTEGER  , " +
                Event.REMIND_BEFORE + " INTEGER  , " + Event.REMINDER_DATE + " LONG  , "+
               Event.EVENT_DATE + " LONG  , " +Event.PAID_DATE+" LONG  , "+ Event.INVOICE_EMITTED+" LONG  , "+ Event.INVOICE_DUE+" LONG  , "+
                Event.STATUS + " INTEGER  , " + Event.DESCRIPTION +" TEXT  , "+ Event.IS_AUTO_PAY +" INTEGER  , "+
                Event.CREATED_DATE+" LONG " + ", "+ Event.PHONE_NUMBER +" TEXT ," + Event.WEBSITE + " TEXT ,"+Event.IMAGE_ONE+" TEXT ,"+Event.EXTRA_TWO+" TEXT ,"+Event.EXTRA_THREE+" TEXT ,"+Event.EXTRA_FOUR
                +" TEXT ,"+Event.EXTRA_FIVE+" TEXT ,"+Event.EXTRA_SIX+" TEXT ,"+Event.EXTRA_SEVEN+" TEXT ,"+Event.EXTRA_EIGHT + " TEXT ," + Event.IS_DELETED+" TEXT ," +Event.MODIFIED_DATE + " TEXT , "+ Event.HAS_PARTIAL_PAYMENT+" TEXT, "+ Event.PAID_AMOUNT+" TEXT  ); " ;


    /**
     * Template rows carry start and end time columns that the event table does not have, and no
     * is_remind or partial-payment columns.
     */
    static final String DATABASE_CREATE2 = "create table " + TEMPLATE_TABLE + "( "+ "_id" + " INTEGER PRIMARY KEY  , "+ Template.TITLE + " TEXT , "+ Template.TYPE + " INTEGER  , " +
            Template.CATERGORY_ID + " LONG  , " +Template.PRIORITY_ID + " LONG  , " +
            Template.AMOUNT + " LONG  , " + Template.REMIND_BEFORE + " INTEGER  , " + Template.REMINDER_DATE + " LONG  , "+
            Template.EVENT_DATE + " LONG  , " +Template.PAID_DATE+" LONG  , "+ Template.EVENT_START_TIME+" LONG  , "+ Template.EVENT_END_TIME+" LONG  , "+
            Template.STATUS + " INTEGER  , " + Template.DESCRIPTION +" TEXT  , "+Template.CREATED_DATE+" LONG " + ", "+ Template.PHONE_NUMBER +" TEXT ," + Template.WEBSITE + " TEXT ,"+ Template.EXTRA_ONE+" TEXT ,"+ Template.EXTRA_TWO+" TEXT ,"+ Template.EXTRA_THREE+" TEXT ,"+
            Template.EXTRA_FOUR +" TEXT ,"+ Template.EXTRA_FIVE+" TEXT ,"+ Template.EXTRA_SIX+" TEXT ,"+ Template.EXTRA_SEVEN+" TEXT ,"+ Template.EXTRA_EIGHT+" TEXT ," + Template.IS_DELETED+" TEXT ,"
            +Template.MODIFIED_DATE+" TEXT ," +Template.SYNC_ID+" TEXT ); " ;



    /**
     * The last three columns are spelled as literals rather than RecursiveEvent constants; delete
     * and update also use the literals "is_deleted", "modified_date" and "sync_id" for this table,
     * so those names must stay in step.
     */
    static final String DATABASE_CREATE3 = "create table " +
           RECURSIVE_EVENT_TABLE + "( "+"_id" + " INTEGER PRIMARY KEY  , "+ RecursiveEvent.TITLE + " TEXT , "+ RecursiveEvent.RECURSIVE_ID + " LONG  , " + RecursiveEvent.TYPE + " INTEGER  , " +
                    RecursiveEvent.CATERGORY_ID + " LONG  , " +RecursiveEvent.PRIORITY_ID + " LONG  , " +
                    RecursiveEvent.AMOUNT + " LONG  , " + RecursiveEvent.REMIND_BEFORE + " INTEGER  , " + RecursiveEvent.REMINDER_DATE + " LONG  , "+
                    RecursiveEvent.EVENT_DATE + " LONG  , " +RecursiveEvent.PAID_DATE+" LONG  , "+ RecursiveEvent.IS_AUTO_PAY+" LONG  , "+RecursiveEvent.EVENT_END_TIME+" LONG  , "+
                    RecursiveEvent.RECURSIVE_TYPE + " INTEGER  , " + RecursiveEvent.DESCRIPTION +" TEXT  , "+ RecursiveEvent.RECURSIVE_IS_REMIND+" LONG  , "+
                    RecursiveEvent.RECURSIVE_END_DATE+" LONG  , "+RecursiveEvent.CREATED_DATE+" LONG " + ", "+ RecursiveEvent.PHONE_NUMBER +" TEXT ," + RecursiveEvent.WEBSITE + " TEXT ,"+ RecursiveEvent.EXTRA_ONE+" TEXT ,"+ RecursiveEvent.EXTRA_TWO+" TEXT ,"+
            RecursiveEvent.EXTRA_THREE+" TEXT ,"+ RecursiveEvent.EXTRA_FOUR +" TEXT ,"+ RecursiveEvent.EXTRA_FIVE+" TEXT ,"+ RecursiveEvent.EXTRA_SIX+" TEXT ,"+
            RecursiveEvent.EXTRA_SEVEN+" TEXT ,"+ RecursiveEvent.EXTRA_EIGHT + " TEXT ," + "is_deleted" + " TEXT ," + "modified_date" + " TEXT ,"+ "sync_id"+" TEXT  ); ";


    /**
     * Categories also use literal "modified_date" and "sync_id" column names, which insert, update
     * and delete repeat as literals.
     */
    static final String DATABASE_CREATE4 = "create table " +
            CATEGORIES_TABLE+ "( "+"_id" + " INTEGER PRIMARY KEY  , "+ Category.CATERGORY_NAME + " TEXT , "+
            Category.CATERGORY_TYPE + " INTEGER , " + Category.CATERGORY_DESCRIPTION + " TEXT , " + Category.COLOR + " INTEGER , " + Category.IS_DELETED + " INTEGER , " +Category.CREATED_DATE+" LONG , "  +
            Category.EXTRA_ONE+" TEXT ,"+ Category.EXTRA_TWO+" TEXT ,"+ Category.EXTRA_THREE+" TEXT ,"+"modified_date" + " TEXT ,"+ "sync_id"+" TEXT ); ";


    static final String DATABASE_CREATE5 = "create table " +
            PRIORITY_TABLE+ "( "+ "_id" + " INTEGER PRIMARY KEY  , "+ PriorityLevel.PRIORITY_NAME + " TEXT , "+
            PriorityLevel.DESCRIPTION + " TEXT , " + PriorityLevel.COLOR + " INTEGER , " + PriorityLevel.CREATED_DATE+" LONG ," +
            PriorityLevel.EXTRA_ONE + " TEXT ,"+ PriorityLevel.EXTRA_TWO+" TEXT ," + PriorityLevel.EXTRA_THREE+" TEXT ,"+PriorityLevel.MODIFIED_DATE+" TEXT ," +
            PriorityLevel.SYNC_ID+" TEXT ,"+PriorityLevel.IS_DELETED+" TEXT ); ";

    /**
     * Partial payments link to an event through EVENT_ID; deleting that event sets this column to
     * 0, and getPaidPartialAmount sums by it.
     */
    static final String DATABASE_CREATE6 = "create table " +
            PARTIAL_PAYMENT_TABLE + "( "+"_id" + " INTEGER PRIMARY KEY  , "+ PartialPayment.EVENT_ID + " LONG  , "+
            PartialPayment.SYNC_ID+" TEXT  , "+PartialPayment.AMOUNT+" TEXT  , "+PartialPayment.PAID_DATE+" LONG  , "+
            PartialPayment.DESCRIPTION+" TEXT  , "+PartialPayment.CREATED_DATE+" LONG  , "+ PartialPayment.EXTRA_ONE+" TEXT ,"+ PartialPayment.EXTRA_TWO+
            " TEXT ,"+ PartialPayment.EXTRA_THREE+" TEXT ,"+ PartialPayment.EXTRA_FOUR+" TEXT ,"+ PartialPayment.EXTRA_FIVE+" TEXT ,"+ PartialPayment.EXTRA_SIX+
            " TEXT ,"+ PartialPayment.EXTRA_SEVEN+" TEXT ,"+ PartialPayment.EXTRA_EIGHT+" TEXT ,"+ PartialPayment.IS_DELETED+" TEXT ,"+
            PartialPayment.MODIFIED_DATE+" TEXT   ); ";



    /**
     * Holds the six CREATE statements in the order DatabaseHelper.onCreate executes them; its size
     * must match the number of statements assigned below.
     */
    static final String[] statements = new String[6];

    public DBProvider() {
        super();
    }

    static {
        // The static block comes after the string declarations, so each string already holds its
        // value when it is copied into the array.
        statements[0] = DATABASE_CREATE1;
        statements[1] = DATABASE_CREATE2;
        statements[2] = DATABASE_CREATE3;
        statements[3] = DATABASE_CREATE4;
        statements[4] = DATABASE_CREATE5;
        statements[5] = DATABASE_CREATE6;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the file lazily on the first
        // getWritableDatabase call, so onCreate itself touches no disk.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    public static String getDBName() {
        return DATABASE_NAME;
    }

    public static void resetDB(Context context) {
        context.getContentResolver();
    }

    /**
     * Ties the database file name and version to the CREATE statements above, creating all tables
     * on first open and rebuilding them on a version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs the statements in array order; the tables declare no foreign keys, so the order
            // has no effect on whether creation succeeds.
            for (String s: statements) {
                db.execSQL(s);
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped regardless of oldVersion and newVersion, so an upgrade starts
            // from an empty schema rather than migrating rows.
            db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TEMPLATE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + PRIORITY_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + RECURSIVE_EVENT_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + PARTIAL_PAYMENT_TABLE);
            // Recreates the full current schema by reusing onCreate, which leaves an upgraded
            // database identical to a fresh install.
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs on every open, so write-ahead logging stays off even on devices whose default
            // journal mode would enable it.
            super.onOpen(db);
            // Disable WAL mode
            db.disableWriteAheadLogging();
        }


    }

    /**
     * OVERRIDES
     */

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Resolves the URI to a single table and runs the caller's projection, selection and sort
        // order against it with no grouping.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;

        // Matching uses exact equality, so only the bare table URIs are accepted; a URI with a row
        // id appended falls through to the IllegalArgumentException.
        if (uri.equals(Event.CONTENT_URI)) {
            qb.setTables(EVENT_TABLE);
        } else if (uri.equals(Template.CONTENT_URI)) {
            qb.setTables(TEMPLATE_TABLE);
        } else if (uri.equals(Category.CONTENT_URI)) {
            qb.setTables(CATEGORIES_TABLE);
        } else if (uri.equals(PriorityLevel.CONTENT_URI)) {
            qb.setTables(PRIORITY_TABLE);
        }else if (uri.equals(RecursiveEvent.CONTENT_URI)) {
            qb.setTables(RECURSIVE_EVENT_TABLE);
        } else if (uri.equals(PartialPayment.CONTENT_URI)) {
            qb.setTables(PARTIAL_PAYMENT_TABLE);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteQueryBuilder wraps a non-empty selection in parentheses inside WHERE, which
        // getTotalPaymentOfAllCategories relies on to smuggle in a GROUP BY clause.
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }


    /**
     * Not an override, so ContentResolver never calls it; only code holding a direct DBProvider
     * reference reaches this grouped variant. Note that having comes before groupBy in this
     * signature, unlike in SQLiteQueryBuilder.query.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,String having,String groupBy ) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        if (uri.equals(Event.CONTENT_URI)) {
            qb.setTables(EVENT_TABLE);
        } else if (uri.equals(Template.CONTENT_URI)) {
            qb.setTables(TEMPLATE_TABLE);
        } else if (uri.equals(Category.CONTENT_URI)) {
            qb.setTables(CATEGORIES_TABLE);
        } else if (uri.equals(PriorityLevel.CONTENT_URI)) {
            qb.setTables(PRIORITY_TABLE);
        }else if (uri.equals(RecursiveEvent.CONTENT_URI)) {
            qb.setTables(RECURSIVE_EVENT_TABLE);
        } else if (uri.equals(PartialPayment.CONTENT_URI)) {
            qb.setTables(PARTIAL_PAYMENT_TABLE);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }


        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The two trailing parameters are reordered here into the builder's groupBy then having
        // order.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }


    /**
     * Validates the required columns for the target table, fills defaults for missing ones,
     * inserts the row and returns the table URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        // Writing into a copy leaves the caller's ContentValues unchanged when defaults are added;
        // a null argument starts from an empty set, which then fails the required-column check of
        // any table.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        DateSerializer dateSerializer = new DateSerializer();
        // Computed once per insert, so for example an event given neither EVENT_DATE nor
        // CREATED_DATE gets the same value in both columns.
        Long serializedDate = dateSerializer.getSerializedDate();


        String table;
        Uri contentUri;
        if (uri.equals(Event.CONTENT_URI)) {
            contentUri = Event.CONTENT_URI;
            // Title is the only column an event must supply; every other check in this branch only
            // fills a missing value.
            if (values.containsKey(Event.TITLE) == false) {
                throw new IllegalArgumentException("Event title is missing ");
            }
            if (values.containsKey(Event.CATERGORY_ID) == false) {
                // A missing category or priority becomes 0, the same value delete writes when a
                // referenced category or priority is removed, so 0 marks an event with no link.
                values.put(Event.CATERGORY_ID,"0");
            }

            if (values.containsKey(Event.PRIORITY_ID) == false) {
                values.put(Event.PRIORITY_ID,"0");
            }

            if (values.containsKey(Event.AMOUNT) == false) {
                values.put(Event.AMOUNT,"0");
            }


            if (values.containsKey(Event.EVENT_DATE) == false) {
                values.put(Event.EVENT_DATE,serializedDate);
            }


            if (values.containsKey(Event.IS_REMIND) == false) {
                values.put(Event.IS_REMIND,0);
            }


            if (values.containsKey(Event.CREATED_DATE) == false) {
                values.put(Event.CREATED_DATE,serializedDate);
            }

            // If SYNC_ID column wasn't specified, create it.
            if (values.containsKey(Event.SYNC_ID) == false) {
                // A caller-supplied sync id is kept as is; otherwise Utils.generateSynId derives
                // one from the context, the table URI and the column name.
                values.put(Event.SYNC_ID, Utils.generateSynId(getContext(),Event.CONTENT_URI,Event.SYNC_ID));
            }


            if (values.containsKey(Event.MODIFIED_DATE) == false) {
                // MODIFIED_DATE takes the string form from DateSerializer, while the date columns
                // above take its Long form.
                values.put(Event.MODIFIED_DATE,dateSerializer.getStringDate());
            }

            table = EVENT_TABLE;
        } else if (uri.equals(Template.CONTENT_URI)) {
            contentUri = Template.CONTENT_URI;
            if (values.containsKey(Template.TITLE) == false) {
                throw new IllegalArgumentException("Template title is missing ");
            }
            if (values.containsKey(Template.CATERGORY_ID) == false) {
                values.put(Template.CATERGORY_ID,"0");
            }

            if (values.containsKey(Template.PRIORITY_ID) == false) {
                values.put(Template.PRIORITY_ID,"0");
            }

            if (values.containsKey(Template.AMOUNT) == false) {
                values.put(Template.AMOUNT,"0");
            }
            if (values.containsKey(Template.EVENT_DATE) == false) {
                values.put(Event.EVENT_DATE,serializedDate);
            }
            if (values.containsKey(Template.CREATED_DATE) == false) {
                values.put(Template.CREATED_DATE,serializedDate);
            }
            // If SYNC_ID column wasn't specified, create it.
            if (values.containsKey(Template.SYNC_ID) == false) {
                values.put(Template.SYNC_ID, Utils.generateSynId(getContext(),Template.CONTENT_URI,Template.SYNC_ID));
            }
            if (values.containsKey(Template.MODIFIED_DATE) == false) {
                values.put(Template.MODIFIED_DATE,dateSerializer.getStringDate());
            }


            table = TEMPLATE_TABLE;
        } else if (uri.equals(Category.CONTENT_URI)) {
            contentUri = Category.CONTENT_URI;

            if (values.containsKey(Category.CATERGORY_NAME) == false) {
                // Categories need only a name; the description defaults to an empty string rather
                // than staying NULL.
                throw new IllegalArgumentException("Category name is not specified ");
            }
            if (values.containsKey(Category.CATERGORY_DESCRIPTION) == false) {
                values.put(Category.CATERGORY_DESCRIPTION,"");
            }
            if (values.containsKey(Category.CREATED_DATE) == false) {
                values.put(Category.CREATED_DATE,serializedDate);
            }
            // If SYNC_ID column wasn't specified, create it.
            if (values.containsKey("sync_id") == false) {
                values.put("sync_id", Utils.generateSynId(getContext(),Category.CONTENT_URI,"sync_id"));
            }

            if (values.containsKey("modified_date") == false) {
                values.put("modified_date",dateSerializer.getStringDate());
            }

            table = CATEGORIES_TABLE;
        } else if (uri.equals(PriorityLevel.CONTENT_URI)) {
            contentUri = PriorityLevel.CONTENT_URI;

            if (values.containsKey(PriorityLevel.PRIORITY_NAME) == false) {
                // As with categories, a priority needs only a name, and its description defaults
                // to an empty string.
                throw new IllegalArgumentException("Priority name is not specified ");
            }
            if (values.containsKey(PriorityLevel.DESCRIPTION) == false) {
                values.put(PriorityLevel.DESCRIPTION,"");
            }
            if (values.containsKey(PriorityLevel.CREATED_DATE) == false) {
                values.put(PriorityLevel.CREATED_DATE,serializedDate);
            }
            // If SYNC_ID column wasn't specified, create it.
            if (values.containsKey(PriorityLevel.SYNC_ID) == false) {
                values.put(PriorityLevel.SYNC_ID, Utils.generateSynId(getContext(),PriorityLevel.CONTENT_URI,PriorityLevel.SYNC_ID));
            }
            if (values.containsKey(PriorityLevel.MODIFIED_DATE) == false) {
                values.put(PriorityLevel.MODIFIED_DATE,dateSerializer.getStringDate());
            }


            table = PRIORITY_TABLE;
        } else if (uri.equals(RecursiveEvent.CONTENT_URI)) {
            contentUri = RecursiveEvent.CONTENT_URI;
            if (values.containsKey(RecursiveEvent.TITLE) == false) {
                throw new IllegalArgumentException("RecursiveEvent title is missing ");
            }
            if (values.containsKey(RecursiveEvent.CATERGORY_ID) == false) {
                values.put(RecursiveEvent.CATERGORY_ID,"0");
            }

            if (values.containsKey(RecursiveEvent.PRIORITY_ID) == false) {
                values.put(RecursiveEvent.PRIORITY_ID,"0");
            }

            if (values.containsKey(RecursiveEvent.AMOUNT) == false) {
                values.put(RecursiveEvent.AMOUNT,"0");
            }


            if (values.containsKey(RecursiveEvent.EVENT_DATE) == false) {
                values.put(RecursiveEvent.EVENT_DATE,serializedDate);
            }




            if (values.containsKey(RecursiveEvent.CREATED_DATE) == false) {
                values.put(RecursiveEvent.CREATED_DATE,serializedDate);
            }

            // If SYNC_ID column wasn't specified, create it.
            if (values.containsKey("sync_id") == false) {
                values.put("sync_id", Utils.generateSynId(getContext(),RecursiveEvent.CONTENT_URI,"sync_id"));
            }


            if (values.containsKey("modified_date") == false) {
                values.put("modified_date",dateSerializer.getStringDate());
            }

            table = RECURSIVE_EVENT_TABLE;
        } else if (uri.equals(PartialPayment.CONTENT_URI)) {
            contentUri = PartialPayment.CONTENT_URI;
            // Partial payments are the only rows that require two columns, the owning event id and
            // the amount; the paid date defaults to the current serialized date.
            if (values.containsKey(PartialPayment.EVENT_ID) == false) {
                throw new IllegalArgumentException("Event Id is missing ");
            }
            if (values.containsKey(PartialPayment.AMOUNT) == false) {
                throw new IllegalArgumentException("Amount is missing ");
            }

            if (values.containsKey(PartialPayment.PAID_DATE) == false) {
                values.put(PartialPayment.PAID_DATE,serializedDate);
            }
            // If SYNC_ID column wasn't specified, create it.
            if (values.containsKey(PartialPayment.SYNC_ID) == false) {
                values.put(PartialPayment.SYNC_ID, Utils.generateSynId(getContext(),PartialPayment.CONTENT_URI,PartialPayment.SYNC_ID));
            }
            if (values.containsKey(PartialPayment.CREATED_DATE) == false) {
                values.put(PartialPayment.CREATED_DATE,serializedDate);
            }
            if (values.containsKey(PartialPayment.MODIFIED_DATE) == false) {
                values.put(PartialPayment.MODIFIED_DATE,dateSerializer.getStringDate());
            }
            table = PARTIAL_PAYMENT_TABLE;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // db.insert returns -1 when the row cannot be written, so only a positive id counts as
        // success.
        long rowID = db.insert(table, null, values);
        if (rowID > 0) {
            Uri returnUri = ContentUris.withAppendedId(contentUri, rowID);
            // Notifies the row URI; cursors from query watch the table URI with descendants
            // included, so they still see this change.
            getContext().getContentResolver().notifyChange(returnUri, null);
            return returnUri;

        }

        // Reached only when the insert failed, after any generated defaults have already been
        // computed.
        throw new SQLException("Failed to insert row into " + uri);
    }







    /**
     * Soft-deletes the row whose id is the URI's last path segment, after first fixing up rows in
     * other tables that refer to it. Returns the number of rows flagged.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Uri contentUri;
        String table_id = "";

        Uri uriWithoutId;
        try {
            table_id = uri.getPathSegments().get(1);
            uriWithoutId = Uri.parse(uri.toString().replace("/" + table_id, ""));
        } catch (Exception e) {
            // A URI with no id segment lands here with table_id still "", so the cascades and the
            // final update bind an empty string as the id.
            uriWithoutId = uri;
        }
        // The cascade updates below all bind the deleted row's id through this one-element array.
        Object[] idArgs = new Object[] { table_id };
        DateSerializer dateSerializer = new DateSerializer();
        String table;
        String isDeleted;
        String modifiedColumn;
        if (uriWithoutId.equals(Event.CONTENT_URI)) {
            contentUri = Event.CONTENT_URI;
            table = EVENT_TABLE;
            isDeleted = Event.IS_DELETED;
            modifiedColumn = Event.MODIFIED_DATE;
            // Payments of the deleted event are flagged deleted and detached by setting their
            // event id to 0, so getPaidPartialAmount no longer sums them for that id.
            db.execSQL("UPDATE "+ DBProvider.PARTIAL_PAYMENT_TABLE + " "
                    + " SET "  + PartialPayment.IS_DELETED +" = " + Utils.IS_DELETED+ " , "
                    + PartialPayment.EVENT_ID+" = 0  , "+Event.MODIFIED_DATE + " = '" + dateSerializer.getStringDate()
                    + "' "
                    + " where " + PartialPayment.EVENT_ID + " = ?", idArgs);
        } else if (uriWithoutId.equals(Template.CONTENT_URI)) {
            contentUri = Template.CONTENT_URI;
            table = TEMPLATE_TABLE;
            isDeleted = Template.IS_DELETED;
            modifiedColumn = Template.MODIFIED_DATE;
        } else if (uriWithoutId.equals(Category.CONTENT_URI)) {
            contentUri = Category.CONTENT_URI;
            table = CATEGORIES_TABLE;
            isDeleted = Category.IS_DELETED;
            modifiedColumn = "modified_date";
            // Every event, template and recurring event in the deleted category is moved to
            // category 0, matching the default that insert gives rows with no category.
            db.execSQL("UPDATE "+ DBProvider.EVENT_TABLE + " "
                    + " SET "  + Event.CATERGORY_ID +" = 0  , "+Event.MODIFIED_DATE + " = '" + dateSerializer.getStringDate()
                    + "' "
                    + " where " + Event.CATERGORY_ID + " = ?", idArgs);

            db.execSQL("UPDATE "+ DBProvider.TEMPLATE_TABLE + " "
                    + " SET "  + Template.CATERGORY_ID +" = 0  , "+Template.MODIFIED_DATE + " = '" + dateSerializer.getStringDate()
                    + "' "
                    + " where " + Template.CATERGORY_ID + " = ?", idArgs);

            db.execSQL("UPDATE "+ DBProvider.RECURSIVE_EVENT_TABLE + " "
                    + " SET "  + RecursiveEvent.CATERGORY_ID +" = 0  , "+"modified_date" + " = '" + dateSerializer.getStringDate()
                    + "' "
                    + " where " + RecursiveEvent.CATERGORY_ID + " = ?", idArgs);


        } else if (uriWithoutId.equals(PriorityLevel.CONTENT_URI)) {
            contentUri = PriorityLevel.CONTENT_URI;
            table = PRIORITY_TABLE;
            isDeleted = PriorityLevel.IS_DELETED;
            modifiedColumn = PriorityLevel.MODIFIED_DATE;
            // Same treatment as categories: all three tables that carry a priority id are reset to
            // 0 for the deleted priority.
            db.execSQL("UPDATE "+ DBProvider.EVENT_TABLE + " "
                    + " SET "  + Event.PRIORITY_ID +" = 0  , "+Event.MODIFIED_DATE + " = '" + dateSerializer.getStringDate()
                    + "' "
                    + " where " + Event.PRIORITY_ID + " = ?", idArgs);

            db.execSQL("UPDATE "+ DBProvider.TEMPLATE_TABLE + " "
                    + " SET "  + Template.PRIORITY_ID +" = 0  , "+Template.MODIFIED_DATE + " = '" +dateSerializer.getStringDate()
                    + "' "
                    + " where " + Template.PRIORITY_ID + " = ?", idArgs);
            db.execSQL("UPDATE "+ DBProvider.RECURSIVE_EVENT_TABLE + " "
                    + " SET "  + RecursiveEvent.PRIORITY_ID +" = 0  , "+"modified_date" + " = '" + dateSerializer.getStringDate()
                    + "' "
                    + " where " + RecursiveEvent.PRIORITY_ID + " = ?", idArgs);
        }  else if (uriWithoutId.equals(RecursiveEvent.CONTENT_URI)) {
            contentUri = RecursiveEvent.CONTENT_URI;
            table = RECURSIVE_EVENT_TABLE;
            isDeleted = "is_deleted";
            modifiedColumn = "modified_date";

            // Must run before the next statement: it flags deleted only the generated events with
            // STATUS 2, matching them by RECURSIVE_ID, and the next update clears that column.
            db.execSQL("UPDATE "+ EVENT_TABLE + " "
                    + " SET "  + Event.IS_DELETED +" = " + Utils.IS_DELETED+ " , "
                    + Event.MODIFIED_DATE +" = '" +dateSerializer.getStringDate()
                    + "' "
                    + " where " + Event.RECURSIVE_ID + " = ?"+" AND "+Event.STATUS+" = 2", idArgs);

            // Every remaining event that came from this recurring event keeps its row but loses
            // the link, its RECURSIVE_ID set to 0.
            db.execSQL("UPDATE "+ DBProvider.EVENT_TABLE + " "
                    + " SET "  + Event.RECURSIVE_ID +" = 0  , "+Event.MODIFIED_DATE + " = '" + dateSerializer.getStringDate()
                    + "' "
                    + " where " + Event.RECURSIVE_ID + " = ?", idArgs);




        }
        else if (uriWithoutId.equals(PartialPayment.CONTENT_URI)) {
            contentUri = PartialPayment.CONTENT_URI;
            isDeleted = PartialPayment.IS_DELETED;
            modifiedColumn = PartialPayment.MODIFIED_DATE;
            table = PARTIAL_PAYMENT_TABLE;
        }  else {
            throw new IllegalArgumentException("Unknown URI " + uriWithoutId);
        }


        // For example, selection "status = ?" with args ["1"] and id 5 gives "_id=? AND (status =
        // ?)" with whereArgs ["5", "1"].
        String where = BaseColumns._ID + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
        // The id is bound as the first argument, followed by the caller's selection arguments
        String[] whereArgs = new String[(selectionArgs != null ? selectionArgs.length : 0) + 1];
        whereArgs[0] = table_id;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        }
        // Delete is a soft delete: the row is flagged as deleted instead of being removed.

        ContentValues values = new ContentValues();
        // The row is never removed: is_deleted gets Utils.IS_DELETED, the value every read helper
        // below excludes.
        values.put(isDeleted, Utils.IS_DELETED);
        values.put(modifiedColumn, dateSerializer.getStringDate());
        // The count comes from this update alone; rows changed by the cascade statements above are
        // not included.
        int count = db.update(table, values, where, whereArgs);
        // Notifies the table URI rather than the row URI, so any cursor on this table is told to
        // reload.
        getContext().getContentResolver().notifyChange(contentUri, null);
        return count;


    }


    /**
     * Updates one row by id in the table named by the URI, stamping a modified date unless the
     * caller set one, and returns the updated row count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // There is no fallback here as there is in delete: a bare table URI has no second segment,
        // so get(1) throws and the URI must end with the row id.
        String table_id = uri.getPathSegments().get(1);

        // Strips the id segment the same way delete does, so for events/12 the lookup compares
        // against the bare events URI.
        Uri contentUri = Uri.parse(uri.toString().replace("/" + table_id, ""));

        DateSerializer dateSerializer = new DateSerializer();

        Uri uriWithoutId;
        String table;
        if (contentUri.equals(Event.CONTENT_URI)) {
            uriWithoutId = Event.CONTENT_URI;
            table = EVENT_TABLE;
            // The modified date is written into the caller's own ContentValues, so the caller sees
            // the added key after the call returns.
            if (values.containsKey(Event.MODIFIED_DATE) == false) {
                values.put(Event.MODIFIED_DATE, dateSerializer.getStringDate());
            }
        } else if (contentUri.equals(Template.CONTENT_URI)) {
            uriWithoutId = Template.CONTENT_URI;
            table = TEMPLATE_TABLE;
            if (values.containsKey(Template.MODIFIED_DATE) == false) {
                values.put(Template.MODIFIED_DATE, dateSerializer.getStringDate());
            }
        } else if (contentUri.equals(Category.CONTENT_URI)) {
            uriWithoutId = Category.CONTENT_URI;
            table = CATEGORIES_TABLE;
            if (values.containsKey("modified_date") == false) {
                values.put("modified_date", dateSerializer.getStringDate());
            }
        } else if (contentUri.equals(PriorityLevel.CONTENT_URI)) {
            uriWithoutId = PriorityLevel.CONTENT_URI;
            table = PRIORITY_TABLE;
            if (values.containsKey(PriorityLevel.MODIFIED_DATE) == false) {
                values.put(PriorityLevel.MODIFIED_DATE, dateSerializer.getStringDate());
            }
        } else if (contentUri.equals(RecursiveEvent.CONTENT_URI)) {
            uriWithoutId = RecursiveEvent.CONTENT_URI;
            table = RECURSIVE_EVENT_TABLE;
            if (values.containsKey("modified_date") == false) {
                values.put("modified_date", dateSerializer.getStringDate());
            }
        }else if (contentUri.equals(PartialPayment.CONTENT_URI)) {
            uriWithoutId = PartialPayment.CONTENT_URI;
            table = PARTIAL_PAYMENT_TABLE;
            if (values.containsKey(PartialPayment.MODIFIED_DATE) == false) {
                values.put(PartialPayment.MODIFIED_DATE, dateSerializer.getStringDate());
            }
        }else {
            throw new IllegalArgumentException("Unknown URI " + contentUri);
        }


        // The id is always the first condition, so the caller's selection can only narrow the
        // update to that single row, never widen it.
        String where = BaseColumns._ID + "=?"
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
        // The id is bound as the first argument, followed by the caller's selection arguments
        String[] whereArgs = new String[(selectionArgs != null ? selectionArgs.length : 0) + 1];
        whereArgs[0] = table_id;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        }

        // Values are written as given; nothing here re-applies the defaults or the required-column
        // checks that insert enforces.
        int count = db.update(table, values, where, whereArgs);
        // The notification goes to the table URI rather than the row URI, unlike insert.
        getContext().getContentResolver().notifyChange(uriWithoutId,  null);
        return count;

    }











    @Override
    public String getType(Uri uri) {
        return null;
    }


    /**
     * Sums AMOUNT over non-deleted events of TYPE 2 whose EVENT_DATE lies in the inclusive range
     * from startDate to endDate. When showAll is false, only rows with STATUS 1 are counted.
     */
    public static double getTotalRevenueFromDateToDate(Context context, long startDate,long endDate,boolean showAll){


        String[] projection1 = new String[] { "sum("+Event.AMOUNT+")"};


        String selection1;

        if(showAll){
            // The IS NULL test is needed because insert never sets is_deleted, and in SQL NULL !=
            // x is not true, so rows never deleted would otherwise be dropped.
            selection1 = " ( "+ Event.IS_DELETED + " IS NULL  OR "+Event.IS_DELETED + " != " + Utils.IS_DELETED+" )  AND "+
                      Event.TYPE+ " = 2 AND "+Event.EVENT_DATE+" >= "+startDate+" AND "+ Event.EVENT_DATE+" <= "+endDate;
        }else{
            selection1 = " ( "+ Event.IS_DELETED + " IS NULL  OR "+Event.IS_DELETED + " != " + Utils.IS_DELETED+" )  AND "+Event.STATUS +" = 1 AND "+
                    Event.TYPE+ " = 2 AND "+Event.EVENT_DATE+" >= "+startDate+" AND "+ Event.EVENT_DATE+" <= "+endDate;
        }

        // Goes through the ContentResolver, so it reaches this provider's five-argument query with
        // the bounds inlined into the selection and no selection arguments.
        Cursor earningCursor = context.getContentResolver().query(Event.CONTENT_URI, projection1, selection1, null,null);


        double earnings = 0;
        // An aggregate without GROUP BY yields exactly one row, so only the first row is read;
        // sum() returns NULL for that row when nothing matches.
        if (earningCursor.moveToFirst()) {

                earnings = earningCursor.getDouble(0);


        }
        if(earningCursor!=null){
            earningCursor.close();
        }

        return  earnings;





    }


    /**
     * Mirrors getTotalRevenueFromDateToDate with TYPE 1 in place of TYPE 2; the date range is
     * inclusive and showAll drops the STATUS 1 filter.
     */
    public static double getTotalExpenditureFromDateToDate(Context context, long startDate,long endDate,boolean showAll){

        String[] projection1 = new String[] { "sum("+Event.AMOUNT+")"};

        String selection1;

        if(showAll){
            selection1 = " ( "+ Event.IS_DELETED + " IS NULL  OR "+Event.IS_DELETED + " != " + Utils.IS_DELETED+" )  AND "+
                    Event.TYPE+ " = 1 AND "+Event.EVENT_DATE+" >= "+startDate+" AND "+ Event.EVENT_DATE+" <= "+endDate;
        }else{
            selection1 = " ( "+ Event.IS_DELETED + " IS NULL  OR "+Event.IS_DELETED + " != " + Utils.IS_DELETED+" )  AND "+Event.STATUS +" = 1 AND "+
                    Event.TYPE+ " = 1 AND "+Event.EVENT_DATE+" >= "+startDate+" AND "+ Event.EVENT_DATE+" <= "+endDate;
        }

        // The query resolves to the same events table and five-argument query path as the revenue
        // total.
        Cursor paymentCursor = context.getContentResolver().query(Event.CONTENT_URI, projection1, selection1, null,null);


        double payment = 0;
        if (paymentCursor.moveToFirst()) {

            payment = paymentCursor.getDouble(0);


        }
        if(paymentCursor!=null){
            paymentCursor.close();
        }

        return  payment;



    }

    /**
     * Returns, for one event type and an inclusive date range, a map from category id to summed
     * amount with one entry per category that has at least one matching event.
     */
    public static HashMap<Long,Double> getTotalPaymentOfAllCategories(Context context, long startDate,long endDate,int type,boolean showAll){
        String[] projection1 = new String[] { Event.CATERGORY_ID,"sum("+Event.AMOUNT+")"};

        String selection1;
        String typePrefix;
        // Any type other than TYPE_PAYABLE is queried as type 2.
        if(type == Utils.TYPE_PAYABLE){
            typePrefix = Event.TYPE+" = 1 AND ";
        }else{
            typePrefix = Event.TYPE+" = 2 AND ";

        }

        if(showAll){
            selection1 = typePrefix + " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " +
                    Event.EVENT_DATE + " >= " + startDate + " AND " + Event.EVENT_DATE + " <= " + endDate;
        }else{
            selection1 = typePrefix + " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Event.STATUS + " = 1 AND " +
                    Event.EVENT_DATE + " >= " + startDate + " AND " + Event.EVENT_DATE + " <= " + endDate;
        }

        // Relies on the builder wrapping the selection as WHERE (selection). For example, type
        // TYPE_PAYABLE with dates 100 and 200 yields WHERE (type = 1 AND (...) AND event_date >=
        // 100 AND event_date <= 200 ) GROUP BY ( category_id).
        selection1 = selection1+" ) GROUP BY ( "+Event.CATERGORY_ID;

        Cursor paymentCursor = context.getContentResolver().query(Event.CONTENT_URI, projection1, selection1, null,null);

        // Grouping makes each category id appear once, so put never overwrites an entry. Events
        // without a category, or whose category was deleted, are collected under key 0.
        HashMap<Long,Double> eventAmountats = new HashMap<Long, Double>();
        double payment;
        if (paymentCursor.moveToFirst()) {
            do{

                // Column 0 is the category id and column 1 the sum, in the order the projection
                // lists them.
                long categoryId = paymentCursor.getLong(0);
                payment = paymentCursor.getDouble(1);
                eventAmountats.put(categoryId,payment);

            }while(paymentCursor.moveToNext());



        }
        if(paymentCursor!=null){
            paymentCursor.close();
        }

        return  eventAmountats;





    }

    /**
     * Returns the total of non-deleted partial payments recorded against one event id.
     */
    public static double getPaidPartialAmount(Context context, long eventId){

        String[] projection1 = new String[] { "sum("+PartialPayment.AMOUNT+")"};

        String selection1;



        // Payments of a deleted event have had EVENT_ID reset to 0 by delete, so they drop out of
        // this filter even apart from the is_deleted test.
        selection1 = " ( "+ PartialPayment.IS_DELETED + " IS NULL  OR "+PartialPayment.IS_DELETED + " != " + Utils.IS_DELETED+" )  AND "+PartialPayment.EVENT_ID+
                " = "+eventId;


        Cursor paidAmountCursor = context.getContentResolver().query(PartialPayment.CONTENT_URI, projection1, selection1, null,null);


        double payment = 0;
        // The ungrouped sum produces a single row, so the loop body runs once and payment ends up
        // holding that total.
        if (paidAmountCursor.moveToFirst()) {
            do{

                payment = paidAmountCursor.getDouble(0);



            }while(paidAmountCursor.moveToNext());



        }
        if(paidAmountCursor!=null){
            paidAmountCursor.close();
        }

        return  payment;

    }







}
