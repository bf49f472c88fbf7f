/*
 * Lists the bills of one category or of one recurring series, picked by an intent extra, and shows
 * paid and unpaid totals for expenses and income under the list. onCreate turns the extra into the
 * shared `where` filter and sets the header text to the category name or the recurrent-bill label.
 * updateList then queries events with that filter, sorted by event date, binds them to the list
 * and sums their amounts. onResume calls updateList again, so the list reloads after returning
 * from the edit screen. Tapping a row opens its context menu, where delete removes the row,
 * refreshes the four widget providers and reloads the list.
 */
package com.selrivik.android.bills;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.adapters.SimpleCursorAdapterEventList;
import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.cal.themes.Theme;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

import java.util.Calendar;
import java.util.Locale;

public class ViewBills extends AppCompatActivity {

    private static final String tag = "ListActivity";

    private Button prevMonth;
    private TextView monthName;
    private Button nextMonth;
    private Calendar calendar;

    /**
     * -1 means "not set yet"; onCreate fills month, year and date from today's date while month is
     * still -1.
     */
    private int month = -1;
    private int year = -1;
    private int date = -1;

    Resources resources;
    Context context;
    ListView listView;

    /**
     * SQL selection built once in onCreate and reused by every updateList call; it stays null
     * until an extra supplies a category or series id.
     */
    String where = null;


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        setTheme(Preferences.getTheme(getBaseContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bills);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0f);
        setTitle(R.string.bills);
        Intent data = getIntent();
        // Without a data URI, the event table URI is used; both context-menu handlers append a row
        // id to this URI, so it must not be null.
        if (data.getData() == null)
            data.setData(Event.CONTENT_URI);

