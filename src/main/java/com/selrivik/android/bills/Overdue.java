/*
 * Lists events, inside the Home activity, that are dated before today, have status 2 and are not
 * marked deleted, with totals of their payable and receivable amounts above the list. loadContent
 * builds the query, swaps in a new cursor adapter and recomputes the totals. It runs from
 * onActivityCreated, on every onResume and after a delete from the context menu. Taps and long
 * presses open a context menu to edit or delete an event. The options menu starts the add,
 * recurring, split-bill, sync and help actions. The host is cast to Home, so the fragment must
 * live there.
 */
package com.selrivik.android.bills;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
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

public class Overdue extends Fragment {
	
	ListView listView;
	Context context;
	Resources resources;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		context = getActivity();
		return inflater.inflate(R.layout.list_layout, null);
	}

	/**
	 * Runs after the view exists, which init relies on because it reads getView().
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((Home)getActivity()).setActionBarTitle(R.string.overdue);

		init();
	}
	
	protected void init(){	
		View rootView = getView();
		resources = getResources();
		listView = (ListView) rootView.findViewById(R.id.list);
		
		loadContent();
	}
	
	public void loadContent(){
		View rootView = getView();

        rootView.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));

		String[] from = new String[] {Event.TITLE};
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		
		Calendar now = Calendar.getInstance(Locale.getDefault());
	
		int month = now.get(Calendar.MONTH);
		int year = now.get(Calendar.YEAR);
		int day = now.get(Calendar.DAY_OF_MONTH);
	
		// The cutoff is 00:00 today; the query takes event dates strictly below it.
		DateSerializer currentDate = new DateSerializer(year, month, day, 0, 0);

		
		// unpaid events dated before today
		String where = " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED 
				+ " != " + Utils.IS_DELETED + " )  AND " + Event.EVENT_DATE + " < " 
				+ currentDate.getSerializedDate() + " AND " + Event.STATUS + " = 2";

		String sort = Event.DEFAULT_SORT_ORDER;
		
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Event.CONTENT_URI, CalendarStyle.PROJECTION, where, null, sort);
		
		// The activity manages this cursor's lifecycle, so it is not closed here. The cursor the
		// list showed before is released instead.
		getActivity().startManagingCursor(cursor);
		SimpleCursorAdapterEventList adapter = new SimpleCursorAdapterEventList(context, 
				R.layout.list_item , cursor, false, true, true, from, to, Utils.CLASS_ID_OVERDUE, this);
		// On the first load there is no adapter yet, so there is no earlier cursor to release.
		if (listView.getAdapter() != null) {
			Cursor shown = ((SimpleCursorAdapterEventList) listView.getAdapter()).getCursor();
			getActivity().stopManagingCursor(shown);
			shown.close();
		}
	
		listView.setAdapter(adapter);

        ColorDrawable sage = new ColorDrawable(getResources().getColor(Preferences
                .getThemeListDividerColorRes(context)));
        listView.setDivider(sage);
        listView.setDividerHeight(1);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {
				// A plain tap opens the same context menu as a long press, so edit and delete are
				// reachable either way.
				listView.showContextMenuForChild(view);
			}
		});
		
		registerForContextMenu(listView);
		
		
		
		TextView noEvent = (TextView) rootView.findViewById(R.id.no_event);
		LinearLayout unpaidLayout = (LinearLayout) rootView.findViewById(R.id.unpaid_layout);
		TextView payable = (TextView) rootView.findViewById(R.id.unpaid_payable);
		TextView receivables = (TextView) rootView.findViewById(R.id.unpaid_receivables);

        unpaidLayout.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
        payable.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
        receivables.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));

		noEvent.setText(R.string.no_overdue_events);

		double totalPayable = 0;
		double totalReceivables = 0;
		
		// Totals are summed from the same cursor the adapter uses, skipping rows in
		// Utils.TASK_STATE_PAID. Rows whose TYPE equals Utils.TYPE_PAYABLE add to the payable
		// total, and every other type adds to receivables. For payable rows of 10.5 and 4.5 and
		// one receivable of 20, the strings passed to the formatter are "15.0" and "20.0".
		while(cursor.moveToNext()){
			double amt1 = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
			int status = cursor.getInt(cursor.getColumnIndex(Event.STATUS));
      
			int type = cursor.getInt(cursor.getColumnIndex(Event.TYPE));	
					
			if(type == Utils.TYPE_PAYABLE){
			
				if(status != Utils.TASK_STATE_PAID){
					totalPayable += amt1;
				}
			}
			else{
				if(status != Utils.TASK_STATE_PAID){
					totalReceivables += amt1;
				}
			}
		}

		// With no rows, the totals bar is hidden and the no-overdue message is shown instead.
		if(cursor.getCount() > 0){
			noEvent.setVisibility(View.GONE);
			
			unpaidLayout.setVisibility(View.VISIBLE);
			payable.setText(Preferences.getFormattedCurrency(context, "" + totalPayable));
			receivables.setText(Preferences.getFormattedCurrency(context, "" + totalReceivables));

            payable.setTextColor(Preferences.getThemePayableTextColor(context));
            receivables.setTextColor(Preferences.getThemeReceivableTextColor(context));
		}else{
			unpaidLayout.setVisibility(View.GONE);
			noEvent.setVisibility(View.VISIBLE);
		}
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

		inflater.inflate(R.menu.main_menu, menu);
		MenuItem item = menu.findItem(R.id.menu_help);
		// The help item is shown and enabled only when Utils.getIsEnglishLang returns true.
		if(Utils.getIsEnglishLang(context)){
			item.setEnabled(true);
			item.setVisible(true);
		} else {
			item.setEnabled(false);
			item.setVisible(false);
		}	
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	/**
	 * Returns true for any item, including ids not matched here, so the selection is always
	 * treated as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
			
			if(item.getItemId() == R.id.recurrent_bill) {		
				Intent intent = new Intent(context, AddRecursiveEvent.class);
				startActivity(intent);	
			}
			else if(item.getItemId() == R.id.add_bill) {
				Intent intent = new Intent(context, AddEvent.class);
				startActivity(intent);	
			}
			else if(item.getItemId() == R.id.menu_split_bill) {		
				Intent intent = new Intent(context, SplitBill.class);
				startActivity(intent);					
			}
			else if(item.getItemId() == R.id.menu_sync) {	
				checkSync();
			}
			else if(item.getItemId() == R.id.menu_help) {
				showHelp();
			}			
			return true;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,
	    ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menu info that is not adapter info yields no menu.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e) {
			return;
		}		
	

		getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);
	
		// Alternative actions that other components declare for this event's URI are appended to
		// the menu, with Home as the caller.
		Intent intent = new Intent(null, Uri.withAppendedPath(
				Event.CONTENT_URI, Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				context, Home.class), null, intent, 0, null);

	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e) {
			return false;
		}
	
		// info.id is the row id from the cursor adapter; it addresses this event in the provider.
		Uri eventUri = ContentUris.withAppendedId(Event.CONTENT_URI, info.id);
	
		switch (item.getItemId()) {
		case R.id.context_edit: {
			
			Intent intent = new Intent(context, AddEvent.class);
			// The id is passed as a string under BaseColumns._ID.
			intent.putExtra(BaseColumns._ID, "" + info.id);
			startActivity(intent);
			return true;
		}
	
		case R.id.context_delete: {
			ContentResolver contentResolver = context.getContentResolver();
			
			// After the provider delete, the widget is refreshed and the list reloaded, which also
			// recomputes the totals.
			contentResolver.delete(eventUri, null, null);
			
			updateWidget();
	
			loadContent();
	
			return true;
		}
		}
		return super.onContextItemSelected(item);
	}

	public void onResume() {
		super.onResume();
		// Reloads so that changes made in other activities show when the fragment returns. On
		// first display this runs after the load done from onActivityCreated.
		loadContent();

	}
	
	public void updateWidget(){
		
		// Does nothing when detached or when the host is not Home; showHelp below follows the same
		// rule.
		if(getActivity() == null) return;

		if(getActivity() instanceof Home) {
			((Home)getActivity()).updateWidget();
		}
		
	}

	void showHelp(){

		if(getActivity() == null) return;

		if(getActivity() instanceof Home) {
			((Home)getActivity()).showHelp();
		}

	}

	void checkSync(){

		// Sync requires the upgraded flag. On API level R and later it starts GDriveSync directly,
		// while older versions go through Home.CheckPermissions instead.
		if(Preferences.getIsUpgraded(context)){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				startSync();
			}
			else {
				((Home) getActivity()).CheckPermissions();
			}
		}
		else{
			Utils.showUpgradeDialog(context);
		}
	}


	void startSync(){
		Intent intent = new Intent(context, GDriveSync.class);
		startActivity(intent);
	}

}
