/*
 * Shows one row per partial payment using the shared list_item layout. The payment date is the
 * title, the amount is formatted as currency, and the description line shows only when it has
 * non-blank text. The colour bar from the layout is collapsed to zero size. changeCursor keeps the
 * adapter's own cursor field in step with the base class, because getView reads from that field.
 */
package com.selrivik.android.bills.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.PartialPayment;

public class SimpleCursorAdapterPartialPaymentList extends SimpleCursorAdapter {

    private Context context;
    private Cursor cursor;


    public SimpleCursorAdapterPartialPaymentList(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;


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
        TextView amount = (TextView) rowView.findViewById(R.id.amount);
        TextView description = (TextView) rowView
                .findViewById(R.id.description);

        // Zero width and height hide the category colour bar, which has no meaning for a payment.
        priorityView.getLayoutParams().width = 0;
        priorityView.getLayoutParams().height = 0;
        this.cursor.moveToPosition(position);
        double amntVal = cursor.getDouble(cursor.getColumnIndex(PartialPayment.AMOUNT));
        amount.setText(Preferences.getFormattedCurrency(context, "" + amntVal));
        DateSerializer dateObj = new DateSerializer(cursor.getLong(cursor.getColumnIndex(PartialPayment.PAID_DATE)));

        int year = dateObj.getYear();
        int month = dateObj.getMonth();
        int dayofmonth = dateObj.getDay();

        // One is added to the month before formatting.
        listTitle.setText(Preferences.getFormattedDate(context, year, (month + 1), dayofmonth));
        String decriptionText = cursor.getString(cursor.getColumnIndex(PartialPayment.DESCRIPTION));
        description.setTextColor(Preferences.getThemeSubTextColor(this.context));
        // Trimming hides whitespace-only descriptions. Both branches set the visibility so
        // recycled rows don't keep a stale state.
        if (decriptionText != null && decriptionText.trim().length() > 0) {
            description.setVisibility(View.VISIBLE);
            description.setText(decriptionText);
        } else {
            description.setVisibility(View.GONE);
        }


        rowView.setBackgroundResource(R.drawable.list_selector);

        return rowView;
    }
    
    

    /**
     * Keeps the field that getView reads pointing at the new cursor after the base class swaps it
     * in.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        this.cursor = cursor;

    }


}