        resources = getResources();
        context = this;

        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));
        calendar = Calendar.getInstance(Locale.getDefault());

        if (month == -1) {
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
            date = calendar.get(Calendar.DAY_OF_MONTH);
        }

        prevMonth = (Button) findViewById(R.id.prevMonth);
        monthName = (TextView) findViewById(R.id.currentMonth);
        nextMonth = (Button) findViewById(R.id.nextMonth);

        // The header shows a category or series name rather than a month, so the month-stepping
        // buttons are hidden.
        prevMonth.setVisibility(View.GONE);
        nextMonth.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.event_list);
        if (data.hasExtra(Event.CATERGORY_ID)) {
            // The id arrives as a string extra and is parsed, so a non-numeric value throws
            // NumberFormatException; with id 7 the filter ends in "... AND <category column> = 7",
            // after excluding rows flagged as deleted.
            long category_id = Long.parseLong(data.getStringExtra(Event.CATERGORY_ID));
            where = " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED + " != "
                    + Utils.IS_DELETED + " )  AND " + Event.CATERGORY_ID + " = " + category_id;
            String[] PROJECTION = new String[] {
                    "_id", // 0
                    Category.CATERGORY_NAME, // 1
            };
            // The category is looked up with the same not-deleted condition, so a deleted category
            // counts as invalid just like a missing one.
            String selection = " ( " + Category.IS_DELETED + " IS NULL  OR "
                    + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND _id"
                    + " = " + category_id;
            Cursor category = context.getContentResolver().query(Category.CONTENT_URI, PROJECTION,
                    selection, null, Category.DEFAULT_SORT_ORDER);
            // Managed cursors follow the activity lifecycle, so this one is handled together with
            // the activity.
            startManagingCursor(category);
            if (category.getCount() > 0) {
                category.moveToFirst();
                monthName.setText(category.getString(category.getColumnIndex(Category.CATERGORY_NAME)));
            } else {
                // No live category matches the id, so the screen closes instead of showing a
                // nameless list.
                Log.i("Bills", "Invalid Category");
                finish();
            }

        } else if (data.hasExtra(Event.RECURSIVE_ID)) {
            // Same filter shape as the category case, but keyed on the recurring series id; the
            // header shows a fixed label instead of a name.
            long recursive_id = Long.parseLong(data.getStringExtra(Event.RECURSIVE_ID));
            where = " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED + " != "
                    + Utils.IS_DELETED + " )  AND " + Event.RECURSIVE_ID + " = " + recursive_id;
            monthName.setText(R.string.recurrent_bill);

        } else {
            Log.i("Bills", "No Data");
            finish();
        }
        updateList();

        Theme currentTheme = Preferences.getCalendarTheme(context);

        FrameLayout calendarHeader = (FrameLayout) findViewById(R.id.calendar_header);
        RelativeLayout summary = (RelativeLayout) findViewById(R.id.summary);

        // The header, arrows, title colour and summary strip follow the calendar theme chosen in
        // preferences.
        calendarHeader.setBackgroundResource(currentTheme.getHeaderBackground());
        prevMonth.setBackgroundResource(currentTheme.getPreviousMonthIcon());
        nextMonth.setBackgroundResource(currentTheme.getNextMonthIcon());
        monthName.setTextColor(resources.getColor(currentTheme.getHeaderColor()));
        // A typeface is set only when the theme supplies one; otherwise the layout's default font
        // stays.
        if (currentTheme.getMonthNameFontStyle(context) != null) {
            monthName.setTypeface(currentTheme.getMonthNameFontStyle(context));
        }
        summary.setBackgroundResource(currentTheme.getSummaryBackground());

    }

    /*
     * Update list of bills
     */
    public void updateList() {
        String[] from = new String[] {
            Event.TITLE, // 0
        };
        int[] to = new int[] {
                android.R.id.text1, android.R.id.text2
        };

        String sortOrder = Event.EVENT_DATE + " ASC ";
        // The summing loop below reads AMOUNT, STATUS and TYPE from this projection, so those
        // columns have to stay in CalendarStyle.PROJECTION.
        Cursor events = context.getContentResolver().query(Event.CONTENT_URI,
                CalendarStyle.PROJECTION, where, null, sortOrder);
        startManagingCursor(events);

        SimpleCursorAdapterEventList eventsAdapter = new SimpleCursorAdapterEventList(this,
                R.layout.list_item, events, false, true, true, from, to,
                Utils.CLASS_ID_VIEW_BILLS, this);
        // The cursor of the list's previous load is released, so reloads leave no cursor open.
        if (listView.getAdapter() != null) {
            Cursor shown = ((SimpleCursorAdapterEventList) listView.getAdapter()).getCursor();
            stopManagingCursor(shown);
            shown.close();
        }
        listView.setAdapter(eventsAdapter);

        // Divider colour comes from the list-divider colour in the current theme preferences, with
        // a height of 1 pixel.
        ColorDrawable sage = new ColorDrawable(getResources().getColor(Preferences.getThemeListDividerColorRes(context)));
        listView.setDivider(sage);
        listView.setDividerHeight(1);

        // A plain tap opens the same context menu as a long press, so edit and delete can be
        // reached with one tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                listView.showContextMenuForChild(view);
            }
        });
        // The activity itself builds the menu through onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        RelativeLayout summary = (RelativeLayout) findViewById(R.id.summary);
        TextView paidPayable = (TextView) findViewById(R.id.paid_payable);
        TextView unpaidPayable = (TextView) findViewById(R.id.unpaid_payable);
        TextView paidReceivables = (TextView) findViewById(R.id.paid_receivables);
        TextView unpaidReceivables = (TextView) findViewById(R.id.unpaid_receivables);
        TextView no_event = (TextView) findViewById(R.id.no_event);
        if (events.getCount() > 0) {
            double total_paid_payable = 0;
            double total_unpaid_payable = 0;
            double total_paid_receivables = 0;
            double total_unpaid_receivables = 0;
            // A fresh query cursor sits before the first row, so moveToNext visits every row once.
            // Any type other than TYPE_PAYABLE counts as income, and any status other than
            // TASK_STATE_PAID counts as unpaid. For example, payable paid 20, payable unpaid 5 and
            // receivable paid 100 give expense paid 20.0, expense unpaid 5.0, income paid 100.0
            // and income unpaid 0.0.
            while (events.moveToNext()) {
                double amount = events.getDouble(events.getColumnIndex(Event.AMOUNT));
                int eventStatus = events.getInt(events.getColumnIndex(Event.STATUS));
                if (events.getInt(events.getColumnIndex(Event.TYPE)) == Utils.TYPE_PAYABLE) {
                    if (eventStatus == Utils.TASK_STATE_PAID) {
                        total_paid_payable += amount;
                    } else {
                        total_unpaid_payable += amount;
                    }
                } else {
                    if (eventStatus == Utils.TASK_STATE_PAID) {
                        total_paid_receivables += amount;
                    } else {
                        total_unpaid_receivables += amount;
                    }
                }
            }
            // Each total is passed as a string, for example "20.0", and
            // Preferences.getFormattedCurrency does the currency formatting.
            paidPayable.setText(getString(R.string.expense) + " " + getString(R.string.paid) + ": "
                    + Preferences.getFormattedCurrency(context, "" + total_paid_payable));
            unpaidPayable.setText(getString(R.string.expense) + " " + getString(R.string.unpaid)
                    + ": "
                    + Preferences.getFormattedCurrency(context, "" + total_unpaid_payable));
            paidReceivables.setText(getString(R.string.income) + " " + getString(R.string.paid)
                    + ": "
                    + Preferences.getFormattedCurrency(context, "" + total_paid_receivables));
            unpaidReceivables.setText(getString(R.string.income) + " " + getString(R.string.unpaid)
                    + ": "
                    + Preferences.getFormattedCurrency(context, "" + total_unpaid_receivables));

            summary.setVisibility(View.VISIBLE);
            no_event.setVisibility(View.GONE);
        } else {
            // When no rows match, the summary is hidden and the empty-state text is shown.
            summary.setVisibility(View.GONE);
            no_event.setVisibility(View.VISIBLE);
        }

    }


    /**
     * The action-bar up arrow simply closes this screen and returns to whatever opened it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When menuInfo is not adapter row info, no menu is built. Otherwise the fixed edit and delete
     * items are inflated, and addIntentOptions appends entries from activities that declare
     * CATEGORY_ALTERNATIVE for the row's URI, which is the intent data plus the row id.
     */
    public void onCreateContextMenu(android.view.ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);

        Uri uri = getIntent().getData();

        Intent intent = new Intent(null, Uri.withAppendedPath(uri, Integer.toString((int) info.id)));
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this,
                ViewBills.class), null, intent, 0, null);
    }

    /**
     * The row URI is the intent data with the row id appended, for example id 42 gives ".../42".
     * Delete goes through the content resolver. Edit opens AddEvent with the id as a string "_id"
     * extra, and the list reloads in onResume when that screen returns.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        Uri u = getIntent().getData();
        u = ContentUris.withAppendedId(u, info.id);
        switch (item.getItemId()) {
            case R.id.context_delete:
                getContentResolver().delete(u, null, null);
                // Home-screen widgets show the same data, so they and the summary are refreshed
                // after a delete.
                updateWidget();
                updateList();
                return true;

            case R.id.context_edit:
                Intent edit = new Intent(getBaseContext(), AddEvent.class);
                edit.putExtra("_id", "" + info.id);
                startActivity(edit);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * For each of the four widget provider classes, this looks up the ids of the widgets placed on
     * the home screen and sends that provider an explicit ACTION_APPWIDGET_UPDATE broadcast
     * carrying those ids. When none are placed, the id array is empty.
     */
    public void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
        ComponentName cn = new ComponentName(getApplication(), WidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Same steps for the payable widget.
        intent = new Intent(this, WidgetProviderPayable.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        mgr = AppWidgetManager.getInstance(getApplication());
        cn = new ComponentName(getApplication(), WidgetProviderPayable.class);
        ids = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Same steps for the receivable widget.
        intent = new Intent(this, WidgetProviderReceivable.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        mgr = AppWidgetManager.getInstance(getApplication());
        cn = new ComponentName(getApplication(), WidgetProviderReceivable.class);
        ids = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // Same steps for the calendar widget.
        intent = new Intent(this, WidgetProviderCalendar.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        mgr = AppWidgetManager.getInstance(getApplication());
        cn = new ComponentName(getApplication(), WidgetProviderCalendar.class);
        ids = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
}
