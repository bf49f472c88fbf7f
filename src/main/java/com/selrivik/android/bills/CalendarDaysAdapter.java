/*
 * Supplies the header row of weekday names for the calendar grid, styled with the same theme
 * source as the date cells. The constructor loads the names from a string array resource and
 * rotates them so the last entry comes first, and getView shows the name at each position with the
 * theme's colour, font and header background.
 */
package com.selrivik.android.bills;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrivik.android.bills.cal.themes.Theme;

public class CalendarDaysAdapter extends BaseAdapter {
    private static final String tag = "GridCellAdapter";
    private static final int DAY_OFFSET = 1;
    Resources resources;
    String[] weekdays = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    Theme calendarTheme;

    private final Context mContext;

    public CalendarDaysAdapter(Context context, int textViewResourceId) {

        mContext = context;
        calendarTheme = Preferences.getCalendarTheme(context);
        resources = context.getResources();
        String[] days = context.getResources().getStringArray(R.array.week_days);
        // Move the last day of the resource array to the front
        weekdays = new String[days.length];
        System.arraycopy(days, 0, weekdays, 1, days.length - 1);
        weekdays[0] = days[days.length - 1];

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridRow = convertView;
        TextView daynumber;

        if (gridRow == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridRow = inflater.inflate(R.layout.day_gridcell, parent, false);
        }


        daynumber = (TextView) gridRow.findViewById(R.id.day);
        // Position indexes the rotated array, one header cell per entry.
        daynumber.setText(weekdays[position]);
        daynumber.setTextSize(15);

        daynumber.setTextColor(resources.getColor(calendarTheme.getDayColor()));
        if (calendarTheme.getDayFontStyle(mContext) != null) {
            daynumber.setTypeface(calendarTheme.getDayFontStyle(mContext));
        }
        // Both the text and the row get the header background, so the whole cell shows it.
        daynumber.setBackgroundResource(calendarTheme.getDayHeader());
        gridRow.setBackgroundResource(calendarTheme.getDayHeader());
        return gridRow;
    }


    @Override
    public int getCount() {
        // The count follows the resource array, not the initial seven-entry literal, which the
        // constructor replaces.
        return weekdays.length;
    }

    @Override
    public Object getItem(int position) {
        return weekdays[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
