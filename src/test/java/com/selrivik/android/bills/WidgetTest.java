/*
 * Places each home-screen widget as a launcher would, through Robolectric's widget manager, and
 * reads the views the manager renders. The WidgetHost shadow turns an update sent by provider name
 * into updates of that provider's widget ids, so redraws reach the placed view. Bills are seeded
 * around today in a fixed UTC zone, and the tests check the overdue, today and upcoming rows, the
 * month grid's bill marks and navigation, and the activities that taps start.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.selrivik.android.bills.add.QuickAddEvent;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderQuickAdd;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.TimeZone;

/** The summary, month calendar and quick-add widgets on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {
    /** As the system's widget service: an update for a provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Resolves the provider to the ids that createWidget gave it and updates each one, so
         * getViewFor returns the new views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Context context = TestBills.context();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    /**
     * Holds the default zone from before the test so that tearDown can put it back.
     */
    private TimeZone zone;
    private long cat;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // UTC has no daylight-saving shifts, so each day is exactly 86400000 ms and the day
        // offsets computed below divide evenly.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        cat = TestBills.addCategory("Home");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void summaryWidgetsShowCountsAndRemainingAmountsAndOpenMain() throws Exception {
        // Rent owes 100 with 40 paid, so 60 remains; with Salary's 50 also due today, the
        // all-bills today row reads 2 and 110.
        long rent = TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.payPartly(rent, "40");
        TestBills.addBill("Salary", "50", 0, Utils.TASK_STATE_UNPAID, 2, cat);
        // Water, two days past and unpaid, is the only overdue bill; Phone is past too but paid,
        // so it is not counted.
        long water = TestBills.addBill("Water", "30", -2, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.addBill("Gym", "20", 3, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.addBill("Phone", "25", -1, Utils.TASK_STATE_PAID, 1, cat);
        TestBills.addBill("Bonus", "70", 12, Utils.TASK_STATE_UNPAID, 2, cat); // past the 10 upcoming days

        View all = widget(WidgetProvider.class);
        View payable = widget(WidgetProviderPayable.class);
        View receivable = widget(WidgetProviderReceivable.class);
        // The next-days row holds Gym at 3 days out; payable keeps only the type 1 bills and
        // receivable only the type 2 Salary.
        assertRows(all, "1 30.0", "2 110.0", "1 20.0");
        assertRows(payable, "1 30.0", "1 60.0", "1 20.0");
        assertRows(receivable, "0 0.0", "1 50.0", "0 0.0");
        assertEquals(context.getString(R.string.income), text(receivable, R.id.title));

        ContentValues paid = new ContentValues();
        paid.put(Event.STATUS, Utils.TASK_STATE_PAID);
        context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, water), paid, null, null);
        // Only WidgetProvider's ids are in the update, so only the all-bills widget is redrawn
        // here.
        context.sendBroadcast(new Intent(context, WidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class))));
        TestBills.idle();
        // Once Water is paid the overdue row falls to 0 and 0.0, and the other rows keep their
        // values.
        assertRows(all, "0 0.0", "2 110.0", "1 20.0");

        all.findViewById(R.id.widget_layout).performClick();
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void calendarWidgetMarksBillDaysAndMovesBetweenMonths() throws Exception {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, 1);
        month.set(Calendar.DAY_OF_MONTH, 15);
        // Midnight of the 15th of next month, the day on which Gym falls.
        long fifteenth = new DateSerializer(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 15, 0, 0).getSerializedDate();
        TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_UNPAID, 1, cat);
        // Whole days from today's midnight to that one: if today is the 10th of a 30-day month,
        // that is 20 + 15 = 35.
        TestBills.addBill("Gym", "20", (int) ((fifteenth - todayMidnight()) / 86400000L), Utils.TASK_STATE_UNPAID, 1, cat);

        int id = place(WidgetProviderCalendar.class);
        Bundle size = new Bundle(); // as a launcher reports a 4x3 cell widget
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        // The size is reported as a launcher does after placing the widget, and the view is read
        // only afterwards.
        manager.updateAppWidgetOptions(id, size);
        View view = shadowOf(manager).getViewFor(id);
        Calendar today = Calendar.getInstance();
        assertEquals(DateFormat.format("MMMM yyyy", today).toString(), text(view, R.id.month_label));
        assertEquals(7, ((ViewGroup) view.findViewById(R.id.calendar)).getChildCount()); // weekdays + 6 weeks
        // Rent is due today, so today's cell shows the mark.
        assertEquals(View.VISIBLE, mark(view, today));
        // Moves a week while staying inside this month: a date past the 14th goes back 7 (20 gives
        // 13), an earlier one goes forward 7 (3 gives 10); that day holds no bill.
        today.add(Calendar.DATE, 7 * (today.get(Calendar.DATE) > 14 ? -1 : 1));
        assertEquals(View.INVISIBLE, mark(view, today));

        view.findViewById(R.id.next_month_button).performClick();
        TestBills.idle();
        assertEquals(DateFormat.format("MMMM yyyy", month).toString(), text(view, R.id.month_label));
        assertEquals(View.VISIBLE, mark(view, month));

        view.findViewById(R.id.month_label).performClick(); // reset to this month
        TestBills.idle();
        view.findViewById(R.id.prev_month_button).performClick();
        TestBills.idle();
        // month still holds next month, so two steps back give the month before this one, the
        // month that prev shows after the reset.
        month.add(Calendar.MONTH, -2);
        assertEquals(DateFormat.format("MMMM yyyy", month).toString(), text(view, R.id.month_label));
    }

    @Test
    public void quickAddWidgetButtonOpensQuickAdd() throws Exception {
        View button = widget(WidgetProviderQuickAdd.class);
        button.findViewById(R.id.add_income).performClick();
        Intent quickAdd = nextStarted();
        assertEquals(QuickAddEvent.class.getName(), quickAdd.getComponent().getClassName());
        // The quick-add screen keeps running when started with the widget's intent, rather than
        // finishing at once.
        assertFalse(TestBills.start(QuickAddEvent.class, quickAdd).isFinishing());
    }

    /** Places the widget as a launcher does, with the initial layout of its registered provider XML. */
    private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        // The provider XML is found through the meta-data of the receiver that is registered for
        // this provider.
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(
                new ComponentName(context, provider), PackageManager.GET_META_DATA);
        XmlResourceParser xml = context.getResources().getXml(
                receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips to the first start tag, the provider element whose attributes are read next.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        int id = shadowOf(manager).createWidget(provider,
                xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        TestBills.idle();
        return id;
    }

    private View widget(Class<? extends AppWidgetProvider> provider) throws Exception {
        return shadowOf(manager).getViewFor(place(provider));
    }

    /** Overdue, today and next-days rows as "count amount", amounts as the widget formats them. */
    private void assertRows(View widget, String overdue, String today, String next) {
        assertEquals(row(overdue), text(widget, R.id.overdueCount) + " " + text(widget, R.id.overdueAmount));
        assertEquals(row(today), text(widget, R.id.todayCount) + " " + text(widget, R.id.todayAmount));
        assertEquals(row(next), text(widget, R.id.nextSevenDaysCount) + " " + text(widget, R.id.nextSevenDaysAmount));
    }

    private String row(String countAndAmount) {
        String[] parts = countAndAmount.split(" ");
        // Formats the amount as the app does, so the expected text follows the currency setting:
        // "2 110.0" becomes 2, a space, then 110.0 as formatted.
        return parts[0] + " " + Preferences.getFormattedCurrency(context, parts[1]);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Visibility of the bill mark in the grid cell of the given day of the shown month. */
    private static int mark(View widget, Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Gives the day's index in the month grid, taking the first column as Sunday (DAY_OF_WEEK
        // 1): the blanks before the 1st plus the day minus 1. If the month starts on a Wednesday,
        // the 15th sits at 3 + 14 = 17.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // Child 0 is the weekday header, so week rows start at 1: cell 17 is in row 1 + 2 = 3,
        // column 17 % 7 = 3.
        ViewGroup week = (ViewGroup) ((ViewGroup) widget.findViewById(R.id.calendar)).getChildAt(1 + cell / 7);
        return week.getChildAt(cell % 7).findViewById(R.id.event_indicator).getVisibility();
    }

    private static long todayMidnight() {
        DateSerializer today = new DateSerializer();
        // Builds today at 00:00 from DateSerializer's own year, month and day, so that offsets
        // from it to serialized bill dates are whole days.
        return new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0).getSerializedDate();
    }

    private Intent nextStarted() {
        // Takes the oldest activity start not yet read, so each call sees the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
