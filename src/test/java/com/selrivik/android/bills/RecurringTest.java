/*
 * Exercises recurring bills on Home's drawer screen. One test creates a monthly series in
 * AddRecursiveEvent, checks the dated bills it writes, then edits and deletes it from the list.
 * The other checks the cap on series without an upgrade. The static helpers menu, resume and
 * contextMenuItem step through Home as a user would and are used by other test classes in this
 * package, and pickDate drives the DatePickerDialog that a date field opens.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.selrivik.android.bills.add.AddRecursiveEvent;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.RecursiveEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecurringTest {

    @Test
    public void monthlyBillCreatesItsDueDatesAndIsEditedAndDeletedFromTheList() {
        TestBills.addCategory("Rent");
        Home home = TestBills.drawer(4);
        AddRecursiveEvent add = (AddRecursiveEvent) menu(home, R.id.add_bill);
        ((EditText) add.findViewById(R.id.event_title)).setText("Flat");
        ((EditText) add.findViewById(R.id.amount)).setText("1200");
        // DatePicker months count from 0, so this is 31 January 2030, and the end date on the next
        // line, 1 December 2029, lies before it.
        pickDate(add, R.id.event_date, 2030, 0, 31);
        pickDate(add, R.id.end_date, 2029, 11, 1);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // The save is refused with the range toast and the screen stays open, so the same form can
        // be saved again with a later end date.
        assertEquals(add.getString(R.string.filter_custom_interval_wrong_range), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // With the end on 15 May 2030, May's 31st falls after the end, so four dates remain,
        // January to April.
        pickDate(add, R.id.end_date, 2030, 4, 15);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(add.isFinishing());
        // From 31 January: the 31st where the month has it, else the month's last day.
        assertEquals("31.0 1200, 28.1 1200, 31.2 1200, 30.3 1200", occurrences());

        // resume reloads the list; the whole series shows as one row, not as its four bills.
        assertEquals(1, resume(home).getAdapter().getCount());
        contextMenuItem(resume(home), 0, R.string.menu_title_edit);
        // The edit entry starts a new AddRecursiveEvent that is already filled in from the series.
        AddRecursiveEvent edit = (AddRecursiveEvent) TestBills.next(home);
        assertEquals("Flat", ((EditText) edit.findViewById(R.id.event_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.amount)).setText("1300");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // Changing only the amount rewrites the amount on the same four dates and leaves the dates
        // as they were.
        assertEquals("31.0 1300, 28.1 1300, 31.2 1300, 30.3 1300", occurrences());
        assertEquals(1, resume(home).getAdapter().getCount());

        contextMenuItem(resume(home), 0, R.string.menu_title_delete);
        assertEquals(0, resume(home).getAdapter().getCount());
        // Once the series is deleted, no live bill carries a series id, so occurrences returns an
        // empty string.
        assertEquals("", occurrences());
    }

    @Test
    public void withoutUpgradeOnlyFiveRecurringBillsAreAllowed() {
        // The rows are inserted straight into the provider with only a title, which reaches the
        // limit without going through the form.
        for (int i = 0; i < Utils.RECURSIVE_LIMIT; i++) {
            ContentValues values = new ContentValues();
            values.put(RecursiveEvent.TITLE, "Bill " + i);
            TestBills.context().getContentResolver().insert(RecursiveEvent.CONTENT_URI, values);
        }
        AddRecursiveEvent add = (AddRecursiveEvent) menu(TestBills.drawer(4), R.id.add_bill);
        // At the limit, the add screen finishes itself as soon as it opens and shows the upgrade
        // toast.
        assertTrue(add.isFinishing());
        assertEquals(add.getString(R.string.upgrade_to_add), ShadowToast.getTextOfLatestToast());
        Preferences.setIsUpgraded(add, true);
        // With the upgrade flag set, the same number of series no longer closes the screen.
        assertFalse(TestBills.start(AddRecursiveEvent.class, new Intent()).isFinishing());
    }

    /**
     * Opens the field's date dialog, sets the date and confirms it; idle lets the picker's
     * callback run before the next step reads the field.
     */
    private static void pickDate(AddRecursiveEvent add, int field, int year, int month, int day) {
        add.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestBills.idle();
    }

    /** Live bills of any series, as "day.month amount". */
    private static String occurrences() {
        StringBuilder rows = new StringBuilder();
        // Rows with series id '0' are one-off bills and are skipped, as are rows flagged deleted;
        // a null flag counts as live. Rows are ordered by due date.
        try (Cursor c = TestBills.context().getContentResolver().query(Event.CONTENT_URI,
                new String[] {Event.EVENT_DATE, Event.AMOUNT}, Event.RECURSIVE_ID + " != '0' AND ("
                        + Event.IS_DELETED + " IS NULL OR " + Event.IS_DELETED + " != 1)", null, Event.EVENT_DATE)) {
            while (c.moveToNext()) {
                DateSerializer d = new DateSerializer(c.getLong(0));
                // For example, 28 February 2030 prints as "28.1", because getMonth counts from 0
                // like the picker.
                rows.append(rows.length() > 0 ? ", " : "").append(d.getDay() + "." + d.getMonth() + " " + c.getString(1));
            }
        }
        return rows.toString();
    }

    // Shared with TemplatesTest, CategoriesTest.

    /** Picks an action bar item of Home's screen and starts the screen it opens. */
    static android.app.Activity menu(Home home, int id) {
        // Sent as an options-panel selection so that Home's own menu handling runs, as it does for
        // a tap on the action bar.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        return TestBills.next(home);
    }

    /** Back on Home: its screen resumes and lists again. */
    static ListView resume(Home home) {
        // Calling the fragment's onResume directly makes it reload, as coming back to Home would.
        home.getSupportFragmentManager().findFragmentById(R.id.content_frame).onResume();
        ListView list = home.findViewById(R.id.list);
        // A ListView has no child views until it is measured and laid out, and performItemClick
        // needs those views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps a row, which opens its context menu, and picks the entry with the given title. */
    static void contextMenuItem(ListView list, int position, int title) {
        shadowOf(list).performItemClick(position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text, looked up from the string resource, not
            // by their position.
            if (menu.getListView().getAdapter().getItem(i).toString().equals(list.getContext().getString(title))) {
                shadowOf(menu).clickOnItem(i);
                TestBills.idle();
                return;
            }
        }
        // Reached only when no entry has the title; the test then fails and names the text it was
        // looking for.
        throw new AssertionError("no menu entry " + list.getContext().getString(title));
    }
}
