package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.gdrive.sync.DownloadFromDrive;
import com.selrivik.android.bills.gdrive.sync.GDriveSync;
import com.selrivik.android.bills.gdrive.sync.UploadonGoogleDrive;
import com.selrivik.android.bills.stubs.DriveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drive sync against the stand-in Drive server, started from Preferences' Drive sync item. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    private static final String ACCOUNT = "me@example.com";
    private DriveStandIn drive;

    @Before
    public void upgradedWithAccountAndServer() throws Exception {
        GDriveSync.isfileexistondrive = false;
        GDriveSync.GoogleDriveFolderID = "";
        Preferences.setIsUpgraded(TestBills.context(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AccountManager.get(TestBills.context())).addAccount(new Account(ACCOUNT, "com.google"));
        drive = DriveStandIn.start();
    }

    @After
    public void stopServer() {
        drive.stop();
    }

    @Test
    public void firstSyncUploadsBackupAndSecondMergesBillAddedElsewhere() throws Exception {
        long rent = TestBills.addCategory("Rent");
        long water = TestBills.addBill("Water", "30", 2, Utils.TASK_STATE_UNPAID, Utils.TYPE_PAYABLE, rent);
        TestBills.addBill("Power", "45", 5, Utils.TASK_STATE_UNPAID, Utils.TYPE_PAYABLE, rent);

        // First sync: pick the account, the folder and the backup are created on Drive.
        Activity sync = startSync();
        IntentForResult picker = shadowOf(sync).getNextStartedActivityForResult();
        assertEquals(picker.intent, shadowOf(sync).getNextStartedActivity());
        shadowOf(sync).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        Activity upload = follow(sync);
        assertTrue(upload instanceof UploadonGoogleDrive);
        finishUpload();

        List<File> files = drive.files();
        assertEquals(2, files.size());
        File folder = files.get(0);
        File backup = files.get(1);
        assertEquals("BillsHandler", folder.getTitle());
        assertEquals(GDriveSync.MimeTypeOfFolder, folder.getMimeType());
        assertEquals("BillsHandler.bak", backup.getTitle());
        assertEquals(folder.getId(), backup.getParents().get(0).getId());

        // Another device adds a bill to the backup on Drive...
        java.io.File other = java.io.File.createTempFile("other", ".db");
        Files.write(other.toPath(), drive.content(backup.getId()));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
             Cursor row = db.query("events", null, Event.TITLE + " = 'Water'", null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            ContentValues phone = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(row, phone);
            phone.remove("_id");
            phone.put(Event.TITLE, "Phone");
            phone.put(Event.AMOUNT, "12");
            phone.put(Event.SYNC_ID, "other-device-1");
            phone.put(Event.MODIFIED_DATE, new DateSerializer().getStringDate());
            db.insert("events", null, phone);
            // ... and raises the amount of one it has, later than this device's copy.
            ContentValues power = new ContentValues();
            power.put(Event.AMOUNT, "50");
            power.put(Event.MODIFIED_DATE, new DateSerializer().getStringDate());
            db.update("events", power, Event.TITLE + " = 'Power'", null);
        }
        replaceOnDrive(backup, other);
        other.delete();

        // Second sync: the account is remembered; the backup is downloaded and merged, then uploaded.
        sync = startSync();
        Activity download = follow(sync);
        assertTrue(download instanceof DownloadFromDrive);
        assertTrue(follow(download) instanceof UploadonGoogleDrive);
        finishUpload();
        try (Cursor c = TestBills.context().getContentResolver().query(Event.CONTENT_URI,
                new String[] {Event.TITLE, Event.AMOUNT, Event.CATERGORY_ID, Event.EVENT_DATE}, null, null, Event.TITLE)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Phone", c.getString(0));
            assertEquals("12", c.getString(1));
            assertEquals(rent, c.getLong(2));
            assertEquals(TestBills.billValue(water, Event.EVENT_DATE), c.getString(3));
            c.moveToNext();
            assertEquals("Power 50", c.getString(0) + " " + c.getString(1));
        }
    }

    @Test
    public void syncWithoutNetworkShowsNoConnection() {
        TestBills.addCategory("Rent");
        ConnectivityManager cm = (ConnectivityManager) TestBills.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity sync = startSync();
        assertEquals("No internet connection", dialogMessage());
        assertEquals(null, shadowOf(sync).getNextStartedActivity());
        assertTrue(drive.files().isEmpty());
    }

    private Activity startSync() {
        Preferences prefs = TestBills.start(Preferences.class, new Intent());
        ListAdapter rows = prefs.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && prefs.getString(R.string.preference_gdrive_sync)
                    .equals(((Preference) rows.getItem(i)).getKey())) {
                shadowOf(prefs.getListView()).performItemClick(i);
            }
        }
        Activity sync = TestBills.next(prefs);
        assertTrue(sync instanceof GDriveSync);
        return sync;
    }

    /** Waits for the background work of from to start the next screen, and starts it. */
    private static Activity follow(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestBills.next(from);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the upload's "Completed" message and closes it with OK. */
    private static void finishUpload() throws Exception {
        waitFor(() -> "Completed".equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Puts a new copy of the backup in its folder on the stand-in, as another device would. */
    private void replaceOnDrive(File backup, java.io.File content) throws Exception {
        Drive client = new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer other-device"))
                .setRootUrl(drive.getRootUrl()).setApplicationName("other").build();
        client.files().delete(backup.getId()).execute();
        File copy = new File().setTitle(backup.getTitle()).setMimeType(backup.getMimeType())
                .setParents(Collections.singletonList(new ParentReference().setId(backup.getParents().get(0).getId())));
        client.files().insert(copy, new FileContent(backup.getMimeType(), content)).execute();
    }
}
