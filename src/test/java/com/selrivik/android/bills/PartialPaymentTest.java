/*
 * Robolectric tests of partial payments. The bill editor's partial-payment button starts
 * PartialPaymentList for one bill. Its add menu starts AddPartialPayment forms, and tapping a row
 * opens an edit/delete menu. Once the editor gets its result back, the bill row holds the paid
 * total and a partial-payment flag, and Home's list shows the bill's amount minus that total. The
 * helpers open and save forms, read one TextView per laid-out row, and pick entries from a row's
 * menu.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.add.AddPartialPayment;
import com.selrivik.android.bills.db.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PartialPaymentTest {

    @Test
    public void paymentsAreAddedEditedDeletedAndTheBillKeepsWhatRemains() {
        long cat = TestBills.addCategory("Home");
        long rent = TestBills.addBill("Rent", "100", 2, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.addBill("Water", "40", 3, Utils.TASK_STATE_UNPAID, 1, cat);

        // The bill id is passed as a string extra under "_id".
        AddEvent editor = TestBills.start(AddEvent.class,
                new Intent(TestBills.context(), AddEvent.class).putExtra("_id", "" + rent));
        editor.findViewById(R.id.partial_payment).performClick();
        // Robolectric records the started intent without launching it. It is started here by hand
        // and kept in toList so the editor's request can be answered later.
        Intent toList = shadowOf(editor).getNextStartedActivity();
        PartialPaymentList list = TestBills.start(PartialPaymentList.class, new Intent(toList));
        assertEquals("Rent", list.getTitle().toString());

        // A mistyped amount is refused and the form stays open.
        AddPartialPayment form = openAdd(list);
        ((EditText) form.findViewById(R.id.amount)).setText("3o");
        // Saving goes through the options menu, as the toolbar's save item would.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals(list.getString(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
        // The rejected form must still be open for the valid amount typed next.
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.description)).setText("cash");
        save(form, "30");
        save(openAdd(list), "25");

        ListView rows = list.findViewById(R.id.list);
        // Lets the list reload after the forms finish.
        TestBills.idle();
        assertEquals(2, rows.getAdapter().getCount());

        // Edit the 30 payment through its row's menu: the form shows it and saves the change.
        rowAction(rows, column(rows, R.id.amount).indexOf("$ 30.00"), 0);
        AddPartialPayment edit = (AddPartialPayment) TestBills.next(list);
        // The form shows the plain stored number, without currency formatting.
        assertEquals("30", ((EditText) edit.findViewById(R.id.amount)).getText().toString());
        assertEquals("cash", ((EditText) edit.findViewById(R.id.description)).getText().toString());
        save(edit, "35");
        // Delete the 25 payment through its row's menu.
        rowAction(rows, column(rows, R.id.amount).indexOf("$ 25.00"), 1);
        assertEquals(1, rows.getAdapter().getCount());

        // Back in the editor the bill keeps the sum of its payments.
        shadowOf(editor).receiveResult(toList, Activity.RESULT_CANCELED, null);
        // The amount is read back as a double, hence the tolerance.
        assertEquals(35.0, Double.parseDouble(TestBills.billValue(rent, Event.PAID_AMOUNT)), 0.001);
        assertEquals("" + Utils.HAS_PARTIAL_PAYMENTS_YES, TestBills.billValue(rent, Event.HAS_PARTIAL_PAYMENT));

        // The bill list shows what remains of Rent, and all of Water.
        Home home = TestBills.start(Home.class, new Intent(TestBills.context(), Home.class));
        ListView bills = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
        List<String> titles = column(bills, R.id.item_title);
        // Rent shows 100 minus 35 paid, which is $ 65.00. Water has no payments, so it shows its
        // full 40.
        assertEquals("$ 65.00", column(bills, R.id.amount).get(titles.indexOf("Rent")));
        assertEquals("$ 40.00", column(bills, R.id.amount).get(titles.indexOf("Water")));
    }

    @Test
    public void paymentsOverTheAmountByARoundingRemainderShowNoBogusOverpayment() {
        long cat = TestBills.addCategory("Home");
        long rent = TestBills.addBill("Rent", "0.3", 2, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.payPartly(rent, "0.1");
        TestBills.payPartly(rent, "0.2"); // 0.1 + 0.2 is 0.30000000000000004
        Home home = TestBills.start(Home.class, new Intent(TestBills.context(), Home.class));
        ListView bills = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
        // Rent is the only bill. Its 4e-17 excess shows as +$ 0.00, not as a non-zero overpayment.
        assertEquals("+$ 0.00", column(bills, R.id.amount).get(0));
    }

    private static AddPartialPayment openAdd(PartialPaymentList list) {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        // TestBills.next yields the activity that the add item started.
        return (AddPartialPayment) TestBills.next(list);
    }

    private static void save(AddPartialPayment form, String amount) {
        ((EditText) form.findViewById(R.id.amount)).setText(amount);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // A finishing form means the amount was accepted and saved.
        assertTrue(form.isFinishing());
    }

    /** The text of one view in each row of a list. */
    private static List<String> column(ListView rows, int viewId) {
        rows.measure(0, 0);
        // The list is measured and laid out so it creates child views. Only rows that fit in
        // 480x1600 become children, so a longer list would be cut off.
        rows.layout(0, 0, 480, 1600);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** Taps a row and picks an entry of the menu it opens: 0 edit, 1 delete. */
    private static void rowAction(ListView rows, int row, int entry) {
        shadowOf(rows).performItemClick(row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the entry from the dialog's list, then idles so the edit form starts or the delete
        // reloads the list.
        shadowOf(menu.getListView()).performItemClick(entry);
        TestBills.idle();
    }
}
