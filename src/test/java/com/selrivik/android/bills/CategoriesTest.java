/*
 * Exercises the category screen, drawer entry 6. It adds a category with a colour from the
 * ColorPicker dialog, rejects a duplicate name, renames and deletes through the context menu, and
 * refuses to delete the last category. The menu, resume and contextMenuItem helpers from
 * RecurringTest open screens and menus. save fills the name and saves, while value and categories
 * read the provider straight back.
 */
package com.selrivik.android.bills;

import static com.selrivik.android.bills.RecurringTest.contextMenuItem;
import static com.selrivik.android.bills.RecurringTest.menu;
import static com.selrivik.android.bills.RecurringTest.resume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.selrivik.android.bills.add.AddCategory;
import com.selrivik.android.bills.db.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The category picker (DialogActivity) is taken in PreferencesTest, for the default category. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Test
    public void categoriesAreAddedWithAColourRenamedAndDeletedButNeverTheLastOne() {
        TestBills.addCategory("Rent");
        Home home = TestBills.drawer(6);
        AddCategory add = (AddCategory) menu(home, R.id.add);
        add.findViewById(R.id.category_color).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorPicker) chooser.findViewById(R.id.picker)).setColor(Color.RED);
        // Confirming the chooser copies its colour to the swatch, which is read back as the
        // swatch's ColorDrawable.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBills.idle();
        assertEquals(Color.RED, ((ColorDrawable) add.findViewById(R.id.category_color).getBackground()).getColor());
        save(add, "Food");

        // "rent" against the existing "Rent" still counts as a duplicate: a toast shows and the
        // editor stays open.
        AddCategory duplicate = save((AddCategory) menu(home, R.id.add), "rent");
        assertEquals(duplicate.getString(R.string.alert_duplicate_name_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(duplicate.isFinishing());
        // Rent was added without a colour, so only Food shows one.
        assertEquals("Food " + Color.RED + ", Rent", categories());

        // A rename keeps the category's creation date.
        ContentValues created = new ContentValues();
        // The creation date is set to 1 directly so the rename can be seen keeping it.
        created.put(Category.CREATED_DATE, 1L);
        TestBills.context().getContentResolver().update(
                ContentUris.withAppendedId(Category.CONTENT_URI, value("Food", Category._ID)), created, null, null);
        assertEquals(2, resume(home).getAdapter().getCount());
        // Row 0 is Food, which the rename turns into Groceries while its colour stays.
        contextMenuItem(resume(home), 0, R.string.menu_title_edit);
        save((AddCategory) TestBills.next(home), "Groceries");
        assertEquals("Groceries " + Color.RED + ", Rent", categories());
        assertEquals(1L, value("Groceries", Category.CREATED_DATE));

        // Rent, at row 1, is deleted first. Groceries is then the last live category, so its
        // delete is refused with a toast and it stays.
        contextMenuItem(resume(home), 1, R.string.menu_title_delete);
        contextMenuItem(resume(home), 0, R.string.menu_title_delete);
        assertEquals(home.getString(R.string.delete_error_only_one_category), ShadowToast.getTextOfLatestToast());
        assertEquals("Groceries " + Color.RED, categories());
    }

    private static AddCategory save(AddCategory editor, String name) {
        ((EditText) editor.findViewById(R.id.category_name)).setText(name);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        return editor;
    }

    /** One number column of the category with this name. */
    private static long value(String name, String column) {
        try (Cursor c = TestBills.context().getContentResolver().query(Category.CONTENT_URI, new String[] {column},
                Category.CATERGORY_NAME + " = ?", new String[] {name}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Live categories by name, each with the colour picked in the app (seeded ones have none). */
    private static String categories() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = TestBills.context().getContentResolver().query(Category.CONTENT_URI,
                new String[] {Category.CATERGORY_NAME, Category.COLOR},
                Category.IS_DELETED + " IS NULL OR " + Category.IS_DELETED + " != 1", null, Category.CATERGORY_NAME)) {
            while (c.moveToNext()) {
                // A colour of 0 is left out, which is why Rent appears without a number.
                rows.append(rows.length() > 0 ? ", " : "").append(c.getString(0))
                        .append(c.getInt(1) != 0 ? " " + c.getInt(1) : "");
            }
        }
        return rows.toString();
    }
}
