/*
 * Merges rows from a SQLite database file downloaded from Google Drive into the app's local
 * content providers on a background thread, then exports the local database and opens the upload
 * activity. The constructor shows a progress dialog whose Cancel button sets mCanceled;
 * syncDatabases checks that flag before each row, and mErrorMsg carries the reason for any false
 * result to onPostExecute on the UI thread. syncDatabases picks the drive rows whose modified_date
 * is on or after the last sync date and walks six tables in a fixed order: categories, priorities,
 * templates, recursive events, events, partial payments. For each row a lookup helper returns one
 * of three things: a local _id to update, ID_FOR_NOT_FOUND_ROW to insert, or ID_FOR_SKIP_ROW to
 * leave a local row with a newer stamp alone. The order matters because later tables turn drive
 * foreign keys into local ids through rows merged earlier.
 */
package com.selrivik.android.bills.gdrive.sync;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DBExportImport;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.PartialPayment;
import com.selrivik.android.bills.db.PriorityLevel;
import com.selrivik.android.bills.db.RecursiveEvent;
import com.selrivik.android.bills.db.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs as an AsyncTask with no input, Long progress values and a Boolean result. The constructor
 * and the callbacks run on the UI thread, and doInBackground runs on a worker thread. A true
 * result means all six tables were merged and the upload should follow. false means the task was
 * canceled, the drive file was missing, or an exception ended the merge.
 */
public class SyncDatabases extends AsyncTask<Void, Long, Boolean> {
    /**
     * The hosting activity, used as the Context for the dialog, strings, toasts and the content
     * resolver, and also to end the flow through updateWidgetsAndFinish.
     */
    private DownloadFromDrive mContext;
    /**
     * Set to null once it is dismissed in onPostExecute, so later progress updates go into the
     * empty catch and are ignored instead of touching a dismissed dialog.
     */
    private ProgressDialog mDialog;
    /**
     * Message shown as a toast when the task ends without success. The cancel handler, a missing
     * drive file, or the message of an exception caught in doInBackground sets it.
     */
    private String mErrorMsg;
    /**
     * Written by the dialog's Cancel button on the UI thread and read by the worker before the
     * merge starts and before each drive row. Setting it does not interrupt a row that is already
     * being written.
     */
    private boolean mCanceled;
    /**
     * Closed by the cancel handler only when it is non-null.
     */
    private FileOutputStream mFos;
    /**
     * Divisor for the percentage computed in onProgressUpdate.
     */
    private Long mFileLen;
    /**
     * Sentinel -2 from the lookup helpers: no matching local row exists, so the caller inserts a
     * new one.
     */
    static long ID_FOR_NOT_FOUND_ROW = -2;
    /**
     * Sentinel -1 from the lookup helpers: the local row is newer than the drive row, or a
     * placeholder insert gave an id that could not be read, so the caller writes nothing.
     */
    static long ID_FOR_SKIP_ROW = -1;

    /**
     * Columns read from the drive categories table. Every column the category loop reads with
     * getColumnIndex must be listed here. A missing name gives index -1, and the read then throws,
     * which ends the whole sync through doInBackground.
     */
    public static final String CATEGORY_PROJECTION[] = { "_id",
        Category.CATERGORY_NAME, Category.CATERGORY_TYPE,
        Category.CATERGORY_DESCRIPTION, Category.COLOR, Category.IS_DELETED,
        Category.CREATED_DATE, Category.EXTRA_ONE, Category.EXTRA_TWO,
        Category.EXTRA_THREE, "modified_date", "sync_id" };

    /**
     * Columns read from the drive priority table. _id is included because the name-based fallback
     * looks the drive row up again by that id.
     */
    public static final String PRIORITY_PROJECTION[] = {
        "_id",
        PriorityLevel.PRIORITY_NAME, PriorityLevel.DESCRIPTION,
        PriorityLevel.COLOR, PriorityLevel.CREATED_DATE,
        PriorityLevel.EXTRA_ONE, PriorityLevel.EXTRA_TWO,
        PriorityLevel.EXTRA_THREE, PriorityLevel.IS_DELETED,
        PriorityLevel.MODIFIED_DATE, PriorityLevel.SYNC_ID };

    /**
     * Columns read from the drive events table. RECURSIVE_ID and CATERGORY_ID hold drive-side ids
     * that the event loop turns into local ids before writing.
     */
    public static final String EVENT_PROJECTION[] = { "_id",
        Event.TITLE, Event.RECURSIVE_ID, Event.TYPE,
        Event.CATERGORY_ID, Event.PRIORITY_ID, Event.SYNC_ID, Event.AMOUNT, Event.IS_REMIND,
        Event.REMIND_BEFORE, Event.REMINDER_DATE, Event.EVENT_DATE,
        Event.PAID_DATE, Event.INVOICE_EMITTED, Event.INVOICE_DUE,
        Event.DESCRIPTION, Event.STATUS, Event.IS_AUTO_PAY,
        Event.CREATED_DATE, Event.PHONE_NUMBER, Event.WEBSITE, Event.IMAGE_ONE,
        Event.EXTRA_TWO, Event.EXTRA_THREE, Event.EXTRA_FOUR, Event.EXTRA_FIVE,
        Event.EXTRA_SIX, Event.EXTRA_SEVEN, Event.EXTRA_EIGHT, Event.IS_DELETED,
        Event.MODIFIED_DATE, Event.HAS_PARTIAL_PAYMENT, Event.PAID_AMOUNT };

    /**
     * Columns read from the drive template table. PRIORITY_ID is copied unchanged, while
     * CATERGORY_ID is turned into a local id by category name.
     */
    public static final String TEMPLATE_PROJECTION[] = {
        "_id", Template.TITLE,
        Template.TYPE, Template.CATERGORY_ID, Template.PRIORITY_ID,
        Template.AMOUNT, Template.REMIND_BEFORE, Template.REMINDER_DATE,
        Template.EVENT_DATE, Template.PAID_DATE, Template.EVENT_START_TIME,
        Template.EVENT_END_TIME, Template.DESCRIPTION, Template.STATUS,
        Template.PHONE_NUMBER, Template.WEBSITE, Template.EXTRA_ONE,
        Template.EXTRA_TWO, Template.EXTRA_THREE, Template.EXTRA_FOUR,
        Template.EXTRA_FIVE, Template.EXTRA_SIX, Template.EXTRA_SEVEN,
        Template.EXTRA_EIGHT, Template.IS_DELETED, Template.MODIFIED_DATE,
        Template.SYNC_ID, Template.CREATED_DATE };

    /**
     * Columns read from the drive recursive_events table. is_deleted, modified_date and sync_id
     * are written as literals, and the loop reads them back by the same literals, so a rename must
     * change both places.
     */
    public static final String RECURSIVE_PROJECTION[] = {
        "_id",
        RecursiveEvent.TITLE, RecursiveEvent.RECURSIVE_ID, RecursiveEvent.TYPE,
        RecursiveEvent.CATERGORY_ID, RecursiveEvent.PRIORITY_ID,
        RecursiveEvent.AMOUNT, RecursiveEvent.REMIND_BEFORE,
        RecursiveEvent.REMINDER_DATE, RecursiveEvent.EVENT_DATE,
        RecursiveEvent.PAID_DATE, RecursiveEvent.IS_AUTO_PAY,
        RecursiveEvent.EVENT_END_TIME, RecursiveEvent.DESCRIPTION,
        RecursiveEvent.RECURSIVE_TYPE, RecursiveEvent.RECURSIVE_IS_REMIND,
        RecursiveEvent.RECURSIVE_END_DATE, RecursiveEvent.PHONE_NUMBER,
        RecursiveEvent.WEBSITE, RecursiveEvent.EXTRA_ONE,
        RecursiveEvent.EXTRA_TWO, RecursiveEvent.EXTRA_THREE,
        RecursiveEvent.EXTRA_FOUR, RecursiveEvent.EXTRA_FIVE,
        RecursiveEvent.EXTRA_SIX, RecursiveEvent.EXTRA_SEVEN,
        RecursiveEvent.EXTRA_EIGHT, "is_deleted",
        "modified_date", "sync_id",
        RecursiveEvent.CREATED_DATE };

