/*
 * Drives two quick-entry paths end to end under Robolectric and checks what reaches the Event
 * content provider. The first test places the quick-add widget, sends its button's PendingIntent,
 * and opens QuickAddEvent with the intent that produced. It walks that screen through refused and
 * accepted saves, then saves a second bill through a directly started QuickAddEvent and reads both
 * rows back. The second test opens SplitBill from Home's menu, checks the split dialog's
 * arithmetic, and follows the dialog's yes button into AddEvent with the share prefilled.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.add.QuickAddEvent;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.widgets.WidgetProviderQuickAdd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickAddSplitTest {

    @Test
    public void quickAddFromTheWidgetAndDirectlySavesUnpaidBills() throws Exception {
        TestBills.addCategory("Home");
        // Placing the widget binds its button to QuickAddEvent (the shadow widget host does not
        // apply updates by ComponentName, so the button's PendingIntent is looked up and sent).
        shadowOf(AppWidgetManager.getInstance(TestBills.context()))
                .createWidget(WidgetProviderQuickAdd.class, R.layout.widget_quick_add);
        // With FLAG_NO_CREATE this returns null unless an equal activity intent with request code
        // 0 is already registered, so if placing the widget did not bind the button, the test
        // fails at send().
        PendingIntent button = PendingIntent.getActivity(TestBills.context(), 0,
                new Intent(TestBills.context(), QuickAddEvent.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        button.send();
        // The shadow application only records the started intent and does not launch it; the
        // recorded intent is then used to start the screen, so it sees exactly what the widget
        // sent.
        Intent fromWidget = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuickAddEvent.class.getName(), fromWidget.getComponent().getClassName());

        // Without a name nothing is saved; a negative amount is refused too.
        QuickAddEvent quick = TestBills.start(QuickAddEvent.class, fromWidget);
        ((EditText) quick.findViewById(R.id.amount)).setText("250");
        quick.findViewById(R.id.save).performClick();
        // Amount 250 with an empty title: the name check answers with a toast and nothing is
        // written.
        assertEquals(quick.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        ((EditText) quick.findViewById(R.id.event_title)).setText("Salary");
        ((EditText) quick.findViewById(R.id.amount)).setText("-250");
        quick.findViewById(R.id.save).performClick();
        // The title is now set but the amount is -250: the save is refused with invalid_amount,
        // and the screen stays open so the same instance takes the valid save.
        assertEquals(quick.getString(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
        assertFalse(quick.isFinishing());
        ((EditText) quick.findViewById(R.id.amount)).setText("250");
        ((Spinner) quick.findViewById(R.id.type)).setSelection(1);
        // Valid values, with the type spinner moved to position 1; the row read back below shows
        // type 2 for this save.
        quick.findViewById(R.id.save).performClick();
        assertTrue(quick.isFinishing());

        // Started without widget extras, and the type spinner is left untouched, so this bill
        // keeps type 1 as read back below.
        QuickAddEvent direct = TestBills.start(QuickAddEvent.class, new Intent(TestBills.context(), QuickAddEvent.class));
        ((EditText) direct.findViewById(R.id.event_title)).setText("Gas");
        ((EditText) direct.findViewById(R.id.amount)).setText("12.5");
        // Saving from the menu closes the screen as the save button does.
        direct.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(direct.isFinishing());

        try (Cursor c = direct.getContentResolver().query(Event.CONTENT_URI,
                new String[] {Event.TITLE, Event.AMOUNT, Event.TYPE, Event.STATUS}, null, null, Event.TITLE)) {
            // Exactly two rows proves neither refused attempt wrote anything; sorting by title
            // puts "Gas" before "Salary".
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // Title, amount, type and status are joined with spaces; both rows carry status 2
            // whichever screen saved them.
            assertEquals("Gas 12.5 1 2", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3));
            c.moveToNext();
            assertEquals("Salary 250 2 2", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3));
        }
    }

    @Test
    public void splitWithTipBetweenPersonsThenAddsTheShareAsABill() {
        TestBills.addBill("Rent", "100", 2, Utils.TASK_STATE_UNPAID, 1, TestBills.addCategory("Home"));
        Home home = TestBills.start(Home.class, new Intent(TestBills.context(), Home.class));
        home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_split_bill));
        // Home's content fragment handles menu_split_bill by starting SplitBill, which is the
        // activity home started next.
        SplitBill split = (SplitBill) TestBills.next(home);

        // Amounts with a decimal part, as the calculator hands them back, are split too.
        ((EditText) split.findViewById(R.id.amount)).setText("12.5");
        ((EditText) split.findViewById(R.id.tip_rate)).setText("20");
        ((EditText) split.findViewById(R.id.extra_amount)).setText("2.5");
        split.findViewById(R.id.calculate).performClick();
        Dialog decimals = ShadowDialog.getLatestDialog();
        String shown = ((TextView) decimals.findViewById(R.id.tvmessagedialogtext)).getText().toString();
        // Worked: a 20% tip on 12.5 is 2.5, and adding 2.5 extra makes 17.5; with the persons
        // field empty, the last line, the share, equals that total.
        assertTrue(shown, shown.contains(": 2.5\n") && shown.contains(": 17.5\n") && shown.endsWith(": 17.5"));
        // The no button closes the dialog without starting the bill editor, so SplitBill stays
        // open for the next round.
        decimals.findViewById(R.id.bmessageDialogNo).performClick();

        ((EditText) split.findViewById(R.id.amount)).setText("90");
        ((EditText) split.findViewById(R.id.tip_rate)).setText("20");
        ((EditText) split.findViewById(R.id.extra_amount)).setText("6");
        // A person count that is not a number is reported and no result is shown.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) split.findViewById(R.id.persons)).setText("two");
        split.findViewById(R.id.calculate).performClick();
        assertEquals(split.getString(R.string.invalid_persons), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the one from before, which proves no result dialog was built
        // for the bad person count.
        assertSame(before, ShadowDialog.getLatestDialog());

        ((EditText) split.findViewById(R.id.persons)).setText("3");
        split.findViewById(R.id.calculate).performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        String message = ((TextView) result.findViewById(R.id.tvmessagedialogtext)).getText().toString();
        assertTrue(message, message.contains(": 18.0\n") && message.contains(": 114.0\n") && message.endsWith(": 38.0"));

        result.findViewById(R.id.bmessageDialogYes).performClick();
        assertTrue(split.isFinishing());
        // Yes closes SplitBill and starts AddEvent with the share prefilled as "38", without the
        // ".0" that the dialog shows.
        AddEvent editor = (AddEvent) TestBills.next(split);
        assertEquals("38", ((EditText) editor.findViewById(R.id.amount)).getText().toString());
        ((EditText) editor.findViewById(R.id.event_title)).setText("Dinner");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        try (Cursor c = editor.getContentResolver().query(Event.CONTENT_URI, new String[] {Event.AMOUNT},
                Event.TITLE + " = ?", new String[] {"Dinner"}, null)) {
            assertTrue(c.moveToFirst());
            // The saved amount is read as a double and compared with a small tolerance.
            assertEquals(38.0, c.getDouble(0), 0.001);
        }
    }
}
