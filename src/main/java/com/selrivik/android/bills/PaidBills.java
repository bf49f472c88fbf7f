/*
 * Shows events with status 1 that are not marked deleted and fall within a user-picked date range,
 * with payable and receivable totals. The range starts as the first of the current month through
 * today; tapping either date field opens a picker whose listener stores the new year, month and
 * day, rewrites the field text and calls loadContent. loadContent rebuilds the list from a fresh
 * query, releases the previous cursor, and fills in or hides the summary. When the app is not
 * upgraded, an ad banner is requested and shown only once an ad loads. Context-menu edit and
 * delete behave as on the overview screen.
 */
package com.selrivik.android.bills;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.bills.adapters.SimpleCursorAdapterEventList;
import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.util.Calendar;

public class PaidBills extends Fragment {
     Context context;
     ListView listView;
     View layoutView;
     EditText startDate, endDate;
     /**
      * Months are zero-based as in Calendar. A startYear of 0 tells showStartDate that no start
      * date is set yet.
      */
     int year, startYear = 0, startMonth = 0, startDay = 0,
             endYear, endMonth, endDay;
     TextView noEvents;
     Resources resources;
    AdView mAdView;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.export, container,false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must be a Home activity, since the next line casts to it.
        super.onActivityCreated(savedInstanceState);
        ((Home) getActivity()).setActionBarTitle(R.string.paid_bills);
        context = getActivity();

