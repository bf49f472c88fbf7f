/*
 * Checks the month grid of CalendarStyle, opened as drawer entry 2. It covers which days carry a
 * dot and of what colour, the bill list and totals for the chosen day, month steps and the date
 * handed to new bills. goTo jumps through the go-to menu's date picker. cell lays the grid out and
 * finds a day cell by its tag "day-month-year", where the month is zero-based. mark reads the
 * resource a cell's indicator was drawn from. Bills are added for today and then moved with on.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** CalendarStyle, opened from Home's drawer. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void monthGridMarksBillDaysListsAChosenDayMovesMonthsAndAddsOnADay() {
        long cat = TestBills.addCategory("Rent");
        // 10 Jan 2090 gets one unpaid and one paid payable bill, and 20 Jan gets one paid
        // receivable.
        on(TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_UNPAID, 1, cat), 2090, 0, 10);
        on(TestBills.addBill("Water", "20", 0, Utils.TASK_STATE_PAID, 1, cat), 2090, 0, 10);
        on(TestBills.addBill("Salary", "50", 0, Utils.TASK_STATE_PAID, 2, cat), 2090, 0, 20);
        Home home = TestBills.drawer(2);

        goTo(home, 2090, 0, 10);
        assertEquals("January 2090", TestBills.text(home, R.id.currentMonth));
        // A day with any unpaid bill is red even with a paid one beside it. A day with only paid
        // bills is green, and a day with none has no indicator background.
        assertEquals(R.drawable.red_dot, mark(home, "10-0-2090"));
        assertEquals(R.drawable.green_dot, mark(home, "20-0-2090"));
        assertNull(cell(home, "11-0-2090").findViewById(R.id.event_indicator).getBackground());
        // The go-to date becomes the chosen day, so the list holds both 10 Jan bills, paid 20 and
        // unpaid 100.
        assertEquals(2, ((ListView) home.findViewById(R.id.event_list)).getCount());
        assertEquals("Paid: $ 20.00", TestBills.text(home, R.id.paid_payable));
        assertEquals("Unpaid: $ 100.00", TestBills.text(home, R.id.unpaid_payable));

        GridView grid = home.findViewById(R.id.calendar);
        // Clicking the day-20 cell moves the choice to that day: Salary is listed alone and its 50
        // is counted as paid.
        shadowOf(grid).performItemClick(grid.indexOfChild(cell(home, "20-0-2090")));
        assertEquals(1, ((ListView) home.findViewById(R.id.event_list)).getCount());
        assertEquals("Paid: $ 50.00", TestBills.text(home, R.id.paid_payable));

        shadowOf(home).clickMenuItem(R.id.add_bill);
        // The add item passes the chosen day as the "date" extra, a serialized date in string
        // form.
        assertEquals(day(2090, 0, 20), shadowOf(home).getNextStartedActivity().getStringExtra("date"));
        // A long click starts AddEvent for the pressed day, 15 Jan, while the chosen day stays 20
        // Jan.
        cell(home, "15-0-2090").performLongClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(AddEvent.class.getName(), add.getComponent().getClassName());
        assertEquals(day(2090, 0, 15), add.getStringExtra("date"));

        home.findViewById(R.id.prevMonth).performClick(); // January wraps to December of the year before
        assertEquals("December 2089", TestBills.text(home, R.id.currentMonth));
        home.findViewById(R.id.nextMonth).performClick();
        home.findViewById(R.id.nextMonth).performClick();
        assertEquals("February 2090", TestBills.text(home, R.id.currentMonth));

        shadowOf(home).clickMenuItem(R.id.menu_today);
        Calendar now = Calendar.getInstance();
        // Today's month is named from R.array.list_month, indexed by the zero-based
        // Calendar.MONTH.
        assertEquals(home.getResources().getStringArray(R.array.list_month)[now.get(Calendar.MONTH)]
                + " " + now.get(Calendar.YEAR), TestBills.text(home, R.id.currentMonth));
    }

    @Test
    public void monthStepsKeepTheDayInTheMonthAndTheLeapDayBeforeMarch() {
        // The only bill falls on 29 Feb 2092, a leap day.
        on(TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_UNPAID, 1, TestBills.addCategory("Rent")), 2092, 1, 29);
        Home home = TestBills.drawer(2);
        // The picker starts on 31 Jan, so the step to February must land on the 29th rather than
        // spill into March.
        goTo(home, 2092, 0, 31);
        home.findViewById(R.id.nextMonth).performClick(); // January 31st steps to February 29th
        assertEquals(1, ((ListView) home.findViewById(R.id.event_list)).getCount());
        shadowOf(home).clickMenuItem(R.id.add_bill);
        // The clamped day, 29 Feb, is also the day passed to a new bill.
        assertEquals(day(2092, 1, 29), shadowOf(home).getNextStartedActivity().getStringExtra("date"));
        home.findViewById(R.id.nextMonth).performClick(); // March 2092 starts on a Saturday, after February 29th
        // The 29-1-2092 cell still appears in March's grid as one of the leading days before the
        // 1st, and it carries that bill's dot.
        assertEquals(R.drawable.red_dot, mark(home, "29-1-2092"));
    }

    private static void goTo(Home home, int year, int month, int day) {
        // Opens the picker from the go-to menu item.
        shadowOf(home).clickMenuItem(R.id.menu_goto);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBills.idle();
    }

    private static View cell(Home home, String tag) {
        GridView grid = home.findViewById(R.id.calendar);
        // The grid creates its child cells only when measured and laid out. A tall 700 by 3000
        // area lets every week row be created.
        grid.measure(0, 0);
        grid.layout(0, 0, 700, 3000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (tag.equals(grid.getChildAt(i).getTag())) {
                return grid.getChildAt(i);
            }
        }
        // Fails the test when the current grid holds no cell with that tag.
        throw new AssertionError("no cell " + tag);
    }

    private static int mark(Home home, String tag) {
        // Returns the drawable resource id the indicator background was created from, read through
        // its Robolectric shadow.
        return shadowOf(cell(home, tag).findViewById(R.id.event_indicator).getBackground()).getCreatedFromResId();
    }

    private static String day(int year, int month, int day) {
        // Produces the same string form as the "date" extra that Home passes on.
        return "" + new DateSerializer(year, month, day, 0, 0).getSerializedDate();
    }

    private static void on(long bill, int year, int month, int day) {
        // Moves one bill to the given day by updating only its event date through the content
        // resolver.
        ContentValues values = new ContentValues();
        values.put(Event.EVENT_DATE, new DateSerializer(year, month, day, 9, 30).getSerializedDate());
        TestBills.context().getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, bill), values, null, null);
    }
}
