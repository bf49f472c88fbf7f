/*
 * Drives the Upcoming, Overdue and PaidBills screens through Home's drawer, using bills seeded
 * with TestBills, then checks row counts, totals and stored columns. Each test seeds its bills
 * before it opens the screen, so the screen's first query already sees them. Actions go through
 * real clicks on rows, status buttons and context menus. pickDate confirms the latest date dialog
 * and idles before any assertion. The on helper moves a bill's event date through the content
 * resolver, so PaidBills can be tested against fixed days.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Upcoming, Overdue and PaidBills, each opened from Home's drawer. */
@RunWith(RobolectricTestRunner.class)
public class BillListsTest {
    /**
     * Short aliases for the status argument of TestBills.addBill. The fifth argument is the type,
     * and in these totals 1 counts as payable and 2 as receivable.
     */
    private static final int UNPAID = Utils.TASK_STATE_UNPAID;
    private static final int PAID = Utils.TASK_STATE_PAID;

    @Test
    public void upcomingListsNextDaysWithTotalsMarksPaidThroughPickerAndEditsOrDeletes() {
        long cat = TestBills.addCategory("Rent");
        // The third argument is a day offset from today, as the Later and Old bills show.
        long water = TestBills.addBill("Water", "10.5", 1, UNPAID, 1, cat);
        TestBills.addBill("Salary", "20", 2, UNPAID, 2, cat);
        long power = TestBills.addBill("Power", "4", 3, UNPAID, 1, cat);
        TestBills.addBill("Later", "99", 12, UNPAID, 1, cat); // past the default 10 days
        TestBills.addBill("Old", "99", -1, UNPAID, 1, cat);
        TestBills.addBill("Done", "99", 1, PAID, 1, cat);
        Home home = TestBills.drawer(0);
        ListView list = TestBills.laidOut(home.findViewById(R.id.list));
        // Only Water, Salary and Power are listed: Later is past the window, Old is in the past
        // and Done is paid. The payable total is Water 10.5 + Power 4 = 14.50, and Salary's 20 is
        // the only receivable.
        assertEquals(3, list.getCount());
        assertEquals("$ 14.50", TestBills.text(home, R.id.unpaid_payable));
        assertEquals("$ 20.00", TestBills.text(home, R.id.unpaid_receivables));

        // Row 0 is Water, the earliest day. Its status button opens a date picker, and the
        // confirmed date becomes the paid date.
        list.getChildAt(0).findViewById(R.id.status).performClick();
        // DatePickerDialog months are zero-based, so 5 is June.
        pickDate(2030, 5, 1);
        assertEquals("" + PAID, TestBills.billValue(water, Event.STATUS));
        assertEquals("" + new DateSerializer(2030, 5, 1, 0, 0).getSerializedDate(), TestBills.billValue(water, Event.PAID_DATE));
        // The list is fetched again after the change: Water is gone, leaving Salary then Power,
        // and the payable total falls to Power's 4.
        list = TestBills.laidOut(home.findViewById(R.id.list));
        assertEquals(2, list.getCount());
        assertEquals("$ 4.00", TestBills.text(home, R.id.unpaid_payable));

        // Row 1 is now Power, so the edit item opens AddEvent filled with its title.
        TestBills.rowMenu(list, 1, R.id.context_edit);
        AddEvent editor = (AddEvent) TestBills.next(home);
        assertEquals("Power", ((EditText) editor.findViewById(R.id.event_title)).getText().toString());

        // Delete only sets the IS_DELETED flag on the row. That is enough to take Power out of
        // both the list and the total.
        TestBills.rowMenu(list, 1, R.id.context_delete);
        assertEquals("" + Utils.IS_DELETED, TestBills.billValue(power, Event.IS_DELETED));
        assertEquals(1, TestBills.laidOut(home.findViewById(R.id.list)).getCount());
        assertEquals("$ 0.00", TestBills.text(home, R.id.unpaid_payable));
    }

