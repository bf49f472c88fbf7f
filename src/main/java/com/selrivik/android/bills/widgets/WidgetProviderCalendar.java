/*
 * Draws a month-grid home-screen widget that marks days holding events as paid or unpaid, and lets
 * the user move between months. onUpdate and onAppWidgetOptionsChanged both hand each widget id to
 * drawWidget. The arrow and label taps send broadcasts back to this provider, where onReceive
 * changes the month and year kept in default SharedPreferences and then redraws. Every instance
 * reads those same two keys, so they all show the same month. drawWidget walks the visible days
 * twice: first to find the date range for one content-provider query, then to build the cells and
 * colour them from the query results.
 */
package com.selrivik.android.bills.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.selrivik.android.bills.CalendarStyle;
import com.selrivik.android.bills.Main;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.cal.themes.Theme;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;

public class WidgetProviderCalendar extends AppWidgetProvider {
    /**
     * Each action is set on a broadcast Intent aimed at this class in drawWidget, and onReceive
     * tells the taps apart by comparing against these strings.
     */
    private static final String ACTION_RESET_MONTH    = "com.selrivik.android.bills.monthcalendarwidget.action.RESET_MONTH";
    private static final String ACTION_NEXT_MONTH     = "com.selrivik.android.bills.monthcalendarwidget.action.NEXT_MONTH";
    private static final String ACTION_PREVIOUS_MONTH = "com.selrivik.android.bills.monthcalendarwidget.action.PREVIOUS_MONTH";
    /**
     * Keys into the default SharedPreferences holding the shown month as a zero-based
     * Calendar.MONTH value and its year; when either key is absent, readers fall back to the
     * current month or year.
     */
    private static final String PREF_MONTH            = "month";
    private static final String PREF_YEAR             = "year";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Utils.setLanguage(context);

        // drawWidget reads the widget size with getAppWidgetOptions, which exists only from API
        // 16, so older devices get a fixed notice layout instead. That notice is applied to every
        // instance of this provider at once through the ComponentName.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) // API 16 - android 4.1
        {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_not_supported_cal);
            ComponentName thisWidget = new ComponentName(context, WidgetProviderCalendar.class);

            // Set the text
            remoteViews.setTextViewText(R.id.firstTextView, "" + context.getString(R.string.widget_not_supported));

            remoteViews.setInt(R.id.heading, "setBackgroundResource", Preferences.getThemeWidgetHeadingBg(context));
            remoteViews.setInt(R.id.content, "setBackgroundResource", Preferences.getThemeWidgetContentBg(context));

            remoteViews.setInt(R.id.firstTextView, "setTextColor", Preferences.getThemeTextColor(context));

            // Tapping the notice opens the Main activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, Main.class), PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        } else {
            for (int appWidgetId : appWidgetIds) {
                drawWidget(context, appWidgetId);
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still routes the standard widget broadcasts, such as updates, to
        // onUpdate; the custom actions below are handled in addition to that.
        super.onReceive(context, intent);
        AppWidgetManager gm             = AppWidgetManager.getInstance(context);
        // All ids of this provider are collected because the month is stored once for every
        // instance, so a change must redraw each of them.
        int[]            appWidgetIds   = gm.getAppWidgetIds(new ComponentName(context, getClass()));
        String           intentAction   = intent.getAction();

        if (ACTION_PREVIOUS_MONTH.equals(intentAction)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            Calendar          calendar   = Calendar.getInstance();
            // With nothing stored yet, navigation starts from today's month and year.
            int               month      = sharedPref.getInt(PREF_MONTH, calendar.get(Calendar.MONTH));
            int               year       = sharedPref.getInt(PREF_YEAR, calendar.get(Calendar.YEAR));

            // The day is set to 1 before the month is changed because Calendar is lenient. If
            // today is the 31st and the stored month is February, the date would otherwise roll
            // over into early March and the step would count from the wrong month.
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);

            // Calendar.add carries the year over, so month 0 of year Y becomes month 11 of year
            // Y-1, and both parts are saved together.
            calendar.add(Calendar.MONTH, -1);
            sharedPref.edit().putInt(PREF_MONTH, calendar.get(Calendar.MONTH)).putInt(PREF_YEAR, calendar.get(Calendar.YEAR)).apply();
            onUpdate(context, gm, appWidgetIds);
        } else if (ACTION_NEXT_MONTH.equals(intentAction)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            Calendar          calendar   = Calendar.getInstance();
            int               month      = sharedPref.getInt(PREF_MONTH, calendar.get(Calendar.MONTH));
            int               year       = sharedPref.getInt(PREF_YEAR, calendar.get(Calendar.YEAR));

            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);

