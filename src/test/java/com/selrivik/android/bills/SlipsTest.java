/*
 * Checks separate behaviours across several screens, each reached through Home, Preferences, Main
 * or ViewBills as a user would reach it. They cover the answer to the notification permission
 * request, the result coming back from notification settings after a backup request, the
 * receivable sums on a drawer screen, the paid date in a bill row, the password hint, and the
 * summary after a delete. Each test sets up its own data through TestBills and the content
 * provider and reads the outcome from views, preferences or started intents.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Small slips in several screens, each tried through the screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Test
    public void grantedNotificationPermissionIsSavedAndStartsNoSync() {
        Home home = TestBills.start(Home.class, new Intent());
        // Home opens with the permission dialog, and its yes button starts the system permission
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        // The request code Home used is read back so the answer reaches the same branch of
        // onRequestPermissionsResult.
        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        home.onRequestPermissionsResult(code, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted answer starts no further activity; the grant is only stored in preferences.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(Preferences.getNotificationPermission(home));
    }

    @Test
    public void returnFromNotificationSettingsDoesNotRepeatBackup() {
        // Storage permission is granted first, so tapping backup goes straight to the document
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences prefs = TestBills.start(Preferences.class, new Intent());
        Preference backup = prefs.findPreference(prefs.getString(R.string.preference_backup));
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == backup) {
                shadowOf(list).performItemClick(i);
            }
        }
        // getNextStartedActivityForResult removes this entry from the queue, so the queue is empty
        // before the settings step.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(prefs).getNextStartedActivityForResult().intent.getAction());

        prefs.showNotificationPermissionDialog(false);
        // The dialog's yes button starts the settings screen for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        Intent settings = shadowOf(prefs).getNextStartedActivityForResult().intent;
        shadowOf(prefs).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // A cancelled return from settings must start nothing, and in particular must not send the
        // CREATE_DOCUMENT request again.
        assertNull(shadowOf(prefs).getNextStartedActivityForResult());
    }

    @Test
    public void exportLabelsPaidAndUnpaidReceivablesWithTheirSums() {
        long category = TestBills.addCategory("Loans");
        TestBills.addBill("Lent to Ann", "100", 0, Utils.TASK_STATE_PAID, Utils.TYPE_RECEIVABLE, category);
        TestBills.addBill("Lent to Bob", "40", 0, Utils.TASK_STATE_UNPAID, Utils.TYPE_RECEIVABLE, category);
        Home home = TestBills.start(Home.class, new Intent());
        Fragment export = TestBills.tapDrawer(home, 8);
        String paid = text(export, R.id.paid_receivables);
        String unpaid = text(export, R.id.unpaid_receivables);
        // The two labels are checked as a set, so either view may hold either line: the paid line
        // with the paid bill's 100 and the unpaid line with the unpaid bill's 40.
        List<String> shown = List.of(paid, unpaid);
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.paid) + ": " + Preferences.getFormattedCurrency(home, "100.0")));
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.unpaid) + ": " + Preferences.getFormattedCurrency(home, "40.0")));
    }

    @Test
    public void paidBillRowShowsPaidDateNotDueDate() {
        long category = TestBills.addCategory("Rent");
        long rent = TestBills.addBill("Rent", "50", 0, Utils.TASK_STATE_PAID, Utils.TYPE_PAYABLE, category);
        ContentValues paidOn = new ContentValues();
        // DateSerializer takes January as 0, while the expected text below passes 1 for the same
        // month.
        paidOn.put(Event.PAID_DATE, new DateSerializer(2020, 0, 15, 0, 0).getSerializedDate());
        TestBills.context().getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, rent), paidOn, null, null);
        // Turns on the preference that makes bill rows show the paid date.
        PreferenceManager.getDefaultSharedPreferences(TestBills.context()).edit()
                .putBoolean(TestBills.context().getString(R.string.preference_paid_date), true).commit();
        Home home = TestBills.start(Home.class, new Intent());
        ListView list = TestBills.tapDrawer(home, 7).getView().findViewById(R.id.list);
        // The adapter builds the first row's view directly, so the list does not need to be laid
        // out.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.paid_date);
        assertEquals(Preferences.getFormattedDate(home, 2020, 1, 15), row.getText().toString());
    }

    @Test
    public void secondWrongPasswordShowsTheHintOnce() {
        TestBills.addCategory("Rent");
        Preferences.savePassword(TestBills.context(), "1234");
        Preferences.savePasswordHint(TestBills.context(), "digits");
        Main main = TestBills.start(Main.class, new Intent(Intent.ACTION_MAIN));
        ((TextView) main.findViewById(R.id.passwordtext)).setText("12");
        // Two taps with the same wrong text; the message must contain the hint once, not once per
        // attempt.
        main.findViewById(R.id.ok).performClick();
        main.findViewById(R.id.ok).performClick();
        assertEquals(main.getString(R.string.incorrect_passwd) + ". " + main.getString(R.string.hint) + " : digits",
                TestBills.text(main, R.id.incorrect_password));
    }

    @Test
    public void deleteInViewBillsUpdatesItsSummary() {
        long rent = TestBills.addCategory("Rent");
        TestBills.addBill("Flat", "100", 1, Utils.TASK_STATE_UNPAID, Utils.TYPE_PAYABLE, rent);
        TestBills.addBill("Garage", "30", 2, Utils.TASK_STATE_UNPAID, Utils.TYPE_PAYABLE, rent);
        // The category id is passed as a string extra.
        Activity bills = TestBills.start(ViewBills.class, new Intent().putExtra(Event.CATERGORY_ID, "" + rent));
        // Row 0 is the 100 bill, so deleting it leaves 30 as the unpaid expense total, shown
        // without reopening the screen.
        TestBills.rowMenu(TestBills.laidOut(bills.findViewById(R.id.event_list)), 0, R.id.context_delete);
        assertEquals("Expense Unpaid: $ 30.00", TestBills.text(bills, R.id.unpaid_payable));
    }

    /**
     * Text of a view inside a fragment's layout; this works only once the fragment has created its
     * view.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
