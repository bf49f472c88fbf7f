/*
 * Lets the user create or edit one category (name, description and color) through a content
 * provider. onCreate picks the mode: when an "_id" extra matches a row that is not marked deleted,
 * it fills the form and sets is_update, Id and lastModifiedDate; otherwise the form starts empty
 * with the default color. The save menu item then calls updateCategory or saveCategory. Both check
 * that the name is not blank and not a duplicate before writing and closing the screen. The color
 * dialog, the save paths and the menu all read the shared categoryColor, Id and is_update fields,
 * so onCreate must set them before the user acts.
 */
package com.selrivik.android.bills.add;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.CategoryList;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.ViewBills;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

public class AddCategory extends AppCompatActivity {

    Button save, cancel;
    TextView title, categoryTextView;
    EditText categoryName, categoryDescription;
    TextView categoryColorView, colorTextView;
    AlertDialog.Builder builder;
    Context context;
    /**
     * Becomes true only when the "_id" extra matches a live row. It decides between insert and
     * update on save, and which menu items are shown.
     */
    boolean is_update = false;
    private Resources resources;
    /**
     * Row id of the edited category. It stays 0 when creating.
     */
    long Id = 0;
    /**
     * Current swatch color as an ARGB int. The loaded row and the color dialog overwrite it, and
     * both save paths store it.
     */
    int categoryColor = Utils.DEFAULT_CATEGORY_COLOR;
    /**
     * Raw modified_date text from the loaded row, shown as it is in the modified-date dialog. It
     * stays null for a new category.
     */
    String lastModifiedDate = null;
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        int themeId = Preferences.getTheme(getBaseContext());
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_category);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        setTitle(R.string.categories);

        context = AddCategory.this;

        Intent intent = getIntent();
        // Without a data Uri, the queries and the row Uris used for update and delete fall back to
        // the category content Uri.
        if (intent.getData() == null) {
            intent.setData(Category.CONTENT_URI);
        }

        resources = getResources();

        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));

        save = (Button) findViewById(R.id.save);
        cancel = (Button) findViewById(R.id.cancel);
        resources = getResources();

        categoryName = (EditText) findViewById(R.id.category_name);
        categoryDescription = (EditText) findViewById(R.id.category_description);
        categoryColorView = (TextView) findViewById(R.id.category_color);

        categoryTextView = (TextView) findViewById(R.id.nameTextView);

        if (intent.hasExtra("_id")) {
            String id = getIntent().getStringExtra("_id");

            String[] projection = new String[]{
                    "_id",
                    Category.CATERGORY_NAME,
                    Category.CATERGORY_TYPE,
                    Category.CATERGORY_DESCRIPTION,
                    Category.COLOR,
                    "modified_date"
            };

            // Keeps rows whose deleted flag is null or anything other than Utils.IS_DELETED, so a
            // soft-deleted category is never opened for editing.
            String clause = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND _id = ?";

            String sortOrder = Category.DEFAULT_SORT_ORDER;
            Cursor cursor = context.getContentResolver().query(
                    getIntent().getData(), // The content Uri
                    projection, // The columns to return for each row
                    clause, // Selection criteria
                    new String[]{String.valueOf(id)}, // Selection arguments
                    sortOrder
            );
            // The activity takes over the cursor and closes it along with its own lifecycle.
            startManagingCursor(cursor);

            // If no live row matches, the screen stays in create mode even though an id was given.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                is_update = true;

                categoryName.setText(cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME)));
                categoryDescription.setText(cursor.getString(cursor.getColumnIndex(Category.CATERGORY_DESCRIPTION)));

                int color = cursor.getInt(cursor.getColumnIndex(Category.COLOR));
                // A stored 0 is read as unset, so Utils.DEFAULT_CATEGORY_COLOR is kept.
                if (color != 0) categoryColor = color;

                Id = cursor.getLong(cursor.getColumnIndex("_id"));
                lastModifiedDate = cursor.getString(cursor.getColumnIndex("modified_date"));
            }
        }

        categoryColorView.setBackgroundColor(categoryColor);

        categoryColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryColorDialog();
            }
        });
    }

    public void showCategoryColorDialog() {
        // The chooser starts from the current color. Only its OK button copies the choice back
        // into categoryColor and the swatch, so Cancel leaves both unchanged.
        final HoloColorChooser colorChooser = new HoloColorChooser(AddCategory.this, categoryColor, getString(R.string.select_color));
        colorChooser.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                categoryColor = colorChooser.getColor();
                categoryColorView.setBackgroundColor(categoryColor);
            }
        });
        colorChooser.setButton3(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        colorChooser.show();
    }

    public void saveCategory() {
        // The name is trimmed, so a name made only of spaces is rejected before any query runs.
        String name = categoryName.getText().toString().trim();

        if (name.length() == 0) {
            Toast t = Toast.makeText(getBaseContext(), R.string.category_name_empty, Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        // LIKE wildcards are escaped only for the duplicate check; the stored name stays as typed
        String escapedName = name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");

        // Backslashes are doubled first so that the escapes added for % and _ are not doubled
        // again. For example, "50%_off" becomes "50\%\_off" and matches only that literal name,
        // not names like "50 off" or "50xyoff".
        String clause = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Category.CATERGORY_NAME + " LIKE ? ESCAPE '\\'";

        String sortOrder = Category.DEFAULT_SORT_ORDER;
        Cursor cursor = context.getContentResolver().query(
                getIntent().getData(), // The content Uri
                new String[]{"_id"}, // The columns to return for each row
                clause, // Selection criteria
                new String[]{escapedName},
                sortOrder
        );
        startManagingCursor(cursor);

        // Any live category with the same name blocks the insert. Nothing is written and the form
        // stays open.
        if (cursor.getCount() > 0) {
            Toast t = Toast.makeText(getBaseContext(), R.string.alert_duplicate_name_msg, Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        DateSerializer dateSerializer = new DateSerializer();
        final ContentValues values = new ContentValues();

        values.put(Category.CATERGORY_NAME, name);
        values.put(Category.CATERGORY_DESCRIPTION, categoryDescription.getText().toString());
        values.put(Category.COLOR, categoryColor);
        // This path writes only a created date and no MODIFIED_DATE. The serialized form is used
        // here, while updateCategory stores the string form.
        values.put(Category.CREATED_DATE, dateSerializer.getSerializedDate());

        // Inserts into the fixed category Uri rather than the intent's data Uri.
        getContentResolver().insert(Category.CONTENT_URI, values);

        finish();
    }

    public void updateCategory() {
        String name = categoryName.getText().toString().trim();

        if (name.length() == 0) {
            Toast t = Toast.makeText(getBaseContext(), getString(R.string.category_name_empty), Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        // LIKE wildcards are escaped only for the duplicate check; the stored name stays as typed
        String escapedName = name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");

        // Same filter as saveCategory plus _id != Id, so keeping the category's own name is not
        // treated as a duplicate. For example, saving row 5 named "Rent" as "Rent" again only
        // finds other rows.
        String clause = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Category.CATERGORY_NAME + " LIKE ? ESCAPE '\\' AND _id != " + Id;

        String sortOrder = Category.DEFAULT_SORT_ORDER;
        Cursor cursor = context.getContentResolver().query(
                getIntent().getData(), // The content Uri
                new String[]{"_id"}, // The columns to return for each row
                clause, // Selection criteria
                new String[]{escapedName},
                sortOrder
        );
        startManagingCursor(cursor);

        if (cursor.getCount() > 0) {
            Toast t = Toast.makeText(getBaseContext(), getString(R.string.alert_duplicate_name_msg), Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        DateSerializer dateSerializer = new DateSerializer();
        final ContentValues values = new ContentValues();

        values.put(Category.CATERGORY_NAME, name);
        values.put(Category.CATERGORY_DESCRIPTION, categoryDescription.getText().toString());
        values.put(Category.COLOR, categoryColor);
        values.put(Category.MODIFIED_DATE, dateSerializer.getStringDate());

        // Appending Id to the data Uri targets only this row, so no selection is passed.
        Uri newUri = ContentUris.withAppendedId(getIntent().getData(), Id);
        getContentResolver().update(newUri, values, null, null);

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice when the menu is rebuilt.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.event_option_menu, menu);

        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddEvent.class), null, intent, 0, null);

        // In create mode the overflow and modified-date items are hidden. In edit mode, modified
        // date, overflow and bills are shown.
        if (!is_update) {
            MenuItem item = menu.findItem(R.id.menu_overflow);
            item.setEnabled(false);
            item.setVisible(false);

            item = menu.findItem(R.id.menu_modified_date);
            item.setEnabled(false);
            item.setVisible(false);
        } else {
            MenuItem item = menu.findItem(R.id.menu_modified_date);
            item.setEnabled(true);
            item.setVisible(true);

            item = menu.findItem(R.id.menu_overflow);
            item.setVisible(true);

            item = menu.findItem(R.id.menu_bills);
            item.setVisible(true);
        }

        // Sharing is hidden in both modes.
        MenuItem item = menu.findItem(R.id.menu_share);
        item.setEnabled(false);
        item.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built up front for the delete case. In create mode it ends in id 0.
        Uri newUri = ContentUris.withAppendedId(getIntent().getData(), Id);

        switch (item.getItemId()) {

            case R.id.menu_save:
                // Both save paths finish the activity only on success. When a check fails they
                // return early and the form stays open.
                if (is_update) updateCategory();
                else saveCategory();
                return true;

            case R.id.menu_modified_date:
                final AlertDialog alertDialog = new AlertDialog.Builder(AddCategory.this).create();
                alertDialog.setTitle(R.string.LetzteAenderungen);

                // A null or blank date shows the not-modified text instead.
                if (lastModifiedDate != null && lastModifiedDate.trim().length() != 0)
                    alertDialog.setMessage(lastModifiedDate);
                else alertDialog.setMessage(getString(R.string.not_modified));

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // getButton only returns the button once the dialog is showing, so the text color
                // is set in the show listener. Any failure is ignored and the default color stays.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
                        } catch (Exception e) {
                        }
                    }
                });

                alertDialog.show();
                return true;

            case R.id.menu_bills:
                Intent intent = new Intent(getBaseContext(), ViewBills.class);
                // The id is sent as a String extra, built by appending it to an empty string.
                intent.putExtra(Event.CATERGORY_ID, Id + "");
                startActivity(intent);
                return true;

            case R.id.menu_delete:

                // This counts every live category, not just this one.
                String clause = " ( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
                String sortOrder = Category.DEFAULT_SORT_ORDER;
                Cursor cursor = context.getContentResolver().query(
                        getIntent().getData(), // The content Uri
                        CategoryList.PROJECTION, // The columns to return for each row
                        clause, // Selection criteria
                        null,
                        sortOrder
                );
                startManagingCursor(cursor);

                // The last remaining category cannot be deleted
                if (cursor.getCount() == 1) {
                    // A count of exactly 1 blocks the delete. Any other count lets it go on.
                    Toast t = Toast.makeText(getBaseContext(), R.string.delete_error_only_one_category, Toast.LENGTH_SHORT);
                    t.show();
                    return true;
                }

                // Deletes by the row Uri. Whether the row is removed or only flagged is up to the
                // provider.
                getContentResolver().delete(newUri, null, null);
                finish();
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
