/*
 * Hosts either the template list or the category list as a fragment, chosen by a string extra. It
 * also offers public helpers to set the action bar title, return a picked category and refresh
 * home screen widgets. onCreate reads the dialog_intent extra, parses it as an integer and commits
 * one fragment into fragment_container, putting the matching code in the fragment's arguments. A
 * picked category goes back to the caller as string extras under the CATEGORY_RESPONSE result
 * code.
 */
package com.selrivik.android.bills;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

public class DialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme(getBaseContext()));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);

        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(getBaseContext()));

        Intent intent = getIntent();
        // Category is the default: any value other than DIALOG_TEMPLATE, and any parse failure,
        // ends up showing the category list.
        int intentCall = Utils.DIALOG_CATEGORY;
        if (intent.hasExtra("dialog_intent")) {
            try {
                // The extra must be a string holding digits. A non-numeric value throws
                // NumberFormatException, while an extra of another type reads as null and makes
                // trim throw. Both are caught here, leaving the category default in place.
                intentCall = Integer.parseInt(intent.getStringExtra("dialog_intent").trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // finish does not stop onCreate, so without the extra the category fragment is still
            // committed before the activity closes.
            finish();
        }

        // Both branches pass the code to the fragment through its arguments under the same
        // dialog_intent key, and replace whatever already occupies fragment_container.
        if (intentCall == Utils.DIALOG_TEMPLATE) {
            Fragment fragment = new Templates();
            Bundle args = new Bundle();
            args.putInt("dialog_intent", Utils.DIALOG_TEMPLATE);
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        } else {
            Fragment fragment = new CategoryList();
            Bundle args = new Bundle();
            args.putInt("dialog_intent", Utils.DIALOG_CATEGORY);
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up closes the activity without setting a result, so the caller receives
                // RESULT_CANCELED instead of a category.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setActionBarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    public void finishCategoryDialog(long catId, String catName) {
        Intent i = new Intent();
        // Both values are sent as strings, so the receiver has to parse cat_id back to a long. A
        // null name arrives as the text "null", and an id of 7 arrives as "7".
        i.putExtra("cat_id", catId + "");
        i.putExtra("cat_name", catName + "");
        // The result is set before finish so that it is delivered to the caller's
        // onActivityResult.
        setResult(Utils.CATEGORY_RESPONSE, i);
        finish();
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each of the four widget providers,
     * each carrying only that provider's placed widget ids. The intents name their provider class,
     * so one provider never receives another's ids. With no widgets placed, the id array is empty
     * but the broadcast is still sent.
     */
    void updateWidget() {
        Intent mainWidget = new Intent(this, WidgetProvider.class);
        mainWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(), WidgetProvider.class));
        mainWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(mainWidget);

        Intent payableWidget = new Intent(this, WidgetProviderPayable.class);
        payableWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int payableWidgetIds[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(), WidgetProviderPayable.class));
        payableWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, payableWidgetIds);
        sendBroadcast(payableWidget);

        Intent receivableWidget = new Intent(this, WidgetProviderReceivable.class);
        receivableWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int receivableWidgetIds[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(), WidgetProviderReceivable.class));
        receivableWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, receivableWidgetIds);
        sendBroadcast(receivableWidget);

        Intent calendarWidget = new Intent(this, WidgetProviderCalendar.class);
        calendarWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int calendarWidgetIds[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(), WidgetProviderCalendar.class));
        calendarWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, calendarWidgetIds);
        sendBroadcast(calendarWidget);
    }
}
