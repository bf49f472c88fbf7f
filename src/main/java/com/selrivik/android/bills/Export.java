/*
 * Lists the bills whose date falls in a chosen range, totals them as paid or unpaid payables and
 * receivables, and exports the same range as a CSV or HTML file. The two date fields open pickers
 * that store the start and end parts in fields, and every change reruns loadContent. The export
 * buttons record their choice in clickedExportButton, then pass through CheckPermissions to
 * startExportAction. On API 30 and later the export text waits in fileContent while Home is asked
 * for a file name and type, and writeExportFile later copies it to the chosen URI. The host
 * activity must be Home, because several methods cast getActivity() to it.
 */
package com.selrivik.android.bills;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds the selected range as separate year, zero-based month and day fields; loadContent,
 * exportCSV and exportHTML each rebuild the same date filter from them, so the screen and the
 * exported file cover the same rows.
 */
public class Export extends Fragment
{
	/**
	 * Assigned from getActivity() in onActivityCreated; queries, pickers and toasts all use it, so
	 * none of them can run before that callback.
	 */
	Context context;
	Resources resources;
	View layoutView;
	int year;
	ListView listView;
	TextView noEvents;
	EditText endDate, startDate;
	Button htmlButton,csvButton;
	AdView mAdView;
	/**
	 * Base name for exported files; onActivityCreated sets it to the app name, and exports append
	 * ".csv" or ".html".
	 */
	String fileName="";
	/**
	 * Month is zero-based as Calendar gives it; onActivityCreated overwrites these values, and
	 * startDateSetListener replaces them on each pick.
	 */
	int startYear=0,startMonth=0,startDay=0;
	int clickedExportButton = -1;
	/**
	 * clickedExportButton records which export button was pressed, so startExportAction can run
	 * the right export once the permission step completes. It stays -1 until a button is pressed.
	 */
	final int HTML_CLICKED = 1, CSV_CLICKED = 2;
	/**
	 * Only inflates the layout; onActivityCreated then finds the views through getView(), which
	 * returns this inflated tree.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.export, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	
		((Home) getActivity()).setActionBarTitle(R.string.export);
	context = getActivity();
	
		layoutView = getView();
		// Only the ad setup is inside this try, so a failure there is printed and the rest of the
		// screen is still wired.
		try
		{
		mAdView = (AdView) layoutView.findViewById(R.id.adView);
        mAdView.setVisibility(View.GONE);
        // Upgraded users skip ads entirely, and the ad view stays GONE from the line above.
        if (!Preferences.getIsUpgraded(context))
        {
            MobileAds.initialize(context, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                }
            });
            // The ad view becomes visible only after an ad has loaded and is hidden again if
            // loading fails, so an empty banner never takes up space.
            mAdView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    mAdView.setVisibility(View.VISIBLE);
                }

                public void onAdFailedToLoad(LoadAdError errorCode)
                {
                    mAdView.setVisibility(View.GONE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The background follows the theme preference, applied each time the fragment's activity
		// is created.
		layoutView.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));

		resources = getResources();
		listView = (ListView) layoutView.findViewById(R.id.list);
		noEvents = (TextView) layoutView.findViewById(R.id.no_event);
		
		startDate = (EditText) layoutView.findViewById(R.id.start_date);
		endDate = (EditText) layoutView.findViewById(R.id.end_date);
		fileName = getString(R.string.app_name);

		startDate.setOnClickListener(new View.OnClickListener()
			{							
				@Override
				public void onClick(View v)
				{
					showStartDate();
				}
			});
		endDate.setOnClickListener(new View.OnClickListener()
			{							
				@Override
				public void onClick(View v)
				{
					showEndDate();		
				}
			});
			
		htmlButton = (Button) layoutView.findViewById(R.id.html_button);
		csvButton = (Button) layoutView.findViewById(R.id.csv_button);

		// The button stores which format was asked for before the permission step, because
		// startExportAction reads clickedExportButton to pick the export.
		htmlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedExportButton = HTML_CLICKED;
				CheckPermissions();
			}
		});

		// Same as the HTML button, but it records CSV_CLICKED.
		csvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedExportButton = CSV_CLICKED;
				CheckPermissions();
			}
		});

		// The default range is the whole current month. For example, in a 31-day month the start
		// is day 1 and the end is day 31, both with the current zero-based month.
		Calendar calendar = Calendar.getInstance();
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH);
		endDay = days;
		startYear = calendar.get(Calendar.YEAR);
		startMonth = calendar.get(Calendar.MONTH);
		startDay = 1;
		updateStartDate();
		updateEndDate();
		loadContent();
	}

	/**
	 * The end date fields are filled in onActivityCreated, before either picker can be opened.
	 */
	int endYear ;
	int endMonth ;
	int endDay ;

