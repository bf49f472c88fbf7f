/*
 * Checks the Calculator activity that amount fields start for a result, and the CurrencyList
 * screen reached from Preferences. useCalculator plays the system's part: it clicks a field and
 * starts the Calculator with the exact intent the caller asked for. It then presses keys by view
 * id and hands the result back only when the Calculator finished. The tests then read the field,
 * save through the options menu and query the content provider, or check the stored currency and
 * the dialogs shown.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.bills.add.AddPartialPayment;
import com.selrivik.android.bills.calc.Calculator;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.PartialPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The calculator behind amount fields (SplitBill, AddPartialPayment) and the currency list. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    @Test
    public void splitBillAmountsComeFromCalculatorAsWholeNumbers() {
        TestBills.addCategory("Rent");
        // Home opens with Upcoming in its content frame, and that fragment's split bill item
        // starts SplitBill.
        Home home = TestBills.start(Home.class, new Intent());
        Upcoming upcoming = (Upcoming) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_split_bill));
        SplitBill split = (SplitBill) TestBills.next(home);

        // 25 x 4 comes back as "100", which SplitBill reads with Long.parseLong.
        useCalculator(split, R.id.amount, R.id.digit_2, R.id.digit_5, R.id.multiply, R.id.digit_4, R.id.ok);
        useCalculator(split, R.id.extra_amount, R.id.digit_5, R.id.ok);
        assertEquals("100", ((EditText) split.findViewById(R.id.amount)).getText().toString());
        assertEquals("5", ((EditText) split.findViewById(R.id.extra_amount)).getText().toString());

        ((EditText) split.findViewById(R.id.tip_rate)).setText("15");
        ((EditText) split.findViewById(R.id.persons)).setText("2");
        split.findViewById(R.id.calculate).performClick();
        String result = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvmessagedialogtext)).getText().toString();
        assertTrue(result, result.contains(": 15.0") && result.contains(": 120.0") && result.contains(": 60.0"));
    }

    @Test
    public void partialPaymentAmountFromCalculatorIsSavedAndDivisionByZeroIsRejected() {
        long bill = TestBills.addBill("Water", "80", 3, Utils.TASK_STATE_UNPAID, Utils.TYPE_PAYABLE,
                TestBills.addCategory("Home"));
        // The bill's id goes in as a string extra, together with its title, as the list screen is
        // started here.
        Intent list = new Intent().putExtra(PartialPayment.EVENT_ID, "" + bill).putExtra(Event.TITLE, "Water");
        PartialPaymentList payments = TestBills.start(PartialPaymentList.class, list);
        payments.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        // The add item of the payment list starts AddPartialPayment, whose amount field uses the
        // calculator.
        AddPartialPayment add = (AddPartialPayment) TestBills.next(payments);

        // Operations run left to right and OK finishes the pending one: (12.5 + 7.5) x 2 = 40.
        useCalculator(add, R.id.amount, R.id.digit_1, R.id.digit_2, R.id.dot, R.id.digit_5, R.id.plus,
                R.id.digit_7, R.id.dot, R.id.digit_5, R.id.multiply, R.id.digit_2, R.id.ok);
        // The calculator starts from the field's amount (40 / 8 = 5); 5 / 0 is refused, the screen
        // clears, and leaving without OK keeps the field.
        Calculator calc = useCalculator(add, R.id.amount, R.id.divide, R.id.digit_8, R.id.equals);
        // The display shows 5 without a decimal part, the same whole-number form the field
        // receives.
        assertEquals("5", ((TextView) calc.findViewById(R.id.result)).getText().toString());
        calc.findViewById(R.id.divide).performClick();
        calc.findViewById(R.id.digit_0).performClick();
        calc.findViewById(R.id.equals).performClick();
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) calc.findViewById(R.id.result)).getText().toString());
        // The Calculator is still open after the refused division, so useCalculator delivered no
        // result and the field keeps the 40 from the first run.
        assertEquals("40", ((EditText) add.findViewById(R.id.amount)).getText().toString());

        // Saving through the menu stores exactly one PartialPayment row for this bill, holding the
        // amount as the text "40".
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        try (Cursor c = add.getContentResolver().query(PartialPayment.CONTENT_URI,
                new String[] {PartialPayment.AMOUNT}, PartialPayment.EVENT_ID + " = ?", new String[] {"" + bill}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("40", c.getString(0));
        }
    }

    @Test
    public void pickingCurrencyStoresItAndEmptyCustomSymbolKeepsIt() {
        Preferences prefs = TestBills.start(Preferences.class, new Intent());
        TestBills.clickPreference(prefs, R.string.preference_currency);
        // The currency item starts CurrencyList for a result, and the test starts that screen
        // itself from the same intent.
        IntentForResult started = shadowOf(prefs).getNextStartedActivityForResult();
        CurrencyList currencies = TestBills.start(CurrencyList.class, started.intent);
        ListView list = currencies.findViewById(R.id.event_list);
        String[] entries = currencies.getResources().getStringArray(R.array.currencies_list);
        // There is one row per entry of R.array.currencies_list, and each row's text1 shows the
        // currency symbol rather than the entry name.
        assertEquals(entries.length, list.getAdapter().getCount());
        assertEquals("Euro [EUR]", entries[1]);
        TextView euroRow = list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
        assertEquals("€", euroRow.getText().toString());

        // Picking a row stores its symbol as the currency, sets that result code and finishes the
        // screen.
        shadowOf(list).performItemClick(1);
        assertEquals("€", Preferences.getCurrencySymbol(TestBills.context()));
        assertEquals(1893, shadowOf(currencies).getResultCode());
        assertTrue(currencies.isFinishing());

        // The custom entry asks for a symbol; an empty one changes nothing.
        currencies = TestBills.start(CurrencyList.class, started.intent);
        list = currencies.findViewById(R.id.event_list);
        // The screen is started again from the same intent, and the last entry is the custom one.
        shadowOf(list).performItemClick(entries.length - 1);
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.passwordtext)).setText("");
        custom.findViewById(R.id.bmessageDialogYes).performClick();
        assertEquals("€", Preferences.getCurrencySymbol(TestBills.context()));
        assertFalse(custom.isShowing());
    }

    /**
     * Taps the caller's amount field, runs the calculator it starts with the given keys and hands
     * the calculator's result (if it finished) back to the caller, as the system does.
     */
    private static Calculator useCalculator(Activity caller, int field, int... keys) {
        caller.findViewById(field).performClick();
        // The click must start an activity for result. Taking its intent off the queue leaves only
        // later starts for the next call.
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(Calculator.class.getName(), started.intent.getComponent().getClassName());
        // Both amount fields used here send CALC_FROM_PAYMENT as 1; the default 0 would mean the
        // extra is missing.
        assertEquals(1, started.intent.getIntExtra(Utils.CALC_FROM_PAYMENT, 0));
        // The Calculator starts with the caller's own intent, so its extras, including the field's
        // current amount, reach it. That is why the second run starts from 40.
        Calculator calc = TestBills.start(Calculator.class, started.intent);
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
        // Only a finished Calculator, one closed with OK, has its result code and intent fed back
        // through the caller's onActivityResult. If it is still open, the field is left untouched.
        if (calc.isFinishing()) {
            shadowOf(caller).receiveResult(started.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        }
        // The Calculator is returned so the test can press more keys or read the display.
        return calc;
    }
}