    /**
     * Columns read from the drive partial_payment table. EVENT_ID is a drive events _id and is
     * turned into a local event id through the event's sync id.
     */
    public static final String PARTIAL_PAYMENT_PROJECTION[] = {
        "_id",
        PartialPayment.AMOUNT, PartialPayment.CREATED_DATE,
        PartialPayment.DESCRIPTION,
        PartialPayment.EVENT_ID,
        PartialPayment.EXTRA_EIGHT, PartialPayment.EXTRA_FIVE,
        PartialPayment.EXTRA_FOUR, PartialPayment.EXTRA_ONE, PartialPayment.EXTRA_SEVEN,
        PartialPayment.EXTRA_SIX, PartialPayment.EXTRA_THREE,
        PartialPayment.EXTRA_TWO, PartialPayment.IS_DELETED,
        PartialPayment.MODIFIED_DATE, PartialPayment.PAID_DATE,
        PartialPayment.SYNC_ID};

    /**
     * Builds and shows the progress dialog at once, so the task must be constructed on the thread
     * that owns the activity's window, before execute is called.
     */
    public SyncDatabases(DownloadFromDrive context) {
        mContext = context;
        mDialog = new ProgressDialog(mContext);
        // With a non-cancelable dialog the back key does nothing, so the Cancel button is the only
        // way the user can stop the sync.
        mDialog.setCancelable(false);
        mDialog.setMessage(mContext.getString(R.string.sync_in_progress));
        // The handler only raises the flag and sets the message. The worker notices the flag at
        // its next row check and returns false. onPostExecute then shows the Canceled text and
        // finishes the activity.
        mDialog.setButton(mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCanceled = true;
                        mErrorMsg = mContext.getString(R.string.Canceled);
                        // Closes the stream if one has been opened, so a transfer writing to it
                        // stops at its next write.
                        if (mFos != null)
                            try {
                                mFos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                });

        Log.i("tag", "SyncDb Constructor");
        // Any exception from showing the dialog is swallowed, so the sync still runs without a
        // visible dialog.
        try {
            mDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (mCanceled) {
                return false;
            }

            Log.i("Tag", "SyncDB Background started");

            // sync the downloaded database with the local

            return syncDatabases();

        } catch (Exception e) {
            e.printStackTrace();
            // getMessage may be null for some exceptions, and that null then becomes the toast
            // text in onPostExecute.
            mErrorMsg = e.getMessage();
        }
        return false;
    }
    
    @Override
    protected void onProgressUpdate(Long... progress) { 
        int percent = (int) (100.0 * progress[0] / mFileLen + 0.5);
        try {
            mDialog.setProgress(percent);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                // Cleared so onProgressUpdate and any later code cannot reach the dismissed
                // dialog.
                mDialog = null;
            }
        } catch (Exception e) {
        }
        // Checked before result because a cancel also produces false. This way the user sees the
        // Canceled text and not a generic failure message.
        if (mCanceled) {
            showToast(mErrorMsg);
            mContext.updateWidgetsAndFinish();
            return;
        }

