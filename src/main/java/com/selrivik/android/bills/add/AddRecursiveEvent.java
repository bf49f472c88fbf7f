/*
 * Shows a form for creating or editing a recurring bill, and saves it as one recurring row plus
 * one bill row per due date, or as a single bill when repeat is off. onCreate builds the spinners
 * and hides the optional rows, then fills the form in a fixed order: first an existing recurring
 * row named by the "_id" extra, then a bill to copy, then the "date" and category extras, each
 * later step overriding the earlier ones. The date pickers, the category list, the calculator and
 * the template list all change the shared form fields. saveEvent reads those fields back and maps
 * the spinner text to stored codes. After every save or delete, the home-screen widgets are asked
 * to update.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.CalendarStyle;
import com.selrivik.android.bills.CategoryList;
import com.selrivik.android.bills.DialogActivity;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.RecursiveList;
import com.selrivik.android.bills.Templates;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.ViewBills;
import com.selrivik.android.bills.calc.Calculator;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.RecursiveEvent;
import com.selrivik.android.bills.db.Template;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity that keeps the whole form state in fields, so the click listeners, the result handler
 * and saveEvent all read and write the same values.
 */
public class AddRecursiveEvent extends AppCompatActivity {

	/**
	 * Form inputs whose text saveEvent reads only at save time, so whatever the user sees when
	 * saving is what gets stored.
	 */
	EditText eventTitle;
	EditText amount;
	EditText description;
	EditText  date;
	EditText  endDate;
	EditText categoryName;
	EditText phoneNumber;
	EditText website;
	Spinner remindBefore;
	Spinner repeat;
	Spinner priority;
	Spinner type;
	Spinner status;
	CheckBox autoPayCheckBox;
	Button extraFields;
	/**
	 * Start date parts, with month zero-based as Calendar and DatePickerDialog use it; they are
	 * turned into a stored value only in saveEvent.
	 */
	int day;
	int month;
	int year;
	/**
	 * End date parts for the repeat range, using the same encoding as the start date; they start
	 * equal to today and are checked only when a repeat interval is chosen.
	 */
	int endDay;
	int endMonth;
	int endYear;
	Cursor templateCursor;
	TableRow priorityRow;
	TableRow phoneNumberRow,websiteRow,moreFieldsRow,endDateRow,repeatRow;
	TableRow emittedRow,dueRow,doneDateRow;
	ImageView phoneIcon,webIcon;

	/**
	 * Row id of the recurring bill being edited, used to build the delete URI and the bills
	 * filter; copying from a bill overwrites it with that bill's id.
	 */
	long eventId;
	/**
	 * Category for the new rows; replaced at startup by the default category, then possibly by a
	 * loaded row, a copied bill, a template or a picked category.
	 */
	long categoryId=0;
	Context context;
	Cursor allCategoriesCursor;
	/**
	 * True only when the "_id" extra matched a non-deleted recurring row; it decides whether
	 * saving first deletes the old row and which menu items appear.
	 */
	boolean is_update;
	private Resources resources;

	/**
	 * Locale decimal separator, used to convert between the dot that parsing and the calculator
	 * use and the character shown in the amount field.
	 */
	String decimalSeparator="";

