/*
 * Robolectric tests that start Home with bills seeded relative to today by TestBills. They check
 * the counts shown in drawer rows, which fragment R.id.content_frame holds after a drawer tap or a
 * menu choice, and what the shown list and totals display. Fragment changes are checked after
 * TestBills.idle() so that pending transactions and loads have run. Row 9 of the drawer starts the
 * Preferences activity instead of swapping the fragment.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home's drawer, the home-screen preference, Overview (loadFragment's fallback) and Help's pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {
    private static final int UNPAID = Utils.TASK_STATE_UNPAID;

    @Test
    public void drawerCountsUpcomingAndOverdueAndEveryRowOpensItsScreen() {
        // Bills due 1, 3 and 30 days ahead, one unpaid 2 days late, and one paid 3 days late.
        long cat = TestBills.addCategory("Rent");
        TestBills.addBill("Water", "10", 1, UNPAID, 1, cat);
        TestBills.addBill("Power", "20", 3, UNPAID, 1, cat);
        TestBills.addBill("Far", "20", 30, UNPAID, 1, cat);
        TestBills.addBill("Phone", "5", -2, UNPAID, 1, cat);
        TestBills.addBill("Gas", "7", -3, Utils.TASK_STATE_PAID, 1, cat);
        Home home = TestBills.start(Home.class, new Intent());
        ListView nav = TestBills.laidOut(home.findViewById(R.id.navList));

        // Ten rows: the nine screens in the table below, then Settings at index 9.
        assertEquals(10, nav.getChildCount());
        assertEquals("2", ((TextView) nav.getChildAt(0).findViewById(R.id.count)).getText().toString());
        // Only unpaid Phone counts as overdue; paid Gas is left out even though its date is past.
        assertEquals("1", ((TextView) nav.getChildAt(1).findViewById(R.id.count)).getText().toString());
        // The third row shows no count at all.
        assertEquals(View.GONE, nav.getChildAt(2).findViewById(R.id.count).getVisibility());

        // Index in this array is the drawer row that must show that screen.
        Class<?>[] screens = {Upcoming.class, Overdue.class, CalendarStyle.class, Statistics.class,
                RecursiveList.class, Templates.class, CategoryList.class, PaidBills.class, Export.class};
        for (int row = 0; row < screens.length; row++) {
            shadowOf(nav).performItemClick(row);
            // Commits the fragment transaction before the content frame is inspected.
            TestBills.idle();
            assertEquals(screens[row], home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
        shadowOf(nav).performItemClick(9);
        assertTrue(TestBills.next(home) instanceof Preferences);
        // Opening Settings leaves the last fragment, Export, in place.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Export);
    }

    @Test
    public void homeScreenPreferencePicksTheFirstScreen() {
        TestBills.addCategory("Rent");
        // Values are stored as strings and map by index to the screens in first: "2" Overdue, "3"
        // CalendarStyle, "7" Upcoming.
        String[] values = {"2", "3", "7"};
        Class<?>[] first = {Overdue.class, CalendarStyle.class, Upcoming.class};
        for (int i = 0; i < values.length; i++) {
            Context context = TestBills.context();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.preference_home_screen), values[i]).commit();
            Home home = TestBills.start(Home.class, new Intent());
            assertEquals(first[i], home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }

    @Test
    public void overviewListsTodaysUnpaidBillsAndMarksOnePaid() {
        long cat = TestBills.addCategory("Rent");
        long water = TestBills.addBill("Water", "10", 0, UNPAID, 1, cat);
        TestBills.addBill("Salary", "20", 0, UNPAID, 2, cat);
        // Later is due tomorrow, so Overview shows only the two bills due today.
        TestBills.addBill("Later", "99", 1, UNPAID, 1, cat);
        Home home = TestBills.start(Home.class, new Intent());
        home.loadFragment(10);
        TestBills.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Overview);
        ListView list = TestBills.laidOut(home.findViewById(R.id.list));
        assertEquals(2, list.getCount());
        // The expense (type 1) and the income (type 2) are totalled separately.
        assertEquals("$ 10.00", TestBills.text(home, R.id.unpaid_payable));
        assertEquals("$ 20.00", TestBills.text(home, R.id.unpaid_receivables));

        list.getChildAt(1).findViewById(R.id.status).performClick(); // same day: Salary, then Water
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the paid date picked is January 15, 2030.
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBills.idle();

        assertEquals("1", TestBills.billValue(water, Event.STATUS));
        // The paid date is stored as DateSerializer's serialized value for that day at 0:00.
        assertEquals("" + new DateSerializer(2030, 0, 15, 0, 0).getSerializedDate(), TestBills.billValue(water, Event.PAID_DATE));
        list = TestBills.laidOut(home.findViewById(R.id.list));
        // Only Salary remains unpaid. The payable total drops to zero and receivables stay the
        // same.
        assertEquals(1, list.getCount());
        assertEquals("$ 0.00", TestBills.text(home, R.id.unpaid_payable));
        assertEquals("$ 20.00", TestBills.text(home, R.id.unpaid_receivables));
    }

    @Test
    public void overviewClosesTheCursorOfTheListADeleteReloads() {
        TestBills.addBill("Water", "10", 0, UNPAID, 1, TestBills.addCategory("Rent"));
        Home home = TestBills.start(Home.class, new Intent());
        home.loadFragment(10);
        TestBills.idle();
        ListView list = TestBills.laidOut(home.findViewById(R.id.list));
        // The cursor is captured before the delete, so the check below sees whether the reload
        // closed the old one.
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        TestBills.rowMenu(list, 0, R.id.context_delete);
        assertTrue(shown.isClosed());
    }

    @Test
    public void helpFromTheMenuPagesForwardAndBackWithWrap() {
        TestBills.addCategory("Rent");
        Home home = TestBills.start(Home.class, new Intent());
        shadowOf(home).clickMenuItem(R.id.menu_help);
        TestBills.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Help);
        // The title shows page 1 of 16.
        assertTrue(TestBills.text(home, R.id.monthYear).startsWith("1/16. "));
        home.findViewById(R.id.previous).performClick();
        // Going back from the first page wraps to page 16.
        assertTrue(TestBills.text(home, R.id.monthYear).startsWith("16/16. "));
        home.findViewById(R.id.next).performClick();
        home.findViewById(R.id.next).performClick();
        // Two steps forward from page 16 wrap to 1, then reach 2.
        assertTrue(TestBills.text(home, R.id.monthYear).startsWith("2/16. "));
    }
}