    @Test
    public void overdueListsUnpaidPastBillsAndEmptiesAfterPayAndDelete() {
        long cat = TestBills.addCategory("Rent");
        long phone = TestBills.addBill("Phone", "5", -1, UNPAID, 1, cat);
        long refund = TestBills.addBill("Refund", "8", -3, UNPAID, 2, cat);
        TestBills.addBill("Next", "99", 1, UNPAID, 1, cat);
        TestBills.addBill("Settled", "99", -2, PAID, 1, cat);
        Home home = TestBills.drawer(1);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Overdue);
        ListView list = TestBills.laidOut(home.findViewById(R.id.list));
        // Phone (-1) and Refund (-3) are the only unpaid past bills; Next is in the future and
        // Settled is paid. Phone is payable (5) and Refund receivable (8).
        assertEquals(2, list.getCount());
        assertEquals("$ 5.00", TestBills.text(home, R.id.unpaid_payable));
        assertEquals("$ 8.00", TestBills.text(home, R.id.unpaid_receivables));

        list.getChildAt(1).findViewById(R.id.status).performClick(); // Refund (3 days ago), then Phone
        // The test checks only the status; the picked date is not asserted here.
        pickDate(2030, 0, 2);
        assertEquals("" + PAID, TestBills.billValue(phone, Event.STATUS));
        list = TestBills.laidOut(home.findViewById(R.id.list));
        assertEquals(1, list.getCount());
        assertEquals("$ 0.00", TestBills.text(home, R.id.unpaid_payable));

        // Row 0 is Refund, the only bill left. Once it is deleted, the empty view shows and the
        // totals bar is hidden.
        TestBills.rowMenu(list, 0, R.id.context_delete);
        assertEquals("" + Utils.IS_DELETED, TestBills.billValue(refund, Event.IS_DELETED));
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_event).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.unpaid_layout).getVisibility());
    }

    @Test
    public void paidBillsShowsPaidBillsOfThePickedRangeAndNothingForAnEndBeforeTheStart() {
        long cat = TestBills.addCategory("Rent");
        // Each bill is added for today and then moved. Month 2 is March, so Water falls on 5 Mar,
        // Salary on 20 Mar and April on 2 April, while Open stays unpaid.
        on(TestBills.addBill("Water", "10", 0, PAID, 1, cat), 2090, 2, 5);
        on(TestBills.addBill("Salary", "30", 0, PAID, 2, cat), 2090, 2, 20);
        on(TestBills.addBill("April", "5", 0, PAID, 1, cat), 2090, 3, 2);
        on(TestBills.addBill("Open", "7", 0, UNPAID, 1, cat), 2090, 2, 10);
        Home home = TestBills.drawer(7);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PaidBills);

        // Only the start is picked, so the range runs from 1 Mar 2090 to today, which is earlier
        // than the start. Nothing is listed and the summary is hidden.
        home.findViewById(R.id.start_date).performClick();
        pickDate(2090, 2, 1); // the end is still today, before this start
        assertEquals(0, TestBills.laidOut(home.findViewById(R.id.list)).getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_event).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.summary).getVisibility());

        home.findViewById(R.id.end_date).performClick();
        pickDate(2090, 2, 31);
        assertEquals("1 Mar 2090", TestBills.text(home, R.id.start_date));
        assertEquals("31 Mar 2090", TestBills.text(home, R.id.end_date));
        // Water and Salary are the paid bills in March; April falls after the end and Open is
        // unpaid.
        assertEquals(2, TestBills.laidOut(home.findViewById(R.id.list)).getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.summary).getVisibility());
        assertEquals("$ 10.00", TestBills.text(home, R.id.paid_payable));
        assertEquals("$ 30.00", TestBills.text(home, R.id.unpaid_payable)); // this view shows receivables
    }

    @Test
    public void paidBillsClosesTheCursorOfTheRangeItReplaces() {
        Home home = TestBills.drawer(7);
        // The cursor the list shows before the range changes; picking a new end date must close
        // it.
        Cursor shown = ((CursorAdapter) ((ListView) home.findViewById(R.id.list)).getAdapter()).getCursor();
        home.findViewById(R.id.end_date).performClick();
        pickDate(2090, 2, 31);
        assertTrue(shown.isClosed());
    }

    private static void on(long bill, int year, int month, int day) {
        // Updates only the event date of one bill's row, leaving the other columns as TestBills
        // set them.
        ContentValues values = new ContentValues();
        values.put(Event.EVENT_DATE, new DateSerializer(year, month, day, 0, 0).getSerializedDate());
        TestBills.context().getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, bill), values, null, null);
    }

    private static void pickDate(int year, int month, int day) {
        // The most recent dialog must be a DatePickerDialog. It is confirmed with the given
        // zero-based date, then idled so callers can assert on the result right away.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBills.idle();
    }
}
