/*
 * Adds, edits or deletes one partial payment tied to a parent event, whose id arrives as the
 * PartialPayment.EVENT_ID extra. onCreate reads that id and sets the date to today. When an "_id"
 * extra names a live row, it loads that row's date, amount and description and switches to edit
 * mode. The date field opens a date picker, and the amount field opens the Calculator activity,
 * whose result returns through onActivityResult. Both write into shared fields that
 * savePartialPayment reads later. Saving or deleting goes through the content provider and then
 * broadcasts updates to four widget providers, and every pause runs Utils.updateAutoPayEvents.
 */
package com.selrivik.android.bills.add;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.PartialPaymentList;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.calc.Calculator;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.PartialPayment;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

public class AddPartialPayment extends AppCompatActivity {

    EditText date, amount, description;
    Context context;
    /**
     * Set only after a live row is found for the "_id" extra. While it is false, saving inserts a
     * new row.
     */
    boolean is_update;
    /**
     * Decimal separator of the default locale as a one-character string. Amounts are shown with it
     * and converted to "." before parsing, storing or passing to the calculator.
     */
    String decimalSeparator = "";
    String lastModifiedDate = null;
    /**
     * The picked date is held in three fields. month is zero-based, as in Calendar and DatePicker,
     * so January is 0.
     */
    int year;
    int month;
    int day;
    long PartialPaymentId;
    /**
     * Copies the picked date into the fields and refreshes the date text. Nothing is saved until
     * the save menu item is used.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int y, int m,
                                      int d) {
                    year = y;
                    month = m;
                    day = d;
                    updateDate();
                }
            };

    /**
     * Parent event id from the intent. It stays 0 if the extra is missing or cannot be parsed.
     */
    long eventId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeId = Preferences.getTheme(getBaseContext());
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_partial_payment);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        setTitle(R.string.partial_payment);

        Intent intent = getIntent();
        if (intent.getData() == null) {
            intent.setData(PartialPayment.CONTENT_URI);
        }

        context = AddPartialPayment.this;

        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));

        // finish() only schedules closing, so the rest of onCreate still runs and the views below
        // are still set up.
        if (intent.hasExtra(PartialPayment.EVENT_ID)) {
            try {
                eventId = Long.parseLong(intent.getStringExtra(PartialPayment.EVENT_ID));
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
            finish();
        }

        if (intent.hasExtra(Event.TITLE)) {
            // When the parent event's title is given, it replaces the default screen title.
            setTitle(intent.getStringExtra(Event.TITLE) + "");
        }

        // A new DecimalFormatSymbols uses the default locale, for example "," in a German locale
        // and "." in an English one.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        decimalSeparator = otherSymbols.getDecimalSeparator() + "";
        date = (EditText) findViewById(R.id.event_date);
        amount = (EditText) findViewById(R.id.amount);
        amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator();
            }
        });
        description = (EditText) findViewById(R.id.description);

        // Today is the default date. An edited payment overwrites it below.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        if (intent.hasExtra("_id")) {
            String id = getIntent().getStringExtra("_id");

            String clause = " ( " + PartialPayment.IS_DELETED + " IS NULL  OR " + PartialPayment.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND _id = ?";

            String sortOrder = PartialPayment.DEFAULT_SORT_ORDER;
            Cursor cursor = context.getContentResolver().query(
                    getIntent().getData(), // The content Uri
                    PartialPaymentList.PROJECTION, // The columns to return for each row
                    clause, // Selection criteria
                    new String[]{String.valueOf(id)}, // Selection arguments
                    sortOrder
            );
            startManagingCursor(cursor);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                is_update = true;

                PartialPaymentId = cursor.getLong(cursor.getColumnIndex("_id"));
                // The paid date is stored as a long, and DateSerializer splits it back into year,
                // month and day.
                DateSerializer calendar = new DateSerializer(cursor.getLong(cursor.getColumnIndex(PartialPayment.PAID_DATE)));
                year = calendar.getYear();
                month = calendar.getMonth();
                day = calendar.getDay();

                double amt = cursor.getDouble(cursor.getColumnIndex(PartialPayment.AMOUNT));

                // Shows at most three fraction digits and no trailing zeros, so 12.50 becomes 12.5
                // and 3.14159 becomes 3.142. The replace below then swaps any remaining "." for
                // the locale separator.
                String amount_string = new DecimalFormat("###.###").format(amt) + "";

                amount_string = amount_string.replace(".", decimalSeparator);

                amount.setText(amount_string);
                description.setText(cursor.getString(cursor.getColumnIndex(PartialPayment.DESCRIPTION)));
                lastModifiedDate = cursor.getString(cursor.getColumnIndex(PartialPayment.MODIFIED_DATE));
            }
        }

        date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens on the current fields, so it shows the loaded or last picked
                // date.
                DatePickerDialog dialog = new DatePickerDialog(context, Preferences.getThemeDatePicker(context), dateSetListener, year, month, day);
                dialog.setTitle(R.string.bill_date);
                dialog.show();
            }
        });

        // Fills the date text once at start, from today or from the loaded row.
        updateDate();
    }

    private void showCalculator() {
        Intent i = new Intent(context, Calculator.class);
        // Marks the calculator as opened from a payment. The current amount is sent with "." as
        // separator, and an empty field sends no amount.
        i.putExtra(Utils.CALC_FROM_PAYMENT, 1);
        if (amount.getText().toString().length() > 0) {
            i.putExtra(PartialPayment.AMOUNT, amount.getText().toString().replace(decimalSeparator, "."));
        }
        startActivityForResult(i, Utils.CALC_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the calculator's request and response codes are handled. The returned "value" uses
        // "." and is changed to the locale form for display.
        if (requestCode == Utils.CALC_REQUEST && resultCode == Utils.CALC_RESPONSE) {
            String amt = (String) data.getExtras().get("value");
            amount.setText(amt.replace(".", decimalSeparator));
        }
    }

    private void updateDate() {
        String month_short_name = Utils.getMonthShortName(month, context);
        // Day 5 with month 0 shows as "5", two spaces, the short name of January, two spaces, then
        // the year.
        String date_string = day + "  " + month_short_name + "  " + year;
        date.setText(date_string);
    }

    private boolean savePartialPayment() {
        DateSerializer dateSerializer = new DateSerializer();
        final ContentValues values = new ContentValues();

        String amt = amount.getText().toString();
        // A blank amount is saved as 0. In a comma locale, "1,5" becomes "1.5" before parsing.
        amt = (amt.trim().equals("")) ? "0" : amt;
        amt = amt.replace(decimalSeparator, ".");

        try {
            // Only validates the amount; it is stored as text
            Double.parseDouble(amt);

            values.put(PartialPayment.AMOUNT, amt);
        } catch (Exception e) {
            Toast t = Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT);
            t.show();
            return false;
        }

        // Every save, new or edited, writes the parent event id.
        values.put(PartialPayment.EVENT_ID, eventId);

        // The paid date comes from the picked fields, not from the current time.
        DateSerializer d = new DateSerializer(year, month, day, 0, 0);
        values.put(PartialPayment.PAID_DATE, d.getSerializedDate());

        values.put(PartialPayment.DESCRIPTION, description.getText().toString().trim());

        // Only a new payment gets a creation date; an edit keeps its own.
        if (!is_update) {
            values.put(PartialPayment.CREATED_DATE, dateSerializer.getSerializedDate());
        }

        // Edits target the row by appending PartialPaymentId to the data Uri. New rows go to the
        // fixed payment Uri.
        if (is_update) {
            Uri newUri = ContentUris.withAppendedId(getIntent().getData(), PartialPaymentId);
            getContentResolver().update(newUri, values, null, null);
        } else {
            getContentResolver().insert(PartialPayment.CONTENT_URI, values);
        }

        // Widgets refresh only after a write. The invalid-amount path returns before reaching
        // this.
        updateWidget();

        return true;
    }

    private boolean updatePartialPayment() {
        // Editing reuses savePartialPayment, which branches on is_update itself.
        return savePartialPayment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.event_option_menu, menu);

        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddPartialPayment.class), null, intent, 0, null);

        // New payments hide overflow, delete and modified date. Edits show modified date.
        if (!is_update) {
            MenuItem item = menu.findItem(R.id.menu_overflow);
            item.setEnabled(false);
            item.setVisible(false);

            item = menu.findItem(R.id.menu_delete);
            item.setEnabled(false);
            item.setVisible(false);

            item = menu.findItem(R.id.menu_modified_date);
            item.setEnabled(false);
            item.setVisible(false);
        } else {
            MenuItem item = menu.findItem(R.id.menu_modified_date);
            item.setEnabled(true);
            item.setVisible(true);
        }

        // Share and bills are hidden in both modes.
        MenuItem item = menu.findItem(R.id.menu_share);
        item.setEnabled(false);
        item.setVisible(false);

        item = menu.findItem(R.id.menu_bills);
        item.setEnabled(false);
        item.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Row Uri used by delete, which is only shown in edit mode.
        Uri newUri = ContentUris.withAppendedId(getIntent().getData(), PartialPaymentId);

        switch (item.getItemId()) {

            case R.id.menu_save:
                if (is_update) {
                    // The screen closes only when the save returns true. An invalid amount keeps
                    // it open with a toast.
                    if (updatePartialPayment()) finish();
                } else {
                    if (savePartialPayment()) finish();
                }
                return true;

            case R.id.menu_modified_date:
                final AlertDialog alertDialog = new AlertDialog.Builder(AddPartialPayment.this).create();
                alertDialog.setTitle(R.string.LetzteAenderungen);

                if (lastModifiedDate != null && lastModifiedDate.trim().length() != 0)
                    alertDialog.setMessage(lastModifiedDate);
                else alertDialog.setMessage(getString(R.string.not_modified));

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // getButton only returns the button once the dialog is showing, so the color is
                // set here. Any failure is ignored.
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

            case R.id.menu_delete:
                // Deletes this row by its Uri, then refreshes the widgets before closing.
                getContentResolver().delete(newUri, null, null);
                updateWidget();
                finish();
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each widget provider gets a standard update broadcast carrying its current widget ids from
     * AppWidgetManager, so widgets already placed redraw with the changed data.
     */
    void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        intent = new Intent(this, WidgetProviderPayable.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderPayable.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        intent = new Intent(this, WidgetProviderReceivable.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderReceivable.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        intent = new Intent(this, WidgetProviderCalendar.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderCalendar.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when save or delete finishes the screen and when the
        // calculator opens.
        Utils.updateAutoPayEvents(getBaseContext());
    }
}
