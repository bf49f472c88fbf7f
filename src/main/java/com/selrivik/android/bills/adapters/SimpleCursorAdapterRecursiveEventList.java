/*
 * Lists recurring bill templates in the shared list_item layout. Each row shows the title, the
 * amount coloured by payable or receivable type, the category's first letter on a coloured bar,
 * and a "category | Expense/Income" description. Category name and colour come from a per-row
 * content-provider query that skips soft-deleted categories, so a deleted category shows as "no
 * category". The theme colours are read once in the constructor. changeCursor keeps the cursor
 * field that getView reads in step with the base class.
 */
package com.selrivik.android.bills.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.bills.CategoryList;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.RecursiveEvent;

public class SimpleCursorAdapterRecursiveEventList extends SimpleCursorAdapter {

    private Context context;
    private Cursor cursor;
    /**
     * Placeholders only; the constructor replaces both with theme colours.
     */
    int payableColor = -1;
    int receivableColor = -1;
    Resources resources;

    public SimpleCursorAdapterRecursiveEventList(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
        this.resources = context.getResources();
        this.receivableColor = Preferences.getThemeReceivableTextColor(this.context);
        this.payableColor = Preferences.getThemePayableTextColor(this.context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item, parent, false);
        }
        TextView priorityView = (TextView) rowView
                .findViewById(R.id.priority_color);
        TextView listTitle = (TextView) rowView.findViewById(R.id.item_title);
        TextView description = (TextView) rowView
                .findViewById(R.id.description);
        TextView amount = (TextView) rowView.findViewById(R.id.amount);
        // All column reads below depend on the cursor sitting at this position.
        this.cursor.moveToPosition(position);

        // Title
        int colIndex = cursor.getColumnIndex(RecursiveEvent.TITLE);
        String eventTitle = cursor.getString(colIndex);
        listTitle.setText(eventTitle);

        // Amount
        int colIndexAmount = cursor.getColumnIndex(RecursiveEvent.AMOUNT);
        double eventAmount = cursor.getDouble(colIndexAmount);
        amount.setText(Preferences.getFormattedCurrency(context, "" + eventAmount));

        // category
        int colIndexCategoryId = cursor.getColumnIndex(RecursiveEvent.CATERGORY_ID);
        long categoryId = cursor.getLong(colIndexCategoryId);
        // The default colour stays in place when no category row matches. A stored colour of 0
        // also falls back to it further down.
        int priorityColor = Utils.DEFAULT_CATEGORY_COLOR;
        String categoryName = "";

        // A category counts as live when IS_DELETED is null or differs from Utils.IS_DELETED. Any
        // other category is excluded, so the row gets the "no category" name.
        String selection = " ( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND _id=" +categoryId;
        Cursor categoryCursor = context.getContentResolver().query(Category.CONTENT_URI,
                CategoryList.PROJECTION, selection, null, Category.DEFAULT_SORT_ORDER);
        if (categoryCursor.getCount() > 0) {
            categoryCursor.moveToFirst();

            int columnIndex = categoryCursor
                    .getColumnIndex(Category.CATERGORY_NAME);

            int priorityColorColIndex = categoryCursor
                    .getColumnIndex(Category.COLOR);
            categoryName = categoryCursor.getString(columnIndex);

            priorityColor = categoryCursor.getInt(priorityColorColIndex);
        } else {
            categoryName = context.getResources().getString(
                    R.string.entry_list_no_category);
        }
        // One category cursor is opened per bind, so it is closed here every time.
        if (categoryCursor != null) {
            categoryCursor.close();
        }

        // The bar shows the first character of the category name, including the "no category"
        // string. An empty name leaves the text unchanged.
        if (categoryName.length() > 0) {
            char firstChar = categoryName.charAt(0);
            priorityView.setText("" + firstChar);
            priorityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        }

        if (priorityColor != 0) {
            priorityView.setBackgroundColor(priorityColor);
        } else {
            priorityView.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);
        }

        // Type: 1 = expense, 2 = income
        String selectedType = "";
        int colIndexType = cursor.getColumnIndex(RecursiveEvent.TYPE);
        // Type 1 is expense and type 2 is income. Any other value leaves the type label empty, so
        // the description ends in " | ".
        int selType = cursor.getInt(colIndexType);


        if (selType == Utils.TYPE_PAYABLE) {
            selectedType = resources.getString(R.string.expense);
            amount.setTextColor(payableColor);
        } else if (selType == Utils.TYPE_RECEIVABLE) {
            selectedType = resources.getString(R.string.income);
            amount.setTextColor(receivableColor);
        }
        description.setText(categoryName + " | " + selectedType);
        description.setTextColor(Preferences.getThemeSubTextColor(this.context));

        rowView.setBackgroundResource(R.drawable.list_selector);
        // The row tag carries the title for code that reads rows back.
        rowView.setTag(eventTitle);
        return rowView;
    }

    /**
     * getView reads this.cursor, so it must follow the cursor the base class switches to.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        this.cursor = cursor;

    }


}