        Log.i("tag", "Sync Post Execute");
        // Unboxing is safe to rely on here: doInBackground returns only the literal false or the
        // boolean from syncDatabases, never null.
        if (result) {            
            // create a backup
            boolean success = DBExportImport.exportDbToAppDataDirectory(
                    mContext, false);
            // The export runs after the merge, so the file it writes already holds the merged
            // rows. On failure the upload is never started.
            if (success) {
                Log.i("Tag", "Backup created");
                // The upload activity is started only when GDriveSync reports the file present.
                // Otherwise a long toast reports that the file was not found and no upload
                // happens.
                if (GDriveSync.FileExistInSDCard(mContext)) {
                    // initiate the upload db to Google Drive
                    Intent uplaod = new Intent(mContext, UploadonGoogleDrive.class);
                    // startActivity only queues the new activity. The call to
                    // updateWidgetsAndFinish that follows then closes this one.
                    mContext.startActivity(uplaod);
                } else {
                    Toast.makeText(
                            mContext, R.string.attachment_upload_error_file_not_found, Toast.LENGTH_LONG).show();
                }
                // finish the activity
                mContext.updateWidgetsAndFinish();
            } else {
                showToast(mContext.getString(R.string.failed_backup));
                mContext.updateWidgetsAndFinish();
            }
        } else {
            // Merge failure path. It shows whatever mErrorMsg holds, whether a missing file, an
            // exception message or null.
            showToast(mErrorMsg);
            mContext.updateWidgetsAndFinish();
        }
    }

    /**
     * Shows msg as a long toast in the activity's context.
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Performs the merge on the worker thread and returns true only after all six sections finish.
     * Each section queries the drive table for rows stamped on or after the last sync, resolves a
     * local target id, and copies the drive values through the content resolver. Cancellation
     * returns false from the current section, and rows merged before that point stay in place.
     */
    private boolean syncDatabases() {
        
        // A second cancel check covers a cancel that lands between doInBackground's check and this
        // call.
        if (mCanceled) {
            return false;
        }
        final ContentResolver contentResolver = mContext.getContentResolver();
        // Without the downloaded file there is nothing to merge. The not-found message is set so
        // onPostExecute can report it.
        File drivefile = DBExportImport.getAppDataDirectoryDBFile(mContext);
        if (!drivefile.exists()) {
            mErrorMsg = mContext.getString(R.string.attachment_upload_error_file_not_found);
            return false;
        }
        // The file's existence was checked just above, so this opens the downloaded database
        // rather than creating an empty one. It stays open across all six sections.
        SQLiteDatabase driveDb = SQLiteDatabase.openOrCreateDatabase(drivefile,
                null);

        // The time of the previous sync, used as the lower bound so only rows changed since then
        // are merged.
        long lastSyncDate = Preferences.getLastSyncDate(mContext);
       
        DateSerializer serializeDate = new DateSerializer(lastSyncDate);
        // The serialized date is wrapped in single quotes so it can go into the selection strings
        // as an SQL text literal. modified_date is compared as text here and with String.compareTo
        // in the helpers, so the order follows time only as far as the serialized format sorts
        // that way.
        String date = "'" + serializeDate.getStringDate() + "'";
        Log.i(this.getClass().getName(), "LastSync Date " + date);
        // ======================= 1. SYNC CATEGORIES =======================
        {
            // Using >= instead of > means a row stamped exactly at the last sync instant is merged
            // again rather than missed.
            String selection = "modified_date >= " + date;
            Cursor cursor = driveDb.query("categories",
                    CATEGORY_PROJECTION, selection, null, null, null, null);
            // Rows are visited by position. The cancel flag is checked before each one, so
            // canceling stops the section at a row boundary.
            for (int i = 0; i < cursor.getCount(); i++) {
                if (mCanceled) {
                    return false;
                }

                cursor.moveToPosition(i);
                // Starts as not found, so a drive row with no sync_id falls through to the
                // name-based match below.
                long _id = ID_FOR_NOT_FOUND_ROW;
               
                // Category
                if (cursor.getString(cursor.getColumnIndex("sync_id")) != null
                        && cursor.getString(
                                cursor.getColumnIndex("sync_id"))
                                .length() > 0) {
                    // Looks up a local category with the same sync_id. It returns the local _id
                    // when the drive stamp is equal or later, ID_FOR_SKIP_ROW when the local stamp
                    // is later, and ID_FOR_NOT_FOUND_ROW when no local row has that sync_id.
                    _id = getLocalDBColumnIDBySyncId(Category.CONTENT_URI, "sync_id" ,cursor.getString(cursor
                            .getColumnIndex("sync_id")),
                            cursor.getString(cursor
                                    .getColumnIndex("modified_date")),
                            "modified_date");

                }
                
                // Only when no sync_id match exists: reads the drive row's name again by its drive
                // _id and looks for a local category with that name, ignoring case. If none
                // exists, it inserts a placeholder holding only the name and returns its new id.
                // The update below then fills in the other columns. For example, drive "Rent" with
                // an older local "RENT" updates the local row and renames it to "Rent".
                if (_id == ID_FOR_NOT_FOUND_ROW) {
                    _id = getLocalDBColumnIdByColumnValueAndModifiedDate(driveDb, Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                            cursor.getLong(cursor
                                    .getColumnIndex("_id")),
                                    Category.IS_DELETED,
                                    cursor.getString(cursor
                                            .getColumnIndex("modified_date")),
                                            "modified_date");                   
                }
                
               
                // A skip result from either lookup leaves the newer local category untouched.
                if (_id != ID_FOR_SKIP_ROW) {
                    ContentValues values = new ContentValues();
                    values.put(
                            Category.CATERGORY_NAME,
                            cursor.getString(cursor
                                    .getColumnIndex(Category.CATERGORY_NAME)));
                    values.put(
                            Category.CATERGORY_TYPE,
                            cursor.getString(cursor
                                    .getColumnIndex(Category.CATERGORY_TYPE)));
                    values.put(
                            Category.CATERGORY_DESCRIPTION,
                            cursor.getString(cursor
                                    .getColumnIndex(Category.CATERGORY_DESCRIPTION)));
                    values.put(Category.COLOR, cursor.getString(cursor
                            .getColumnIndex(Category.COLOR)));
                    // CREATED_DATE is read from the drive row as a long and converted by
                    // Utils.getSerializedDate before it is stored locally.
                    values.put(
                            Category.CREATED_DATE,
                            Utils.getSerializedDate(cursor.getLong(cursor
                                    .getColumnIndex(Category.CREATED_DATE))));
                    values.put(Category.EXTRA_ONE, cursor.getString(cursor
                            .getColumnIndex(Category.EXTRA_ONE)));
                    values.put(Category.EXTRA_TWO, cursor.getString(cursor
                            .getColumnIndex(Category.EXTRA_TWO)));
                    values.put(Category.EXTRA_THREE, cursor.getString(cursor
                            .getColumnIndex(Category.EXTRA_THREE)));
                    values.put(Category.IS_DELETED, cursor.getString(cursor
                            .getColumnIndex(Category.IS_DELETED)));
                    // The drive row's modified_date and sync_id are copied unchanged. On the next
                    // sync the equal stamps compare as 0, which passes the >= test, so the row is
                    // written again.
                    values.put("modified_date", cursor.getString(cursor
                            .getColumnIndex("modified_date")));
                    values.put("sync_id", cursor.getString(cursor
                            .getColumnIndex("sync_id")));
                           
                    // A placeholder created by the fallback has a real id, so it takes the update
                    // branch. Only rows whose lookups both reported not found are inserted.
                    if (_id == ID_FOR_NOT_FOUND_ROW) {
                        contentResolver.insert(Category.CONTENT_URI, values);
                    } else {
                        contentResolver
                                .update(ContentUris.withAppendedId(
                                        Category.CONTENT_URI, _id), values,
                                        null, null);
                    }
                   

                }                
            }
            // Closes the category cursor before the next section opens its own cursor.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // ======================= 2. SYNC PRIORITIES =======================
        {
            // Priorities follow the same sync_id-then-name matching as categories, using
            // PRIORITY_NAME for the name match.
            String selection = PriorityLevel.MODIFIED_DATE + " >= " + date;
            Cursor cursor = driveDb.query("priority",
                    PRIORITY_PROJECTION, selection, null, null, null, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                if (mCanceled) {
                    return false;
                }

                cursor.moveToPosition(i);
                long _id = ID_FOR_NOT_FOUND_ROW;

                /**
                 * If the sync_id exist in the local db then keep it otherwise
                 * search by names and update
                 */
                // PRIORITY
                if (cursor.getString(cursor.getColumnIndex(PriorityLevel.SYNC_ID)) != null
                        && cursor
                                .getString(
                                        cursor.getColumnIndex(PriorityLevel.SYNC_ID))
                                .length() > 0) {
                    // Compares the drive priority's MODIFIED_DATE with that of the local row
                    // sharing its SYNC_ID, and reports a local id, skip, or not found.
                    _id = getLocalDBColumnIDBySyncId(PriorityLevel.CONTENT_URI, PriorityLevel.SYNC_ID, cursor.getString(cursor
                                    .getColumnIndex(PriorityLevel.SYNC_ID)),
                            cursor.getString(cursor
                                    .getColumnIndex(PriorityLevel.MODIFIED_DATE)),
                            PriorityLevel.MODIFIED_DATE);
                } 
                
                // Name-based fallback for priorities. The drive row is read again by its own _id,
                // and the name is matched case-insensitively against local priorities.
                if (_id == ID_FOR_NOT_FOUND_ROW) {
                    _id = getLocalDBColumnIdByColumnValueAndModifiedDate(driveDb, PriorityLevel.CONTENT_URI, "priority", PriorityLevel.PRIORITY_NAME,
                            cursor.getLong(cursor
                                    .getColumnIndex("_id")),
                                    PriorityLevel.IS_DELETED,
                                    cursor.getString(cursor
                                            .getColumnIndex(PriorityLevel.MODIFIED_DATE)),
                                            PriorityLevel.MODIFIED_DATE);
                }

            
                    // The values are built from every projected column except _id. CREATED_DATE is
                    // converted, and the rest are copied as text.
                    ContentValues values = new ContentValues();
                    values.put(PriorityLevel.COLOR,
                            cursor.getString(cursor.getColumnIndex(PriorityLevel.COLOR)));
                    // The drive value is read as a long and serialized into the local date format,
                    // as in the category section.
                    values.put(
                            PriorityLevel.CREATED_DATE,
                            Utils.getSerializedDate(cursor.getLong(cursor
                                    .getColumnIndex(PriorityLevel.CREATED_DATE))));
                    values.put(PriorityLevel.DESCRIPTION, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.DESCRIPTION)));
                    values.put(PriorityLevel.EXTRA_ONE, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.EXTRA_ONE)));
                    values.put(PriorityLevel.EXTRA_TWO, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.EXTRA_TWO)));
                    values.put(PriorityLevel.EXTRA_THREE, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.EXTRA_THREE)));
                    values.put(PriorityLevel.PRIORITY_NAME, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.PRIORITY_NAME)));
                    values.put(PriorityLevel.IS_DELETED, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.IS_DELETED)));
                    values.put(PriorityLevel.MODIFIED_DATE, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.MODIFIED_DATE)));
                    values.put(PriorityLevel.SYNC_ID, cursor.getString(cursor
                            .getColumnIndex(PriorityLevel.SYNC_ID)));
                    // Not found means insert. Any other id is appended to the priority URI for a
                    // single-row update.
                    if (_id == ID_FOR_NOT_FOUND_ROW) {
                        contentResolver.insert(PriorityLevel.CONTENT_URI, values);
                    } else {
                        contentResolver.update(
                                ContentUris.withAppendedId(
                                        PriorityLevel.CONTENT_URI, _id), values, null, null);
                    }
                
                
            }
            // Closes the priority cursor before the template section.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // ======================= 3. SYNC TEMPLATES =======================
        {
            // Templates match only by SYNC_ID. A template without one keeps _id at not found and
            // is always inserted as a new local row.
            String selection = Template.MODIFIED_DATE + " >= " + date;
            Cursor cursor = driveDb.query("template", TEMPLATE_PROJECTION,
                    selection, null, null, null, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                if (mCanceled) {
                    return false;
                }

                cursor.moveToPosition(i);
                long _id = ID_FOR_NOT_FOUND_ROW;

              

                if (cursor.getString(cursor.getColumnIndex(Template.SYNC_ID)) != null
                        && cursor
                                .getString(
                                        cursor.getColumnIndex(Template.SYNC_ID))
                                .length() > 0) {
                    // A local template with a later MODIFIED_DATE yields skip. The continue then
                    // passes over the row before its category is looked up, so no placeholder
                    // category is created for a template that will not be written.
                    _id = getLocalDBColumnIDBySyncId( Template.CONTENT_URI,Template.SYNC_ID,cursor.getString(cursor
                                    .getColumnIndex(Template.SYNC_ID)),
                            cursor.getString(cursor
                                    .getColumnIndex(Template.MODIFIED_DATE)),
                    Template.MODIFIED_DATE);
                    if (_id == ID_FOR_SKIP_ROW) {
                        continue;
                    }
                }
               
                // Resolves the template's category by name in the local database, creating it if
                // missing. The local id is stored in CATERGORY_ID below; drive and local category
                // ids can differ.
                long category = getLocalDBColumnIdByColumnValue(driveDb,
                        Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                        cursor.getLong(cursor.getColumnIndex(Template.CATERGORY_ID)), 
                        Category.IS_DELETED);

                // category is 0 when the template's drive CATERGORY_ID is 0, and 0 is stored as
                // is. It is ID_FOR_SKIP_ROW only when a placeholder category was inserted but its
                // id could not be parsed, and then the template is not written.
                if (category != ID_FOR_SKIP_ROW) {
                    ContentValues values = new ContentValues();
                    values.put(Template.AMOUNT,
                            cursor.getString(cursor.getColumnIndex(Template.AMOUNT)));
                        
                    // Stores the local category id found above, not the drive id.
                    values.put(Template.CATERGORY_ID, category);
                    values.put(
                            Template.CREATED_DATE,
                            Utils.getSerializedDate(cursor.getLong(cursor
                                    .getColumnIndex(Template.CREATED_DATE))));
                    values.put(Template.DESCRIPTION, cursor.getString(cursor
                            .getColumnIndex(Template.DESCRIPTION)));
                    // EVENT_DATE is always serialized, even when the stored long is 0.
                    values.put(Template.EVENT_DATE,
                                    Utils.getSerializedDate(cursor.getLong(cursor
                                            .getColumnIndex(Template.EVENT_DATE))));
                    values.put(Template.EVENT_END_TIME, cursor.getString(cursor
                            .getColumnIndex(Template.EVENT_END_TIME)));
                    values.put(Template.EVENT_START_TIME, cursor.getString(cursor
                            .getColumnIndex(Template.EVENT_START_TIME)));
                    values.put(Template.EXTRA_EIGHT, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_EIGHT)));
                    values.put(Template.EXTRA_FIVE, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_FIVE)));
                    values.put(Template.EXTRA_FOUR, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_FOUR)));
                    values.put(Template.EXTRA_ONE, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_ONE)));
                    values.put(Template.EXTRA_SEVEN, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_SEVEN)));
                    values.put(Template.EXTRA_SIX, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_SIX)));
                    values.put(Template.EXTRA_THREE, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_THREE)));
                    values.put(Template.EXTRA_TWO, cursor.getString(cursor
                            .getColumnIndex(Template.EXTRA_TWO)));
                    values.put(Template.IS_DELETED, cursor.getString(cursor
                            .getColumnIndex(Template.IS_DELETED)));
                    // Only a positive PAID_DATE is serialized. A zero or null value, read by
                    // getLong as not positive, is copied as the raw text that getString returns,
                    // which is null for a null column.
                    if (cursor.getLong(cursor
                            .getColumnIndex(Template.PAID_DATE)) > 0) {
                        values.put(
                                Template.PAID_DATE,
                                Utils.getSerializedDate(cursor.getLong(cursor
                                        .getColumnIndex(Template.PAID_DATE))));
                    } else {
                        values.put(Template.PAID_DATE, cursor.getString(cursor
                                .getColumnIndex(Template.PAID_DATE)));
                    }
                    values.put(Template.PHONE_NUMBER, cursor.getString(cursor
                            .getColumnIndex(Template.PHONE_NUMBER)));
                    // PRIORITY_ID is copied as the drive-side value with no remapping, unlike
                    // CATERGORY_ID.
                    values.put(Template.PRIORITY_ID, cursor.getString(cursor
                            .getColumnIndex(Template.PRIORITY_ID)));
                    values.put(Template.REMIND_BEFORE, cursor.getString(cursor
                            .getColumnIndex(Template.REMIND_BEFORE)));
                    // The same positive-or-raw rule as PAID_DATE applies to REMINDER_DATE.
                    if (cursor.getLong(cursor
                            .getColumnIndex(Template.REMINDER_DATE)) > 0) {
                        values.put(Template.REMINDER_DATE, Utils.getSerializedDate(cursor.getLong(cursor
                                .getColumnIndex(Template.REMINDER_DATE))));
                    } else {
                        values.put(Template.REMINDER_DATE,
                                cursor.getString(cursor
                                        .getColumnIndex(Template.REMINDER_DATE)));
                    }
                    values.put(Template.TITLE, cursor.getString(cursor
                            .getColumnIndex(Template.TITLE)));
                    values.put(Template.TYPE, cursor.getString(cursor
                            .getColumnIndex(Template.TYPE)));
                    values.put(Template.WEBSITE, cursor.getString(cursor
                            .getColumnIndex(Template.WEBSITE)));
                    values.put(Template.STATUS, cursor.getString(cursor
                            .getColumnIndex(Template.STATUS)));
                    values.put(Template.MODIFIED_DATE, cursor.getString(cursor
                            .getColumnIndex(Template.MODIFIED_DATE)));
                    values.put(Template.SYNC_ID, cursor.getString(cursor
                            .getColumnIndex(Template.SYNC_ID)));
                    // A new template is inserted. A matched template is updated in place by its
                    // local id.
                    if (_id == ID_FOR_NOT_FOUND_ROW) {
                        contentResolver.insert(Template.CONTENT_URI, values);
                    } else {
                        contentResolver.update(
                                ContentUris.withAppendedId(
                                        Template.CONTENT_URI, _id), values, null,
                                        null);
                    }

                }
            }
            // Closes the template cursor before recursive events are merged.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // ======================= 4. SYNC RECURSIVE EVENTS =======================
        {
            // Recursive events are merged before events, so the event section can find the local
            // recursive row an event points to through the shared sync_id.
            String selection = "modified_date >= " + date;
            Cursor cursor = driveDb.query("recursive_events",
                    RECURSIVE_PROJECTION, selection, null, null, null, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                if (mCanceled) {
                    return false;
                }
                cursor.moveToPosition(i);
                long _id = ID_FOR_NOT_FOUND_ROW;

               

                if (cursor.getString(cursor.getColumnIndex("sync_id")) != null
                        && cursor
                                .getString(
                                        cursor.getColumnIndex("sync_id"))
                                .length() > 0) {
                    // Compares stamps with the local recursive event that has the same sync_id. A
                    // skip result ends this row through the continue below.
                    _id = getLocalDBColumnIDBySyncId( RecursiveEvent.CONTENT_URI,"sync_id", cursor.getString(cursor
                            .getColumnIndex("sync_id")),
                            cursor.getString(cursor
                                    .getColumnIndex("modified_date")),
                            "modified_date");
                    android.util.Log.i("Tag", _id + " : Id return val");
                    if (_id == ID_FOR_SKIP_ROW) {
                        // Local DB didn't require update
                        continue;
                    }
                }

              
                // Turns the drive category id into a local one by name. It can insert a
                // placeholder category, and it returns 0 when the drive id is 0.
                long category = getLocalDBColumnIdByColumnValue(driveDb,
                        Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                        cursor.getLong(cursor.getColumnIndex(RecursiveEvent.CATERGORY_ID)),
                        Category.IS_DELETED);

                
                // Created before the check, but nothing is written when the category lookup
                // returned skip.
                ContentValues values = new ContentValues();
                if (category != ID_FOR_SKIP_ROW) {
                    values.put(
                            RecursiveEvent.CREATED_DATE,
                            Utils.getSerializedDate(cursor.getLong(cursor
                                    .getColumnIndex(RecursiveEvent.CREATED_DATE))));
                    // EVENT_DATE is always serialized, whatever its value.
                    values.put(RecursiveEvent.EVENT_DATE,
                            Utils.getSerializedDate(cursor.getLong(cursor
                                    .getColumnIndex(RecursiveEvent.EVENT_DATE))));
                    values.put(RecursiveEvent.EVENT_END_TIME, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EVENT_END_TIME)));
                    values.put(RecursiveEvent.EXTRA_EIGHT, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_EIGHT)));
                    values.put(RecursiveEvent.EXTRA_FIVE, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_FIVE)));
                    values.put(RecursiveEvent.EXTRA_FOUR, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_FOUR)));
                    values.put(RecursiveEvent.EXTRA_ONE, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_ONE)));
                    values.put(RecursiveEvent.EXTRA_SEVEN, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_SEVEN)));
                    values.put(RecursiveEvent.EXTRA_SIX, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_SIX)));
                    values.put(RecursiveEvent.EXTRA_THREE, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_THREE)));
                    values.put(RecursiveEvent.EXTRA_TWO, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.EXTRA_TWO)));
                    // PAID_DATE is serialized only when positive. Otherwise its raw text is
                    // copied.
                    if (cursor.getLong(cursor
                            .getColumnIndex(RecursiveEvent.PAID_DATE)) > 0) {
                        values.put(
                                RecursiveEvent.PAID_DATE,
                                Utils.getSerializedDate(cursor.getLong(cursor
                                        .getColumnIndex(RecursiveEvent.PAID_DATE))));
                    } else {
                        values.put(
                                RecursiveEvent.PAID_DATE,
                                cursor.getString(cursor
                                        .getColumnIndex(RecursiveEvent.PAID_DATE)));
                    }
                    values.put(RecursiveEvent.PHONE_NUMBER, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.PHONE_NUMBER)));
                    values.put(RecursiveEvent.PRIORITY_ID, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.PRIORITY_ID)));
                    // RECURSIVE_END_DATE is always serialized, with no positive check.
                    values.put(
                            RecursiveEvent.RECURSIVE_END_DATE,
                            Utils.getSerializedDate(cursor.getLong(cursor
                                    .getColumnIndex(RecursiveEvent.RECURSIVE_END_DATE))));
                    // RECURSIVE_ID is copied unchanged from the drive row.
                    values.put(RecursiveEvent.RECURSIVE_ID, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.RECURSIVE_ID)));
                    values.put(RecursiveEvent.RECURSIVE_IS_REMIND, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.RECURSIVE_IS_REMIND)));
                    values.put(RecursiveEvent.RECURSIVE_TYPE, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.RECURSIVE_TYPE)));
                    values.put(RecursiveEvent.TITLE, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.TITLE)));
                    values.put(RecursiveEvent.WEBSITE, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.WEBSITE)));

                    

                    // The local category id from the name lookup replaces the drive id.
                    values.put(RecursiveEvent.CATERGORY_ID, category);

                    values.put(RecursiveEvent.AMOUNT,
                            cursor.getString(cursor.getColumnIndex(RecursiveEvent.AMOUNT)));

                    values.put(RecursiveEvent.DESCRIPTION, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.DESCRIPTION)));
                    values.put(RecursiveEvent.IS_AUTO_PAY, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.IS_AUTO_PAY)));

                    // Written with the same literal column name used in RECURSIVE_PROJECTION.
                    values.put("is_deleted", cursor.getString(cursor
                            .getColumnIndex("is_deleted")));

                    values.put(RecursiveEvent.REMIND_BEFORE, cursor.getString(cursor
                            .getColumnIndex(RecursiveEvent.REMIND_BEFORE)));
                    // REMINDER_DATE follows the positive-or-raw rule.
                    if (cursor.getLong(cursor
                            .getColumnIndex(RecursiveEvent.REMINDER_DATE)) > 0) {
                        values.put(
                                RecursiveEvent.REMINDER_DATE,
                                Utils.getSerializedDate(cursor.getLong(cursor
                                        .getColumnIndex(RecursiveEvent.REMINDER_DATE))));
                    } else {
                        values.put(
                                RecursiveEvent.REMINDER_DATE,
                                cursor.getString(cursor
                                        .getColumnIndex(RecursiveEvent.REMINDER_DATE)));
                    }
                    values.put(RecursiveEvent.TYPE,
                            cursor.getString(cursor.getColumnIndex(RecursiveEvent.TYPE)));
                    values.put("modified_date", cursor.getString(cursor
                            .getColumnIndex("modified_date")));
                    values.put("sync_id", cursor.getString(cursor
                            .getColumnIndex("sync_id")));

                    // Not found means insert. The logs record which branch ran and the full value
                    // set.
                    if (_id == ID_FOR_NOT_FOUND_ROW) {
                        android.util.Log.i("Tag", "Insert");
                        contentResolver
                                .insert(RecursiveEvent.CONTENT_URI, values);
                    } else {
                        android.util.Log.i("Tag", "Update");
                        contentResolver.update(ContentUris.withAppendedId(
                                RecursiveEvent.CONTENT_URI, _id), values, null,
                                null);
                    }
                    android.util.Log.i("Tag", values.toString());

                }
            }
            // Closes the recursive events cursor before the event section.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // ======================= 5. SYNC EVENTS =======================
        {
            // Events are merged after categories and recursive events, because each event has its
            // category and recursive parent turned into local ids.
            String selection = Event.MODIFIED_DATE + " >= " + date;
            Cursor cursor = driveDb.query("events", EVENT_PROJECTION,
                    selection, null, null, null, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                if (mCanceled) {
                    return false;
                }
                cursor.moveToPosition(i);
                long _id = ID_FOR_NOT_FOUND_ROW;

                

                if (cursor.getString(cursor.getColumnIndex(Event.SYNC_ID)) != null
                        && cursor
                                .getString(
                                        cursor.getColumnIndex(Event.SYNC_ID))
                                .length() > 0) {
                     // Local id, skip, or not found, by comparing Event.MODIFIED_DATE with the
                     // local row that shares this SYNC_ID. Events have no name-based fallback.
                     _id = getLocalDBColumnIDBySyncId(Event.CONTENT_URI,Event.SYNC_ID,cursor.getString(cursor
                                    .getColumnIndex(Event.SYNC_ID)),
                            cursor.getString(cursor
                                    .getColumnIndex(Event.MODIFIED_DATE)),
                                    Event.MODIFIED_DATE);
                }
                // Skip leaves the local event as it is. Nothing below runs for that row, not even
                // the category lookup.
                if(_id != ID_FOR_SKIP_ROW){
                   
                    ContentValues values = new ContentValues();

                    // The event's drive category id becomes a local id by category name, creating
                    // a placeholder category when needed.
                    long category = getLocalDBColumnIdByColumnValue(driveDb,
                            Category.CONTENT_URI, "categories",
                            Category.CATERGORY_NAME,
                            cursor.getLong(cursor
                                    .getColumnIndex(Event.CATERGORY_ID)),
                            Category.IS_DELETED);

                    if (category != ID_FOR_SKIP_ROW) {
                        // 0 means the event has no recursive parent. For a positive drive
                        // RECURSIVE_ID, the lookup reads that drive recursive row's sync_id and
                        // finds the local recursive row with the same sync_id. For example, drive
                        // id 7, whose row has sync_id "abc", becomes the _id of the local row
                        // whose sync_id is "abc".
                        long recursiveId = 0;
                        if (cursor.getLong(
                                cursor.getColumnIndex(Event.RECURSIVE_ID)) > 0) {
                            recursiveId = getLocalDBColumnIdBySyncId(driveDb,
                                    RecursiveEvent.CONTENT_URI,
                                    "recursive_events",
                                    "sync_id",
                                    cursor.getLong(cursor
                                            .getColumnIndex(Event.RECURSIVE_ID)));
                        }
                        values.put(
                                Event.CREATED_DATE,
                                Utils.getSerializedDate(cursor.getLong(cursor
                                        .getColumnIndex(Event.CREATED_DATE))));
                        values.put(Event.EVENT_DATE,
                                Utils.getSerializedDate(cursor.getLong(cursor
                                        .getColumnIndex(Event.EVENT_DATE))));
                        values.put(
                                Event.EXTRA_EIGHT,
                                cursor.getString(cursor
                                        .getColumnIndex(Event.EXTRA_EIGHT)));
                        values.put(Event.EXTRA_FIVE, cursor.getString(cursor
                                .getColumnIndex(Event.EXTRA_FIVE)));
                        values.put(Event.EXTRA_FOUR, cursor.getString(cursor
                                .getColumnIndex(Event.EXTRA_FOUR)));
                        // Copies the image column as text. If reading it as text throws, as it can
                        // when the column holds a blob, the raw bytes are copied instead.
                        try {
                            values.put(Event.IMAGE_ONE,
                                    cursor.getString(cursor
                                            .getColumnIndex(Event.IMAGE_ONE)));
                        } catch (Exception e) {
                            values.put(
                                    Event.IMAGE_ONE,
                                    cursor.getBlob(cursor
                                            .getColumnIndex(Event.IMAGE_ONE)));
                        }
                        values.put(Event.EXTRA_SEVEN, cursor.getString(cursor
                                .getColumnIndex(Event.EXTRA_SEVEN)));
                        values.put(Event.EXTRA_SIX,
                                cursor.getString(cursor
                                        .getColumnIndex(Event.EXTRA_SIX)));
                        values.put(Event.EXTRA_THREE, cursor.getString(cursor
                                .getColumnIndex(Event.EXTRA_THREE)));
                        values.put(Event.EXTRA_TWO, cursor.getString(cursor
                                .getColumnIndex(Event.EXTRA_TWO)));
                        // HAS_PARTIAL_PAYMENT and PAID_AMOUNT are copied as text. The partial
                        // payment rows themselves are merged in the next section.
                        values.put(Event.HAS_PARTIAL_PAYMENT, cursor.getString(cursor
                                .getColumnIndex(Event.HAS_PARTIAL_PAYMENT)));
                        values.put(Event.PAID_AMOUNT, cursor.getString(cursor
                                .getColumnIndex(Event.PAID_AMOUNT)));
                        // A positive INVOICE_DUE is serialized. Otherwise it is stored through
                        // getLong, so a null drive value becomes 0 locally, unlike the other date
                        // fields, which keep the raw text.
                        if (cursor.getLong(cursor
                                .getColumnIndex(Event.INVOICE_DUE)) > 0) {
                            values.put(
                                    Event.INVOICE_DUE,
                                    Utils.getSerializedDate(cursor.getLong(cursor
                                            .getColumnIndex(Event.INVOICE_DUE))));
                        } else {
                            values.put(
                                    Event.INVOICE_DUE,
                                    cursor.getLong(cursor
                                            .getColumnIndex(Event.INVOICE_DUE)));
                        }
                        // INVOICE_EMITTED uses the positive-or-raw-text rule, so a null stays
                        // null.
                        if (cursor.getLong(cursor
                                .getColumnIndex(Event.INVOICE_EMITTED)) > 0) {
                            values.put(
                                    Event.INVOICE_EMITTED,
                                    Utils.getSerializedDate(cursor.getLong(cursor
                                            .getColumnIndex(Event.INVOICE_EMITTED))));
                        } else {
                            values.put(
                                    Event.INVOICE_EMITTED,
                                    cursor.getString(cursor
                                            .getColumnIndex(Event.INVOICE_EMITTED)));
                        }

                        values.put(Event.IS_REMIND,
                                cursor.getString(cursor
                                        .getColumnIndex(Event.IS_REMIND)));

                        // PAID_DATE is serialized only when positive.
                        if (cursor.getLong(cursor
                                .getColumnIndex(Event.PAID_DATE)) > 0) {
                            values.put(
                                    Event.PAID_DATE,
                                    Utils.getSerializedDate(cursor.getLong(cursor
                                            .getColumnIndex(Event.PAID_DATE))));
                        } else {
                            values.put(
                                    Event.PAID_DATE,
                                    cursor.getString(cursor
                                            .getColumnIndex(Event.PAID_DATE)));
                        }
                        values.put(Event.PHONE_NUMBER, cursor.getString(cursor
                                .getColumnIndex(Event.PHONE_NUMBER)));
                        // PRIORITY_ID keeps the drive-side value.
                        values.put(Event.PRIORITY_ID,
                                cursor.getString(cursor
                                        .getColumnIndex(Event.PRIORITY_ID)));

                        values.put(Event.TITLE,
                                cursor.getString(cursor.getColumnIndex(Event.TITLE)));

                        values.put(Event.WEBSITE, cursor.getString(cursor
                                .getColumnIndex(Event.WEBSITE)));

                        // Stores the local category id from the name lookup.
                        values.put(Event.CATERGORY_ID, category);
                        values.put(Event.AMOUNT,
                                cursor.getString(cursor.getColumnIndex(Event.AMOUNT)));

                        values.put(Event.DESCRIPTION, cursor.getString(cursor
                                .getColumnIndex(Event.DESCRIPTION)));
                        values.put(Event.TYPE,
                                cursor.getString(cursor.getColumnIndex(Event.TYPE)));
                        values.put(Event.STATUS,
                                cursor.getString(cursor.getColumnIndex(Event.STATUS)));
                        values.put(Event.IS_AUTO_PAY, cursor.getString(cursor
                                .getColumnIndex(Event.IS_AUTO_PAY)));

                        values.put(Event.IS_DELETED, cursor.getString(cursor
                                .getColumnIndex(Event.IS_DELETED)));

                        // The value found above: 0 when the drive event has no parent, otherwise
                        // the result of the sync id lookup. That result is ID_FOR_NOT_FOUND_ROW
                        // when no local recursive row shares the parent's sync_id.
                        values.put(Event.RECURSIVE_ID, recursiveId);

                        values.put(
                                Event.REMIND_BEFORE,
                                cursor.getString(cursor
                                        .getColumnIndex(Event.REMIND_BEFORE)));
                        // REMINDER_DATE is serialized when positive and copied as raw text
                        // otherwise.
                        if (cursor.getLong(cursor
                                .getColumnIndex(Event.REMINDER_DATE)) > 0) {
                            values.put(
                                    Event.REMINDER_DATE,
                                    Utils.getSerializedDate(cursor.getLong(cursor
                                            .getColumnIndex(Event.REMINDER_DATE))));
                        } else {
                            values.put(Event.REMINDER_DATE,
                                    cursor.getString(cursor
                                            .getColumnIndex(Event.REMINDER_DATE)));
                        }
                        values.put(Event.MODIFIED_DATE, cursor.getString(cursor
                                .getColumnIndex(Event.MODIFIED_DATE)));
                        values.put(Event.SYNC_ID, cursor.getString(cursor
                                .getColumnIndex(Event.SYNC_ID)));

                        // Not found means insert. Otherwise the event is updated by its local id.
                        if (_id == ID_FOR_NOT_FOUND_ROW) {
                            contentResolver.insert(Event.CONTENT_URI, values);
                        } else {
                            contentResolver.update(
                                    ContentUris.withAppendedId(
                                            Event.CONTENT_URI, _id), values,
                                    null, null);
                        }
                    }
                }
            }
            // Closes the event cursor before partial payments are merged.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // =================== 6. SYNC PARTIAL PAYMENT ================================
        {
            // Partial payments come last because each one points at an event, which must already
            // exist locally to be matched by sync id.
            String selection = PartialPayment.MODIFIED_DATE + " >= " + date;
            Cursor cursor = driveDb.query("partial_payment",
                    PARTIAL_PAYMENT_PROJECTION, selection, null, null, null, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                if (mCanceled) {
                    return false;
                }
                cursor.moveToPosition(i);
                long _id = ID_FOR_NOT_FOUND_ROW;

              

                if (cursor.getString(cursor.getColumnIndex(PartialPayment.SYNC_ID)) != null
                        && cursor
                                .getString(
                                        cursor.getColumnIndex(PartialPayment.SYNC_ID))
                                .length() > 0) {
                     // Matches the local payment by SYNC_ID. A later local MODIFIED_DATE yields
                     // skip.
                     _id = getLocalDBColumnIDBySyncId(PartialPayment.CONTENT_URI,PartialPayment.SYNC_ID, cursor.getString(cursor
                            .getColumnIndex(PartialPayment.SYNC_ID)),
                            cursor.getString(cursor
                                    .getColumnIndex(PartialPayment.MODIFIED_DATE)),
                            PartialPayment.MODIFIED_DATE);
                }
                // Skip leaves the local payment unchanged. Any other result builds and writes the
                // full value set.
                if (_id != ID_FOR_SKIP_ROW) {
                        ContentValues values = new ContentValues();
                        
                        // 0 means no parent event. A positive drive EVENT_ID is turned into the
                        // local event id through the drive event's SYNC_ID, and it becomes
                        // ID_FOR_NOT_FOUND_ROW when no local event shares it.
                        long eventid = 0;
                        if(cursor.getLong(
                                    cursor.getColumnIndex(PartialPayment.EVENT_ID)) > 0){
                            eventid = getLocalDBColumnIdBySyncId(driveDb, Event.CONTENT_URI, "events", Event.SYNC_ID, 
                                    cursor.getLong(cursor.getColumnIndex(PartialPayment.EVENT_ID)));                           
                        }
                        
                        values.put(PartialPayment.EVENT_ID, eventid);
                        // CREATED_DATE is always serialized from the stored long.
                        values.put(
                                PartialPayment.CREATED_DATE,
                                Utils.getSerializedDate(cursor.getLong(cursor
                                        .getColumnIndex(PartialPayment.CREATED_DATE))));
                        values.put(
                                PartialPayment.EXTRA_EIGHT,
                                cursor.getString(cursor
                                        .getColumnIndex(PartialPayment.EXTRA_EIGHT)));
                        values.put(PartialPayment.EXTRA_FIVE, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.EXTRA_FIVE)));
                        values.put(PartialPayment.EXTRA_FOUR, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.EXTRA_FOUR)));
                        values.put(PartialPayment.EXTRA_ONE, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.EXTRA_ONE)));
                        
                        values.put(PartialPayment.EXTRA_SEVEN, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.EXTRA_SEVEN)));
                        values.put(PartialPayment.EXTRA_SIX,
                                cursor.getString(cursor
                                        .getColumnIndex(PartialPayment.EXTRA_SIX)));
                        values.put(PartialPayment.EXTRA_THREE, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.EXTRA_THREE)));
                        values.put(PartialPayment.EXTRA_TWO, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.EXTRA_TWO)));
                        
                        // PAID_DATE is serialized only when positive. Otherwise it is copied as
                        // text.
                        if (cursor.getLong(cursor
                                .getColumnIndex(PartialPayment.PAID_DATE)) > 0) {
                            values.put(
                                    PartialPayment.PAID_DATE,
                                    Utils.getSerializedDate(cursor.getLong(cursor
                                            .getColumnIndex(PartialPayment.PAID_DATE))));
                        } else {
                            values.put(
                                    PartialPayment.PAID_DATE,
                                    cursor.getString(cursor
                                            .getColumnIndex(PartialPayment.PAID_DATE)));
                        }
                        values.put(PartialPayment.AMOUNT,
                                cursor.getString(cursor.getColumnIndex(PartialPayment.AMOUNT)));

                        values.put(PartialPayment.DESCRIPTION, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.DESCRIPTION)));

                        values.put(PartialPayment.IS_DELETED, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.IS_DELETED)));
                        values.put(PartialPayment.MODIFIED_DATE, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.MODIFIED_DATE)));
                        values.put(PartialPayment.SYNC_ID, cursor.getString(cursor
                                .getColumnIndex(PartialPayment.SYNC_ID)));

                        // Not found means insert. Otherwise the payment is updated by its local
                        // id.
                        if (_id == ID_FOR_NOT_FOUND_ROW) {
                            contentResolver
                                    .insert(PartialPayment.CONTENT_URI, values);
                        } else {
                            contentResolver.update(ContentUris.withAppendedId(
                                    PartialPayment.CONTENT_URI, _id), values,
                                    null, null);
                        }
                }
            }
            // Closes the last cursor before the drive database is closed.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The drive database is closed only after all six sections finish. true tells
        // onPostExecute to export and start the upload.
        driveDb.close();
        return true;
    }

    /**
     * Finds the local row whose IDColumn equals value, through the content provider, and compares
     * stamps. If the drive modifiedDate sorts equal to or after the local stamp, it returns the
     * local _id. If it sorts before, it returns ID_FOR_SKIP_ROW. With no match it returns
     * ID_FOR_NOT_FOUND_ROW. When several local rows share the value, only the first row the
     * provider returns is used.
     */
    long getLocalDBColumnIDBySyncId(Uri uri, String IDColumn, String value, String modifiedDate, String modifiedDateColumn) {
        Cursor cursor = null;
        long id = ID_FOR_NOT_FOUND_ROW;
        String projection[] = { "_id", IDColumn, modifiedDateColumn };
        String selection = IDColumn + " = ?";
        // The sync id is passed as a selection argument, so it is bound as a value rather than
        // pasted into the SQL text.
        cursor = mContext.getContentResolver().query(uri, projection,
                selection, new String[] { String.valueOf(value) },
                null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Extra logging for recursive events only.
            if(uri.equals(RecursiveEvent.CONTENT_URI) || uri.equals(RecursiveEvent.CONTENT_URI)){
                Log.i("Tag","Sync Mod D "+modifiedDate+" - "+cursor.getString(cursor.getColumnIndex(modifiedDateColumn)));
                Log.i("Tag","Sync Id "+value+" - "+cursor.getString(cursor.getColumnIndex(IDColumn)));
            }
            
            // compareTo gives 0 for identical stamps, so a row unchanged since the last sync is
            // still rewritten. A null stamp on either side makes this comparison throw, and
            // doInBackground catches the exception and ends the sync.
            if (modifiedDate.compareTo(cursor.getString(cursor.getColumnIndex(modifiedDateColumn))) >= 0) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                id = ID_FOR_SKIP_ROW;
            }                   
        }
        if(uri.equals(RecursiveEvent.CONTENT_URI) || uri.equals(RecursiveEvent.CONTENT_URI)){
            Log.i("Tag","Cursor count: "+cursor.getCount());
           
        }
        // The cursor is closed whether or not a match was found.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Turns a drive foreign key into a local id by matching a text column, such as a category
     * name. It reads the column from the drive row whose _id is id, then finds a local row with
     * the same value, ignoring case. If none exists, it inserts a row holding only that value. A
     * drive id of 0 returns 0 at once.
     */
    long getLocalDBColumnIdByColumnValue(SQLiteDatabase db, Uri uri,
            String table, String column, long id, String colIsDeleted) {

        // 0 is the value used for no reference, so it is returned without any query and stored as
        // is by the callers.
        if (id == 0) {
            return 0;
        }

        long rowId = ID_FOR_NOT_FOUND_ROW;
        Cursor cursor = null;
        String[] projection = { "_id", column };
        String value = null;
        // id is a long, so putting it straight into the selection yields a plain numeric
        // comparison.
        cursor = db.query(table, projection, "_id = " + id, null,
                null, null, null);
        // If the drive table has no row with that id, value stays null. The local search then has
        // nothing real to match, and the insert below is skipped, so the method returns
        // ID_FOR_NOT_FOUND_ROW.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(column));
        }

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cursor = null;
        // The match ignores case through UPPER on both sides, so "Rent" finds a local "RENT".
        // SQLite's built-in UPPER folds only ASCII letters, so other scripts must match exactly.
        String selection = "UPPER(" + column + ") = UPPER(?)";

        cursor = mContext.getContentResolver().query(uri, projection,
                selection, new String[] { String.valueOf(value) },
                null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            // When several local rows share the name, the first one the provider returns is used.
            rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        }

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // create the missing row locally and use its new id
        if (rowId == ID_FOR_NOT_FOUND_ROW && value != null) {
            ContentValues values = new ContentValues();
            values.put(column, value);
            Uri inserturi = mContext.getContentResolver()
                    .insert(uri, values);
            try {
                rowId = Long.parseLong(inserturi.getPathSegments()
                        .get(1).trim());
            } catch (Exception e) {
                e.printStackTrace();
                rowId = ID_FOR_SKIP_ROW;
            }
        }
        return rowId;
    }

    /**
     * 
     * @param db
     * @param uri
     * @param table
     * @param column
     * @param id unique id for the row in the table
     * @param modifiedDate modified date for the row in the table
     * @param modifiedDateColumn modified date column name in database 
     * @return the matching or newly inserted local row id, or ID_FOR_SKIP_ROW
     *         when the local row is newer
     */
    
    long getLocalDBColumnIdByColumnValueAndModifiedDate(SQLiteDatabase db, Uri uri, String table, String column, long id, String colIsDeleted,
                        String modifiedDate, String modifiedDateColumn) {
       
        // Name-based match with a stamp check, used by the category and priority sections when no
        // sync_id match exists. Here id is the drive row's own _id, and 0 returns 0 without any
        // lookup.
        if (id == 0)
            return 0;
       
        long rowId = ID_FOR_NOT_FOUND_ROW;
        Cursor cursor = null;
        // One projection serves both queries, so the drive table and the local provider must both
        // have modifiedDateColumn.
        String[] projection = { "_id", column, modifiedDateColumn };
        String value = null;
        cursor = db.query(table, projection, "_id = " + id, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // A missing drive row leaves value null. The local search then finds nothing real, no
            // placeholder is inserted, and not found is returned.
            value = cursor.getString(cursor.getColumnIndex(column));
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor = null;
        // The match ignores case, as in the lookup without a stamp check.
        String selection = "UPPER(" + column + ") = UPPER(?)";
        
        cursor = mContext.getContentResolver().query(uri, projection, selection,
                new String[] { String.valueOf(value) }, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // A local row with no stamp is always taken as the target, which also avoids comparing
            // against null.
            if (cursor.getString(cursor.getColumnIndex(modifiedDateColumn)) == null){
                rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                // If the drive stamp sorts equal to or after the local one, the local id is
                // returned for an update. If it sorts before, skip is returned and the caller
                // leaves the row alone.
                if (modifiedDate.compareTo(cursor.getString(cursor.getColumnIndex(modifiedDateColumn))) >= 0) {
                    rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                } else {
                    rowId = ID_FOR_SKIP_ROW; // skip this row
                }
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A placeholder holding only the matched column is inserted. The caller then updates it
        // with the full row through the returned id, which is parsed the same way as in the lookup
        // without a stamp check.
        if (rowId == ID_FOR_NOT_FOUND_ROW && value != null) {
            ContentValues values = new ContentValues();
            values.put(column, value);            
            Uri inserturi = mContext.getContentResolver().insert(uri, values);
            try {
                rowId = Long.parseLong(inserturi.getPathSegments().get(1).trim());
            } catch (Exception e) {
                e.printStackTrace();
                rowId = ID_FOR_SKIP_ROW;
            }
        }
        return rowId;
    }
    
    /**
     * Turns a drive foreign key into a local id through a sync column. It reads the column value
     * from the drive row whose _id is id, then returns the _id of the first local row with exactly
     * that value. It does no stamp check and no insert, and it returns ID_FOR_NOT_FOUND_ROW when
     * nothing matches.
     */
    long getLocalDBColumnIdBySyncId(SQLiteDatabase db, Uri uri, String table, String column, long id) {
        long rowId = ID_FOR_NOT_FOUND_ROW;
        Cursor cursor = null;
        String[] projection = { "_id", column };
        String value = null;
        // id comes from a drive foreign key and is concatenated into the selection as a number.
        cursor = db.query(table, projection, "_id = " + id, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(column));
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor = null;
        // Exact, case-sensitive equality, unlike the UPPER-based name matching, because sync ids
        // are compared as stored.
        String selection = column + " = ?";
        
        cursor = mContext.getContentResolver().query(uri, projection, selection,
                new String[] { String.valueOf(value) }, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }       
       
        // The result is the local row id, or ID_FOR_NOT_FOUND_ROW, which the event and partial
        // payment sections store directly as the reference.
        return rowId;
    }
}
