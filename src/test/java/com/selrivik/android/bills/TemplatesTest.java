/*
 * Template tests. The list screen at drawer row 5 adds templates through its add menu, rejects an
 * empty amount, edits through a row's context menu and deletes the same way. Results are read back
 * from the provider. The bill editor's templates menu starts DialogActivity for a result, and the
 * test returns that result by hand to check that the bill's title, amount and category are filled
 * in. It uses menu, resume and contextMenuItem, the helpers shared with RecurringTest.
 */
package com.selrivik.android.bills;

import static com.selrivik.android.bills.RecurringTest.contextMenuItem;
import static com.selrivik.android.bills.RecurringTest.menu;
import static com.selrivik.android.bills.RecurringTest.resume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.add.AddTemplate;
import com.selrivik.android.bills.db.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Test
    public void templatesAreAddedEditedAndDeletedFromTheirList() {
        Home home = TestBills.drawer(5);
        // An empty amount gives the enter_amount toast and leaves the editor open, so the same
        // editor is filled again with 45.5 and saved.
        AddTemplate add = fill((AddTemplate) menu(home, R.id.add), "Water", "");
        assertEquals(add.getString(R.string.enter_amount), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        fill(add, "Water", "45.5");
        fill((AddTemplate) menu(home, R.id.add), "Internet", "30");
        // templates() orders by title, so Internet comes before Water whatever the insert order.
        assertEquals("Internet 30, Water 45.5", templates());

        assertEquals(2, resume(home).getAdapter().getCount());
        // List row 1 is Water, which the 45.5 loaded into the editor confirms.
        contextMenuItem(resume(home), 1, R.string.menu_title_edit);
        AddTemplate edit = (AddTemplate) TestBills.next(home);
        assertEquals("45.5", ((EditText) edit.findViewById(R.id.amount)).getText().toString());
        fill(edit, "Water", "50");
        assertEquals("Internet 30, Water 50", templates());

        // Row 0 is Internet. templates() drops rows flagged IS_DELETED, so this check holds
        // whether delete removes the row or flags it.
        contextMenuItem(resume(home), 0, R.string.menu_title_delete);
        assertEquals("Water 50", templates());
        assertEquals(1, resume(home).getAdapter().getCount());
    }

    @Test
    public void templatePickedInTheBillEditorFillsTheBill() {
        // Two templates in two categories; in the picker, row 1 is the one in Water.
        long water = TestBills.addCategory("Water");
        template("Insurance", "80", TestBills.addCategory("Car"));
        template("Water bill", "45.5", water);
        AddEvent bill = (AddEvent) menu(TestBills.drawer(0), R.id.add_bill);

        bill.onOptionsItemSelected(new RoboMenuItem(R.id.menu_templates));
        // The editor only records a start-for-result request. The test builds the picker from that
        // intent, clicks a row, then passes the picker's result code and intent back into the
        // editor through receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(bill).getNextStartedActivityForResult();
        DialogActivity picker = TestBills.start(DialogActivity.class, request.intent);
        ListView list = picker.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        shadowOf(bill).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("Water bill", ((EditText) bill.findViewById(R.id.event_title)).getText().toString());
        assertEquals("45.5", ((EditText) bill.findViewById(R.id.amount)).getText().toString());
        // The category field shows the name of the template's category id, not an id.
        assertEquals("Water", ((EditText) bill.findViewById(R.id.category_name)).getText().toString());
    }

    /** Fills the editor's title and amount and taps save. */
    private static AddTemplate fill(AddTemplate editor, String title, String amount) {
        ((EditText) editor.findViewById(R.id.event_title)).setText(title);
        ((EditText) editor.findViewById(R.id.amount)).setText(amount);
        // Save goes through the options menu, the same path a tap on the save action takes.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // The editor is returned so that the caller can check the toast or refill the same editor.
        return editor;
    }

    /**
     * The row is written straight through the provider, as TestBills seeds bills and categories.
     */
    private static void template(String title, String amount, long categoryId) {
        ContentValues values = new ContentValues();
        values.put(Template.TITLE, title);
        values.put(Template.AMOUNT, amount);
        values.put(Template.CATERGORY_ID, categoryId);
        values.put(Template.EVENT_DATE, 0L);
        TestBills.context().getContentResolver().insert(Template.CONTENT_URI, values);
    }

    /** Live templates as "title amount", by title. */
    private static String templates() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = TestBills.context().getContentResolver().query(Template.CONTENT_URI,
                new String[] {Template.TITLE, Template.AMOUNT},
                Template.IS_DELETED + " IS NULL OR " + Template.IS_DELETED + " != 1", null, Template.TITLE)) {
            while (c.moveToNext()) {
                // The separator goes in only once a row is already present, so there is no leading
                // ", ".
                rows.append(rows.length() > 0 ? ", " : "").append(c.getString(0) + " " + c.getString(1));
            }
        }
        return rows.toString();
    }
}
