/*
 * Robolectric tests of the export screen reached from Home's drawer. Each test seeds bills with
 * TestBills, presses the screen's CSV or HTML button, answers the file-picker request the activity
 * starts with a file in the cache directory, and reads that file back to check its rows. exportTo
 * holds that shared sequence. Each call takes the next started-for-result intent, so exports must
 * be requested and answered one at a time.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.selrivik.android.bills.db.Event;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void exportsTheMonthsBillsToCsvAndHtmlFilesPickedByTheUser() throws Exception {
        // Two bills fall today and one 40 days back. The rows checked below show type 1 written as
        // Expense and type 2 as Income.
        long home = TestBills.addCategory("Home");
        TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_PAID, 1, home);
        TestBills.addBill("Salary", "400", 0, Utils.TASK_STATE_UNPAID, 2, home);
        // Before the 1st of this month, so outside the default range (this whole month).
        TestBills.addBill("Old rent", "999", -40, Utils.TASK_STATE_PAID, 1, home);

        // Drawer row 8 is the Export screen, as HomeDrawerTest's row-to-screen table also checks.
        Home screen = TestBills.drawer(8);
        View export = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Only the two bills inside the default range are listed.
        assertEquals(2, ((ListView) export.findViewById(R.id.list)).getAdapter().getCount());

        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 before formatting today's date the way the
        // export writes it.
        String date = Preferences.getFormattedDate(screen, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        String csv = exportTo(screen, export.findViewById(R.id.csv_button), "text/csv", "Bills Reminder.csv");
        String[] lines = csv.split("\n");
        // One header line plus one line per bill in range.
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Name,"));
        assertEquals(13, lines[0].split(",").length);
        // Cells in order are name, due date, category, amount, status, paid date and type. Paid
        // Rent repeats today's date as its paid date, while unpaid Salary leaves that cell empty.
        assertTrue(lines[1], lines[1].startsWith("Rent," + date + ",Home,$ 100.00,Paid," + date + ",Expense,"));
        assertTrue(lines[2], lines[2].startsWith("Salary," + date + ",Home,$ 400.00,Unpaid,,Income,"));

        String html = exportTo(screen, export.findViewById(R.id.html_button), "text/html", "Bills Reminder.html");
        assertTrue(html.startsWith("<html>") && html.endsWith("</html>"));
        // Splitting on "<tr" yields one more piece than there are row tags, so this counts exactly
        // three rows.
        assertEquals(3, html.split("<tr").length - 1);
        // The absence of "Old rent" shows the HTML export uses the same date range as the list.
        assertTrue(html.contains(">Rent</td>") && html.contains(">Salary</td>") && !html.contains("Old rent"));

        // An end date before the start leaves nothing to export: no file is asked for.
        export.findViewById(R.id.end_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Month 0 is January, so the end date becomes January 1st of last year, before the range's
        // start.
        picker.updateDate(today.get(Calendar.YEAR) - 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the list reload with the new range before its empty view is checked.
        TestBills.idle();
        assertEquals(View.VISIBLE, export.findViewById(R.id.no_event).getVisibility());
        export.findViewById(R.id.csv_button).performClick();
        // With nothing in range, pressing CSV only shows a toast.
        assertEquals(screen.getString(R.string.all_wallets_no_transactions), ShadowToast.getTextOfLatestToast());
        // No file picker was started.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void csvQuotesCellsHoldingACommaQuoteOrLineBreak() throws Exception {
        // The name holds a comma and double quotes, both of which force CSV quoting.
        long bill = TestBills.addBill("Rent, flat \"B\"", "100", 0, Utils.TASK_STATE_UNPAID, 1, TestBills.addCategory("Home"));
        ContentValues notes = new ContentValues();
        notes.put(Event.DESCRIPTION, "Keys\nat the desk");
        // The description is written straight through the content resolver so that it can hold a
        // line break.
        TestBills.context().getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, bill), notes, null, null);

        Home screen = TestBills.drawer(8);
        View export = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The split limit of 2 keeps everything after the header as one string, including the
        // description's own line break.
        String row = exportTo(screen, export.findViewById(R.id.csv_button), "text/csv", "Bills Reminder.csv").split("\n", 2)[1];
        // Inner quotes are doubled inside the quoted cell: Rent, flat "B" becomes "Rent, flat
        // ""B""".
        assertTrue(row, row.startsWith("\"Rent, flat \"\"B\"\"\","));
        // The description is the row's last cell, and it keeps its line break inside quotes. The
        // row itself ends with a newline.
        assertTrue(row, row.endsWith(",\"Keys\nat the desk\"\n"));
    }

    /** Presses an export button, picks a file in the app's cache as the user would, and reads it back. */
    private static String exportTo(Home screen, View button, String type, String name) throws Exception {
        button.performClick();
        // The button must start a create-document request whose type and suggested title are
        // checked next.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(type, picker.intent.getType());
        assertEquals(name, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(screen.getCacheDir(), name);
        // The file must not exist yet, so reading it back proves that this export wrote it.
        assertFalse(file.exists());
        // Hands the file's URI back as the document the user picked.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The saved toast confirms the write finished before the file is read.
        assertEquals(screen.getString(R.string.budget_details_amount_saved), ShadowToast.getTextOfLatestToast());
        // Read with the default charset, which the assertions assume matches what the export
        // wrote.
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }
}
