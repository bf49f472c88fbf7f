/*
 * Shows the unpaid bills and receivables due between the start of today and the end of today plus
 * the configured number of upcoming days, with running totals for each kind. onActivityCreated
 * calls init, which caches the list and then calls loadContent; onResume and a context-menu delete
 * call loadContent again, so each visit or change re-queries the provider and rebuilds the adapter
 * and totals. The options and context menus start the add, edit, split and sync screens or delete
 * a row, and some actions go through the hosting Home activity.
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
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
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
import com.selrivik.android.bills.gdrive.sync.GDriveSync;

import java.util.Calendar;
import java.util.Locale;

public class Upcoming extends Fragment {

	/**
	 * Cached activity context, set in onCreateView and used by the query, preferences and intents.
	 */
	Context context;
	
	/**
	 * Set in init; onResume's loadContent relies on onActivityCreated having run init first, which
	 * the fragment lifecycle guarantees.
	 */
	ListView listView;
	
	Resources resources;	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Without this, onCreateOptionsMenu below would never be called for this fragment.
    	setHasOptionsMenu(true);
    	context = getActivity();    		
        // Inflate the layout for this fragment    	    	
        return inflater.inflate(R.layout.list_layout, null);
    }
    
    @Override    
    public void onActivityCreated(Bundle savedInstanceState) {    	
    	super.onActivityCreated(savedInstanceState);    	   	
    	
    	((Home)(getActivity())).setActionBarTitle(R.string.upcoming);
				
		init();
    }
    
    protected void init() {    	
    	View v = getView();
    	resources = getResources();    	   	    		    
	    listView = (ListView) v.findViewById(R.id.list);	    	    
	    loadContent();    
    }
    
    public void loadContent() {
    	View v = getView();
    	// Theme colours are reapplied on every load, so a theme change shows up on the next
    	// resume.
    	v.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));
    	
    	String[] from = new String[]{Event.TITLE};				
		int[] to = new int[]{android.R.id.text1, android.R.id.text2};	
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		//set the date range for today
		DateSerializer fromDate = new DateSerializer(year,month,day,0,0);		
		DateSerializer toDate = new DateSerializer(year,month,day,23,59);	
		long upcoming = Preferences.getUpcomingBillDays(context);		
		long extra =0;
		// Adds DAY_IN_MILLIS once per configured day, so 7 days gives 604800000. A
		// setting of zero or less leaves extra at 0 and limits the list to today.
		for (int i = 1; i <= upcoming; i++) {
			extra = extra + DateUtils.DAY_IN_MILLIS;
		}					
		// Shifts the end-of-today value forward by extra, so the window runs from midnight today
		// to 23:59 on the last upcoming day.
		long upcomingMillis = toDate.getSerializedDate() + extra;		
		 		
		// status 2 = unpaid
		String where = " ( " + Event.IS_DELETED + " IS NULL "+
					" OR " + 
					Event.IS_DELETED + " != "+ Utils.IS_DELETED + " ) " +
					" AND " +
					Event.EVENT_DATE + " >= " + fromDate.getSerializedDate() + 
					" AND " +
					Event.EVENT_DATE + " <= " + upcomingMillis + 
					" AND " +
					Event.STATUS + " = 2";
												
		// The NULL test is separate because in SQL a NULL compared with != matches nothing, so
		// rows with no deletion flag would otherwise be dropped; the date bounds are concatenated
		// in as literal numbers.
		Cursor cursor = context.getContentResolver().query(Event.CONTENT_URI, CalendarStyle.PROJECTION, where, null , Event.DEFAULT_SORT_ORDER);
		
		getActivity().startManagingCursor(cursor);
		
		// The adapter owns the same cursor that the totals loop below walks, and this fragment is
		// passed in so the adapter can call back into it.
		SimpleCursorAdapterEventList spadapter = new SimpleCursorAdapterEventList(context, R.layout.list_item, cursor, false, true, true, from, to, Utils.CLASS_ID_UPCOMING, this);
		listView.setAdapter(spadapter);    	    	
		
		ColorDrawable sage = new ColorDrawable(getResources().getColor(Preferences.getThemeListDividerColorRes(context))); 
		listView.setDivider(sage);
	    listView.setDividerHeight(1);	    
	    		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
				// A plain tap opens the same context menu as a long press, so edit and delete are
				// reachable with one tap.
				listView.showContextMenuForChild(arg1);
			}
		});
		
		// Registration routes both long presses and showContextMenuForChild to
		// onCreateContextMenu.
		registerForContextMenu(listView);
		
		TextView no_event = (TextView) v.findViewById(R.id.no_event);
		
		LinearLayout unpaid_layout = (LinearLayout) v.findViewById(R.id.unpaid_layout);
		TextView unpaid_payable = (TextView) v.findViewById(R.id.unpaid_payable);
		TextView unpaid_receivables = (TextView) v.findViewById(R.id.unpaid_receivables);
		
		no_event.setText(R.string.no_upcoming_events);
		unpaid_layout.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		unpaid_payable.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		unpaid_receivables.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		
		double payables = 0.0f;
		double receivables = 0.0f;
		double amount;		
		int payment_status;
		int payment_type;
		
		// Sums amounts by type: rows whose type equals TYPE_PAYABLE go to payables, and every
		// other type counts as a receivable.
		while (cursor.moveToNext()) {
			amount = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
			payment_status = cursor.getInt(cursor.getColumnIndex(Event.STATUS));
			payment_type = cursor.getInt(cursor.getColumnIndex(Event.TYPE));
			if (payment_type == Utils.TYPE_PAYABLE) {
				//payables
				if (payment_status != Utils.TASK_STATE_PAID) {
					payables = payables + amount;
				}
			}
			else {
				//receivables
				if (payment_status != Utils.TASK_STATE_PAID) {
					receivables = receivables + amount;
				}
			}
		}
		
		// With no rows, the totals header is hidden and only the no-events message shows.
		if (cursor.getCount() > 0) {			
			no_event.setVisibility(View.GONE);
			unpaid_layout.setVisibility(View.VISIBLE);
			
			// Each total is turned into a string by concatenation before the currency formatter
			// sees it.
			unpaid_payable.setText(Preferences.getFormattedCurrency(context, ""+payables));
			unpaid_payable.setTextColor(Preferences.getThemePayableTextColor(context));
			
			unpaid_receivables.setText(Preferences.getFormattedCurrency(context, ""+receivables));
			unpaid_receivables.setTextColor(Preferences.getThemeReceivableTextColor(context));
		}
		else {						
			unpaid_layout.setVisibility(View.GONE);
			no_event.setVisibility(View.VISIBLE);
		}
    }
    
    @Override     
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {        
        inflater.inflate(R.menu.main_menu, menu);
        
        MenuItem helpItem = menu.findItem(R.id.menu_help);
        boolean isEnglish = Utils.getIsEnglishLang(context);
        // The help entry is shown and enabled only when the app reports English as its language.
        if (isEnglish) {
        	helpItem.setEnabled(true);
        	helpItem.setVisible(true);
        }
        else {
        	helpItem.setEnabled(false);
        	helpItem.setVisible(false);
        }        
        super.onCreateOptionsMenu(menu, inflater);
    }
        
    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.getItemId() == R.id.recurrent_bill) {
    		Intent intent = new Intent(context, AddRecursiveEvent.class);
    		startActivity(intent);
    	}    	
    	else if (item.getItemId() == R.id.add_bill)
        { 
    		Intent intent = new Intent(context, AddEvent.class);
    		startActivity(intent);
        } 
    	else if (item.getItemId() == R.id.menu_split_bill)
        { 
    		Intent intent = new Intent(context, SplitBill.class);
    		startActivity(intent);
        }
    	else if (item.getItemId() == R.id.menu_sync)
        {          	        	
        	checkSync();
        }
        else if (item.getItemId() == R.id.menu_help)
        { 
        	showHelp();
        }
        
        // Returns true for every item, including ids not matched above, so the event counts as
        // handled.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
        AdapterView.AdapterContextMenuInfo info;      
        // A menu request that does not come from an adapter row gets no context menu.
        try {
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
                return;
        }
        
        getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);
    		
        // Builds a content URI for the selected row so addIntentOptions can add entries from
        // activities that declare an alternative action for it.
        Intent intent = new Intent(null, Uri.withAppendedPath(Event.CONTENT_URI, Integer.toString((int) info.id)));
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_SECONDARY, 0, 0, new ComponentName(context, Home.class), null, intent, 0, null);
    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	    AdapterView.AdapterContextMenuInfo info;

        try {
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
                return false;
        }

        // Built from the row id of the pressed item; only the delete branch uses it.
        Uri eventUri = ContentUris.withAppendedId(Event.CONTENT_URI, info.id);
        
        switch (item.getItemId()) {
        case R.id.context_edit:
        {
        	Intent intent = new Intent(context, AddEvent.class);
			// The row id goes to AddEvent as a String extra under "_id".
			intent.putExtra("_id", ""+info.id);
			startActivity(intent);
			return true;
        }
        case R.id.context_delete:
        {
        	context.getContentResolver().delete(eventUri, null, null);        	
        	// After the delete, the widget is refreshed through Home and the list and totals are
        	// rebuilt, so neither shows the removed row.
        	updateWidget();
        	loadContent();
            return true;
        }

        default:
                // Unmatched ids fall through to the default handling, so other fragments' context
                // items are not consumed here.
                return super.onContextItemSelected(item);
        }
    }
    
	@Override 
    public void onResume()
    {
	    super.onResume();  	    
	    loadContent();
    }
	
	public void updateWidget() {		
		// Returns quietly when the fragment is detached or hosted by something other than Home.
		if (getActivity() == null) {
			return;
		}			
		if (getActivity() instanceof Home) {
			Home billsActivity = (Home) getActivity();
			billsActivity.updateWidget();
		}					
	}
	
	void showHelp() {
		// Same guards as updateWidget: no activity or a non-Home host means no help is shown.
		if (getActivity() == null) {
			return;
		}		
		if (getActivity() instanceof Home) {
			Home billsActivity = (Home) getActivity();
			billsActivity.showHelp();
		}					
	}
	
	void checkSync() {
		// Users without the upgrade get the upgrade dialog instead of sync.
		if (Preferences.getIsUpgraded(context)) {
        	// On API level 30 or newer, sync starts directly; older versions go through Home's
        	// CheckPermissions first.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
				startSync();
			} else {
				((Home)getActivity()).CheckPermissions();
			}
		}
		else {
			Utils.showUpgradeDialog(context);
		}
	}
	
	void startSync() {
		// Sync runs in its own activity, so this fragment does not wait for it or refresh
		// afterwards except through onResume.
		Intent intent = new Intent(context, GDriveSync.class);
		startActivity(intent);
	}

}