	/**
	 * If startYear is still 0, the picker opens at the end date instead; otherwise it opens at the
	 * stored start date.
	 */
	private void showStartDate() 
	{
		if(startYear==0)
		new DatePickerDialog(context,
							Preferences.getThemeDatePicker(context),
							startDateSetListener,
							endYear, endMonth, endDay).show();
		else
		new DatePickerDialog(context,
							Preferences.getThemeDatePicker(context),
							startDateSetListener,
							startYear, startMonth, startDay).show();
	}

	private void showEndDate() 
	{
		new DatePickerDialog(context,
							Preferences.getThemeDatePicker(context),
							endDateSetListener,
							endYear, endMonth, endDay).show();
	}

	/**
	 * Each confirmed pick stores the new start, refreshes the text field, and reloads the list and
	 * totals for the new range.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener =
		new DatePickerDialog.OnDateSetListener() 
		{
			public void onDateSet(DatePicker view, 
								  int year,
								  int monthOfYear, int dayOfMonth) 
			{
				startYear = year;
				startMonth = monthOfYear;
				startDay = dayOfMonth;
				updateStartDate();
				loadContent();
			}
		};

	/**
	 * Mirrors the start listener for the end date; no check keeps the end after the start, so an
	 * inverted range simply matches no rows.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener =
		new DatePickerDialog.OnDateSetListener() 
		{
			public void onDateSet(DatePicker view, 
								  int year,
								  int monthOfYear, int dayOfMonth) 
			{
				endYear = year;
				endMonth = monthOfYear;
				endDay = dayOfMonth;
				updateEndDate();
				loadContent();
			}
		};


	/**
	 * getFormattedDate is handed month + 1 because the stored month is zero-based. For example, a
	 * stored 0 is formatted as month 1.
	 */
	private void updateStartDate() 
	{
		String startDateString = Preferences.getFormattedDate(context, startYear,
										   startMonth + 1, startDay);
		startDate.setText(startDateString);
	}
	private void updateEndDate() 
	{
		String endDateString = Preferences.getFormattedDate(context, endYear,
										   endMonth + 1, endDay);
		endDate.setText(endDateString);
	}
	/**
	 * Queries the non-deleted events in the range, binds them to the list, and recomputes the four
	 * summary totals from the same cursor. It runs on start, after each date change, after a
	 * delete and on every resume.
	 */
	public void loadContent()
	{
		// The range is inclusive from 00:00 on the start day to 23:59 on the end day, so events
		// anywhere on the end day are included.
		DateSerializer startSerializer = new DateSerializer(startYear,startMonth, startDay, 0, 0);
		DateSerializer endSerializer = new DateSerializer(endYear,endMonth, endDay, 23, 59);
		// Rows with IS_DELETED null count as not deleted, as do rows with any value other than
		// Utils.IS_DELETED.
		String where = " ( " + Event.IS_DELETED + " IS NULL  OR "
			+ Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) "
			+" AND " + Event.EVENT_DATE + " >= " + startSerializer.getSerializedDate() +
			" AND " + Event.EVENT_DATE + " <= " + endSerializer.getSerializedDate();

		Cursor cursor = context.getContentResolver().query(Event.CONTENT_URI,
														   CalendarStyle.PROJECTION,
														   where, null, Event.DEFAULT_SORT_ORDER);
		// The activity manages this cursor's lifecycle; it is not closed here because the adapter
		// keeps reading it.
		getActivity().startManagingCursor(cursor);

		String[] from = new String[]
		{ Event.TITLE };
		int[] to = new int[]
		{ android.R.id.text1, android.R.id.text2 };

		SimpleCursorAdapterEventList eventlist = new SimpleCursorAdapterEventList(
			context, R.layout.list_item,
			cursor,
			false, true, true, from, to, Utils.CLASS_ID_EXPORT,this);

