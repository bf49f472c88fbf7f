/*
 * Runs Drive sync end to end against the HTTP server that DriveStandIn.start runs, with one Google
 * account in the shadow AccountManager. startSync clicks the Drive sync preference and expects
 * GDriveSync. That screen checks Drive on a background thread and then starts DownloadFromDrive or
 * UploadonGoogleDrive. follow waits for that start by idling the main looper. Files on the server
 * are read and changed through a second Drive client, otherDevice, which acts as another phone.
 * The GDriveSync fields it reads are static, so setup resets them before each test.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DBExportImport;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.Template;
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
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drive sync against the stand-in Drive server, started from Preferences' Drive sync item. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * The only account added to AccountManager, either chosen in the picker or saved as the Drive
     * account beforehand.
     */
    private static final String ACCOUNT = "me@example.com";
    /**
     * A fresh server for each test, started in setup and stopped afterwards.
     */
    private DriveStandIn drive;

    @Before
    public void upgradedWithAccountAndServer() throws Exception {
        // Cleared so that no file or folder id from an earlier test is assumed to exist on Drive.
        GDriveSync.isfileexistondrive = false;
        GDriveSync.GoogleDriveFolderID = "";
        // Marks the app upgraded, mounts external storage and adds the account before any screen
        // starts.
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
        // The account picker was started for a result, and the same intent also shows as the next
        // started activity.
        assertEquals(picker.intent, shadowOf(sync).getNextStartedActivity());
        // Answers the picker with the account name, as the account chooser would.
        shadowOf(sync).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // No backup exists yet, so the background check leads straight to the upload.
        Activity upload = follow(sync);
        assertTrue(upload instanceof UploadonGoogleDrive);
        finishUpload();

        List<File> files = drive.files();
        // The server lists the folder first and the backup second; later code relies on index 1
        // being the backup.
        assertEquals(2, files.size());
        File folder = files.get(0);
        File backup = files.get(1);
        assertEquals("BillsHandler", folder.getTitle());
        assertEquals(GDriveSync.MimeTypeOfFolder, folder.getMimeType());
        assertEquals("BillsHandler.bak", backup.getTitle());
        assertEquals(folder.getId(), backup.getParents().get(0).getId());

        // Another device adds a bill to the backup on Drive...
        java.io.File other = java.io.File.createTempFile("other", ".db");
        // The backup's bytes are written to a temp file and opened as SQLite, so it can be edited
        // as another device would.
        Files.write(other.toPath(), drive.content(backup.getId()));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
             Cursor row = db.query("events", null, Event.TITLE + " = 'Water'", null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            ContentValues phone = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(row, phone);
            // The copied Water row loses its _id so that insert assigns a new one. It keeps
            // Water's date and category but gets its own title, amount and sync id.
            phone.remove("_id");
            phone.put(Event.TITLE, "Phone");
            phone.put(Event.AMOUNT, "12");
            phone.put(Event.SYNC_ID, "other-device-1");
            phone.put(Event.MODIFIED_DATE, new DateSerializer().getStringDate());
            db.insert("events", null, phone);
            // ... and raises the amount of one it has, later than this device's copy.
            ContentValues power = new ContentValues();
            power.put(Event.AMOUNT, "50");
            // The modified date is now, later than this device's copy of Power, so the merged
            // amount should be 50.
            power.put(Event.MODIFIED_DATE, new DateSerializer().getStringDate());
            db.update("events", power, Event.TITLE + " = 'Power'", null);
            // ... and a category with a template of it, under an id that this device gives "Food".
            ContentValues car = new ContentValues();
            car.put(Category.CATERGORY_NAME, "Car");
            car.put(Category.SYNC_ID, "other-device-2");
            car.put(Template.MODIFIED_DATE, new DateSerializer().getStringDate());
            ContentValues fuel = new ContentValues();
            fuel.put(Template.TITLE, "Fuel");
            // Fuel refers to Car by the row id Car has in the edited file.
            fuel.put(Template.CATERGORY_ID, db.insert("categories", null, car));
            fuel.put(Template.SYNC_ID, "other-device-3");
            fuel.put(Template.MODIFIED_DATE, new DateSerializer().getStringDate());
            db.insert("template", null, fuel);
        }
        replaceOnDrive(backup, other);
        other.delete();
        // Adding Food only now gives it, in the local table, the id that Car holds in the edited
        // file, so the merge cannot keep Fuel's category id as it is.
        TestBills.addCategory("Food");

        // Second sync: the account is remembered; the backup is downloaded and merged, then uploaded.
        sync = startSync();
        Activity download = follow(sync);
        assertTrue(download instanceof DownloadFromDrive);
        assertTrue(follow(download) instanceof UploadonGoogleDrive);
        finishUpload();
        try (Cursor c = TestBills.context().getContentResolver().query(Event.CONTENT_URI,
                new String[] {Event.TITLE, Event.AMOUNT, Event.CATERGORY_ID, Event.EVENT_DATE}, null, null, Event.TITLE)) {
            // The merge leaves three bills: Water once, Power updated and Phone new. Ordered by
            // title, Phone comes first.
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Phone", c.getString(0));
            assertEquals("12", c.getString(1));
            // Phone was copied from Water's row, so it keeps the Rent category id and Water's
            // event date.
            assertEquals(rent, c.getLong(2));
            assertEquals(TestBills.billValue(water, Event.EVENT_DATE), c.getString(3));
            c.moveToNext();
            assertEquals("Power 50", c.getString(0) + " " + c.getString(1));
        }
        try (Cursor fuel = TestBills.context().getContentResolver().query(Template.CONTENT_URI,
                new String[] {Template.CATERGORY_ID}, Template.TITLE + " = 'Fuel'", null, null);
             Cursor car = TestBills.context().getContentResolver().query(Category.CONTENT_URI,
                new String[] {"_id"}, Category.CATERGORY_NAME + " = 'Car'", null, null)) {
            assertTrue(fuel.moveToFirst() && car.moveToFirst());
            // Fuel must point at the local Car, not at Food, which holds the id Car had elsewhere.
            assertEquals(car.getLong(0), fuel.getLong(0));
        }

        // Once the backup is removed from Drive, the next sync uploads a new one.
        otherDevice().files().delete(drive.files().get(1).getId()).execute();
        assertTrue(follow(startSync()) instanceof UploadonGoogleDrive);
        finishUpload();
    }

    @Test
    public void driveUnreachableShowsTheErrorAndGoesNoFurther() throws Exception {
        TestBills.addCategory("Rent");
        // Saving the account beforehand skips the picker.
        Preferences.saveGDriveAccountName(TestBills.context(), ACCOUNT);
        drive.stop();
        // Sets DriveStandIn.ROOT_URL_PROPERTY to the stopped server's root URL, where nothing
        // listens any more.
        System.setProperty(DriveStandIn.ROOT_URL_PROPERTY, drive.getRootUrl());
        // The lookup fails: its error is shown, and neither download nor upload follows.
        Activity sync = startSync();
        // GDriveSync finishes without starting another screen and shows the refused connection as
        // a toast.
        waitFor(sync::isFinishing);
        assertEquals(null, shadowOf(sync).getNextStartedActivity());
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        // The connection drops after the lookup: download and upload show the error.
        DBExportImport.exportDbToAppDataDirectory(TestBills.context(), false);
        for (Class<? extends Activity> screen : Arrays.asList(DownloadFromDrive.class, UploadonGoogleDrive.class)) {
            TestBills.start(screen, new Intent());
            waitFor(() -> "Connection refused".equals(dialogMessage()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void replaceThatDriveRefusesIsNotReportedDone() throws Exception {
        TestBills.addCategory("Rent");
        Preferences.saveGDriveAccountName(TestBills.context(), ACCOUNT);
        DBExportImport.exportDbToAppDataDirectory(TestBills.context(), false);
        // The other client puts a backup named GDriveSync.FileName at Drive's root with no parent
        // folder, next to the local export.
        otherDevice().files().insert(new File().setTitle(GDriveSync.FileName).setMimeType("application/x-sqlite3"),
                new FileContent("application/x-sqlite3", DBExportImport.getAppDataDirectoryDBFile(TestBills.context()))).execute();
        // Android restarts the upload screen in a new process, where no folder id is known: Drive
        // refuses the new copy after the old one was deleted.
        TestBills.start(UploadonGoogleDrive.class, new Intent());
        // The wait ends on whichever comes first, an error toast or the "Completed" dialog, and
        // the checks below tell which it was.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || "Completed".equals(dialogMessage()));
        // The sync-at-least-once flag stays false, the toast carries Drive's 404, and no file is
        // left on the server.
        assertFalse(Preferences.getIsSyncAtLeastOnce(TestBills.context()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("404 Not Found"));
        assertTrue(drive.files().isEmpty());
    }

    @Test
    public void syncWithoutNetworkShowsNoConnection() {
        TestBills.addCategory("Rent");
        ConnectivityManager cm = (ConnectivityManager) TestBills.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, GDriveSync stops before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity sync = startSync();
        // The message is shown in a dialog, no screen follows and the server stays empty.
        assertEquals("No internet connection", dialogMessage());
        assertEquals(null, shadowOf(sync).getNextStartedActivity());
        assertTrue(drive.files().isEmpty());
    }

    private Activity startSync() {
        Preferences prefs = TestBills.start(Preferences.class, new Intent());
        // The root adapter holds the preferences in list order, so the index whose key matches is
        // the list position to click.
        ListAdapter rows = prefs.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && prefs.getString(R.string.preference_gdrive_sync)
                    .equals(((Preference) rows.getItem(i)).getKey())) {
                shadowOf(prefs.getListView()).performItemClick(i);
            }
        }
        // The click must have started GDriveSync, which TestBills.next then starts.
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
        // Polls every 20 ms for up to 30 s. Each pass idles the main looper so that work posted
        // from background threads runs, and a timeout fails the test.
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
        // Once "Completed" shows, OK closes the dialog so the next step starts from a closed one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog exists or the latest one is hidden, so a wait is not
        // satisfied by a dialog closed earlier.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Puts a new copy of the backup in its folder on the stand-in, as another device would. */
    private void replaceOnDrive(File backup, java.io.File content) throws Exception {
        Drive client = otherDevice();
        // Deletes the old file first, then inserts a copy with the same title, MIME type and
        // parent folder, so the app finds it where it left the backup.
        client.files().delete(backup.getId()).execute();
        File copy = new File().setTitle(backup.getTitle()).setMimeType(backup.getMimeType())
                .setParents(Collections.singletonList(new ParentReference().setId(backup.getParents().get(0).getId())));
        client.files().insert(copy, new FileContent(backup.getMimeType(), content)).execute();
    }

    /** A Drive client of another device, on the stand-in. */
    private Drive otherDevice() {
        // Every request carries a fixed bearer header, and the client talks to the server's root
        // URL under its own application name.
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer other-device"))
                .setRootUrl(drive.getRootUrl()).setApplicationName("other").build();
    }
}