	/**
	 * Raw "modified_date" text of a loaded row, shown by the modified date menu item; it stays
	 * null for a new bill.
	 */
	String lastModifiedDate=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views pick it up.
		int theme = Preferences.getTheme(getBaseContext());
		setTheme(theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_event);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0);
		setTitle(R.string.recurrent_bill);
		final Intent intent = getIntent();
		// Without data, the id query, the delete URI and the alternative menu intent would have no
		// base URI, so the recurring table URI is used as the default.
		if (intent.getData() == null) {
			intent.setData(RecursiveEvent.CONTENT_URI);
		}
		context = this;
		resources = getResources();
		View parent_layout = findViewById(R.id.parent_layout);
		parent_layout.setBackgroundResource(Preferences.getThemeBgRes(context));
		// Separator of the default locale: ',' in a locale that writes 12,5 and '.' in one that
		// writes 12.5.
		DecimalFormatSymbols otherSymbols=new DecimalFormatSymbols();
		decimalSeparator=""+ otherSymbols.getDecimalSeparator();

		setTitle(R.string.recurrent_bill);

		// Rows that recurring bills do not use are hidden. Status is always saved as unpaid, and
		// priority, phone and website stay hidden until they are chosen from the extra fields or
		// filled from loaded data.
		TableRow statusRow=(TableRow)findViewById(R.id.status_row);

		statusRow.setVisibility(View.GONE);

		 phoneNumberRow=(TableRow)findViewById(R.id.phone_number_row);
		websiteRow=(TableRow)findViewById(R.id.web_site_row);
		priorityRow=(TableRow)findViewById(R.id.priority_row);
		priorityRow.setVisibility(View.GONE);
		phoneNumberRow.setVisibility(View.GONE);
		websiteRow.setVisibility(View.GONE);
		moreFieldsRow=(TableRow)findViewById(R.id.extra_fields_layout);
		moreFieldsRow.setVisibility(View.VISIBLE);

		TextView eventDateTextView=(TextView)findViewById(R.id.event_date_textview);
		eventDateTextView.setText(R.string.bill_date);

		eventTitle = (EditText) findViewById(R.id.event_title);
		date = (EditText) findViewById(R.id.event_date);

		doneDateRow=(TableRow)findViewById(R.id.event_done_row);
		doneDateRow.setVisibility(View.GONE);

		phoneNumber = (EditText) findViewById(R.id.phone_number);
		phoneIcon= (ImageView) findViewById(R.id.phone_icon);
		website = (EditText) findViewById(R.id.website);
		webIcon=(ImageView) findViewById(R.id.web_icon);
		categoryName = (EditText) findViewById(R.id.category_name);

		// Starting with the default category means a bill saved without picking a category still
		// gets a category id and a name.
		categoryId=Preferences.getDefaultCategoryId(context);
		categoryName.setText(Utils.getCategoryNameById(context, categoryId));

		categoryName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoriesList();
			}
		});

        phoneIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A blank number does nothing. The number is URI-encoded so characters such as '#'
                // survive inside the tel: URI, and if no dialer can take the intent, a toast is
                // shown instead.
                if(phoneNumber.getText().toString().trim().length()>0){
                    try{
                        Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
                        phoneCallIntent.setData(Uri.parse("tel:"+ Uri.encode(phoneNumber.getText().toString().trim())));
                        phoneCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(phoneCallIntent);
                    }catch (Exception e){
                        Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

		webIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(website.getText().toString().trim().length()>0){
					String url=website.getText().toString().trim();
					if(!url.startsWith("https://") && !url.startsWith("http://")){
						url="http://"+url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
					startActivity(browserIntent);

				}

			}
		});

		amount = (EditText) findViewById(R.id.amount);
		// Tapping the amount opens the calculator; its result comes back through onActivityResult
		// under CALC_REQUEST.
		amount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalculator();
			}
		});

		description = (EditText) findViewById(R.id.description);

		remindBefore = (Spinner) findViewById(R.id.remind);

		// Positions 0 to 6 match the reminder codes selected when loading, while saveEvent maps
		// back by comparing the selected text with these same strings, so order and text must
		// change together.
		ArrayList list = new ArrayList();
		list.add(resources.getString(R.string.no_reminder));
		list.add(resources.getString(R.string.remind_before_same_day));
		list.add(resources.getString(R.string.remind_before_one_day));
		list.add(resources.getString(R.string.remind_before_two_days));
		list.add(resources.getString(R.string.remind_before_three_days));
		list.add(resources.getString(R.string.remind_before_four_days));
		list.add(getString(R.string.remind_before_week));

		ArrayAdapter spinnerAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, list);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		remindBefore.setAdapter(spinnerAdapter);
		// A new bill defaults to the same-day reminder entry.
		remindBefore.setSelection(1);

		endDate=(EditText)findViewById(R.id.end_date);
		endDateRow=(TableRow)findViewById(R.id.end_date_row);
		 repeatRow=(TableRow)findViewById(R.id.repeat_row);
		 endDateRow.setVisibility(View.VISIBLE);
		 repeatRow.setVisibility(View.VISIBLE);

		 emittedRow=(TableRow)findViewById(R.id.emitted_row);
		 dueRow=(TableRow)findViewById(R.id.due_row);
		 emittedRow.setVisibility(View.GONE);
		 dueRow.setVisibility(View.GONE);

		 repeat=(Spinner)findViewById(R.id.repeat);

		 // The index comments give the position the loading code selects for each REPEAT_
		 // constant; saveEvent matches by text instead, so adding an interval means updating this
		 // list, both loaders and saveEvent.
		 list=new ArrayList();
			list.add(getString(R.string.repeat_no));//0
			list.add(getString(R.string.repeat_weekly));//1
			list.add(getString(R.string.repeat_two_weeks));//2
			list.add(getString(R.string.repeat_three_weeks));//3
			list.add(getString(R.string.repeat_four_weeks));//4
			list.add(getString(R.string.repeat_five_weeks));//5
			list.add(getString(R.string.repeat_six_weeks));//6
			list.add(getString(R.string.repeat_seven_weeks));//7
			list.add(getString(R.string.repeat_eight_weeks));//8
			list.add(getString(R.string.repeat_30_days));//9
			list.add(getString(R.string.repeat_monthly));//10
			list.add(getString(R.string.repeat_two_months));//11
			list.add(getString(R.string.repeat_three_months));//12
			list.add(getString(R.string.repeat_six_months));//13
			list.add(getString(R.string.repeat_yearly));//14


		 spinnerAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, list);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		repeat.setAdapter(spinnerAdapter);

		repeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Position 0 is no repeat, where the end date is not used, so its row is hidden.
				if(position==0){
					endDateRow.setVisibility(View.GONE);
				}else{
					endDateRow.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Monthly is the default for a new bill; a loaded recurring row can change it afterwards.
		repeat.setSelection(10);

		final Calendar cal = Calendar.getInstance();

		// Start and end both default to today, so a new repeating bill whose end date is left
		// unchanged yields only its first due date.
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);

		endYear=year;
		 endMonth=month;
		 endDay=day;

		priority = (Spinner) findViewById(R.id.priority);

		list = new ArrayList();
		list.add(getString(R.string.priority_high));
		list.add(getString(R.string.priority_normal));
		list.add(getString(R.string.priority_low));

		spinnerAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, list);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		priority.setAdapter(spinnerAdapter);
		// Normal is preselected, but the priority is stored only when its row is shown; otherwise
		// saveEvent stores 0.
		priority.setSelection(1);

		status = (Spinner) findViewById(R.id.task_status);

		list = new ArrayList();
		list.add(getString(R.string.unpaid));
		list.add(getString(R.string.paid));

		spinnerAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, list);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		status.setAdapter(spinnerAdapter);
		// Status is hidden for recurring bills and only a template sets it; saveEvent ignores it
		// and stores unpaid.
		status.setSelection(0);

		type = (Spinner) findViewById(R.id.type);

		list = new ArrayList();
		list.add(getString(R.string.expense));
		list.add(getString(R.string.income));

		// Drop-down entries are tinted with the payable colour at position 0 and the receivable
		// colour at position 1, matching expense and income; the closed spinner keeps its default
		// text colour because only getDropDownView is overridden.
		spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				 CheckedTextView v = (CheckedTextView) super.getDropDownView(
						position, convertView, parent);
				if (v != null) {
					if (position == 0) {
						// Set the text color of drop down items
						v.setTextColor(resources.getColor(R.color.payable));
					} else if (position == 1) {
						// Set the text color of drop down items
						v.setTextColor(resources.getColor(R.color.receivable));
					}
				}
				return v;

			}
		};

		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		type.setAdapter(spinnerAdapter);
		type.setSelection(0);

		autoPayCheckBox = (CheckBox) findViewById(R.id.auto_pay);

		extraFields=(Button)findViewById(R.id.extra_fields);
		extraFields.setText(R.string.show_extra_fields);

		// Rows flagged as deleted are excluded, and the "_id" text goes in as a bind argument
		// rather than being joined into the SQL.
		if(intent.hasExtra("_id")){
			String event_id=getIntent().getStringExtra("_id");
			Cursor c;
			String where=" ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) ";

			where=where+" AND _id = ?";

			c = context.getContentResolver()
					.query(getIntent().getData(),
							RecursiveList.PROJECTION, where, new String[]{String.valueOf(event_id)},
							RecursiveEvent.DEFAULT_SORT_ORDER);
			startManagingCursor(c);
			// With no match, is_update stays false and the form behaves as a new bill with its
			// defaults.
			if (c.getCount() > 0) {
				// existing recurring bill: fill in the form

				c.moveToFirst();
				is_update = true;

				eventId = c.getLong(c.getColumnIndex("_id"));
				String tmpString= c.getString(c.getColumnIndex(RecursiveEvent.TITLE));
				eventTitle.setText(tmpString);

				// The stored end date is split back into year, zero-based month and day for the
				// end date picker and its label.
				long end_date=c.getLong(c.getColumnIndex(RecursiveEvent.RECURSIVE_END_DATE));
				DateSerializer sDate=new DateSerializer(end_date);
				endYear=sDate.getYear();
				endMonth=sDate.getMonth();
				endDay=sDate.getDay();

				// Each stored repeat code is mapped to its spinner position; a code not listed
				// leaves the monthly default selected.
				int rec_type=c.getInt(c.getColumnIndex(RecursiveEvent.RECURSIVE_TYPE));

				if(rec_type==Utils.REPEAT_NO){
					repeat.setSelection(0);
				}else if(rec_type==Utils.REPEAT_WEEKLY){
					repeat.setSelection(1);
				}else if(rec_type==Utils.REPEAT_TWO_WEEKS){
					repeat.setSelection(2);
				}else if(rec_type==Utils.REPEAT_THREE_WEEKS){
					repeat.setSelection(3);
				}else if(rec_type==Utils.REPEAT_FOUR_WEEKS){
					repeat.setSelection(4);
				}else if(rec_type==Utils.REPEAT_FIVE_WEEKS){
					repeat.setSelection(5);
				}else if(rec_type==Utils.REPEAT_SIX_WEEKS){
					repeat.setSelection(6);
				}else if(rec_type==Utils.REPEAT_SEVEN_WEEKS){
					repeat.setSelection(7);
				}else if(rec_type==Utils.REPEAT_EIGHT_WEEKS){
					repeat.setSelection(8);
				}else if(rec_type==Utils.REPEAT_30_DAYS){
					repeat.setSelection(9);
				}else if(rec_type==Utils.REPEAT_MONTHLY){
					repeat.setSelection(10);
				}else if(rec_type==Utils.REPEAT_TWO_MONTHS){
					repeat.setSelection(11);
				}else if(rec_type==Utils.REPEAT_THREE_MONTHS){
					repeat.setSelection(12);
				}else if(rec_type==Utils.REPEAT_SIX_MONTHS){
					repeat.setSelection(13);
				}else if(rec_type==Utils.REPEAT_YEARLY){
					repeat.setSelection(14);
				}

				long date=c.getLong(c.getColumnIndex(RecursiveEvent.EVENT_DATE));

				DateSerializer sDate1=new DateSerializer(date);
				year=sDate1.getYear();
				month=sDate1.getMonth();
				day=sDate1.getDay();

				 int priority_id=c.getInt(c.getColumnIndex(RecursiveEvent.PRIORITY_ID));
				 int type_id=c.getInt(c.getColumnIndex(RecursiveEvent.TYPE));

				// A priority of 0 means none was set, so the row stays hidden; an unknown positive
				// code falls back to normal but still reveals the row.
				if(priority_id>0){
					if(priority_id==Utils.PRIORITY_LEVEL_HIGH){
						priority.setSelection(0);
					}else if(priority_id==Utils.PRIORITY_LEVEL_NORMAL){
						priority.setSelection(1);
					}else if(priority_id==Utils.PRIORITY_LEVEL_LOW){
						priority.setSelection(2);
					}else{
						priority.setSelection(1);
					}
					priorityRow.setVisibility(View.VISIBLE);
				}

				// Any type other than receivable is shown as expense.
				if(type_id==Utils.TYPE_PAYABLE){
					type.setSelection(0);
				}else if(type_id==Utils.TYPE_RECEIVABLE){
					type.setSelection(1);
				}else{
					type.setSelection(0);
				}

				// The category name is looked up separately, skipping deleted categories. If none
				// is found, the default category name set earlier stays in the field, while
				// categoryId already holds the loaded id.
				categoryId=c.getLong(c.getColumnIndex(RecursiveEvent.CATERGORY_ID));

				where=" ( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" ) ";

				where=where+" AND _id="+categoryId;

				  Cursor catCursor=context.getContentResolver().query(Category.CONTENT_URI,
						CategoryList.PROJECTION,where, null,
						Category.DEFAULT_SORT_ORDER);
				   startManagingCursor(catCursor);
				if(catCursor.getCount()>0){
					catCursor.moveToFirst();
					 tmpString=catCursor.getString(catCursor.getColumnIndex(Category.CATERGORY_NAME));
					categoryName.setText(tmpString);
				}

				// The amount is shown with at most three decimals and no trailing zeros: where the
				// locale writes a dot, 12.50 gives "12.5" and 7.0 gives "7". Any dot left is then
				// replaced with decimalSeparator.
				double tmpDouble=c.getDouble(c.getColumnIndex(RecursiveEvent.AMOUNT));
				tmpString=""+new DecimalFormat("###.###").format(tmpDouble);
				tmpString=tmpString.replace(".", decimalSeparator);

				amount.setText(tmpString);

				tmpString=c.getString(c.getColumnIndex(RecursiveEvent.DESCRIPTION));
				description.setText(tmpString);

				// Unknown reminder codes leave the same-day default selected.
				int remindType=c.getInt(c.getColumnIndex(RecursiveEvent.REMIND_BEFORE));

				if (remindType == Utils.REMINDER_BEFORE_NO_REMINDER) {
					// no reminder
					remindBefore.setSelection(0);
				} else if (remindType == Utils.REMINDER_BEFORE_SAME_DAY) {
					// in the same day
					remindBefore.setSelection(1);
				} else if (remindType == Utils.REMINDER_BEFORE_ONE_DAY) {
					//  one day before
					remindBefore.setSelection(2);
				} else if (remindType == Utils.REMINDER_BEFORE_TWO_DAYS) {
					// two days before
					remindBefore.setSelection(3);
				} else if (remindType == Utils.REMINDER_BEFORE_THREE_DAY) {
					// three days before
					remindBefore.setSelection(4);
				} else if (remindType == Utils.REMINDER_BEFORE_FOUR_DAYS) {
					// four days before
					remindBefore.setSelection(5);
				} else if (remindType == Utils.REMINDER_BEFORE_WEEK) {
					// 1 week before
					remindBefore.setSelection(6);
				}

				// Auto pay is only ever switched on here; the checkbox starts unchecked, so any
				// other value leaves it off.
				int autoPay = c.getInt(c.getColumnIndex(RecursiveEvent.IS_AUTO_PAY));
				if(autoPay==Utils.AUTO_PAY_YES){
				  autoPayCheckBox.setChecked(true);
				}

				phoneNumber.setText(c.getString(c.getColumnIndex(RecursiveEvent.PHONE_NUMBER)));
				website.setText(c.getString(c.getColumnIndex(RecursiveEvent.WEBSITE)));

				// Phone and website rows are revealed only when the loaded value is not blank, so
				// empty extras stay hidden.
				if(phoneNumber.getText().toString().trim().length()>0){
					phoneNumberRow.setVisibility(View.VISIBLE);
				}
				if(website.getText().toString().trim().length()>0){
					websiteRow.setVisibility(View.VISIBLE);
				}

				// Kept for the modified date menu item.
				lastModifiedDate=c.getString(c.getColumnIndex("modified_date"));
			}
		}

		// A limit check that applies only to new bills when the app is not upgraded. It counts the
		// non-deleted recurring rows and, at or above Utils.RECURSIVE_LIMIT, shows a toast and
		// finishes before any listener is set up. Edits of an existing row skip the check.
		if(!is_update && !Preferences.getIsUpgraded(context)){
			String where=" ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) ";

			Cursor readCursor = context.getContentResolver().query(RecursiveEvent.CONTENT_URI,
					RecursiveList.PROJECTION, where, null,
					RecursiveEvent.DEFAULT_SORT_ORDER);
			startManagingCursor(readCursor);
			if(readCursor.getCount() >= Utils.RECURSIVE_LIMIT){

				Toast.makeText(context, R.string.upgrade_to_add, Toast.LENGTH_LONG).show();
				// Management is stopped before closing so the activity does not touch this cursor
				// again in its own lifecycle handling.
				stopManagingCursor(readCursor);
				try {
					readCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
				return;
			}
			stopManagingCursor(readCursor);
			try {
				readCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Copying from a bill runs after the limit check and before the date and category extras,
		// which therefore override the copied date and category.
		checkIntentAndUpdate();

			// The "date" extra is decimal text decoded by DateSerializer like a stored date; text
			// that is not a number makes Long.parseLong throw.
			if(intent.hasExtra("date")){
				String event_date=getIntent().getStringExtra("date");
				long date=Long.parseLong(event_date);
				DateSerializer sDate=new DateSerializer(date);
				year=sDate.getYear();
				month=sDate.getMonth();
				day=sDate.getDay();

			}

			// A category passed in is applied only if it exists and is not deleted; otherwise the
			// current category and name stay.
			if(intent.hasExtra(RecursiveEvent.CATERGORY_ID)){
				String category_id=getIntent().getStringExtra(RecursiveEvent.CATERGORY_ID);
				Cursor c;
				String where=" ( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" ) ";

				where=where+" AND _id=?";

				c = context.getContentResolver()
						.query(Category.CONTENT_URI,
								CategoryList.PROJECTION, where, new String[]{String.valueOf(category_id)},
								Category.DEFAULT_SORT_ORDER);
				startManagingCursor(c);
				if(c.getCount()>0){
					c.moveToFirst();
					String category_name=c.getString(c.getColumnIndex(Category.CATERGORY_NAME));
					categoryName.setText(category_name);
					categoryId=c.getLong(c.getColumnIndex("_id"));
				}
			}

		// The picker opens on the current start fields and writes the choice back through
		// dateSetListener.
		date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dateDialog = new DatePickerDialog(context,Preferences.getThemeDatePicker(context),
						dateSetListener, year, month, day);
				dateDialog.setTitle(R.string.bill_date);
					dateDialog.show();

			}
		});

		// The picker opens on the current end fields and writes the choice back through
		// endDateSetListener.
		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dateDialog = new DatePickerDialog(context,Preferences.getThemeDatePicker(context),
						endDateSetListener, endYear, endMonth, endDay);
				dateDialog.setTitle(R.string.enddate);
					dateDialog.show();

			}
		});

		extraFields.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showMoreFields();

			}
		});

		// Both labels are drawn once, after every source above has set the date fields.
		updateDate();
		updateEndDate();

		// The extra fields button row is hidden when there is nothing left to reveal.
		if(isAllExtraFieldsShown()){
			moreFieldsRow.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the form from the bill named by the COPY_FROM_BILL extra, if there is one. The end
	 * date is set equal to the copied start date, and is_update stays false, so saving creates new
	 * rows and deletes nothing.
	 */
	private void checkIntentAndUpdate(){

		final Intent intent = getIntent();

		if(intent.hasExtra(Utils.COPY_FROM_BILL)){

			String _id=getIntent().getStringExtra(Utils.COPY_FROM_BILL);
			Cursor c;
			String where=" ( "+Event.IS_DELETED+" IS NULL  OR "+Event.IS_DELETED+" != "+Utils.IS_DELETED+" ) ";

			where=where+" AND _id = ?";

			c = context.getContentResolver()
					.query(Event.CONTENT_URI,
							CalendarStyle.PROJECTION, where, new String[]{String.valueOf(_id)},
							Event.DEFAULT_SORT_ORDER);
			startManagingCursor(c);
			if (c.getCount() > 0) {
				// copy the fields of the given bill

				c.moveToFirst();

				// The bill's id lands in eventId. Because is_update is false, saving does not use
				// it for a delete.
				eventId = c.getLong(c.getColumnIndex("_id"));
				String tmpString= c.getString(c.getColumnIndex(Event.TITLE));
				eventTitle.setText(tmpString);

				long date=c.getLong(c.getColumnIndex(Event.EVENT_DATE));

				DateSerializer sDate1=new DateSerializer(date);
				year=sDate1.getYear();
				month=sDate1.getMonth();
				day=sDate1.getDay();

				// With end equal to start, a repeating save from a copy yields one due date until
				// the user moves the end date.
				endYear=year;
				endMonth=month;
				endDay=day;

				 int priority_id=c.getInt(c.getColumnIndex(Event.PRIORITY_ID));
				 int type_id=c.getInt(c.getColumnIndex(Event.TYPE));

				if(priority_id>0){
					if(priority_id==Utils.PRIORITY_LEVEL_HIGH){
						priority.setSelection(0);
					}else if(priority_id==Utils.PRIORITY_LEVEL_NORMAL){
						priority.setSelection(1);
					}else if(priority_id==Utils.PRIORITY_LEVEL_LOW){
						priority.setSelection(2);
					}else{
						priority.setSelection(1);
					}
					priorityRow.setVisibility(View.VISIBLE);
				}

				if(type_id==Utils.TYPE_PAYABLE){
					type.setSelection(0);
				}else if(type_id==Utils.TYPE_RECEIVABLE){
					type.setSelection(1);
				}else{
					type.setSelection(0);
				}

				categoryId=c.getLong(c.getColumnIndex(Event.CATERGORY_ID));

				where=" ( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" ) ";

				where=where+" AND _id="+categoryId;

				// Unlike the category lookup for a recurring row, this cursor is closed right
				// after use, and a failure to close is ignored.
				Cursor catCursor=context.getContentResolver().query(Category.CONTENT_URI,
						CategoryList.PROJECTION,where, null,
						Category.DEFAULT_SORT_ORDER);
				startManagingCursor(catCursor);
				if(catCursor.getCount()>0){
					catCursor.moveToFirst();
					tmpString=catCursor.getString(catCursor.getColumnIndex(Category.CATERGORY_NAME));
					categoryName.setText(tmpString);

				}
				stopManagingCursor(catCursor);
				try {
					catCursor.close();
				} catch (Exception e) {

				}

				// Same formatting as for a recurring row: at most three decimals, then the dot is
				// swapped for the locale separator.
				double tmpDouble=c.getDouble(c.getColumnIndex(Event.AMOUNT));
				tmpString=""+new DecimalFormat("###.###").format(tmpDouble);
				tmpString=tmpString.replace(".", decimalSeparator);

				amount.setText(tmpString);

				tmpString=c.getString(c.getColumnIndex(Event.DESCRIPTION));
				description.setText(tmpString);

				int remindType=c.getInt(c.getColumnIndex(Event.REMIND_BEFORE));

				if (remindType == Utils.REMINDER_BEFORE_NO_REMINDER) {
					// no reminder
					remindBefore.setSelection(0);
				} else if (remindType == Utils.REMINDER_BEFORE_SAME_DAY) {
					remindBefore.setSelection(1);
				} else if (remindType == Utils.REMINDER_BEFORE_ONE_DAY) {
					remindBefore.setSelection(2);
				} else if (remindType == Utils.REMINDER_BEFORE_TWO_DAYS) {
					remindBefore.setSelection(3);
				} else if (remindType == Utils.REMINDER_BEFORE_THREE_DAY) {
					remindBefore.setSelection(4);
				} else if (remindType == Utils.REMINDER_BEFORE_FOUR_DAYS) {
					remindBefore.setSelection(5);
				} else if (remindType == Utils.REMINDER_BEFORE_WEEK) {
					remindBefore.setSelection(6);
				}

				// Auto pay can only turn the checkbox on; an unchecked form stays unchecked for
				// any other value.
				int autoPay = c.getInt(c.getColumnIndex(Event.IS_AUTO_PAY));
				if(autoPay==Utils.AUTO_PAY_YES){
				  autoPayCheckBox.setChecked(true);
				}

				phoneNumber.setText(c.getString(c.getColumnIndex(Event.PHONE_NUMBER)));
				website.setText(c.getString(c.getColumnIndex(Event.WEBSITE)));

				if(phoneNumber.getText().toString().trim().length()>0){
					phoneNumberRow.setVisibility(View.VISIBLE);
				}
				if(website.getText().toString().trim().length()>0){
					websiteRow.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * When every extra field is already shown, this only hides the button row. Otherwise it offers
	 * a dialog listing the hidden fields; picking one reveals its row, and the button row is
	 * hidden once nothing is left.
	 */
	void showMoreFields(){

		if(isAllExtraFieldsShown()){

			moreFieldsRow.setVisibility(View.GONE);

		}else{

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(getString(R.string.view_field));
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,R.layout.dialog_item);


		// Only fields not on screen are offered, so the list shrinks as rows are revealed.
		if(!priorityRow.isShown()){
			arrayAdapter.add(getString(R.string.priority));
		}
		if(!phoneNumberRow.isShown()){
			arrayAdapter.add(getString(R.string.phone_number));
		}
		if(!website.isShown()){
			arrayAdapter.add(getString(R.string.web_site));
		}


		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int level) {
						String selectedValue = arrayAdapter.getItem(level);
						// A choice is matched by its display text, ignoring case, against the same
						// resource strings that were added to the adapter.
						if(selectedValue.equalsIgnoreCase(resources.getString(R.string.priority))){
							priorityRow.setVisibility(View.VISIBLE);
						}else if(selectedValue.equalsIgnoreCase(resources.getString(R.string.phone_number))){
							phoneNumberRow.setVisibility(View.VISIBLE);
						}else if(selectedValue.equalsIgnoreCase(resources.getString(R.string.web_site))){
							websiteRow.setVisibility(View.VISIBLE);
						}

						if(isAllExtraFieldsShown()){
							moreFieldsRow.setVisibility(View.GONE);
						}
					}
				});

		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				try {
					// Buttons exist only once the dialog is shown, hence the show listener. Any
					// failure to recolour is ignored.
					alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
				} catch (Exception e) {

				}
			}
		});
		alertDialog.show();

		}
	}

	/**
	 * True only when all three optional rows are shown; isShown also needs every ancestor of a row
	 * to be visible, not just the row itself.
	 */
	private boolean isAllExtraFieldsShown(){

		if(!priorityRow.isShown())return false;
		if(!phoneNumberRow.isShown())return false;
		if(!websiteRow.isShown())return false;

		return true;

	}

	/**
	 * The current amount is sent with the locale separator turned back into a dot, so "12,5"
	 * becomes "12.5" and the calculator gets a plain number; an empty field sends no amount.
	 */
	private void showCalculator(){
		Intent inte = new Intent(context,Calculator.class);
		inte.putExtra(Utils.CALC_FROM_PAYMENT, 1);
		if (amount.getText().toString().length()>0) inte.putExtra(Event.AMOUNT, amount.getText().toString().replace(decimalSeparator, "."));
		startActivityForResult(inte, Utils.CALC_REQUEST);

	}

	/**
	 * Asks DialogActivity, with "dialog_intent" set to "1", for a category; the answer comes back
	 * through onActivityResult under CATEGORY_REQUEST as cat_id and cat_name extras.
	 */
	protected void showCategoriesList(){

				 Intent intent=new Intent(context,DialogActivity.class);
				 intent.putExtra("dialog_intent", "1");
				 startActivityForResult(intent, Utils.CATEGORY_REQUEST);

	}

	/**
	 * Same as the category list, but with "dialog_intent" set to "2"; the chosen template_id comes
	 * back under TEMPLATE_REQUEST.
	 */
	private void showTemplatesList(){

		Intent intent=new Intent(context,DialogActivity.class);
		 intent.putExtra("dialog_intent", "2");
		 startActivityForResult(intent, Utils.TEMPLATE_REQUEST);

	}

	/**
	 * Each request is acted on only when its matching response code comes back; any other result
	 * code leaves the form unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Utils.CALC_REQUEST) {
			if (resultCode == Utils.CALC_RESPONSE) {
				// The calculator answers with a dot-separated value, which is shown here with the
				// locale separator.
				String value = (String)data.getExtras().get("value");
				amount.setText(value.replace(".", decimalSeparator));
			}

		}else if(requestCode == Utils.CATEGORY_REQUEST){
			if (resultCode == Utils.CATEGORY_RESPONSE) {
				try{
					Log.i("Tag", (String)data.getExtras().get("cat_id")+" - "+(String)data.getExtras().get("cat_name"));
					// The id is parsed before the name is set, so a bad or missing id is caught
					// and logged and leaves both the previous category id and its name in place.
					categoryId=Long.parseLong(((String)data.getExtras().get("cat_id")).trim());
					categoryName.setText((String)data.getExtras().get("cat_name"));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(requestCode == Utils.TEMPLATE_REQUEST){
			if (resultCode == Utils.TEMPLATE_RESPONSE) {
				try{
					// A failure while loading the template is caught and printed, leaving whatever
					// fields were already filled.
					loadTemplate((String)data.getExtras().get("template_id"));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Fills the form from a non-deleted template; an unknown id returns without changing anything.
	 * The end date, repeat choice and auto pay keep their current values, and only the start date
	 * label is refreshed.
	 */
	private void loadTemplate(String template_id){

		String where=" ( "+Template.IS_DELETED+" IS NULL  OR "+Template.IS_DELETED+" != "+Utils.IS_DELETED+" )";

		where=where+" AND _id = ?";

		Cursor c;
		c = context.getContentResolver()
				.query(Template.CONTENT_URI,
						Templates.PROJECTION,
						where, new String[]{String.valueOf(template_id)},
						Template.DEFAULT_SORT_ORDER);
		startManagingCursor(c);
		if (c.getCount() == 0) {

			return;
		}else{
			c.moveToFirst();

			String title=c.getString(c.getColumnIndex(Template.TITLE));

				eventTitle.setText(title);

				long date=c.getLong(c.getColumnIndex(Template.EVENT_DATE));

				DateSerializer sDate=new DateSerializer(date);
				year=sDate.getYear();
				month=sDate.getMonth();
				day=sDate.getDay();


				categoryId=c.getLong(c.getColumnIndex(Template.CATERGORY_ID));

				int priority_id=c.getInt(c.getColumnIndex(Template.PRIORITY_ID));
				int status_id=c.getInt(c.getColumnIndex(Template.STATUS));
				int type_id=c.getInt(c.getColumnIndex(Template.TYPE));

				if(priority_id>0){
					if(priority_id==Utils.PRIORITY_LEVEL_HIGH){
						priority.setSelection(0);
					}else if(priority_id==Utils.PRIORITY_LEVEL_NORMAL){
						priority.setSelection(1);
					}else if(priority_id==Utils.PRIORITY_LEVEL_LOW){
						priority.setSelection(2);
					}else{
						priority.setSelection(1);
					}
					priorityRow.setVisibility(View.VISIBLE);
				}else{
					// Unlike the loaders for a recurring row and a copied bill, a template with no
					// priority also hides the priority row if it was open.
					priorityRow.setVisibility(View.GONE);
				}

				// Status is set even though its row is hidden, and saveEvent stores unpaid
				// regardless.
				if(status_id==Utils.TASK_STATE_UNPAID){
					status.setSelection(0);
				}else if(status_id==Utils.TASK_STATE_PAID){
					status.setSelection(1);
				}else{
					status.setSelection(0);
				}

				if(type_id==Utils.TYPE_PAYABLE){
					type.setSelection(0);
				}else if(type_id==Utils.TYPE_RECEIVABLE){
					type.setSelection(1);
				}else{
					type.setSelection(0);
				}

				where=" ( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" ) ";

				where=where+" AND _id="+categoryId;

				  // The category id from the template is confirmed against non-deleted categories.
				  // If no category is found, categoryId keeps the template's value while the name
				  // field keeps its earlier text.
				  Cursor catCursor=context.getContentResolver().query(Category.CONTENT_URI,
						CategoryList.PROJECTION,where, null,
						Category.DEFAULT_SORT_ORDER);
				   startManagingCursor(catCursor);
				if(catCursor.getCount()>0){
					catCursor.moveToFirst();
					String cat_name=catCursor.getString(catCursor.getColumnIndex(Category.CATERGORY_NAME));
					categoryName.setText(cat_name);
					categoryId=catCursor.getLong(catCursor.getColumnIndex("_id"));
				}

				String des=c.getString(c.getColumnIndex(Template.DESCRIPTION));
				description.setText(des);

				double amount_d=c.getDouble(c.getColumnIndex(Template.AMOUNT));
				String a=""+new DecimalFormat("###.###").format(amount_d);
				a=a.replace(".", decimalSeparator);

				amount.setText(a);


				int remindType=c.getInt(c.getColumnIndex(Template.REMIND_BEFORE));

				if (remindType == Utils.REMINDER_BEFORE_NO_REMINDER) {
					// no reminder
					remindBefore.setSelection(0);
				} else if (remindType == Utils.REMINDER_BEFORE_SAME_DAY) {
					remindBefore.setSelection(1);
				} else if (remindType == Utils.REMINDER_BEFORE_ONE_DAY) {
					remindBefore.setSelection(2);
				} else if (remindType == Utils.REMINDER_BEFORE_TWO_DAYS) {
					remindBefore.setSelection(3);
				} else if (remindType == Utils.REMINDER_BEFORE_THREE_DAY) {
					remindBefore.setSelection(4);
				} else if (remindType == Utils.REMINDER_BEFORE_FOUR_DAYS) {
					remindBefore.setSelection(5);
				} else if (remindType == Utils.REMINDER_BEFORE_WEEK) {
					remindBefore.setSelection(6);
				}

				phoneNumber.setText(c.getString(c.getColumnIndex(Template.PHONE_NUMBER)));
				website.setText(c.getString(c.getColumnIndex(Template.WEBSITE)));

				if(phoneNumber.getText().toString().trim().length()>0){
					phoneNumberRow.setVisibility(View.VISIBLE);
				}
				if(website.getText().toString().trim().length()>0){
					websiteRow.setVisibility(View.VISIBLE);
				}

				// Only the start label needs refreshing, since the template leaves the end date
				// alone.
				updateDate();

		  if(isAllExtraFieldsShown()){
		     moreFieldsRow.setVisibility(View.GONE);
		   }
		}



	}

    /**
     * The label is the day, two spaces, the short month name, two spaces, then the year; month is
     * zero-based and is turned into a name by Utils.getMonthShortName.
     */
    private void updateDate(){

    	String sMonth=Utils.getMonthShortName(month,context);
    		String datetime=  ""+ (day+"  "+sMonth+"  "+year+"");
    	  date.setText(datetime);

	}

	/**
	 * Same layout as the start date label, built from the end date fields.
	 */
	private void updateEndDate(){

    	String sMonth=Utils.getMonthShortName(endMonth,context);
    		String datetime=  ""+ (endDay+"  "+sMonth+"  "+endYear+"");
    	  endDate.setText(datetime);

	}

	/**
	 * Checks the form, builds the column values, inserts the recurring row, then one bill per due
	 * date. It returns false after a toast for a blank title, an unparsable or negative amount, or
	 * an end date before the start of a repeating bill, and returns true once rows are written.
	 */
	private boolean  saveEvent() {

		String tmpString = eventTitle.getText().toString().trim();
		if (tmpString.length() == 0) {
			Toast.makeText(context, R.string.enter_name, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The no-argument DateSerializer is used only for the created date shared by every
		// inserted bill.
		DateSerializer sDate = new DateSerializer();
		ContentValues values = new ContentValues();

		values.put(Event.TITLE, tmpString);
		// A blank amount counts as 0. Otherwise the locale separator becomes a dot, so "12,5" with
		// ',' parses as 12.5 and is stored as the text "12.5"; negative or unparsable values stop
		// the save.
		tmpString = ((amount.getText().toString().trim().equals("")) ? "0" : amount.getText().toString());
		tmpString=tmpString.replace(decimalSeparator, ".");
		try {
			double val=Double.parseDouble(tmpString);
			if(val<0){

				Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
				return false;

			}
			values.put(Event.AMOUNT, tmpString);

		}catch (Exception e) {

			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
			return false;}

		// The start date is serialized at 0 hours and 0 minutes; this value is both the first due
		// date and the one compared against the end date.
		DateSerializer sDate1=new DateSerializer(year, month, day, 0, 0);
		values.put(Event.EVENT_DATE, sDate1.getSerializedDate());

		values.put(Event.CATERGORY_ID, categoryId);

		// Priority is stored only while its row is visible, and 0 otherwise, matching the loaders,
		// where 0 keeps the row hidden.
		if(priorityRow.isShown()){
			tmpString=priority.getSelectedItem().toString();
			if(tmpString.equals(getString(R.string.priority_high))){
				values.put(Event.PRIORITY_ID, Utils.PRIORITY_LEVEL_HIGH);
			}else if(tmpString.equals(resources.getString(R.string.priority_normal))){
				values.put(Event.PRIORITY_ID, Utils.PRIORITY_LEVEL_NORMAL);
			}else if(tmpString.equals(resources.getString(R.string.priority_low))){
				values.put(Event.PRIORITY_ID, Utils.PRIORITY_LEVEL_LOW);
			}else{
				values.put(Event.PRIORITY_ID, Utils.PRIORITY_LEVEL_NORMAL);
			}
		}else{
			values.put(Event.PRIORITY_ID, 0);
		}

		// recurring bills are always saved as unpaid
		values.put(Event.STATUS, Utils.TASK_STATE_UNPAID);

		// Type is mapped from the selected text; anything unmatched is stored as payable.
		tmpString=type.getSelectedItem().toString();
		if(tmpString.equals(getString(R.string.expense))){
			values.put(Event.TYPE, Utils.TYPE_PAYABLE);
		}else if(tmpString.equals(getString(R.string.income))){
			values.put(Event.TYPE, Utils.TYPE_RECEIVABLE);
		}else{
			values.put(Event.TYPE, Utils.TYPE_PAYABLE);
		}

		tmpString = description.getText().toString().trim();
		values.put(Event.DESCRIPTION, tmpString);

		tmpString = phoneNumber.getText().toString().trim();
		values.put(Event.PHONE_NUMBER, tmpString);

		tmpString = website.getText().toString().trim();
		values.put(Event.WEBSITE, tmpString);

		values.put(Event.CREATED_DATE, sDate.getSerializedDate());

		// The end date is serialized the same way as the start date, so the same day on both
		// compares equal.
		DateSerializer sDateE=new DateSerializer(endYear, endMonth, endDay, 0, 0);

		int rec_type=Utils.REPEAT_NO;

		// Repeat is mapped from the selected text; text matching no entry stays REPEAT_NO.
		tmpString=repeat.getSelectedItem().toString();

		if(tmpString.equals(getString(R.string.repeat_no))){
			rec_type=Utils.REPEAT_NO;
		}else if(tmpString.equals(resources.getString(R.string.repeat_weekly))){
			rec_type=Utils.REPEAT_WEEKLY;
		}else if(tmpString.equals(resources.getString(R.string.repeat_two_weeks))){
			rec_type=Utils.REPEAT_TWO_WEEKS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_three_weeks))){
			rec_type=Utils.REPEAT_THREE_WEEKS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_four_weeks))){
			rec_type=Utils.REPEAT_FOUR_WEEKS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_five_weeks))){
			rec_type=Utils.REPEAT_FIVE_WEEKS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_six_weeks))){
			rec_type=Utils.REPEAT_SIX_WEEKS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_seven_weeks))){
			rec_type=Utils.REPEAT_SEVEN_WEEKS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_eight_weeks))){
			rec_type=Utils.REPEAT_EIGHT_WEEKS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_30_days))){
			rec_type=Utils.REPEAT_30_DAYS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_monthly))){
			rec_type=Utils.REPEAT_MONTHLY;
		}else if(tmpString.equals(resources.getString(R.string.repeat_two_months))){
			rec_type=Utils.REPEAT_TWO_MONTHS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_three_months))){
			rec_type=Utils.REPEAT_THREE_MONTHS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_six_months))){
			rec_type=Utils.REPEAT_SIX_MONTHS;
		}else if(tmpString.equals(resources.getString(R.string.repeat_yearly))){
			rec_type=Utils.REPEAT_YEARLY;
		}

		// Only a repeating bill needs a valid range. Start after end is rejected, while equal
		// dates are allowed and give a single due date.
		if(rec_type!=Utils.REPEAT_NO){

			if(sDate1.getSerializedDate()>sDateE.getSerializedDate()){
				Toast.makeText(context, R.string.filter_custom_interval_wrong_range, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

			int reminder_type;
			// Reminder is mapped from the selected text into both values and reminder_type;
			// unmatched text means no reminder.
			tmpString=remindBefore.getSelectedItem().toString();
			if (tmpString.equals(getString(R.string.no_reminder))) {
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_NO_REMINDER);
				reminder_type=Utils.REMINDER_BEFORE_NO_REMINDER;
			} else if (tmpString.equals(resources.getString(R.string.remind_before_same_day))) {
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_SAME_DAY);
				reminder_type=Utils.REMINDER_BEFORE_SAME_DAY;
			} else if (tmpString.equals(resources
					.getString(R.string.remind_before_one_day))) {
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_ONE_DAY);
				reminder_type=Utils.REMINDER_BEFORE_ONE_DAY;
			} else if (tmpString.equals(resources
					.getString(R.string.remind_before_two_days))) {
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_TWO_DAYS);
				reminder_type=Utils.REMINDER_BEFORE_TWO_DAYS;
			} else if (tmpString.equals(resources
					.getString(R.string.remind_before_three_days))) {
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_THREE_DAY);
				reminder_type=Utils.REMINDER_BEFORE_THREE_DAY;
			} else if (tmpString.equals(resources
					.getString(R.string.remind_before_four_days))) {
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_FOUR_DAYS);
				reminder_type=Utils.REMINDER_BEFORE_FOUR_DAYS;
			} else if (tmpString.equals(getString(R.string.remind_before_week))) {
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_WEEK);
				reminder_type=Utils.REMINDER_BEFORE_WEEK;
			}else{
				values.put(RecursiveEvent.REMIND_BEFORE, Utils.REMINDER_BEFORE_NO_REMINDER);
				reminder_type=Utils.REMINDER_BEFORE_NO_REMINDER;
			}
			// Auto pay goes into the bill values here and is set again separately on the recurring
			// row below.
			int autoPay = Utils.AUTO_PAY_NO;
			if (autoPayCheckBox.isChecked()) {
				autoPay = Utils.AUTO_PAY_YES;
			}
			values.put(Event.IS_AUTO_PAY, autoPay);

			// an update replaces the old recurring bill
			if (is_update) {
				// The old row is deleted through the intent data URI with eventId appended. All
				// checks that can reject the save have already passed by this point.
				Uri uri = ContentUris.withAppendedId(getIntent().getData(),eventId);
				context.getContentResolver().delete(uri, null, null);
			}

			String recursive_id="0";
			ArrayList<Long> dates=new ArrayList<Long>();

			// The original start day is passed on every step, rather than the day of the last
			// computed date.
			int tmp_day=day;

			dates.clear();
			long tmpDate1=sDate1.getSerializedDate();
			dates.add(tmpDate1);

			// collect every due date up to the end date
			 while(tmpDate1<=sDateE.getSerializedDate() && rec_type!=Utils.REPEAT_NO){
				 // Each step feeds the last computed date back in, and a result past the end date
				 // or not positive stops the loop. For a repeating bill, dates ends up holding the
				 // start date plus every later due date up to and including the end; with repeat
				 // off, the loop never runs and only the start date is kept.
				 tmpDate1=Utils.calculateNextPaymentDate(rec_type, tmpDate1,tmp_day);
				   if(tmpDate1>sDateE.getSerializedDate() || tmpDate1<=0){
					   break;
				   }
				   dates.add(tmpDate1);
			   }

			if(rec_type!=Utils.REPEAT_NO){

				// The recurring row copies the shared columns from values as text and adds the
				// repeat code and the end date; it is written only for repeating bills.
				ContentValues recValues=new ContentValues();

				recValues.put(RecursiveEvent.TITLE, values.get(Event.TITLE).toString());
				recValues.put(RecursiveEvent.AMOUNT, values.get(Event.AMOUNT).toString());
				recValues.put(RecursiveEvent.EVENT_DATE, values.get(Event.EVENT_DATE).toString());
				recValues.put(RecursiveEvent.CATERGORY_ID, values.get(Event.CATERGORY_ID).toString());
				recValues.put(RecursiveEvent.PRIORITY_ID, values.get(Event.PRIORITY_ID).toString());
				recValues.put(RecursiveEvent.TYPE, values.get(Event.TYPE).toString());
				recValues.put(RecursiveEvent.DESCRIPTION, values.get(Event.DESCRIPTION).toString());
				recValues.put(RecursiveEvent.RECURSIVE_TYPE, rec_type);
				recValues.put(RecursiveEvent.RECURSIVE_END_DATE, sDateE.getSerializedDate());
				recValues.put(RecursiveEvent.REMIND_BEFORE, reminder_type);
				// These reads use RecursiveEvent names on values filled with Event names, so they
				// find the value only while both constants hold the same column name.
				recValues.put(RecursiveEvent.PHONE_NUMBER, values.get(RecursiveEvent.PHONE_NUMBER).toString());
				recValues.put(RecursiveEvent.WEBSITE, values.get(RecursiveEvent.WEBSITE).toString());
				if (autoPayCheckBox.isChecked()) {
					recValues.put(RecursiveEvent.IS_AUTO_PAY, Utils.AUTO_PAY_YES);
				}else{
					recValues.put(RecursiveEvent.IS_AUTO_PAY, Utils.AUTO_PAY_NO);
				}

				Uri recUri=context.getContentResolver().insert(
	                     RecursiveEvent.CONTENT_URI, recValues);

				// For a returned path like /recursive/42, the segments are "recursive" and "42",
				// and index 1 gives "42" as the new row id.
				recursive_id=recUri.getPathSegments().get(
                    1);
			}


		// recursive_id is "0" for a one-off bill and the new recurring row id otherwise; every
		// bill row below carries it as its link.
		if(recursive_id!=""){
			values.put(Event.RECURSIVE_ID, recursive_id);
		}

		// One bill per due date: the date, remind before and reminder date columns are reset on
		// each pass, so every insert gets its own date and a reminder date computed from it, while
		// the other columns stay shared.
		for(long mDate:dates){

			values.remove(Event.EVENT_DATE);
			values.remove(Event.REMINDER_DATE);
			values.remove(Event.REMIND_BEFORE);
			values.put(Event.REMIND_BEFORE, ""+reminder_type);
			values.put(Event.REMINDER_DATE, Utils.calculateReminderDate(reminder_type,mDate));

			values.put(Event.EVENT_DATE, ""+mDate);
			context.getContentResolver().insert(
					Event.CONTENT_URI, values);
		}

		// Widgets are refreshed once, after all the bills are inserted.
		updateWidget();

		return true;

	}

	/**
	 * Editing goes through the same path; saveEvent checks is_update itself to delete the old row
	 * first.
	 */
	private boolean  updateEvent() {
		return saveEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extra fields button row is checked again each time the activity resumes.
		if(isAllExtraFieldsShown()){
			moreFieldsRow.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is rebuilt from scratch on every call. Delete and modified date are hidden for
		// a new bill, while an existing bill shows modified date and the bills list.
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.event_option_menu, menu);

		// Adds any alternative actions registered for the intent's data URI.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this, AddRecursiveEvent.class), null, intent, 0, null);

		if(!is_update){
			MenuItem menuItem = menu.findItem(R.id.menu_delete);
			menuItem.setEnabled(false);
			menuItem.setVisible(false);

			menuItem = menu.findItem(R.id.menu_modified_date);
			menuItem.setEnabled(false);
			menuItem.setVisible(false);

		}else{
			MenuItem menuItem = menu.findItem(R.id.menu_modified_date);
			menuItem.setEnabled(true);
			menuItem.setVisible(true);

			menuItem = menu.findItem(R.id.menu_bills);
			menuItem.setVisible(true);

		}

		// Save-and-new and share are always hidden here, and templates are always offered.
		MenuItem menuItem = menu.findItem(R.id.menu_save_and_new);
		menuItem.setVisible(false);

		menuItem = menu.findItem(R.id.menu_templates);
		menuItem.setVisible(true);

		 menuItem = menu.findItem(R.id.menu_share);
		menuItem.setEnabled(false);
		menuItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Built from the intent data and eventId before the switch; for a new bill eventId is 0,
		// but delete is hidden in that case.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), eventId);

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

			case R.id.menu_bills:

				// Opens the bills list with this recurring row's id as the RECURSIVE_ID extra.
				Intent intent = new Intent(getBaseContext(), ViewBills.class);

				intent.putExtra(Event.RECURSIVE_ID, ""+eventId);

				startActivity(intent);

				return true;
		case R.id.menu_delete:
			// Deletes the recurring row, asks the widgets to update, then closes the form.
			getContentResolver().delete(uri, null, null);

			updateWidget();

			finish();
			return true;

			case R.id.menu_modified_date:

				final AlertDialog alertDialog = new AlertDialog.Builder(this)
						.create();

				alertDialog.setTitle(R.string.LetzteAenderungen);

				// A null or blank value shows the not-modified text instead of the date.
				if (lastModifiedDate == null || lastModifiedDate.trim().length() == 0) {
					alertDialog.setMessage(getString(R.string.not_modified));
				} else {
					alertDialog.setMessage(lastModifiedDate);
				}

				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {
								d.dismiss();
							}


						});
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						try {
							alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
						} catch (Exception e) {

						}
					}
				});
				alertDialog.show();
				return true;

		case R.id.menu_save:
			// The form closes only when the save succeeds, so a failed check leaves its toast over
			// the still-open form.
			if (is_update) {
				if(updateEvent())finish();
			} else {
				if(saveEvent())finish();
			}
			return true;

		case R.id.menu_save_and_new:
			// For an existing bill, this only clears is_update. For a new bill, it saves, closes
			// this form and opens an empty one.
			if (is_update) {
				is_update=false;
			} else {
				if(saveEvent()){
					finish();
					Intent intent1=new Intent(getBaseContext(),AddRecursiveEvent.class);
					startActivity(intent1);
			 }
			}
			return true;

                case R.id.menu_templates:

                    showTemplatesList();

                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writes the picked date into the start fields, then redraws its label; month arrives
			// zero-based, like the fields.
			AddRecursiveEvent.this.year = year;
			AddRecursiveEvent.this.month = monthOfYear;
			AddRecursiveEvent.this.day = dayOfMonth;
			updateDate();


		}
	};

	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writes the picked date into the end fields, then redraws its label.
			AddRecursiveEvent.this.endYear = year;
			AddRecursiveEvent.this.endMonth = monthOfYear;
			AddRecursiveEvent.this.endDay = dayOfMonth;
			updateEndDate();


		}
	};

	/**
	 * Sends ACTION_APPWIDGET_UPDATE to each of the four widget providers, together with the ids of
	 * that provider's current widgets, so each one is asked to update them.
	 */
	void updateWidget(){
		     Intent intent = new Intent(this, WidgetProvider.class);
              intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
              int[] appWidgetIds = AppWidgetManager.getInstance(getApplication())
              .getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
              intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
              sendBroadcast(intent);

			      intent = new Intent(this, WidgetProviderPayable.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                appWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderPayable.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(intent);

			      intent = new Intent(this, WidgetProviderReceivable.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                appWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderReceivable.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(intent);

			      intent = new Intent(this, WidgetProviderCalendar.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                appWidgetIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderCalendar.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(intent);

	}

}
