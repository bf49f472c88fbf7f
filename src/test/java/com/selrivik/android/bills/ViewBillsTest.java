/*
 * Drives the screen that lists the bills of one category or of one recurring series through the
 * real app: TestBills seeds rows, Home's drawer and row menus open the list, and the asserts read
 * the row count, the paid and unpaid totals and the empty state. Marking a bill paid goes through
 * the row's status button and a date picker, then both the stored status and the refreshed totals
 * are checked. The third test binds one recycled row to two bills in turn.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.selrivik.android.bills.add.AddRecursiveEvent;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.RecursiveEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ViewBills: the bills of one category (from CategoryList) or one recurring series (from its editor). */
@RunWith(RobolectricTestRunner.class)
public class ViewBillsTest {
    private static final int UNPAID = Utils.TASK_STATE_UNPAID;

    @Test
    public void categoryBillsWithTotalsMarkPaidAndAnEmptyCategoryShowsNoBills() {
        long rent = TestBills.addCategory("Rent");
        long empty = TestBills.addCategory("Empty");
        // Going by the totals asserted below, the fifth argument 1 counts as an expense and 2 as
        // income, and the third is a day offset from today, so Garage at -5 lies in the past and
        // Sublet at 2 lies ahead.
        long flat = TestBills.addBill("Flat", "100", 1, UNPAID, 1, rent);
        TestBills.addBill("Garage", "30", -5, Utils.TASK_STATE_PAID, 1, rent);
        TestBills.addBill("Sublet", "40", 2, UNPAID, 2, rent);
        // Lunch is in another category, so it must reach neither Rent's list nor its totals; that
        // keeps the count at 3.
        TestBills.addBill("Lunch", "9", 1, UNPAID, 1, TestBills.addCategory("Food"));
        Home home = TestBills.start(Home.class, new Intent());
        // Drawer row 6 lists the categories, and its item ids are category ids, which
        // billsOfCategory matches.
        ListView categories = drawerRow(home, 6);

        Activity bills = billsOfCategory(home, categories, rent);
        assertEquals("Rent", TestBills.text(bills, R.id.currentMonth));
        assertEquals(3, ((ListView) bills.findViewById(R.id.event_list)).getCount());
        // Paid expense is Garage's 30, unpaid expense is Flat's 100 and unpaid income is Sublet's
        // 40.
        assertEquals("Expense Paid: $ 30.00", TestBills.text(bills, R.id.paid_payable));
        assertEquals("Expense Unpaid: $ 100.00", TestBills.text(bills, R.id.unpaid_payable));
        assertEquals("Income Unpaid: $ 40.00", TestBills.text(bills, R.id.unpaid_receivables));

        // Rows run by date, so index 1 is Flat; laidOut is needed because a ListView has child
        // views only after layout.
        TestBills.laidOut(bills.findViewById(R.id.event_list)).getChildAt(1).findViewById(R.id.status).performClick(); // Garage, Flat, Sublet
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 1 is February; only the status and totals are checked
        // afterwards, not the stored date.
        picker.updateDate(2030, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the queued save and list refresh run before the database and labels are read.
        TestBills.idle();
        assertEquals("" + Utils.TASK_STATE_PAID, TestBills.billValue(flat, Event.STATUS));
        // Flat moves from unpaid to paid: 30 + 100 = 130 paid and 0 left unpaid.
        assertEquals("Expense Paid: $ 130.00", TestBills.text(bills, R.id.paid_payable));
        assertEquals("Expense Unpaid: $ 0.00", TestBills.text(bills, R.id.unpaid_payable));

        Activity none = billsOfCategory(home, categories, empty);
        assertEquals("Empty", TestBills.text(none, R.id.currentMonth));
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_event).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.summary).getVisibility());
    }

    @Test
    public void recurringSeriesBillsOpenFromTheRecurringBillsEditor() {
        long cat = TestBills.addCategory("Rent");
        ContentValues series = new ContentValues();
        series.put(RecursiveEvent.TITLE, "Gym");
        series.put(RecursiveEvent.AMOUNT, "25");
        series.put(RecursiveEvent.EVENT_DATE, new DateSerializer().getSerializedDate());
        // 86400000 is the milliseconds in a day, so the series ends 90 days from now.
        series.put(RecursiveEvent.RECURSIVE_END_DATE, new DateSerializer().getSerializedDate() + 90 * 86400000L);
        series.put(RecursiveEvent.RECURSIVE_TYPE, 4);
        series.put(RecursiveEvent.CATERGORY_ID, cat);
        series.put(RecursiveEvent.TYPE, 1);
        // The insert answers the new row's URI, and its last path segment is the series id that
        // the bills link to.
        long seriesId = Long.parseLong(TestBills.context().getContentResolver()
                .insert(RecursiveEvent.CONTENT_URI, series).getLastPathSegment());
        // Two bills 0 and 30 days out, the first paid and the second unpaid, are each tied to the
        // series by a later update that stores RECURSIVE_ID as text.
        for (int month = 0; month < 2; month++) {
            ContentValues link = new ContentValues();
            link.put(Event.RECURSIVE_ID, "" + seriesId);
            long bill = TestBills.addBill("Gym", "25", 30 * month, month == 0 ? Utils.TASK_STATE_PAID : UNPAID, 1, cat);
            TestBills.context().getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, bill), link, null, null);
        }
        // Same category but unlinked, so the series list must leave it out: the count stays at 2
        // and its 5 reaches neither total.
        TestBills.addBill("Other", "5", 1, UNPAID, 1, cat);
        Home home = TestBills.start(Home.class, new Intent());

        // Drawer row 4 lists the recurring series, and the edit entry on its only row opens the
        // series editor.
        TestBills.rowMenu(drawerRow(home, 4), 0, R.id.context_edit);
        AddRecursiveEvent editor = (AddRecursiveEvent) TestBills.next(home);
        shadowOf(editor).clickMenuItem(R.id.menu_bills);
        Activity bills = TestBills.next(editor);
        assertEquals(bills.getString(R.string.recurrent_bill), TestBills.text(bills, R.id.currentMonth));
        assertEquals(2, ((ListView) bills.findViewById(R.id.event_list)).getCount());
        assertEquals("Expense Paid: $ 25.00", TestBills.text(bills, R.id.paid_payable));
        assertEquals("Expense Unpaid: $ 25.00", TestBills.text(bills, R.id.unpaid_payable));
    }

    @Test
    public void paidMarkOnARowReusedFromAnUnpaidBillMarksNothing() {
        long rent = TestBills.addCategory("Rent");
        TestBills.addBill("Flat", "100", 1, UNPAID, 1, rent);
        TestBills.addBill("Garage", "30", -5, Utils.TASK_STATE_PAID, 1, rent);
        Activity bills = TestBills.start(ViewBills.class, new Intent().putExtra(Event.CATERGORY_ID, "" + rent));
        ListView list = bills.findViewById(R.id.event_list);
        // The adapter first builds a fresh row for Flat, the unpaid bill, and the next call
        // rebinds that same view to the paid Garage; a click on its status must open no date
        // picker, so the click follows the bill shown now and not the first one bound.
        View row = list.getAdapter().getView(1, null, list); // Garage, Flat
        list.getAdapter().getView(0, row, list).findViewById(R.id.status).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static ListView drawerRow(Home home, int row) {
        TestBills.tapDrawer(home, row);
        return TestBills.laidOut(home.findViewById(R.id.list));
    }

    /**
     * Matches by item id rather than by position, so the test does not depend on row order; a
     * missing row fails the test.
     */
    private static Activity billsOfCategory(Home home, ListView categories, long category) {
        for (int i = 0; i < categories.getCount(); i++) {
            if (categories.getItemIdAtPosition(i) == category) {
                TestBills.rowMenu(categories, i, R.id.context_bills);
                return TestBills.next(home);
            }
        }
        throw new AssertionError("no category row " + category);
    }
}
