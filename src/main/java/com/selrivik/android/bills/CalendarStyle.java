/*
 * Shows a month grid of dates and, below it, the bills on the selected day with paid and unpaid
 * totals for that day. The selected day lives in the month, year and date fields. Every way of
 * choosing a day updates those fields and then calls setGridCellAdapterToDate, which rebuilds the
 * grid, the month title and, through updateList, the bill list and summary. The ways of choosing
 * are the arrows, cell taps, the date picker, the today item and resume. Views are looked up in
 * onActivityCreated, which must run before any refresh; menus add, edit, delete and sync bills
 * through other activities or the content provider.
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
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.adapters.SimpleCursorAdapterEventList;
import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.add.AddRecursiveEvent;
import com.selrivik.android.bills.cal.themes.Theme;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.gdrive.sync.GDriveSync;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarStyle extends Fragment implements View.OnClickListener {

	public static int ID_ALL = 1;
	public static int ID_PAYABLE = 2;
	public static int ID_RECEIVABLE = 3;
	Context context;
	private static final String tag = "MainAppCompatActivity";

	private Button nextMonth;
	private Button prevMonth;
	private TextView monthName;

	private GridView calendarView;
	private CalendarDateAdapter adapter;

	private Calendar calendar;

	/**
	 * Month is zero-based as in Calendar (0 = January, 11 = December). The value -1 means no day
	 * has been chosen yet, so onActivityCreated fills in the calendar's current day only then and
	 * otherwise keeps the day already held by this fragment instance.
	 */
	private int month = -1, year = -1;
	private int date = -1;

	/**
	 * Applies the day picked in the goto dialog; DatePicker reports a zero-based month, which
	 * matches the month field directly.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			date = selectedDay;
			setGridCellAdapterToDate();

		}
	};

	View layoutView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.calendar_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((Home) getActivity()).setActionBarTitle(R.string.calendar);
		context = getActivity();
		layoutView = getView();
		resources = getResources();
		RelativeLayout mainRl = (RelativeLayout) layoutView.findViewById(R.id.parent_layout);
		mainRl.setBackgroundResource(Preferences.getThemeBgRes(context));
		
		// Kept as a field because setGridCellAdapterToDate moves it to the selected day on every
		// refresh.
		calendar = Calendar.getInstance(Locale.getDefault());
		if (month == -1) {
			month = calendar.get(Calendar.MONTH);
			year = calendar.get(Calendar.YEAR);
			date = calendar.get(Calendar.DATE);
		}
		
		prevMonth = (Button) layoutView.findViewById(R.id.prevMonth);
		prevMonth.setOnClickListener(this);

		monthName = (TextView) layoutView.findViewById(R.id.currentMonth);

		nextMonth = (Button) layoutView.findViewById(R.id.nextMonth);
		nextMonth.setOnClickListener(this);

		calendarView = (GridView) layoutView.findViewById(R.id.calendar);

		weekDaysView = (GridView) layoutView.findViewById(R.id.calendar_day_names);
		// Seven-column header of weekday names, sized together with the date grid further down.
		weekDaysView.setAdapter(new CalendarDaysAdapter(context, R.id.day));

		listView = (ListView) layoutView.findViewById(R.id.event_list);

		noEvent = (TextView) layoutView.findViewById(R.id.no_event);

		// First fill of grid and list; it depends on calendarView, monthName, listView and
		// noEvent, which are all assigned above.
		setGridCellAdapterToDate();


		calendarView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Untagged cells carry no day, so the long press is consumed and nothing else
				// happens.
				if (view.getTag() == null) {
					return true;
				}
				// Cell tags have the form "day-month-year"
				String date_month_year = view.getTag().toString();
				if(date_month_year!=""){
				// The split fields are read as day, month and year in that order, and the month
				// goes into the field unchanged. The tag must therefore use the same zero-based
				// month that Calendar.set expects.
				String[] separated = date_month_year.split("-");
				date = Integer.parseInt(separated[0]);
				month = Integer.parseInt(separated[1]);
				year = Integer.parseInt(separated[2]);
				// The new bill's date is the tapped day at 00:00, serialized and passed to
				// AddEvent as a string extra.
				DateSerializer ds = new DateSerializer(year, month, date, 0, 0);
				Intent i = new Intent(context, AddEvent.class);
				i.putExtra("date", "" + ds.getSerializedDate());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				// Refreshes at once with the tapped day selected; onResume refreshes again when
				// AddEvent closes.
				setGridCellAdapterToDate();
				return false;
				}
				else {return false;}
			}
		});

		// A plain tap only moves the selection to the tapped day and reloads the grid and list.
		calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view.getTag() == null) {
					return;
				}
				String date_month_year = view.getTag().toString();
				if(date_month_year!=""){
					String[] separated = date_month_year.split("-");
					date = Integer.parseInt(separated[0]);
					month = Integer.parseInt(separated[1]);
					year = Integer.parseInt(separated[2]);
					setGridCellAdapterToDate();
				}
			}
		});
		
		// Theme resources style the header, day names, date grid, arrows, month title and summary
		// bar.
		Theme theme = Preferences.getCalendarTheme(context);
		FrameLayout headerFl = (FrameLayout) layoutView.findViewById(R.id.calendar_header);
		GridView dayNames = (GridView) layoutView.findViewById(R.id.calendar_day_names);
		GridView dateGrid = (GridView) layoutView.findViewById(R.id.calendar);
		RelativeLayout summaryRl = (RelativeLayout) layoutView.findViewById(R.id.summary);
		
		dayNames.setBackgroundResource(theme.getDayHeader());
		headerFl.setBackgroundResource(theme.getHeaderBackground());
		if (theme.hasDateGridBackground()) {
			dateGrid.setBackgroundResource(theme.getDateGridBackground());
		}
		if (theme.hasDateGridBackgroundColor()) {
			dateGrid.setBackgroundResource(theme.getDateGridBackgroundColor());
		}
		
		dateGrid.setBackgroundResource(theme.getDateGridBackgroundColor());
		prevMonth.setBackgroundResource(theme.getPreviousMonthIcon());
		nextMonth.setBackgroundResource(theme.getNextMonthIcon());
		monthName.setTextColor(resources.getColor(theme.getHeaderColor()));
		if(theme.getMonthNameFontStyle(context)!=null){
			monthName.setTypeface(theme.getMonthNameFontStyle(context));
		}
		
		// Seven equal columns for the week. For example, a 1080-pixel-wide display gives 154-pixel
		// columns, because integer division drops the remainder of 1080 / 7.
		int columnWidth = ((getActivity().getWindowManager().getDefaultDisplay()
				.getWidth() / 7));
		
		dayNames.setColumnWidth(columnWidth);		
		dateGrid.setColumnWidth(columnWidth);	
		
		summaryRl.setBackgroundResource(theme.getSummaryBackground());

	}

	/**
	 * Columns read for each bill; the summary loop in updateList looks up AMOUNT and STATUS by
	 * name, so both must stay in this list.
	 */
	public static final String[] PROJECTION
	 = 
	new String[] { "_id", Event.TITLE, Event.EVENT_DATE, Event.CATERGORY_ID,
	Event.RECURSIVE_ID, Event.PRIORITY_ID, Event.AMOUNT, Event.STATUS, 
	Event.TYPE, Event.REMIND_BEFORE, Event.REMINDER_DATE, Event.PAID_DATE, Event.IS_REMIND ,
	Event.DESCRIPTION, Event.INVOICE_EMITTED, Event.INVOICE_DUE, 
	Event.IS_AUTO_PAY, Event.PHONE_NUMBER, Event.WEBSITE, Event.HAS_PARTIAL_PAYMENT, 
	Event.PAID_AMOUNT, Event.MODIFIED_DATE,
	Event.IMAGE_ONE};
	
	ListView listView;
	TextView noEvent;
	Resources resources;
	
	/**
	 * Queries the bills of the selected day, binds them to the list and sums their amounts. The
	 * range runs from 00:00 to 23:59 of that day, both ends inclusive, and compares DateSerializer
	 * values directly in SQL. Rows whose deleted flag is NULL, or anything other than
	 * Utils.IS_DELETED, are kept.
	 */
	public void updateList() {
		String[] from = new String[] { Event.TITLE	};
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		
		DateSerializer s = new DateSerializer(year, month, date, 0, 0);
		DateSerializer e = new DateSerializer(year, month, date, 23, 59);
		String selection =  " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED +
				" )  AND "+ Event.EVENT_DATE+" >= "+s.getSerializedDate()+" AND "+Event.EVENT_DATE+" <= "+e.getSerializedDate();
		String sort = Event.DEFAULT_SORT_ORDER;
		
		// Sort preference: 1 uses the default order, 2 puts the highest priority first, 3 sorts by
		// type ascending and 4 by status descending. Any other value keeps the default set above.
		int i = Preferences.getSortBy(context);
		
		if(i == 1){
			sort = Event.DEFAULT_SORT_ORDER;
		}
		else if(i == 2){
			sort = Event.PRIORITY_ID + " DESC ";
		}
		else if(i == 3){
			sort = Event.TYPE + " ASC ";
		}
		else if(i == 4){
			sort = Event.STATUS + " DESC ";
		}		
		
		// When completed bills are hidden, rows with status 1 are dropped, so they also leave the
		// paid total below.
		if (Preferences.getIsHideCompleted(context)) {
			selection += " AND "+Event.STATUS+" != 1";
		}
		
		Cursor cursor = context.getContentResolver()
		 .query(Event.CONTENT_URI, PROJECTION, selection, null, sort); 
		// The activity manages the new cursor; the previous adapter's cursor is released below
		// before the adapter is swapped.
		getActivity().startManagingCursor(cursor);
		SimpleCursorAdapterEventList simple = 
				new SimpleCursorAdapterEventList(context,
		 R.layout.list_item, cursor, false, true, false, from, to, Utils.CLASS_ID_CALENDAR_VIEW, this); 

		if (listView.getAdapter() != null) {
			// The previous list's cursor is released, so reloads do not pile up open cursors.
			Cursor old = ((SimpleCursorAdapterEventList) listView.getAdapter()).getCursor();
			getActivity().stopManagingCursor(old);
			old.close();
		}
		listView.setAdapter(simple);
		
		ColorDrawable color = new ColorDrawable( getResources().getColor( Preferences.getThemeListDividerColorRes(context) ) );
		
		listView.setDivider(color);
		listView.setDividerHeight(1);
		
		// Tapping a bill opens the same context menu as a long press, built in onCreateContextMenu
		// and handled in onContextItemSelected.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView aview, View view, int arg2, long arg3) {
				listView.showContextMenuForChild(view);
		   }
		});	
		
		listView.setOnCreateContextMenuListener(this);
		
		
		RelativeLayout summaryRl = (RelativeLayout) layoutView.findViewById(R.id.summary);
		// Converts 25 dp to pixels for the screen density; for example, density 2.0 gives 50 px.
		int summaryRlHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
		summaryRl.getLayoutParams().height = summaryRlHeight;
		
		TextView paidTv = (TextView) layoutView.findViewById(R.id.paid_payable);
		TextView unpaidTv = (TextView) layoutView.findViewById(R.id.unpaid_payable);
		summaryRl.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		paidTv.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		unpaidTv.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		// A row with the paid status adds its amount to paid and any other status adds to unpaid.
		// For example, amounts 40 (paid), 25 and 10 give paid 40 and unpaid 35. With no rows, the
		// summary bar is hidden and the no-event text is shown instead.
		if (cursor.getCount() > 0) {
			double paid = 0;
			double unpaid = 0;
			
			while(cursor.moveToNext()){
				double amount = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
				int status = cursor.getInt(cursor.getColumnIndex(Event.STATUS));
				
				if (status == Utils.TASK_STATE_PAID) {
					paid += amount;
				} else {
					unpaid += amount;
				}
			}
			// Each total is turned into a string and passed through the currency formatter set in
			// preferences.
			paidTv.setText(getString(R.string.paid) + ": "+Preferences.getFormattedCurrency(context, paid+""));
			unpaidTv.setText(getString(R.string.unpaid) + ": "+Preferences.getFormattedCurrency(context, unpaid+""));
			
			noEvent.setVisibility(View.GONE);
			summaryRl.setVisibility(View.VISIBLE);
		} else {
			paidTv.setText("");
			unpaidTv.setText("");
			
			noEvent.setVisibility(View.VISIBLE);
			summaryRl.setVisibility(View.GONE);
		}
	}
	
	private GridView weekDaysView;

	/**
	 * Single refresh point: it builds a new grid adapter for the selected month and day, moves
	 * calendar to that day and titles the header with the month name and year. It then reloads the
	 * list and summary, and must only run after onActivityCreated has assigned context, calendar
	 * and the views.
	 */
	private void setGridCellAdapterToDate() {
		adapter = new CalendarDateAdapter(context, R.id.day, month, year, date);
		calendar.set(year, month, date);
		adapter.notifyDataSetChanged();
		calendarView.setAdapter(adapter);		
		monthName.setText(Utils.getMonthAsString(month, context) + " " + year);
		updateList();
	}

	@Override
	public void onClick(View v) {
		// Stepping back from January (0) goes to December (11) of the previous year. The day is
		// kept, but no later than the new month's last day.
		if (v == prevMonth) {
			if (month <= 0) {
				month = 11;
				year -= 1;
			} else {
				month -= 1;
			}
			// For example, stepping back from 31 March lands on month 1 (February) with the day
			// cut to 28 or 29.
			date = Math.min(date, new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
			setGridCellAdapterToDate();
		}
		if (v == nextMonth) {
			if (month >= 11) {
				month = 0;
				year += 1;
			} else {
				month += 1;
			}
			// For example, 31 January forward becomes February with day 28 or 29, and December
			// forward wraps to month 0 of the next year.
			date = Math.min(date, new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
			setGridCellAdapterToDate();
		}
	}

	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.calendar_options_menu, menu);
		
		// The help item is enabled and shown only when Utils reports English; otherwise it is
		// disabled and hidden.
		MenuItem help = menu.findItem(R.id.menu_help);
		if (Utils.getIsEnglishLang(context)) {
			help.setEnabled(true);
			help.setVisible(true);			
		} else {
			help.setEnabled(false);
			help.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        switch (item.getItemId()) {
          case R.id.menu_today:
        	  // The selection is taken from a DateSerializer built with no arguments, and
        	  // everything is redrawn around it.
        	  DateSerializer datesr = new DateSerializer();
  			year = datesr.getYear();
  			month = datesr.getMonth();
  			date = datesr.getDay();

  			setGridCellAdapterToDate();
			return true;
          case R.id.add_bill:
        		// New bills, one-off here or recurring below, start on the selected day at 00:00.
        		DateSerializer ds = new DateSerializer(year, month, date, 0, 0);
        		Intent i = new Intent(context, AddEvent.class);
        		
        		i.putExtra("date", "" + ds.getSerializedDate());
        		startActivity(i);
        	return true;
          case R.id.recurrent_bill:
        		ds = new DateSerializer(year, month, date, 0, 0);
        		i = new Intent(context, AddRecursiveEvent.class);
        		i.putExtra("date", "" + ds.getSerializedDate());
        		startActivity(i);
        	return true;
          case R.id.menu_goto:
        	  // The dialog opens on the current selection and uses the preference's date-picker
        	  // theme; dateSetListener applies the result.
        	  DatePickerDialog dialog = new DatePickerDialog(context, 
        			  Preferences.getThemeDatePicker(context), dateSetListener, year, month, date);
              dialog.show();
			return true;
          case R.id.menu_split_bill:
        		i = new Intent(context, SplitBill.class);
        		startActivity(i);
        	return true;
          case R.id.menu_help:
        	  showHelp();
        	return true;
          case R.id.menu_sync:
        	  checkSync();
        	return true;
        }
        
		return super.onOptionsItemSelected(item);
	}
	
	private static final int ID_ADD = 1;
	private static final int ID_ACCEPT = 2;
	private static final int ID_UPLOAD = 3;
	
	/**
	 * Builds the menu for a bill row: the shared list context menu plus alternative actions from
	 * activities that accept this bill's content URI. If the menu info is not adapter info, no
	 * items are added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);

		Intent intent = new Intent(null, Uri.withAppendedPath(Event.CONTENT_URI, 
						Integer.toString((int) info.id) ));
	
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(context, Home.class), null, intent, 0, null);
	}
	
	/**
	 * Acts on the chosen bill by its row id. Delete removes it through the provider, refreshes the
	 * Home widget and redraws the grid and list. Edit opens AddEvent with the id passed as a
	 * string extra.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		Uri noteUri = ContentUris.withAppendedId(Event.CONTENT_URI, info.id);

		switch (aItem.getItemId()) {
		case R.id.context_delete:
			context.getContentResolver().delete(noteUri, null, null);
			
			// Update widget immediately
			updateWidget();

			setGridCellAdapterToDate();
			return true;
		case R.id.context_edit:
			Intent aIntent = new Intent(context, AddEvent.class);
			aIntent.putExtra("_id", ""+info.id);
			startActivity(aIntent);
			return true;
		default:
			return super.onContextItemSelected(aItem);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		setGridCellAdapterToDate();
	}
	
	/**
	 * Does nothing unless attached to a Home activity.
	 */
	public void updateWidget() {
		if(getActivity()==null) return;
		if(getActivity() instanceof Home) ((Home) getActivity()).updateWidget();
	}
	
	void showHelp() {
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof Home) {
			((Home) getActivity()).showHelp();
		}
	}	
	
	/**
	 * Sync requires the upgraded version. On Android 11 (API R) and later it starts at once; below
	 * that, the host Home activity checks permissions first. Otherwise the upgrade dialog is
	 * shown.
	 */
	void checkSync() {
		if (Preferences.getIsUpgraded(context)) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				startSync(); 
			} else {
		        ((Home) getActivity()).CheckPermissions();
			}
		} else {
			Utils.showUpgradeDialog(context);			
		}
	}	
	
	void startSync() {
		Intent i = new Intent(context, GDriveSync.class);
		startActivity(i);
	}
	
}