            // Same as the previous-month branch but one month forward, so month 11 of year Y
            // becomes month 0 of year Y+1.
            calendar.add(Calendar.MONTH, 1);
            sharedPref.edit().putInt(PREF_MONTH, calendar.get(Calendar.MONTH)).putInt(PREF_YEAR, calendar.get(Calendar.YEAR)).apply();
            onUpdate(context, gm, appWidgetIds);
        } else if (ACTION_RESET_MONTH.equals(intentAction)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // Removing both keys, rather than writing today's values, makes every reader fall back
            // to whatever the current month is at draw time.
            sharedPref.edit().remove(PREF_MONTH).remove(PREF_YEAR).apply();
            onUpdate(context, gm, appWidgetIds);
        }
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The grid's size, label format and row count depend on the widget's minimum width and
        // height, so a resize triggers a full redraw.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        drawWidget(context, appWidgetId);
    }


    /**
     * Builds the whole RemoteViews tree for one widget id and pushes it. Both passes over the days
     * must start from the same date and cover numberOfWeeksToDraw times 7 days, or the query range
     * and the drawn cells would not match.
     */
    private void drawWidget(Context context, int appWidgetId) {
        // Update a single app widget...
        Theme          theme            = Preferences.getCalendarTheme(context);
        Resources      themeResources   = context.getResources();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Resources      widgetResources  = context.getResources();
        // Options carry the current minimum size in dp. When they are null, the defaults below
        // apply: long month label, navigation enabled, six weeks.
        Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        boolean shortFormat     = false;
        boolean showOnlyCurrentMonth = false;
        int numberOfWeeksToDraw = 6;

        if (null != appWidgetOptions) {
            int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Both thresholds come from integer resources, so the cut-off sizes can change per
            // configuration without code changes.
            shortFormat                           = minWidth <= widgetResources.getInteger(R.integer.max_width_short_month_label_dp);
            showOnlyCurrentMonth                  = minHeight <= widgetResources.getInteger(R.integer.max_height_mini_view_dp);

            if (showOnlyCurrentMonth) {
                // A small widget shows only today's week, or today's week and the next one, and
                // ignores the stored month.
                numberOfWeeksToDraw = minHeight <= widgetResources.getInteger(R.integer.max_height_mini_view_1_row_dp) ? 1 : 2;
            }
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteViews       rv         = new RemoteViews(context.getPackageName(), R.layout.widget_cal);
        Calendar          cal        = Calendar.getInstance();
        int               today      = cal.get(Calendar.DAY_OF_YEAR);
        int               year       = cal.get(Calendar.YEAR);
        // In the small view the stored month is ignored, so it always centres on the present.
        int               month      = showOnlyCurrentMonth ? cal.get(Calendar.MONTH) : sharedPref.getInt(PREF_MONTH, cal.get(Calendar.MONTH));

        if (!showOnlyCurrentMonth) {
            year  = sharedPref.getInt(PREF_YEAR, cal.get(Calendar.YEAR));
            // The day is set to 1 first so that setting the month cannot roll over into the next
            // month, as in onReceive.
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
        }

        rv.setTextViewText(R.id.month_label, DateFormat.format(shortFormat ? "MMM yy" : "MMMM yyyy", cal));

        if (!showOnlyCurrentMonth) {
            cal.set(Calendar.DATE, 1);
            // DAY_OF_WEEK counts Sunday as 1, so this steps back to the Sunday on or before the
            // 1st. If the 1st is a Wednesday (4), it adds -3. The grid therefore always opens on
            // Sunday.
            cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
        } else {
            // The small view starts at the Sunday of the current week instead of the month's first
            // week.
            cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
        }

        rv.removeAllViews(R.id.calendar);

        // Now add in the header for the weekdays.
        RemoteViews rowHeader = new RemoteViews(context.getPackageName(), R.layout.widget_cal_row_header);
        // The short-weekday array is indexed by Calendar's day constants with an unused slot 0, so
        // indices 1 to 7 give Sunday to Saturday, matching the grid's Sunday start.
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();

        for (int i=1; i <= 7; i++) {
            RemoteViews cellHeader = new RemoteViews(context.getPackageName(), R.layout.widget_cal_cell_header);

            cellHeader.setTextViewText(android.R.id.text1, weekdays[i]);
            cellHeader.setInt(android.R.id.text1, "setTextColor", themeResources.getColor(theme.getDayColor()));

            rowHeader.addView(R.id.row_container, cellHeader);
        }

        rv.addView(R.id.calendar, rowHeader);

        // Find the first and last day shown to limit the event query
        int    endDay   = 0;
        int    endYear  = 0;
        int    endMonth = 0;
        int    startDay   = 0;
        int    startYear  = 0;
        int    startMonth = 0;

        for (int week = 0; week < numberOfWeeksToDraw; week++) {
            for (int i=0; i < 7; i++) {
                // A year of 0 cannot come from Calendar here, so it marks that the start date has
                // not been taken yet; only the first day is recorded.
                if (0 == startYear) {
                    startDay   = cal.get(Calendar.DATE);
                    startMonth = cal.get(Calendar.MONTH);
                    startYear  = cal.get(Calendar.YEAR);
                }

                endDay   = cal.get(Calendar.DATE);
                endMonth = cal.get(Calendar.MONTH);
                endYear  = cal.get(Calendar.YEAR);

                Log.i("CalWidget", "calWidget MAIN:" + cal.get( Calendar.DATE) +
                                                   " - " + cal.get( Calendar.MONTH) +
                                                   " - " + cal.get( Calendar.YEAR));
                cal.add(Calendar.DATE, 1);
            }
        }

        // Both bounds are built with hour and minute 0 and are compared numerically against
        // EVENT_DATE inside the SQL selection.
        DateSerializer startDateSerializer = new DateSerializer(startYear, startMonth, startDay, 0, 0);
        DateSerializer endDateSerializer   = new DateSerializer(endYear  , endMonth  , endDay  , 0, 0);
        // A NULL deletion flag counts as not deleted, so rows are kept unless the flag equals
        // Utils.IS_DELETED.
        String where = " ( " + Event.IS_DELETED + " IS NULL "
                           + " OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) "
                           + " AND " + Event.EVENT_DATE + " >= " + startDateSerializer.getSerializedDate()
                           + " AND " + Event.EVENT_DATE + " <= " + endDateSerializer.getSerializedDate();

        // When the user hides completed items, rows with status 1 are left out and their days show
        // no marker.
        if (Preferences.getIsHideCompleted(context)) {
            where += " AND " + Event.STATUS + " != 1";
        }

        Cursor cur = context.getContentResolver().query(
                Event.CONTENT_URI,
                CalendarStyle.PROJECTION,
                where,
                null,
                Event.DEFAULT_SORT_ORDER);
        // Maps each day, as a serialized date at midnight, to one status used to colour that day's
        // marker.
        HashMap<Long, Integer> events = new HashMap<Long, Integer>();

        if (cur != null) {
            while (cur.moveToNext()) {
                long             eventDate      = cur.getLong(cur.getColumnIndex(Event.EVENT_DATE));
                DateSerializer   ds             = new DateSerializer(eventDate);

                // Zeroing the time gives all events on one day the same key, the same form the
                // cells build later for lookup.
                ds.setHours(0);
                ds.setMinutes(0);

                long   eventDateSerialized = ds.getSerializedDate();
                int    eventStatus         = cur.getInt(cur.getColumnIndex(Event.STATUS));

                // A day with any unpaid event is shown as unpaid
                if (events.containsKey(eventDateSerialized)) {
                    // A stored paid status is replaced by the next event's status, while any other
                    // stored status is kept. Paid followed by unpaid becomes unpaid; unpaid
                    // followed by paid stays unpaid.
                    if (events.get(eventDateSerialized) == Utils.TASK_STATE_PAID) {
                        events.put(eventDateSerialized, eventStatus);
                    }
                } else {
                    events.put(eventDateSerialized, eventStatus);
                }
            }
        }

        // A failure while closing the cursor is ignored so drawing continues with the events
        // already read.
        try {
            if (null != cur) {
                cur.close();
            }
        } catch (Exception e) {
            // Ignore
        }

        // Rebuilds the same starting point as the first pass. today and year are set from the real
        // date and later mark today's cell.
        cal         = Calendar.getInstance();
        today       = cal.get(Calendar.DAY_OF_YEAR);
        year        = cal.get(Calendar.YEAR);
        // month is the displayed month, which decides whether a cell belongs to it or to a
        // neighbouring month.
        month       = showOnlyCurrentMonth ? cal.get(Calendar.MONTH) : sharedPref.getInt(PREF_MONTH, cal.get(Calendar.MONTH));

        if (!showOnlyCurrentMonth) {
            // The displayed year is kept apart from year, which stays the real current year for
            // the today check.
            int displayYear = sharedPref.getInt(PREF_YEAR, cal.get(Calendar.YEAR));
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, displayYear);
        }

        rv.setTextViewText(R.id.month_label, DateFormat.format(shortFormat ? "MMM yy" : "MMMM yyyy", cal));

        if (!showOnlyCurrentMonth) {
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
        } else {
            cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
        }

        // Add remaining rows - one for each week
        for (int week = 0; week < numberOfWeeksToDraw; week++) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_cal_row_week);
            for (int i=0; i < 7; i++) {
                boolean isCurrentMonth = cal.get(Calendar.MONTH) == month;
                boolean isThisYear     = cal.get(Calendar.YEAR) == year;
                // Today is only highlighted when the cell falls in the displayed month and in the
                // real current year. When browsing another month, no cell is highlighted even if
                // one shows today's date.
                boolean isToday        = isThisYear && isCurrentMonth && cal.get(Calendar.DAY_OF_YEAR) == today;

                Log.i("CalWidget", "calWidget:" + cal.get(Calendar.DATE) +
                        " - " + cal.get( Calendar.MONTH) +
                        " - " + cal.get( Calendar.YEAR));

                // The 1st of a month gets a short month name in the cell, marking where months
                // meet inside the grid.
                boolean isFirstDayOfMonth = cal.get(Calendar.DATE) == 1;

                RemoteViews cell         = new RemoteViews(context.getPackageName(), R.layout.widget_cal_cell_day);

                cell.setTextViewText(R.id.day, Integer.toString(cal.get(Calendar.DATE)));

                // Colour priority: today, then days of the displayed month, then the dimmed days
                // of neighbouring months.
                if (isToday) {
                    cell.setInt(R.id.day, "setTextColor", themeResources.getColor(theme.getTodayDateFontColor()));
                } else if (isCurrentMonth) {
                    cell.setInt(R.id.day, "setTextColor", themeResources.getColor(theme.getDateFontColor()));
                } else {
                    cell.setInt(R.id.day, "setTextColor", themeResources.getColor(theme.getDisabledDateFontColor()));
                }

                cell.setInt(R.id.day_layout, "setBackgroundResource", theme.getDateGridCellBackground());

                if (isFirstDayOfMonth) {
                    cell.setTextViewText(R.id.month_label, DateFormat.format("MMM", cal));
                }

                int evColor;

                // Built the same way as the map keys, at midnight, so lookups match.
                DateSerializer ds = new DateSerializer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE), 0, 0);

                // A paid day gets the paid indicator and any other status gets the unpaid one,
                // following the merge rule used while reading the cursor.
                if (events.containsKey(ds.getSerializedDate())) {
                    if (events.get(ds.getSerializedDate()) == Utils.TASK_STATE_PAID) {
                        evColor = theme.getPaidEventIndicator();
                    } else {
                        evColor = theme.getUnPaidEventIndicator();
                    }

                    // Set background for selected date font or event indicator
                    if (theme.isFillEventIndicator()) {
                        cell.setInt(R.id.day_layout, "setBackgroundResource", evColor);
                    } else {
                        cell.setInt(R.id.event_indicator, "setBackgroundResource", evColor);
                    }

                    cell.setViewVisibility(R.id.event_indicator, View.VISIBLE);
                } else {
                    // Days without events keep the indicator INVISIBLE, not GONE, so it still
                    // takes up space and cells stay the same height.
                    cell.setInt(R.id.event_indicator, "setBackgroundResource", theme.getPaidEventIndicator());
                    cell.setViewVisibility(R.id.event_indicator, View.INVISIBLE);
                }

                row.addView(R.id.row_container, cell);

                cal.add(Calendar.DATE, 1);
            }

            rv.addView(R.id.calendar, row);
        }

        // The day-header row uses its own theme colour, separate from the month bar set below.
        rowHeader.setInt(R.id.row_container, "setBackgroundResource", theme.getDayHeader());
        rv.setInt(R.id.month_bar, "setBackgroundResource", theme.getHeaderBackground());
        rv.setInt(R.id.prev_month_button, "setBackgroundResource", theme.getPreviousMonthIcon());
        rv.setInt(R.id.next_month_button, "setBackgroundResource", theme.getNextMonthIcon());

        rv.setInt(R.id.month_label, "setTextColor", themeResources.getColor(theme.getHeaderColor()));

        theme.getMonthNameFontStyle(context);

        // Hide/show arrows depending on widget size
        rv.setViewVisibility(R.id.prev_month_button, showOnlyCurrentMonth ? View.GONE : View.VISIBLE);

        // Register an onClickListener
        rv.setOnClickPendingIntent(R.id.prev_month_button, PendingIntent.getBroadcast(context, 0,
                new Intent(context, WidgetProviderCalendar.class).setAction(ACTION_PREVIOUS_MONTH), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Hide/show arrows depending on widget size
        rv.setViewVisibility(R.id.next_month_button, showOnlyCurrentMonth ? View.GONE : View.VISIBLE);

        // Register an onClickListener
        rv.setOnClickPendingIntent(R.id.next_month_button, PendingIntent.getBroadcast(context, 0,
                new Intent(context, WidgetProviderCalendar.class).setAction(ACTION_NEXT_MONTH), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Register an onClickListener for header clicks
        rv.setOnClickPendingIntent(R.id.month_label, PendingIntent.getBroadcast(context, 0,
                new Intent(context, WidgetProviderCalendar.class).setAction(ACTION_RESET_MONTH), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A one-row widget drops the month bar altogether, including the label and its reset tap;
        // two rows or more keep it.
        rv.setViewVisibility(R.id.month_bar, numberOfWeeksToDraw > 1 ? View.VISIBLE : View.GONE);
        // Replaces the views for this single id only; other instances are drawn in their own
        // calls.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