        layoutView = getView();
        // Any exception during ad setup is printed and caught here, so the date fields and list
        // below are still set up.
        try {
            mAdView = (AdView) layoutView.findViewById(R.id.adView);

            // The banner starts hidden, so upgraded users and failed requests never leave an empty
            // ad area.
            mAdView.setVisibility(View.GONE);
            if (!Preferences.getIsUpgraded(context)) {
                // The completion listener is empty; the ad request below is made without waiting
                // for initialization to finish.
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                // The banner becomes visible only when an ad loads and is hidden again if loading
                // fails.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        // Code to be executed when an ad request fails.
                        mAdView.setVisibility(View.GONE);
                    }
                });
                AdRequest mAdRequest = new AdRequest.Builder().build();
                mAdView.loadAd(mAdRequest);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        layoutView.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));

        resources = getResources();
        RelativeLayout buttons = (RelativeLayout)layoutView.findViewById(R.id.buttons_layout);
        // The button row in this layout is not used on this screen and is hidden.
        buttons.setVisibility(View.GONE);
        listView = (ListView)layoutView.findViewById(R.id.list);
        noEvents= (TextView)layoutView.findViewById(R.id.no_event) ;
        
        startDate = (EditText)layoutView.findViewById(R.id.start_date);
        endDate = (EditText)layoutView.findViewById(R.id.end_date);
        startDate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showStartDate();
            }
        });
        endDate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showEndDate();
            }
        });
        
        // The initial range runs from the first of the current month to today. For example, on 15
        // June the range is 1 June to 15 June, with both months stored as 5.
        Calendar c = Calendar.getInstance();
        endYear = c.get(Calendar.YEAR);
        endMonth = c.get(Calendar.MONTH);
        endDay = c.get(Calendar.DAY_OF_MONTH);
        
        startYear = c.get(Calendar.YEAR);
        startMonth = c.get(Calendar.MONTH);
        startDay = 1;
        
        // The field text is set before the first load; loadContent reads the int fields, not this
        // text.
        updateStartDate();
        updateEndDate();
        loadContent();
    }

    private void showStartDate() {
        // While no start date is set, the picker opens on the end date instead.
        if(startYear == 0)
            new DatePickerDialog(context, Preferences.getThemeDatePicker(context), startDateSetListener, endYear, endMonth, endDay).show();
        else
            new DatePickerDialog(context, Preferences.getThemeDatePicker(context), startDateSetListener, startYear, startMonth, startDay).show();
    }

    private void showEndDate() {
        new DatePickerDialog(context, Preferences.getThemeDatePicker(context), endDateSetListener, endYear, endMonth, endDay).show();
    }
    
    /**
     * Nothing here checks that the start date is on or before the end date; a reversed range
     * matches no rows, so the no-events message is shown.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int pickyear, int monthOfYear, int dayOfMonth) {
            startYear = pickyear;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            updateStartDate();
            loadContent();
        }
    };
    
    /**
     * Picking an end date reloads the list right away, the same as picking a start date.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int pickyear, int monthOfYear, int dayOfMonth) {
            endYear = pickyear;
            endMonth = monthOfYear;
            endDay = dayOfMonth;
            updateEndDate();
            loadContent();
        }
    };

    private void updateStartDate() {
        // getFormattedDate receives a one-based month here, so the stored Calendar month 0 is
        // passed as 1.
        String date = Preferences.getFormattedDate(context, startYear, startMonth+1, startDay);
        startDate.setText(date);
    }

    private void updateEndDate() { 
        String date = Preferences.getFormattedDate(context, endYear, endMonth+1, endDay);
        endDate.setText(date);
    }

    void loadContent() {
        // The range is inclusive from 00:00 on the start day to 23:59 on the end day, using the
        // zero-based months held in the fields.
        DateSerializer startDateSerializer = new DateSerializer(startYear, startMonth, startDay, 0, 0);
        DateSerializer endDateSerializer = new DateSerializer(endYear, endMonth, endDay, 23, 59);

        // IS_DELETED is tested with IS NULL as well, because a NULL compared with != would
        // otherwise drop the row.
        String whereClause = " ( " + Event.IS_DELETED + " IS NULL  OR "
                + Event.IS_DELETED + " != " + Utils.IS_DELETED
                + " ) " + " AND " + Event.EVENT_DATE + " >= " + startDateSerializer.getSerializedDate() + " AND " + Event.EVENT_DATE + " <= " + endDateSerializer.getSerializedDate();
        // Only rows with status 1 are listed.
        whereClause += " AND " + Event.STATUS + " = 1";

        Cursor c = context.getContentResolver().query(Event.CONTENT_URI, CalendarStyle.PROJECTION, whereClause, null, Event.DEFAULT_SORT_ORDER);
        // The activity manages each new cursor; loadContent creates one per call and releases the
        // one the list showed before.
        getActivity().startManagingCursor(c);

        String[] from = new String[] {Event.TITLE };
        int[] to = new int[] { android.R.id.text1,  android.R.id.text2};

        SimpleCursorAdapterEventList adapter = new SimpleCursorAdapterEventList(context, R.layout.list_item, c, false, true, true, from, to, 5, PaidBills.this);
        // On first display both onActivityCreated and onResume run loadContent, and this step
        // closes the first cursor so only the latest one stays open.
        if (listView.getAdapter() != null) {
            Cursor shown = ((SimpleCursorAdapterEventList) listView.getAdapter()).getCursor();
            getActivity().stopManagingCursor(shown);
            shown.close();
        }
        listView.setAdapter(adapter);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(Preferences.getThemeListDividerColorRes(context)));
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                listView.showContextMenuForChild(view);
            }
        });
        registerForContextMenu(listView);

        RelativeLayout summary = (RelativeLayout) layoutView.findViewById(R.id.summary);
        int dp = 25;
        // The 25 dp summary height is converted to pixels by screen density and truncated to an
        // int: density 2.0 gives 50 px, and density 1.5 gives 37.5, stored as 37.
        int scaled = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        summary.getLayoutParams().height = scaled;

        TextView paid_payables = (TextView) layoutView.findViewById(R.id.paid_payable);
        // paidReceivables is looked up by the unpaid_payable id and shows the receivables total.
        TextView paidReceivables = (TextView) layoutView.findViewById(R.id.unpaid_payable);

        summary.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
        paid_payables.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
        paidReceivables.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));

        // The totals loop runs only when the query returned rows; the SQL filter already limits
        // rows to status 1, so each amount is added without checking status.
        if (c.getCount() > 0) {
            double payables = 0d, receivables = 0d;
            while(c.moveToNext()) {
                double amt = c.getDouble(c.getColumnIndex(Event.AMOUNT));
                int type = c.getInt(c.getColumnIndex(Event.TYPE));
                // type 1 is a payable
                if(type == Utils.TYPE_PAYABLE) {
                    payables += amt;
                }else{
                    receivables += amt;
                }
            }

            paid_payables.setTextColor(Preferences.getThemePayableTextColor(context));
            paidReceivables.setTextColor(Preferences.getThemeReceivableTextColor(context));

            // Each total is passed as Java's default double text, e.g. 40.0 becomes "40.0", before
            // currency formatting.
            paid_payables.setText(Preferences.getFormattedCurrency(context, payables + ""));
            paidReceivables.setText(Preferences.getFormattedCurrency(context, receivables + ""));
            noEvents.setVisibility(View.GONE);
            summary.setVisibility(View.VISIBLE);
        } else {
            // The totals are cleared so stale values from an earlier range don't remain, and the
            // summary is swapped for the no-events message.
            paid_payables.setText("");
            paidReceivables.setText("");
            noEvents.setVisibility(View.VISIBLE);
            summary.setVisibility(View.GONE);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Menu info from anything other than an adapter view ends the method without adding
            // items.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);
        // The row id is appended to the event URI, so addIntentOptions offers items from
        // activities that handle that event in the alternative category.
        Intent intent = new Intent(null, Uri.withAppendedPath(Event.CONTENT_URI,
                Integer.toString((int) info.id) ));
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(context, Home.class), null, intent, 0, null);
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Casting the incoming menuInfo as an AdapterContextMenuInfo
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        Uri noteUri = ContentUris.withAppendedId(Event.CONTENT_URI, info.id);

        switch(item.getItemId()) {
            case R.id.context_delete:
                // After deleting through the provider, the widget is refreshed and the list and
                // totals are rebuilt for the current range.
                context.getContentResolver().delete(noteUri, null, null);
                updateWidget();
                loadContent();
                return true;
            case R.id.context_edit:
                Intent i = new Intent(context, AddEvent.class);
                // The row id is passed to AddEvent as a string extra keyed "_id".
                i.putExtra("_id", ""+info.id);
                startActivity(i);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        // Reloading on resume shows changes made in AddEvent once the user returns.
        loadContent();
    }

    void updateWidget() {
        // A detached fragment has no activity, so the method does nothing; only a Home host gets
        // its widget refreshed.
        if(getActivity() == null) return;
        if(getActivity() instanceof Home) {
            ((Home) getActivity()).updateWidget();
        }
    }
}
