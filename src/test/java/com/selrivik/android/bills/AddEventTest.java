/*
 * Robolectric tests that drive the bill editor through the Home screen. The first test seeds
 * categories and bills, then adds, edits, marks paid and deletes a bill. After each step it reads
 * the titles in the Upcoming list (drawer row 0) and the PaidBills list (drawer row 7). Calculator
 * and picker results are fed back to the editor by hand. The second test checks that a blank title
 * is refused. The helpers open a drawer row and take the shown fragment's list, pick edit from a
 * row's dialog, and read row titles from an adapter.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.db.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddEventTest {

    @Test
    public void billAddedEditedPaidAndDeletedShowsInUpcomingAndPaidBills() {
        // Rent has no bills. Power owns an unpaid Water and a paid Gas, so Upcoming starts as
        // [Water] and PaidBills as [Gas].
        TestBills.addCategory("Rent");
        long power = TestBills.addCategory("Power");
        TestBills.addBill("Water", "20", 0, Utils.TASK_STATE_UNPAID, Utils.TYPE_PAYABLE, power);
        TestBills.addBill("Gas", "30", 0, Utils.TASK_STATE_PAID, Utils.TYPE_PAYABLE, power);
        Home home = TestBills.start(Home.class, new Intent());

        // Add: Upcoming's add menu, amount from the calculator, category from the picker.
        ((Fragment) content(home)).onOptionsItemSelected(new RoboMenuItem(R.id.add_bill));
        // TestBills.next gives the activity that Home started, which is the bill editor here.
        AddEvent add = (AddEvent) TestBills.next(home);
        ((EditText) add.findViewById(R.id.event_title)).setText("Phone");
        add.findViewById(R.id.amount).performClick();
        // The calculator is not run. Its OK answer is imitated with result code 1889 and "12.5" in
        // the "value" extra.
        Intent calc = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(calc, 1889, new Intent().putExtra("value", "12.5"));
        add.findViewById(R.id.category_name).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // The picker really runs on the intent that was sent, so the result code and intent it
        // sets are passed back to the editor unchanged.
        DialogActivity picker = TestBills.start(DialogActivity.class, pick);
        ListView categories = picker.findViewById(R.id.list);
        // The row is looked up by title, so the test does not depend on the order of the
        // categories.
        shadowOf(categories).performItemClick(titles(categories, R.id.item_title).indexOf("Power"));
        shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Power", ((EditText) add.findViewById(R.id.category_name)).getText().toString());
        save(add);
        assertEquals(List.of("Phone", "Water"), titles(list(home, 0), R.id.item_title));
        assertEquals(List.of("Gas"), titles(list(home, 7), R.id.item_title));

        // Edit from Upcoming's row, mark paid on the editor: leaves Upcoming, shows in PaidBills.
        AddEvent edit = openRow(home, list(home, 0), 0);
        // Commas become dots so the check holds if the editor shows the amount with a locale
        // decimal comma.
        assertEquals("12.5", ((EditText) edit.findViewById(R.id.amount)).getText().toString().replace(',', '.'));
        assertEquals("Power", ((EditText) edit.findViewById(R.id.category_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.event_title)).setText("Phone bill");
        ((Spinner) edit.findViewById(R.id.task_status)).setSelection(1);
        // Pending main-looper work runs first, so the spinner's selection handling has updated the
        // done row before the check.
        TestBills.idle();
        assertTrue(edit.findViewById(R.id.event_done_row).isShown());
        save(edit);
        assertEquals(List.of("Water"), titles(list(home, 0), R.id.item_title));
        assertEquals(List.of("Gas", "Phone bill"), titles(list(home, 7), R.id.item_title));

        // Delete from PaidBills' row: gone from both lists.
        AddEvent delete = openRow(home, list(home, 7), 1);
        delete.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        // Delete closes the editor without a save.
        assertTrue(delete.isFinishing());
        assertEquals(List.of("Water"), titles(list(home, 0), R.id.item_title));
        assertEquals(List.of("Gas"), titles(list(home, 7), R.id.item_title));
    }

    @Test
    public void emptyTitleIsRefused() {
        // An amount is passed so that the blank title is the only thing wrong with the bill.
        AddEvent add = TestBills.start(AddEvent.class, new Intent().putExtra(Event.AMOUNT, "5"));
        ((EditText) add.findViewById(R.id.event_title)).setText("  ");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals(add.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // A null title for bill id 1 shows that nothing was saved.
        assertNull(TestBills.billValue(1, Event.TITLE));
    }

    private static Object content(Home home) {
        // The fragment in content_frame is the current screen, and its own options handler
        // receives the add menu item.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a drawer row and returns the shown screen's list. */
    private static ListView list(Home home, int drawerRow) {
        return TestBills.tapDrawer(home, drawerRow).getView().findViewById(R.id.list);
    }

    /** Taps a row and picks edit in the context menu it raises. */
    private static AddEvent openRow(Home home, ListView list, int row) {
        shadowOf(list).performItemClick(row);
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The item is matched by its label, so the order of the menu does not matter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(home.getString(R.string.menu_title_edit))) {
                shadowOf(menu).performItemClick(i);
            }
        }
        return (AddEvent) TestBills.next(home);
    }

    private static void save(Activity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // A save that validation refuses leaves the editor open and fails here.
        assertTrue(editor.isFinishing());
    }

    private static List<String> titles(ListView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(titleId)).getText().toString());
        }
        return titles;
    }
}
