/*
 * Lists today's events that are not marked deleted and have status 2, and shows unpaid payable and
 * receivable totals for them. loadContent does all the work: it queries the event provider, gives
 * the cursor to a list adapter, releases the cursor the list showed before, makes taps open the
 * context menu, then walks the same cursor to sum amounts. It runs from onActivityCreated, again
 * on each onResume, and after a context-menu delete. Context-menu items open an event in AddEvent
 * for editing or delete it through the content provider, then refresh the host activity's widget.
 */
package com.selrivik.android.bills;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.adapters.SimpleCursorAdapterEventList;
import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.add.AddRecursiveEvent;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.util.Calendar;
import java.util.Locale;

public class Overview extends Fragment {
    /**
     * Set in onActivityCreated; loadContent and the menu callbacks read it, so they must not run
     * before then.
     */
    Context context;
    ListView listView;
    Resources resources;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.overview, container,false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must be a Home activity, because the next line casts to it and throws
        // otherwise.
        super.onActivityCreated(savedInstanceState);
        ((Home) getActivity()).setActionBarTitle(R.string.app_name);
        context = getActivity();
        init();
    }
    
    protected void init() {
        View rootView = getView();
        resources = getResources();
        listView = (ListView)rootView.findViewById(R.id.list);
        loadContent();
    }

    public void loadContent() {
        View rootView = getView();
        rootView.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));

        String[] from = new String[] { Event.TITLE };
        int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
        // Today's date bounds the query. Calendar.MONTH is zero-based and goes to DateSerializer
        // unchanged, so a date in March passes month 2.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DateSerializer startDateSerializer = new DateSerializer(year, month, day, 0, 0);
        // Ending at 23:59 on the same day makes the range cover the whole day.
        DateSerializer endDateSerializer = new DateSerializer(year, month, day, 23, 59);
        
        // Rows whose IS_DELETED is NULL must be matched explicitly, since in SQL a NULL compared
        // with != is not true and those rows would drop out. Both date bounds are inclusive.
        String whereClause = " ( "+ Event.IS_DELETED+" IS NULL  OR "
                +Event.IS_DELETED+" != "+Utils.IS_DELETED
                +" ) "+" AND "+ Event.EVENT_DATE+" >= "+ startDateSerializer.getSerializedDate() +" AND "+ Event.EVENT_DATE+" <= "+ endDateSerializer.getSerializedDate();
        whereClause += " AND "+ Event.STATUS+" = 2";
        Cursor c = context.getContentResolver().query(Event.CONTENT_URI, CalendarStyle.PROJECTION, whereClause, null, Event.DEFAULT_SORT_ORDER);
        // The activity takes over this cursor's lifecycle; the block below hands back the previous
        // one.
        getActivity().startManagingCursor(c);

        // The adapter and the totals loop below share cursor c.
        SimpleCursorAdapterEventList adapter = new SimpleCursorAdapterEventList(context, R.layout.list_item, c, false, true, true, from, to, Utils.CLASS_ID_HOME, Overview.this);
        // The cursor of the list's previous load is released, so reloads leave no cursor open.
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
                // A plain tap opens the same context menu as a long press.
                listView.showContextMenuForChild(view);
            }
        });
        registerForContextMenu(listView);
        
        LinearLayout unpaid_layout = (LinearLayout)rootView.findViewById(R.id.unpaid_layout);
        TextView unpaid_payables = (TextView)rootView.findViewById(R.id.unpaid_payable);
        TextView unpaid_receivables = (TextView)rootView.findViewById(R.id.unpaid_receivables);

        double payables = 0d, receivables = 0d;
        // Amounts of rows whose status is not TASK_STATE_PAID are summed by type: TYPE_PAYABLE
        // rows go to payables, every other type to receivables. For example, an unpaid payable of
        // 10 and an unpaid receivable of 5 give 10 and 5.
        while(c.moveToNext()) {
            double amt = c.getDouble(c.getColumnIndex(Event.AMOUNT));
            int status = c.getInt(c.getColumnIndex(Event.STATUS));
            int type = c.getInt(c.getColumnIndex(Event.TYPE));
            // type 1 is a payable; status 1 is paid
            if(type == Utils.TYPE_PAYABLE) {
                if(status != Utils.TASK_STATE_PAID) {
                    payables += amt;
                }
            }else{
                if(status != Utils.TASK_STATE_PAID) {
                    receivables += amt;
                }
            }
        }
        
        // With no rows today the whole summary is hidden instead of showing zeros.
        if(c.getCount() > 0) {
            unpaid_layout.setVisibility(View.VISIBLE);
            // payables+"" gives Java's default double text, so 12.5 reaches the currency formatter
            // as "12.5".
            unpaid_payables.setText(Preferences.getFormattedCurrency(context, payables+""));
            unpaid_receivables.setText(Preferences.getFormattedCurrency(context, receivables+""));
        } else {
            unpaid_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        MenuItem help = menu.findItem(R.id.menu_help);
        // The help item is shown and enabled only when Utils.getIsEnglishLang is true.
        if(Utils.getIsEnglishLang(context)) {
            help.setEnabled(true);
            help.setVisible(true);
        }else{
            help.setEnabled(false);
            help.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up events added or edited in the screens this fragment
        // starts.
        loadContent();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.recurrent_bill) {
            startActivity(new Intent(context, AddRecursiveEvent.class));
        } else if(item.getItemId() == R.id.add_bill) {
            startActivity(new Intent(context, AddEvent.class));
        }else if(item.getItemId() == R.id.menu_split_bill) {
            startActivity(new Intent(context, SplitBill.class));
        }
        // Any item, matched or not, is reported as handled.
        return true;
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
        // The clicked row's id is appended to the event URI, and addIntentOptions adds an item for
        // each activity matching this alternative-category intent.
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
                // After the delete, the widget is refreshed and the list reloaded, so the row and
                // its amount leave both the list and the totals.
                context.getContentResolver().delete(noteUri, null, null);
                updateWidget();
                loadContent();
                return true;
            case R.id.context_edit:
                Intent i = new Intent(context, AddEvent.class);
                // The id travels as a string extra under the key "_id".
                i.putExtra("_id", ""+info.id);
                startActivity(i);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    public void updateWidget() {
        // getActivity is null once the fragment is detached; only a Home host gets its widget
        // refreshed.
        if(getActivity() == null) return;
        if(getActivity() instanceof Home) {
            ((Home) getActivity()).updateWidget();
        }
    }
}