		listView.setAdapter(eventlist);
		ColorDrawable sage = new ColorDrawable(getResources().getColor(Preferences.getThemeListDividerColorRes(context)));
		listView.setDivider(sage);
		listView.setDividerHeight(1);
		// A plain tap opens the same context menu as a long press, offering edit and delete for
		// that row.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView parent, View view,
										int position, long id)
				{
					listView.showContextMenuForChild(view);
				}
			});
		registerForContextMenu(listView);

		RelativeLayout summary=(RelativeLayout)layoutView.findViewById(R.id.summary);
	
		TextView paid_payable=(TextView)layoutView.findViewById(R.id.paid_payable);
		TextView unpaid_payable=(TextView)layoutView.findViewById(R.id.unpaid_payable);
		TextView paid_receivables=(TextView)layoutView.findViewById(R.id.paid_receivables);
		TextView unpaid_receivables=(TextView)layoutView.findViewById(R.id.unpaid_receivables);
		summary.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		paid_payable.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		
		unpaid_payable.setBackgroundResource(Preferences.getThemeHeadingBgRes(context));
		// With no rows, the labels are cleared, the summary is hidden and the "no events" text is
		// shown instead.
		if (cursor.getCount() > 0)
		{
			double p_payable = 0.0,unp_payable=0.0;
			double p_receivables = 0.0,unp_receivables=0.0;
			// A freshly queried cursor sits before its first row, so moveToNext visits each row
			// starting from the first.
			while (cursor.moveToNext())
			{
				// Amounts add up per bucket. For example, a paid payable of 10.0 and an unpaid
				// payable of 2.5 give p_payable 10.0 and unp_payable 2.5.
				double amount = cursor.getDouble(cursor
												 .getColumnIndex(Event.AMOUNT));
				int type = cursor.getInt(cursor.getColumnIndex(Event.TYPE));

				// type 1 = payable, 2 = receivable; status 1 = paid
				if (type == Utils.TYPE_PAYABLE)
				{
					if (cursor.getInt(cursor.getColumnIndex(Event.STATUS)) 
                                 == Utils.TASK_STATE_PAID)
						p_payable += amount;
					else
						unp_payable += amount;
				}
				else if (type == Utils.TYPE_RECEIVABLE)
				{
					if (cursor.getInt(cursor.getColumnIndex(Event.STATUS)) 
                                 == Utils.TASK_STATE_PAID)
						p_receivables += amount;
					else
						unp_receivables += amount;
				}
				else
				{
					if (cursor.getInt(cursor.getColumnIndex(Event.STATUS)) 
                                 == Utils.TASK_STATE_PAID)
						p_receivables += amount;
					else
						unp_receivables += amount;
				}
			}
			paid_payable.setTextColor(Preferences.getThemePayableTextColor(context));
			unpaid_payable.setTextColor(Preferences.getThemePayableTextColor(context));
			paid_receivables.setTextColor(Preferences.getThemeReceivableTextColor(context));
			unpaid_receivables.setTextColor(Preferences.getThemeReceivableTextColor(context));
			// The double is turned into text by string concatenation before formatting. For
			// example, 12.5 is passed as "12.5" and 10.0 as "10.0".
			paid_payable.setText(getString(R.string.paid)+ ": " + Preferences
												   .getFormattedCurrency(context, "" + p_payable));
		    
			unpaid_payable.setText(getString(R.string.unpaid)+": " 
									+ Preferences.getFormattedCurrency(context, "" + unp_payable));

			unpaid_receivables.setText(getString(R.string.paid)+": " 
									   + Preferences.getFormattedCurrency(context, "" + p_receivables));
			paid_receivables.setText(getString(R.string.unpaid)+": " 
									 + Preferences.getFormattedCurrency(context, "" + unp_receivables));

			noEvents.setVisibility(View.GONE);
			summary.setVisibility(View.VISIBLE);
		}
		else
		{
			paid_payable.setText("");
			unpaid_payable.setText("");
			paid_receivables.setText("");
			unpaid_receivables.setText("");

			noEvents.setVisibility(View.VISIBLE);
			summary.setVisibility(View.GONE);
		}
  }

	/**
	 * Builds a CSV of the non-deleted events in the range and saves it through Home on API 30 and
	 * later, or through Utils.SaveToFile before that. It shows a toast and writes no file when the
	 * range is empty.
	 */
	void exportCSV()
	{
		DateSerializer startSerializer = new DateSerializer(startYear,startMonth, startDay, 0, 0);
		DateSerializer endSerializer = new DateSerializer(endYear,endMonth, endDay, 23, 59);
		String where = " ( " + Event.IS_DELETED + " IS NULL  OR "
			+ Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) "
			+" AND " + Event.EVENT_DATE + " >= " + startSerializer.getSerializedDate() +
			" AND " + Event.EVENT_DATE + " <= " + endSerializer.getSerializedDate();

		// Rows are exported oldest first, independent of the default sort order the on-screen list
		// uses.
		String sortOrder = Event.EVENT_DATE + " ASC ";

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Event.CONTENT_URI,
											  CalendarStyle.PROJECTION, where, null,
											  sortOrder);

		// Maps each non-deleted category id, boxed as a Long, to its name. The lookup below boxes
		// cat_id the same way, so the keys match.
		HashMap categoryMap = new HashMap();

		// get the categories for these events
		String catWhere = " ( " + Category.IS_DELETED + " IS NULL  OR "
			+ Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
		Cursor categoryCursor = contentResolver.query(Category.CONTENT_URI,
											   CategoryList.PROJECTION, catWhere, null,
											   Category.DEFAULT_SORT_ORDER);

		categoryCursor.moveToFirst();

		// The cursor was moved to its first row above, and it is stepped once per counted row, so
		// each category is read exactly once.
		for (int i = 0; i < categoryCursor.getCount(); i++)
		{
			long catID = categoryCursor.getLong(categoryCursor
												.getColumnIndex("_id"));
			String catName = categoryCursor.getString(categoryCursor
													  .getColumnIndex(Category.CATERGORY_NAME));
			
			categoryMap.put(catID, catName);

			categoryCursor.moveToNext();
		}
		if (categoryCursor != null)
			categoryCursor.close();

		// Thirteen columns, in the same order as the fields of each data row below; the two must
		// be changed together.
		String csv = getString(R.string.name) + "," + getString(R.string.bill_date) + ","
			+ getString(R.string.categories) + "," + getString(R.string.amount) + "," 
			+ getString(R.string.status) + "," + getString(R.string.event_done_date) + "," 
			+ getString(R.string.type) + "," + getString(R.string.priority) + "," 
			+ getString(R.string.invoice_emitted) + "," + getString(R.string.invoice_due) + "," 
			+ getString(R.string.phone_number) + "," + getString(R.string.web_site) + "," 
			+ getString(R.string.notes) + "\n";

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++)
			{
				String title = cursor.getString(cursor
												.getColumnIndex(Event.TITLE));
				long cat_id = cursor.getLong(cursor
											 .getColumnIndex(Event.CATERGORY_ID));
				// An event whose category is missing or deleted gets an empty category cell rather
				// than "null".
				String cat = (String) categoryMap.get(cat_id);
				if (cat == null)
					cat = "";
				double amount = cursor.getDouble(cursor
												 .getColumnIndex(Event.AMOUNT));
				int type = cursor.getInt(cursor
										 .getColumnIndex(Event.TYPE));
				// Types other than payable and receivable get an empty type cell.
				String event_type=type == Utils.TYPE_PAYABLE ? 
					getString(R.string.expense) : 
					type == Utils.TYPE_RECEIVABLE ? 
					getString(R.string.income) : "";
				
				int status = cursor.getInt(cursor
										   .getColumnIndex(Event.STATUS));
				// Any status other than paid is written as unpaid.
				String event_status = status == Utils.TASK_STATE_UNPAID ? 
					getString(R.string.unpaid) :
					status == Utils.TASK_STATE_PAID ? 
					getString(R.string.paid) :
					getString(R.string.unpaid);
				
				// DateSerializer decodes the stored long into year, zero-based month and day,
				// hence the month + 1 when formatting.
				DateSerializer dateSerializer = new DateSerializer(
					cursor.getLong(cursor
								   .getColumnIndex(Event.EVENT_DATE)));
				int year = dateSerializer.getYear();
				int month = dateSerializer.getMonth();
				int day = dateSerializer.getDay();
				String date_string = Preferences.getFormattedDate(context, year,
																  month + 1, day);
				String pay_date_string="";
				// The paid date is filled only for paid rows; other rows leave that cell empty.
				if(status == Utils.TASK_STATE_PAID)
				{
					DateSerializer pay_dateSerializer = new DateSerializer(
						cursor.getLong(cursor
									   .getColumnIndex(Event.PAID_DATE)));
					
					int pay_year = pay_dateSerializer.getYear();
					int pay_month = pay_dateSerializer.getMonth();
					int pay_day = pay_dateSerializer.getDay();
						pay_date_string = Preferences.getFormattedDate(context, pay_year,
																   pay_month + 1, pay_day);
				}
				
				String detail = cursor.getString(cursor
												 .getColumnIndex(Event.DESCRIPTION));
				
				int priority = cursor.getInt(cursor
										   .getColumnIndex(Event.PRIORITY_ID));
				// Unknown priority values are shown as normal, the same as the normal level.
				String event_priority="";
				if(priority == Utils.PRIORITY_LEVEL_HIGH)
				{
					event_priority = getString(R.string.priority_high);
				}
				else if(priority == Utils.PRIORITY_LEVEL_NORMAL)
				{
					event_priority = getString(R.string.priority_normal);
				}
				else if(priority == Utils.PRIORITY_LEVEL_LOW)
				{
					event_priority = getString(R.string.priority_low);
				}
				else
				{
					event_priority = getString(R.string.priority_normal);
				}
				
				String am_string = Preferences.getFormattedCurrency(context, "" + amount);

				String invoice_emitted_string="";
				// A stored value of 0 or less means no invoice date, so the cell stays empty.
				if (cursor.getLong(cursor.getColumnIndex(Event.INVOICE_EMITTED)) > 0)
				{
					DateSerializer dateSerializer2 = new DateSerializer(cursor.getLong(cursor.getColumnIndex(Event.INVOICE_EMITTED)));
					int year2 = dateSerializer2.getYear();
					int month2 = dateSerializer2.getMonth();
					int day2 = dateSerializer2.getDay();
					invoice_emitted_string = Preferences.getFormattedDate(context, year2, month2 + 1, day2);
				}
				
				String invoice_due_string="";
				if(cursor.getLong(cursor.getColumnIndex(Event.INVOICE_DUE)) > 0)
				{
					DateSerializer dateSerializer3 = new DateSerializer(cursor.getLong(cursor.getColumnIndex(Event.INVOICE_DUE)));
					int year3 = dateSerializer3.getYear();
					int month3 = dateSerializer3.getMonth();
					int day3 = dateSerializer3.getDay();
					invoice_due_string = Preferences.getFormattedDate(context, year3, month3 + 1, day3);
				}

				// User text and formatted values go through csvField, while status, type and
				// priority labels come from resources and are written as they are.
				csv += csvField(title)
					+ "," + csvField(date_string)
					+ "," + csvField(cat) + "," + csvField(am_string) + "," + event_status
					+ "," + csvField(pay_date_string) + "," 
					+ event_type 
					+ "," + event_priority 
					+ "," + csvField(invoice_emitted_string) 
					+ "," + csvField(invoice_due_string) 
					+ "," + csvField(cursor.getString(cursor.getColumnIndex(Event.PHONE_NUMBER))) 
					+ "," + csvField(cursor.getString(cursor.getColumnIndex(Event.WEBSITE))) 
					+ "," + csvField(detail) + "\n";
				
				cursor.moveToNext();
			}
			// On API 30 and later, the text is parked in fileContent before Home is asked for a
			// destination, because writeExportFile writes whatever fileContent holds. Older versions
			// save directly through Utils.SaveToFile.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				fileContent = csv;
				((Home) getActivity()).SaveToFile_API30(fileName + ".csv", "text/csv");
			} else {
				Utils.SaveToFile(context, resources, fileName + ".csv", csv);
			}
		}
		else
		{
			// With no matching rows, nothing is saved and fileContent keeps its previous value.
			Toast.makeText(context,
						   R.string.all_wallets_no_transactions,
						   Toast.LENGTH_SHORT).show();
		}
		// Any exception from closing the cursor is ignored, so the export has already finished by
		// this point either way.
		if(cursor!=null)
		{
			try	{
			cursor.close();
			} catch(Exception ex){}
		}
	}

	/**
	 * A CSV cell: text holding a comma, quote or line break is quoted, its quotes doubled (RFC
	 * 4180). Null is written as "null".
	 */
	static String csvField(String value)
	{
		String text = String.valueOf(value);
		// Quoting example: the text a,"b" becomes "a,""b""" — the inner quotes are doubled and the
		// whole field is wrapped in quotes. Text without these characters is returned unchanged.
		if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r"))
			return "\"" + text.replace("\"", "\"\"") + "\"";
		return text;
	}

	/**
	 * Produces the same rows and columns as exportCSV, but as an HTML table with a header row and
	 * alternating row colours, saved the same way per API level.
	 */
	void exportHTML()
	{
		DateSerializer startSerializer = new DateSerializer(startYear,startMonth, startDay, 0, 0);
		DateSerializer endSerializer = new DateSerializer(endYear,endMonth, endDay, 23, 59);
		String where = " ( " + Event.IS_DELETED + " IS NULL  OR "
			+ Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) "
			+" AND " + Event.EVENT_DATE + " >= " + startSerializer.getSerializedDate() +
			" AND " + Event.EVENT_DATE + " <= " + endSerializer.getSerializedDate();

		String sortOrder = Event.EVENT_DATE + " ASC ";

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Event.CONTENT_URI,
											  CalendarStyle.PROJECTION, where, null,
											  sortOrder);

		HashMap categoryMap = new HashMap();

		// get the categories for these events
		String catWhere = " ( " + Category.IS_DELETED + " IS NULL  OR "
			+ Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
		Cursor categoryCursor = contentResolver.query(Category.CONTENT_URI,
											   CategoryList.PROJECTION, catWhere, null,
											   Category.DEFAULT_SORT_ORDER);

		categoryCursor.moveToFirst();

		for (int i = 0; i < categoryCursor.getCount(); i++)
		{
			long catID = categoryCursor.getLong(categoryCursor
												.getColumnIndex("_id"));
			String catName = categoryCursor.getString(categoryCursor
													  .getColumnIndex(Category.CATERGORY_NAME));
			
			categoryMap.put(catID, catName);

			categoryCursor.moveToNext();
		}
		if (categoryCursor != null)
			categoryCursor.close();

		// The closing tags are appended only when rows exist, which is also the only case in which
		// the document is saved.
		String html ="<html>";
		html += "<body>";
		html += "<center>";
		html += "<h1 style='color:#168da5;'>"+getString(R.string.app_name)+"</h1><br/><br/>";
		html += "<table style='border:1px solid #e3e3e3;border-collapse:collapse;' cellpadding='10' cellspacing='0'>";
		String tableHeaderRow="<tr  bgcolor='#168da5' style='color: white;'>";
		tableHeaderRow+="<td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.name)+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.bill_date)
			+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.categories)+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.amount)
			+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.status)
			+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.event_done_date)+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.type)
			+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.priority)+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+ getString(R.string.invoice_emitted)
			+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.invoice_due)+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.phone_number)
			+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.web_site)+"</b></td><td style='border:1px solid #e3e3e3;'><b>"+getString(R.string.notes)
			+"</b></td>";
		tableHeaderRow+= "</tr>";
		html+=tableHeaderRow;

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++)
			{
				String title = cursor.getString(cursor
												.getColumnIndex(Event.TITLE));
				long cat_id = cursor.getLong(cursor
											 .getColumnIndex(Event.CATERGORY_ID));
				String cat = (String) categoryMap.get(cat_id);
				if (cat == null)
					cat = "";
				double amount = cursor.getDouble(cursor
												 .getColumnIndex(Event.AMOUNT));
				int type = cursor.getInt(cursor
										 .getColumnIndex(Event.TYPE));
				String event_type=type == Utils.TYPE_PAYABLE ? 
					getString(R.string.expense) : 
					type == Utils.TYPE_RECEIVABLE ? 
					getString(R.string.income) : "";
				
				int status = cursor.getInt(cursor
										   .getColumnIndex(Event.STATUS));
				String event_status = status == Utils.TASK_STATE_UNPAID ? 
					getString(R.string.unpaid) :
					status == Utils.TASK_STATE_PAID ? 
					getString(R.string.paid) :
					getString(R.string.unpaid);
				
				DateSerializer dateSerializer = new DateSerializer(
					cursor.getLong(cursor
								   .getColumnIndex(Event.EVENT_DATE)));
				int year = dateSerializer.getYear();
				int month = dateSerializer.getMonth();
				int day = dateSerializer.getDay();
				String date_string = Preferences.getFormattedDate(context, year,
																  month + 1, day);
				
				String pay_date_string="";
				if(status == Utils.TASK_STATE_PAID)
				{
					DateSerializer pay_dateSerializer = new DateSerializer(
						cursor.getLong(cursor
									   .getColumnIndex(Event.PAID_DATE)));
					
					int pay_year = pay_dateSerializer.getYear();
					int pay_month = pay_dateSerializer.getMonth();
					int pay_day = pay_dateSerializer.getDay();
						pay_date_string = Preferences.getFormattedDate(context, pay_year,
																   pay_month + 1, pay_day);
				}
				
				String detail = cursor.getString(cursor
												 .getColumnIndex(Event.DESCRIPTION));
				
				int priority = cursor.getInt(cursor
											 .getColumnIndex(Event.PRIORITY_ID));
				String event_priority="";
				if(priority == Utils.PRIORITY_LEVEL_HIGH)
				{
					event_priority = getString(R.string.priority_high);
				}
				else if(priority == Utils.PRIORITY_LEVEL_NORMAL)
				{
					event_priority = getString(R.string.priority_normal);
				}
				else if(priority == Utils.PRIORITY_LEVEL_LOW)
				{
					event_priority = getString(R.string.priority_low);
				}
				else
				{
					event_priority = getString(R.string.priority_normal);
				}
				
				String tableDataRow="";
				// Rows alternate by their index in the loop: rows 0 and 2 are white, and rows 1
				// and 3 get #f6f6f6.
				if(i%2==0)
				{
					tableDataRow += "<tr bgcolor='#ffffff'>";
				}
				else
				{
					tableDataRow += "<tr bgcolor='#f6f6f6'>";
				}

				// The formatted currency is parsed with Html.fromHtml and serialized again with
				// Html.toHtml, and the resulting markup is placed in the cell without further
				// escaping.
				String am_string = Html.toHtml(Html.fromHtml(Preferences.getFormattedCurrency(context, "" + amount)));

				String invoice_emitted_string="";
				if (cursor.getLong(cursor.getColumnIndex(Event.INVOICE_EMITTED)) > 0)
				{
					DateSerializer dateSerializer2 = new DateSerializer(cursor.getLong(cursor.getColumnIndex(Event.INVOICE_EMITTED)));
					int year2 = dateSerializer2.getYear();
					int month2 = dateSerializer2.getMonth();
					int day2 = dateSerializer2.getDay();
					invoice_emitted_string = Preferences.getFormattedDate(context, year2, month2 + 1, day2);
				}
				
				String invoice_due_string="";
				if(cursor.getLong(cursor.getColumnIndex(Event.INVOICE_DUE)) > 0)
				{
					DateSerializer dateSerializer3 = new DateSerializer(cursor.getLong(cursor.getColumnIndex(Event.INVOICE_DUE)));
					int year3 = dateSerializer3.getYear();
					int month3 = dateSerializer3.getMonth();
					int day3 = dateSerializer3.getDay();
					invoice_due_string = Preferences.getFormattedDate(context, year3, month3 + 1, day3);
				}
				
				// Text the user typed (name, category, phone, web site, notes) is HTML-escaped.
				tableDataRow+="<td style='border:1px solid #e3e3e3;'>"+TextUtils.htmlEncode(""+title)
					+"</td><td style='border:1px solid #e3e3e3;'>"+date_string
					+"</td><td style='border:1px solid #e3e3e3;'>"+TextUtils.htmlEncode(""+cat)
					+"</td><td style='border:1px solid #e3e3e3;'>"+am_string
					+"</td><td style='border:1px solid #e3e3e3;'>"+event_status
					+"</td><td style='border:1px solid #e3e3e3;'>"+pay_date_string
					+"</td><td style='border:1px solid #e3e3e3;'>"+event_type
					+"</td><td style='border:1px solid #e3e3e3;'>"+event_priority
					+"</td><td style='border:1px solid #e3e3e3;'>"+invoice_emitted_string
					+"</td><td style='border:1px solid #e3e3e3;'>"+invoice_due_string
					+"</td><td style='border:1px solid #e3e3e3;'>"+TextUtils.htmlEncode(""+cursor.getString(cursor.getColumnIndex(Event.PHONE_NUMBER)))
					+"</td><td style='border:1px solid #e3e3e3;'>"+TextUtils.htmlEncode(""+cursor.getString(cursor.getColumnIndex(Event.WEBSITE)))
					+"</td><td style='border:1px solid #e3e3e3;'>"+TextUtils.htmlEncode(""+detail)+"</td>";
				tableDataRow+="</tr>";
				html += tableDataRow;
				
				cursor.moveToNext();
			}
			html += "</table>";
			html += "</center>";
			html += "</body>";
			html += "</html>";

			// Same split as in exportCSV: on API 30 and later the page waits in fileContent for
			// writeExportFile.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
			{
				fileContent = html;
				((Home) getActivity()).SaveToFile_API30(fileName+".html", "text/html");
			}
			else
			{
				Utils.SaveToFile(context, resources, fileName + ".html", html);
			}
		}
		else
		{
			Toast.makeText(context,
						   R.string.all_wallets_no_transactions,
						   Toast.LENGTH_SHORT).show();
		}
		if(cursor!=null)
		{
			try	{
			cursor.close();
			} catch(Exception ex){}
		}
		
	}
	
	/**
	 * Holds the text of the most recent export between the export call and writeExportFile. It is
	 * overwritten by each export on API 30 and later.
	 */
	String fileContent ="";
	/**
	 * Writes fileContent to the given document URI in "w" mode, using the platform default
	 * charset. If no descriptor is returned nothing is written and no message is shown. The
	 * descriptor is closed on every path; an IOException is logged and its message shown, as
	 * Utils.SaveToFile does.
	 */
	void writeExportFile(Uri uri)
	{
		// The try-with-resources also closes the descriptor if the write throws.
		try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w"))
		{
			if (pfd != null)
			{
				// The stream writes straight to the descriptor's underlying file; the success
				// toast appears only after the bytes are written and both are closed.
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				fileOutputStream.write(fileContent.getBytes());
				fileOutputStream.close();
				pfd.close();
				Toast.makeText(context, resources.getString(R.string.budget_details_amount_saved), Toast.LENGTH_SHORT).show();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	void exportPDF()
	{
	}
	
	/**
	 * Builds the row menu from list_context_menu and adds alternative actions that Android
	 * resolves for this event's URI. Menu info that is not adapter info ends the method without a
	 * menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info;
		// Check that menuInfo is of type AdapterContextMenuInfo
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e)
		{
			return;
		}
		getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);
		// The row id is narrowed to int for this URI, while onContextItemSelected appends the full
		// long id.
		Intent intent = new Intent(null, Uri.withAppendedPath(Event.CONTENT_URI,
															  Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
								  context, Home.class), null, intent, 0, null);
	}

	/**
	 * Edit opens AddEvent for the row; delete removes it through the content resolver. Any other
	 * item goes to the superclass handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e)
		{
			return false;
		}

		Uri uri = ContentUris.withAppendedId(Event.CONTENT_URI, info.id);
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.context_edit:
				intent = new Intent(context, AddEvent.class);
				// The id is passed as a string extra under "_id", not as a long.
				intent.putExtra("_id", "" + info.id);
				startActivity(intent);
				return true;

			case R.id.context_delete:
				// After the delete, the widget is refreshed and the list and totals are reloaded,
				// so they stop showing the removed row.
				context.getContentResolver().delete(uri, null, null);
				updateWidget();
				loadContent();
				
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Reloading on resume picks up changes made in AddEvent after returning from an edit.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		loadContent();
	}

    /**
     * Does nothing when the fragment is detached or when its host is not Home.
     */
    public void updateWidget()
	{
		if (getActivity() == null)
		{
			return;
		}

		if (getActivity() instanceof Home)
		{
			Home activity = (Home) getActivity();
			activity.updateWidget();
		}
	}
	
	/**
	 * On API 30 and later the export starts at once; on older versions the request goes to
	 * Home.CheckPermissions, and this method does not call startExportAction itself.
	 */
	void CheckPermissions() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
		{
			startExportAction();
		}
		else
		{
			((Home) getActivity()).CheckPermissions();
		}
	}

	/**
	 * Runs the export recorded by the last button press; while clickedExportButton is still -1,
	 * neither case matches and nothing happens.
	 */
	public void startExportAction() {
		switch (clickedExportButton) {
			case HTML_CLICKED:
				exportHTML();
				break;
			case CSV_CLICKED:
				exportCSV();
				break;
		}
	}
}
