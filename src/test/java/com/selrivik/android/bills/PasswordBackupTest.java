/*
 * Robolectric tests of Settings' password and backup/restore entries, with Settings opened through
 * PreferencesTest.settings. Password changes go through the AddPassword screen that the preference
 * starts. Main, started as the launcher, then shows whether a typed password leads to Home or to
 * an error text ending in the hint. Backup and restore answer Settings' file-picker requests with
 * cache-directory files through pickFile, which takes the next started-for-result intent, so each
 * tap must be answered before the next one.
 */
package com.selrivik.android.bills;

import static com.selrivik.android.bills.PreferencesTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.selrivik.android.bills.add.AddPassword;
import com.selrivik.android.bills.db.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PasswordBackupTest {

    @Test
    public void passwordIsSetChangedAndTurnedOffAndMainAsksForIt() {
        TestBills.addCategory("Rent");
        ActivityController<Preferences> c = settings();
        Preferences p = c.get();
        TestBills.clickPreference(p, R.string.preference_password);
        // Before the upgraded flag is set, the password entry starts no screen and shows a dialog
        // instead.
        assertEquals(null, shadowOf(p).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Preferences.setIsUpgraded(p, true);
        password(p, null, "abc", "pet");
        // A three-letter password is refused as too short.
        assertEquals(p.getString(R.string.newpassword_length), ShadowToast.getTextOfLatestToast());
        // No old password is asked for while none is set.
        password(p, null, "secret1", "pet");
        // Pausing and resuming Settings refreshes the entry's summary to On.
        c.pause().resume();
        assertEquals(p.getString(R.string.on), p.findPreference(p.getString(R.string.preference_password)).getSummary());
        // A wrong password shows the hint after " : ".
        assertTrue(main("nope").endsWith(p.getString(R.string.hint) + " : pet"));

        password(p, "secret", "secret22", "");
        // A wrong old password blocks the change.
        assertEquals(p.getString(R.string.incorrect_passwd), ShadowToast.getTextOfLatestToast());
        password(p, "secret1", "secret22", "");
        // With the right old password the change takes effect, and Main then opens Home for the
        // new password.
        assertEquals(null, main("secret22"));

        TestBills.clickPreference(p, R.string.preference_password);
        AddPassword off = (AddPassword) TestBills.next(p);
        ((EditText) off.findViewById(R.id.old_password)).setText("secret22");
        // Cancel with the current password typed in turns the password off.
        off.findViewById(R.id.cancel).performClick();
        assertEquals(p.getString(R.string.disabled), ShadowToast.getTextOfLatestToast());
        // With no password set, Main goes straight to Home.
        assertTrue(TestBills.next(TestBills.start(Main.class, new Intent(Intent.ACTION_MAIN))) instanceof Home);
    }

    @Test
    public void backupToAFileIsRestoredFromIt() throws Exception {
        long rent = TestBills.addCategory("Rent");
        TestBills.addBill("Gas", "12", 0, 2, 1, rent);
        Preferences p = settings().get();
        File backup = new File(p.getCacheDir(), "bills.db");
        TestBills.clickPreference(p, R.string.preference_backup);
        // Backup asks for a new document and writes the database into the picked file.
        pickFile(p, Intent.ACTION_CREATE_DOCUMENT, backup);
        assertEquals(p.getString(R.string.LBackupSucc), ShadowToast.getTextOfLatestToast());

        // Water is added after the backup, so a successful restore must remove it.
        long water = TestBills.addBill("Water", "30", 0, 2, 1, rent);
        Preferences.setIsUpgraded(p, true);
        File text = new File(p.getCacheDir(), "notes.txt");
        try (FileWriter w = new FileWriter(text)) {
            // A text file that is not a database, to be offered as a restore source.
            w.write("not a database");
        }
        TestBills.clickPreference(p, R.string.preference_restore);
        pickFile(p, Intent.ACTION_GET_CONTENT, text);
        assertEquals(p.getString(R.string.no_backup_files_were_found), ShadowToast.getTextOfLatestToast());
        // The refused restore leaves the current data untouched, so Water is still there.
        assertEquals("Water", TestBills.billValue(water, Event.TITLE));

        TestBills.clickPreference(p, R.string.preference_restore);
        pickFile(p, Intent.ACTION_GET_CONTENT, backup);
        // Restore asks for confirmation before replacing the data.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        assertEquals(p.getString(R.string.LRestoreSucc), ShadowToast.getTextOfLatestToast());
        // Water is gone because the restored backup predates it.
        assertEquals(null, TestBills.billValue(water, Event.TITLE));
    }

    /** Opens the password screen from Settings, fills it and taps its save button. */
    private static void password(Preferences p, String old, String password, String hint) {
        TestBills.clickPreference(p, R.string.preference_password);
        AddPassword screen = (AddPassword) TestBills.next(p);
        // A null old password leaves that field empty, as when no password is set yet.
        if (old != null) {
            ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        }
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password_again)).setText(password);
        ((EditText) screen.findViewById(R.id.hint)).setText(hint);
        screen.findViewById(R.id.save).performClick();
    }

    /** Types the text on Main's password screen: null when Home opens, else what Main shows. */
    private static String main(String typed) {
        Main main = TestBills.start(Main.class, new Intent(Intent.ACTION_MAIN));
        ((EditText) main.findViewById(R.id.passwordtext)).setText(typed);
        main.findViewById(R.id.ok).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            // Success means the next started activity is Home.
            assertEquals(Home.class.getName(), next.getComponent().getClassName());
            return null;
        }
        // Otherwise Main stays open and shows its error text.
        return ((TextView) main.findViewById(R.id.incorrect_password)).getText().toString();
    }

    /** Answers the file picker that Settings started with the given file. */
    private static void pickFile(Preferences p, String action, File file) {
        ShadowActivity.IntentForResult request = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(p).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Lets the backup or restore triggered by the result finish before its toast is checked.
        TestBills.idle();
    }
}
