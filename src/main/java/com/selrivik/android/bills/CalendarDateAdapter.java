/*
 * Builds the cells of a month grid and draws each one with the calendar theme, marking today, the
 * selected day and days that have bills. The constructor first fills the list with
 * "day-type-month-year" strings through buildCalendar, then reads the first and last cells to get
 * the date range, queries events in that range once, and reduces them to one status per day.
 * getView later parses each cell string and looks up that day's status, so the list and the status
 * map must both be ready before the grid asks for views.
 */
package com.selrivik.android.bills;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivik.android.bills.cal.themes.Theme;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Calendar Adapter
 */
public class CalendarDateAdapter extends BaseAdapter {
    private static final String tag = "GridCellAdapter";
    private static final int DAY_OFFSET = 1;
    Resources resources;
    /**
     * Indexed by 0-based month (0 = January). February is 28 here; buildCalendar adds the leap day
     * for the month being shown.
     */
    private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30,
            31, 30, 31};
    private final List<String> list;
    /**
     * Key is an event date serialized at 00:00 of its day, value is the one status shown for that
     * day; filled only in the constructor and read only by getView.
     */
    private final HashMap<Long, Integer> eventsList;
    Cursor eventCursor;
    Theme calendarTheme;
    private int daysInMonth;
    private int currentDayOfMonth;
    private int currentWeekDay;
    /**
     * A day number, not a full date, so getView matches it only against cells of the shown month.
     */
    private int selectedDate;
    /**
     * Captured once at construction; getView compares each cell with it to pick the today colour.
     */
    private DateSerializer today;
    private final Context mContext;

    public CalendarDateAdapter(Context context, int textViewResourceId, int month,
                               int year,

                               int selectedDate) {
        mContext = context;
        list = new ArrayList<String>();
        eventsList = new HashMap<Long, Integer>();
        Calendar calendar = Calendar.getInstance();
        setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        resources = context.getResources();

        this.selectedDate = selectedDate;
        today = new DateSerializer();

        // Must run before the range is read below; the list always holds at least 28 cells, so
        // get(0) and the last index are valid.
        buildCalendar(month, year);
        calendarTheme = Preferences.getCalendarTheme(context);
        // Fields 0, 2 and 3 are day, month and year; field 1 is the cell type and is not needed
        // here.
        String[] tempDate = list.get(0).split("-");
        int day1 = Integer.parseInt(tempDate[0]);
        int month1 = Integer.parseInt(tempDate[2]);
        int year1 = Integer.parseInt(tempDate[3]);
        DateSerializer prevDate = new DateSerializer(year1, month1, day1, 0, 0);
        tempDate = list.get(list.size() - 1).split("-");
        day1 = Integer.parseInt(tempDate[0]);
        month1 = Integer.parseInt(tempDate[2]);
        year1 = Integer.parseInt(tempDate[3]);
        DateSerializer nextDate = new DateSerializer(year1, month1, day1, 0, 0);
        // Covers every visible cell, leading and trailing days included, and drops rows whose
        // delete flag is set to the deleted value while keeping rows where it is null.
        String eventConditions = " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Event.EVENT_DATE + " >= " + prevDate.getSerializedDate() + " AND " + Event.EVENT_DATE + " <= " + nextDate.getSerializedDate();
        if (Preferences.getIsHideCompleted(context)) {
            eventConditions += " AND " + Event.STATUS + " != 1";
        }
        eventCursor = context.getContentResolver().query(Event.CONTENT_URI, CalendarStyle.PROJECTION, eventConditions, null, Event.DEFAULT_SORT_ORDER);

        if (eventCursor != null) {
            while (eventCursor.moveToNext()) {
                long date = eventCursor.getLong(eventCursor.getColumnIndex(Event.EVENT_DATE));
                DateSerializer d = new DateSerializer(date);
                d.setHours(0);
                d.setMinutes(0);
                date = d.getSerializedDate();
                int status = eventCursor.getInt(eventCursor.getColumnIndex(Event.STATUS));
                // Once a day holds a non-paid status it is kept, so unpaid wins: paid then unpaid
                // gives unpaid, unpaid then paid stays unpaid.
                if (eventsList.containsKey(date)) {
                    int currentStatus = eventsList.get(date);
                    if (currentStatus == Utils.TASK_STATE_PAID) {
                        eventsList.put(date, status);
                    }
                } else {
                    eventsList.put(date, status);
                }
            }
        }
        // Closed only after every row is read into the map; a failure while closing is ignored.
        try {
            if (eventCursor != null) {
                eventCursor.close();
            }
        } catch (Exception e) {
        }
    }

    private int getNumberOfDaysOfMonth(int month) {
        return daysOfMonth[month];
    }

    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Fills the list with the cells of the month grid, each as
     * "day-type-month-year" (type 1: previous month, 2: this month, 4: next month).
     */
    private void buildCalendar(int month, int year) {
        int prev_month = 0;
        int prev_year = 0;
        int next_month = 0;
        int next_year = 0;
        int leadingCells;
        // Month must be 0 to 11, since it indexes the table directly.
        daysInMonth = getNumberOfDaysOfMonth(month);
        GregorianCalendar cal = new GregorianCalendar(year, month, 1);
        // The neighbours wrap the year: December gives January of year + 1, January gives December
        // of year - 1.
        if (month == 11) {
            prev_month = month - 1;
            prev_year = year;
            next_year = year + 1;
            next_month = 0;
        } else if (month == 0) {
            prev_month = 11;
            prev_year = year - 1;
            next_year = year;
            next_month = 1;
        } else {
            prev_month = month - 1;
            next_month = month + 1;
            prev_year = year;
            next_year = year;
        }

        // Previous Month days
        leadingCells = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        // February gets 29 days in a leap year; other months are unchanged.
        if (cal.isLeapYear(cal.get(java.util.Calendar.YEAR)))
            if (month == 1)
                ++daysInMonth;

        // One leading cell per weekday before the 1st, with column 0 being Sunday: DAY_OF_WEEK 1
        // gives 0, Wednesday (4) gives 3.
        int leadingCell = 0;
        // Counts back from the previous month's last day: with 31 days and 3 leading cells this
        // adds 29, 30 and 31.
        for (leadingCell = 0; leadingCell < leadingCells; ++leadingCell) {
            list.add(String.valueOf(new GregorianCalendar(prev_year, prev_month, 1).getActualMaximum(Calendar.DAY_OF_MONTH) - leadingCells + leadingCell + 1) + "-1-" + prev_month + "-" + prev_year);
        }
        // Print Month days
        for (int i = 1; i <= daysInMonth; i++) {
            list.add(String.valueOf(i) + "-2-" + month + "-" + year);
        }

        // Next Month days, until the last week is full
        for (int i = 0; i < list.size() % 7; ++i) {
            // The bound is re-read each pass as the list grows: 31 cells gives 31 % 7 = 3, then 4,
            // 5, 6 and 0, so four days are added to reach 35; at 35 cells nothing is added.
            list.add((i + 1) + "-4" + "-" + next_month + "-" + next_year);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView dateNumber;
        View gridRow = convertView;
        boolean selected = false;
        // Inflate only when there is no recycled view to reuse.
        if (gridRow == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridRow = inflater.inflate(R.layout.date_gridcell, parent, false);
        }
        // Get a reference to the Day GridCell
        dateNumber = (TextView) gridRow.findViewById(R.id.day);
        final ImageView eventIndicator = (ImageView) gridRow
                .findViewById(R.id.event_indicator);
        // A recycled cell may still carry the indicator of the day it showed before.
        eventIndicator.setVisibility(View.VISIBLE);
        eventIndicator.setBackgroundResource(0);

        String[] day_color;
        {
            day_color = list.get(position).split("-");
        }
        int day = Integer.parseInt(day_color[0]);
        int month = Integer.parseInt(day_color[2]);
        int year = Integer.parseInt(day_color[3]);
        dateNumber.bringToFront();
        dateNumber.setText("" + day);
        dateNumber.setTextSize(16);
        gridRow.setBackgroundResource(calendarTheme.getDateGridCellBackground());

        // Today's colour is set first and may be replaced below by the selected or disabled
        // colour.
        if (today.getYear() == year && today.getMonth() == month && today.getDay() == day) {
            dateNumber.setTextColor(resources.getColor(calendarTheme.getTodayDateFontColor()));

        } else {
            dateNumber.setTextColor(resources.getColor(calendarTheme.getDateFontColor()));
        }

        if (calendarTheme.getDateFontStyle(mContext) != null) {
            dateNumber.setTypeface(calendarTheme.getDateFontStyle(mContext));
        }

        // Only cells of the shown month can be selected, since selectedDate is just a day number.
        if (day_color[1].equals("2")) {

            // Set the Day GridCell
            gridRow.setTag(day + "-" + month + "-" + year);

            if (day == selectedDate) {
                selected = true;
                dateNumber.setTextColor(resources.getColor(calendarTheme.getActiveDateFontColor()));
                gridRow.setBackgroundResource(calendarTheme.getActiveDateGridCellBackground());


                // In fill mode the selected cell hides its indicator and keeps the active
                // background, which the event step below leaves alone.
                if (calendarTheme.isFillEventIndicator()) {
                    eventIndicator.setVisibility(View.GONE);
                }
            }
        } else if (day_color[1].equals("1") || day_color[1].equals("4")) {
            // Days from the neighbouring months get the disabled colour but still carry a
            // day-month-year tag.
            dateNumber.setTextColor(resources.getColor(calendarTheme.getDisabledDateFontColor()));
            gridRow.setTag(day + "-" + month + "-" + year);
        } else {

            gridRow.setTag(day + "-" + month + "-" + year);
        }


        // Built at 00:00 like the constructor's keys, so the lookup hits the same entry.
        DateSerializer d = new DateSerializer(year, month, day, 0, 0);
        if (eventsList.containsKey(d.getSerializedDate())) {

            int status = eventsList.get(d.getSerializedDate());
            int eventIndicatorRes;
            if (status == Utils.TASK_STATE_PAID)
                eventIndicatorRes = calendarTheme.getPaidEventIndicator();
            else
                eventIndicatorRes = calendarTheme.getUnPaidEventIndicator();
            // Fill mode tints the whole cell with the paid or unpaid resource; otherwise only the
            // small indicator changes.
            if (calendarTheme.isFillEventIndicator()) {
                if (!selected) {
                    gridRow.setBackgroundResource(eventIndicatorRes);
                }
            } else {
                eventIndicator.setBackgroundResource(eventIndicatorRes);

            }
        }

        return gridRow;
    }

    /**
     * Holds the day of month read at construction; it is not refreshed later.
     */
    public int getCurrentDayOfMonth() {
        return currentDayOfMonth;
    }

    private void setCurrentDayOfMonth(int currentDayOfMonth) {
        this.currentDayOfMonth = currentDayOfMonth;
    }

    public void setCurrentWeekDay(int currentWeekDay) {
        this.currentWeekDay = currentWeekDay;
    }

    public int getCurrentWeekDay() {
        return currentWeekDay;
    }

    @Override
    public long getItemId(int position) {
        // The id is the cell's position in the grid.
        return position;
    }

}
