/*
 * Draws category rows for a list, with the name as title, its first letter on a coloured badge and
 * the description in the theme's sub-text colour; the amount area of the shared row layout is
 * hidden. getView reads each row straight from a cursor field that changeCursor keeps pointing at
 * the adapter's current cursor.
 */
package com.selrivik.android.bills.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.Category;

public class SimpleCursorAdapterCategoryList extends SimpleCursorAdapter {
    private Context context;
    /**
     * Kept in step with the adapter's cursor by changeCursor, because getView reads rows from this
     * field.
     */
    private Cursor cursor;

    public SimpleCursorAdapterCategoryList(Context context, int layout, Cursor c, String[] from,
                                           int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused, and the layout is inflated only when the list passes
        // none.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.item_title);
        TextView priority = (TextView) convertView.findViewById(R.id.priority_color);
        TextView des = (TextView) convertView.findViewById(R.id.description);
        RelativeLayout amount_data = (RelativeLayout) convertView.findViewById(R.id.amount_data);
        amount_data.setVisibility(View.GONE);

        // The shared cursor is moved to the requested row before any column is read.
        cursor.moveToPosition(position);
        String catergory_name = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
        title.setText(catergory_name);

        int category_color = cursor.getInt(cursor.getColumnIndex(Category.COLOR));
        // A stored colour of 0 falls back to Utils.DEFAULT_CATEGORY_COLOR.
        if (category_color != 0) {
            priority.setBackgroundColor(category_color);
        } else {
            priority.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);
        }
        // The badge shows the name's first character, for example "R" for "Rent", at 22dip; an
        // empty name leaves the badge blank.
        if (catergory_name.length() > 0) {
            priority.setText(catergory_name.charAt(0) + "");
            priority.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        } else {
            priority.setText("");
        }

        des.setText(cursor.getString(cursor.getColumnIndex(Category.CATERGORY_DESCRIPTION)));
        des.setTextColor(Preferences.getThemeSubTextColor(context));
        convertView.setBackgroundResource(R.drawable.list_selector);
        // The category name is kept as the view's tag, so code holding the row view can read the
        // name from it.
        convertView.setTag(catergory_name);
        return convertView;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The superclass swaps in the new cursor and closes the old one; the field is then updated
        // so getView stops reading from the closed cursor.
        super.changeCursor(cursor);
        this.cursor = cursor;
    }

}
