/*
 * Lets the user create or edit a saved bill template on the shared add-bill form, hiding the rows
 * a template does not use. onCreate wires the widgets, then fills them in order from an existing
 * template (the "_id" extra), a bill to copy, a category extra and a date extra, with later
 * sources overriding earlier ones. The calculator and category picker are separate activities
 * whose results come back through onActivityResult into the amount field and categoryId. Saving
 * reads every widget back into ContentValues, turns spinner labels into stored codes, and either
 * updates the loaded template's row or inserts a new one through the content resolver.
 */
package com.selrivik.android.bills.add;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.CalendarStyle;
import com.selrivik.android.bills.CategoryList;
import com.selrivik.android.bills.DialogActivity;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Templates;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.calc.Calculator;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.Template;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Spinner positions and stored codes are translated in both directions. The load code picks a
 * position by code, and saveTemplate picks a code by the selected label, so the order of the lists
 * built in onCreate must match both.
 */
public class AddTemplate extends AppCompatActivity{

	EditText eventTitle;
	EditText date;
	EditText phoneNumber;
	ImageView phoneIcon;
	EditText website;
	ImageView webIcon;
	EditText categoryName;
	EditText amount;
	Spinner remindBefore;
	EditText description;
	Button extraFields;
	Spinner status;
	Spinner type;
	Spinner priority;

	/**
	 * Optional rows start hidden, and their visibility doubles as state: a shown priority row
	 * means a priority is saved, and the more-fields row is hidden once all three are shown.
	 */
	TableRow phoneNumberRow;
	TableRow websiteRow;
	TableRow priorityRow;
	TableRow moreFieldsRow;

	/**
	 * Row id of the loaded template; stays 0 unless the "_id" extra matched an undeleted row.
	 */
	long templateId;
	Cursor allCategoriesCursor;
	Context context;
	/**
	 * Starts from the default-category preference and is replaced in turn by a loaded template, a
	 * copied bill, a category extra or the picker result; saved as the template's category.
	 */
	long categoryId = 0;
	private Resources resources;
	/**
	 * Locale decimal separator as a one-character string. It is used to show amounts in the user's
	 * form and to turn them back into '.' form for parsing and for the calculator.
	 */
	String decimalSeparator="";

	/**
	 * Raw modified-date text of the loaded template, shown as is by the modified-date menu item;
	 * stays null for a new template.
	 */
	String lastModifiedDate = null;

	/**
	 * Selected day in the form DatePickerDialog takes. The initial month comes from
	 * Calendar.MONTH, counted from 0. onCreate and onDateSet write these fields, and updateDate
	 * and saveTemplate read them.
	 */
	int year;
	int month;
	int day;

	/**
	 * Set to true only after an existing template was loaded. It picks update over insert on save
	 * and shows the modified-date menu item.
	 */
	boolean is_update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views
		// take its styles.
		setTheme(Preferences.getTheme(getBaseContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_event);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0);

		setTitle(R.string.templates);
		final Intent intent = getIntent();
		// Without caller data the template content URI is used, so the load query, the update URI
		// and the delete URI all have a base.
		if (intent.getData() == null) {
			intent.setData(Template.CONTENT_URI);
		}

		context = this;
		resources= getResources();

		View parentLayout = findViewById(R.id.parent_layout);
		parentLayout.setBackgroundResource(Preferences.getThemeBgRes(context));

		// E.g. "," in a locale that writes 12,5 and "." in one that writes 12.5.
		decimalSeparator = "" + new DecimalFormatSymbols().getDecimalSeparator();

		// The layout is shared with bill entry; the issue-date, due-date, autopay and paid rows
		// have no meaning for a template and are hidden.
		TableRow emittedRow =(TableRow) findViewById(R.id.emitted_row);
		TableRow dueRow =(TableRow) findViewById(R.id.due_row);
		emittedRow.setVisibility(View.GONE);
		dueRow.setVisibility(View.GONE);


		phoneNumberRow = (TableRow) findViewById(R.id.phone_number_row);
		websiteRow = (TableRow) findViewById(R.id.web_site_row);
		priorityRow = (TableRow) findViewById(R.id.priority_row);
		phoneNumberRow.setVisibility(View.GONE);
		websiteRow.setVisibility(View.GONE);
		priorityRow.setVisibility(View.GONE);
		moreFieldsRow = (TableRow) findViewById(R.id.extra_fields_layout);
		moreFieldsRow.setVisibility(View.VISIBLE);

		TableRow autoPayRow = (TableRow) findViewById(R.id.autopay_row);
		autoPayRow.setVisibility(View.GONE);

		eventTitle = (EditText) findViewById(R.id.event_title);

		date = (EditText)findViewById(R.id.event_date);
		phoneNumber = (EditText) findViewById(R.id.phone_number);
		phoneIcon = (ImageView) findViewById(R.id.phone_icon);

		website = (EditText) findViewById(R.id.website);
		webIcon = (ImageView) findViewById(R.id.web_icon);

		categoryName = (EditText) findViewById(R.id.category_name);
		// A new template starts in the default category, and the name shown is looked up from its
		// id.
		categoryId = Preferences.getDefaultCategoryId(context);
		categoryName.setText(Utils.getCategoryNameById(context, categoryId));



		categoryName.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showCategoriesList();
			}

		});

		phoneIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A blank number does nothing. The trimmed number is URI-encoded after "tel:" so
				// characters such as '#' survive parsing. If no activity handles the dial intent,
				// the exception is caught and a toast is shown.
				if (phoneNumber.getText().toString().trim().length() > 0) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"
								+ Uri.encode(phoneNumber.getText().toString()
								.trim())));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, R.string.no_app_found,
								Toast.LENGTH_LONG).show();
					}
				}
			}

		});

		webIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {


				if (website.getText().toString().trim().length() > 0) {
					String url =website.getText().toString().trim();

					if (!url.startsWith("https://") && !url.startsWith("http://")){
						url = "http://" + url;
					}


					Intent openUrlIntent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse( url));
					startActivity(openUrlIntent);
				}
			}

		});


		amount = (EditText) findViewById(R.id.amount);
		// The amount field is filled through the calculator activity, and its result comes back in
		// onActivityResult.
		amount.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showCalculator();

			}

		});

		description = (EditText)findViewById(R.id.description);

		remindBefore = (Spinner) findViewById(R.id.remind);
		// Position order here is the contract used by the load code (code to positions 0–6) and by
		// saveTemplate (label to code).
		ArrayList<String> reminders = new ArrayList<String>();

		reminders.add(resources.getString(R.string.no_reminder));
		reminders.add(resources.getString(R.string.remind_before_same_day));
		reminders.add(resources.getString(R.string.remind_before_one_day));
		reminders.add(resources.getString(R.string.remind_before_two_days));
		reminders.add(resources.getString(R.string.remind_before_three_days));
		reminders.add(resources.getString(R.string.remind_before_four_days));
		reminders.add(getString(R.string.remind_before_week));



		ArrayAdapter<String> remindAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reminders);
		remindAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		remindBefore.setAdapter(remindAdapter);

		TableRow paidRow = (TableRow) findViewById(R.id.event_done_row);
		paidRow.setVisibility(TableRow.GONE);
		extraFields = (Button)findViewById(R.id.extra_fields);
		extraFields.setText(R.string.show_extra_fields);

		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);


		priority = (Spinner) findViewById(R.id.priority);
		// Positions 0, 1 and 2 are high, normal and low; normal is preselected for when the
		// priority row is first shown.
		ArrayList<String> priorityList = new ArrayList<String>();
		priorityList.add(getString(R.string.priority_high));
		priorityList.add(getString(R.string.priority_normal));
		priorityList.add(getString(R.string.priority_low));

		ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, priorityList);
		priorityAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priority.setAdapter(priorityAdapter);
		priority.setSelection(1);


		status = (Spinner)findViewById(R.id.task_status);
		ArrayList<String> statusList = new ArrayList<String>();
		// Positions 0 and 1 map to the unpaid and paid codes in both load and save.
		statusList.add(getString(R.string.unpaid));
		statusList.add(getString(R.string.paid));



		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, statusList);
		statusAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		status.setAdapter(statusAdapter);

		status.setSelection(0);


		type = (Spinner)findViewById(R.id.type);
		ArrayList<String> typeList = new ArrayList<String>();
		typeList.add(getString(R.string.expense));
		typeList.add(getString(R.string.income));



		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typeList) {
			// Only the drop-down entries are colored: expense (position 0) in the payable color
			// and income (position 1) in the receivable color. The collapsed spinner keeps its
			// default color.
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView,
						parent);
				CheckedTextView tv = (CheckedTextView) view;
				if (tv != null) {
					if (position == 0) {


						tv.setTextColor(resources.getColor(R.color.payable));
					} else if (position == 1) {
						tv.setTextColor(resources.getColor(R.color.receivable));
					}
				}

				return view;
			};
		};

		typeAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(typeAdapter);

		type.setSelection(0);


		// The local templateId below shadows the field, and the field is set from the cursor's _id
		// column. Soft-deleted rows are excluded, so the id of a deleted template leaves the form
		// as a new template with is_update false.
		if (intent.hasExtra("_id")) {

			String templateId = getIntent().getStringExtra("_id");

			String where = " ( "+Template.IS_DELETED+" IS NULL  OR "+Template.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND _id = "+templateId;

			Cursor cur = context.getContentResolver().query(getIntent().getData(),
					Templates.PROJECTION, where, null, Template.DEFAULT_SORT_ORDER);
			startManagingCursor(cur);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				is_update = true;

				this.templateId = cur.getLong(cur.getColumnIndex("_id"));

				eventTitle.setText(cur.getString(cur.getColumnIndex(Template.TITLE)));

				DateSerializer cal1 = new DateSerializer(cur.getLong(cur.getColumnIndex(Template.EVENT_DATE)));

				year = cal1.getYear();
				month = cal1.getMonth();
				day = cal1.getDay();


				int priorityId = cur.getInt(cur.getColumnIndex(Template.PRIORITY_ID));
				int statusId= cur.getInt(cur.getColumnIndex(Template.STATUS));
				int typeId = cur.getInt(cur.getColumnIndex(Event.TYPE));

				// A priority of 0 means none was saved: the row stays hidden and the spinner keeps
				// normal. A positive unknown code falls back to normal but still shows the row.
				if (priorityId>0) {
					if(priorityId == Utils.PRIORITY_LEVEL_HIGH) {
						priority.setSelection(0);
					} else if(priorityId == Utils.PRIORITY_LEVEL_NORMAL) {
						priority.setSelection(1);
					} else if(priorityId == Utils.PRIORITY_LEVEL_LOW) {
						priority.setSelection(2);
					} else {
						priority.setSelection(1);
					}
					priorityRow.setVisibility(View.VISIBLE);
				}


				// Unknown status or type codes fall back to the first position, unpaid or expense.
				if(statusId == Utils.TASK_STATE_UNPAID) {
					status.setSelection(0);
				} else if(statusId == Utils.TASK_STATE_PAID) {
					status.setSelection(1);
				} else {
					status.setSelection(0);
				}

				if(typeId == Utils.TYPE_PAYABLE) {
					type.setSelection(0);
				} else if(typeId == Utils.TYPE_RECEIVABLE) {
					type.setSelection(1);
				} else {
					type.setSelection(0);
				}

				categoryId = cur.getLong(cur.getColumnIndex(Event.CATERGORY_ID));

				// If this category is deleted or missing, the name field keeps the default
				// category's text while categoryId already holds the template's id.
				String where1 = " ( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND _id="+categoryId;

				Cursor categoryCur = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION,
						where1, null, Category.DEFAULT_SORT_ORDER);
				startManagingCursor(categoryCur);
				if (categoryCur.getCount() > 0) {
					categoryCur.moveToFirst();
					categoryName.setText(categoryCur.getString(categoryCur
							.getColumnIndex(Category.CATERGORY_NAME)));
				}

				double storedAmount = cur.getDouble(cur.getColumnIndex(Template.AMOUNT));
				// The pattern has no grouping, allows at most three fraction digits and uses the
				// default locale's symbols. E.g. 1234.5678 becomes 1234.568 and 5.0 becomes 5. The
				// replace then swaps any '.' for the locale separator.
				String amountValue = ("" + new DecimalFormat("###.###").format(storedAmount));
				amountValue = amountValue.replace(".", decimalSeparator);

				amount.setText(amountValue);


				description.setText(cur.getString(cur.getColumnIndex(Template.DESCRIPTION)));
				int remindType = cur.getInt(cur.getColumnIndex(Template.REMIND_BEFORE));

				// A code matching none of the seven branches leaves the spinner at its first
				// entry, no reminder.
				if (remindType == Utils.REMINDER_BEFORE_NO_REMINDER) {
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

				phoneNumber.setText(cur.getString(cur.getColumnIndex(Event.PHONE_NUMBER)));
				website.setText(cur.getString(cur.getColumnIndex(Event.WEBSITE)));

				// The phone and web rows open only when the template has a value, so empty
				// optional fields stay collapsed.
				if (phoneNumber.getText().toString().trim().length() > 0) {
					phoneNumberRow.setVisibility(View.VISIBLE);
				}

				if (website.getText().toString().trim().length() > 0) {
					websiteRow.setVisibility(View.VISIBLE);
				}

				// Kept as the stored text; no date parsing happens here.
				lastModifiedDate = cur.getString(cur.getColumnIndex(Template.MODIFIED_DATE));
			}
		}

		// This runs after the template load, so copied bill values overwrite it, and the category
		// and date extras below override both. is_update and templateId are left as they were, so a
		// copy on top of a loaded template still saves as an update of that template.
		checkIntentAndUpdate();


		// A category extra wins over the template's and the copied bill's category, but only if it
		// names an undeleted category. Otherwise both categoryId and the name stay as they were.
		if (intent.hasExtra(Event.CATERGORY_ID)) {

			String catId = getIntent().getStringExtra(Event.CATERGORY_ID);

			String where = " ( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND _id="+catId;

			Cursor cur = context.getContentResolver().query(Category.CONTENT_URI,CategoryList.PROJECTION,
					where, null, Category.DEFAULT_SORT_ORDER);
			startManagingCursor(cur);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				categoryName.setText(cur.getString(cur.getColumnIndex(Category.CATERGORY_NAME)));
				categoryId = cur.getLong(cur.getColumnIndex("_id"));
			}
		}

		// The date extra is a serialized date in decimal text, and Long.parseLong throws
		// NumberFormatException for anything else. It overrides the date of a loaded template or
		// copied bill.
		if (intent.hasExtra("date")) {

			long selectedDate = Long.parseLong(intent.getStringExtra("date"));

			DateSerializer cal1 = new DateSerializer(selectedDate);

			year = cal1.getYear();
			month = cal1.getMonth();
			day = cal1.getDay();


		}


		// The picker opens at the current year, month and day, so it reflects whichever source set
		// them last.
		date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(context,Preferences.getThemeDatePicker(context), dateSetListener, year, month,day).show();
			}
		});




		extraFields.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showMoreFields();
			}

		});

		// If every optional row is already visible, the button that offers more fields has nothing
		// to offer and is hidden.
		if (isAllExtraFieldsShown()) {
			moreFieldsRow.setVisibility(View.GONE);
		}



		// Shows, in the date field, the date chosen by the sources above.
		updateDate();
	}

	/**
	 * Fills the form from an existing bill when the copy extra holds its id, using the same
	 * code-to-position mapping and amount formatting as the template load. It does not touch
	 * lastModifiedDate. The category cursor is released and closed right away, while the bill
	 * cursor stays managed by the activity.
	 */
	private void checkIntentAndUpdate() {
		if (getIntent().hasExtra(Utils.COPY_FROM_BILL)) {
			final String eventID = getIntent().getStringExtra(Utils.COPY_FROM_BILL);

			String where = " ( "+Event.IS_DELETED+" IS NULL  OR "+Event.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND _id = "+eventID;

			Cursor cur = context.getContentResolver().query(Event.CONTENT_URI, CalendarStyle.PROJECTION, where, null, Event.DEFAULT_SORT_ORDER);
			startManagingCursor(cur);
			if (cur.getCount() > 0) {
				cur.moveToFirst();


				eventTitle.setText(cur.getString(cur.getColumnIndex(Event.TITLE)));

				DateSerializer cal1 = new DateSerializer(cur.getLong(cur.getColumnIndex(Event.EVENT_DATE)));

				year = cal1.getYear();
				month = cal1.getMonth();
				day = cal1.getDay();

				int priorityId = cur.getInt(cur.getColumnIndex(Event.PRIORITY_ID));
				int statusId= cur.getInt(cur.getColumnIndex(Event.STATUS));
				int typeId = cur.getInt(cur.getColumnIndex(Event.TYPE));

				if (priorityId>0) {
					if(priorityId == Utils.PRIORITY_LEVEL_HIGH) {
						priority.setSelection(0);
					} else if(priorityId == Utils.PRIORITY_LEVEL_NORMAL) {
						priority.setSelection(1);
					} else if(priorityId == Utils.PRIORITY_LEVEL_LOW) {
						priority.setSelection(2);
					} else {
						priority.setSelection(1);
					}
					priorityRow.setVisibility(View.VISIBLE);
				}


				if(statusId == Utils.TASK_STATE_UNPAID) {
					status.setSelection(0);
				} else if(statusId == Utils.TASK_STATE_PAID) {
					status.setSelection(1);
				} else {
					status.setSelection(0);
				}

				if(typeId == Utils.TYPE_PAYABLE) {
					type.setSelection(0);
				} else if(typeId == Utils.TYPE_RECEIVABLE) {
					type.setSelection(1);
				} else {
					type.setSelection(0);
				}

				categoryId = cur.getLong(cur.getColumnIndex(Event.CATERGORY_ID));

				String where1 = " ( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND _id="+categoryId;

				Cursor categoryCur = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION,
						where1, null, Category.DEFAULT_SORT_ORDER);
				startManagingCursor(categoryCur);
				if (categoryCur.getCount() > 0) {
					categoryCur.moveToFirst();
					categoryName.setText(categoryCur.getString(categoryCur
							.getColumnIndex(Category.CATERGORY_NAME)));
				}
				// stopManagingCursor comes first so the activity does not later touch a cursor
				// already closed here; any error from close is ignored.
				stopManagingCursor(categoryCur);
				try {
					categoryCur.close();
				} catch (Exception e) {
				}


				double storedAmount = cur.getDouble(cur.getColumnIndex(Event.AMOUNT));
				String amountValue = ("" + new DecimalFormat("###.###").format(storedAmount));
				amountValue = amountValue.replace(".", decimalSeparator);

				amount.setText(amountValue);


				description.setText(cur.getString(cur.getColumnIndex(Event.DESCRIPTION)));
				int remindType = cur.getInt(cur.getColumnIndex(Event.REMIND_BEFORE));

				if (remindType == Utils.REMINDER_BEFORE_NO_REMINDER) {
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

				phoneNumber.setText(cur.getString(cur.getColumnIndex(Event.PHONE_NUMBER)));
				website.setText(cur.getString(cur.getColumnIndex(Event.WEBSITE)));

				if (phoneNumber.getText().toString().trim().length() > 0) {
					phoneNumberRow.setVisibility(View.VISIBLE);
				}

				if (website.getText().toString().trim().length() > 0) {
					websiteRow.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	/**
	 * Offers the hidden optional fields in a dialog and shows the chosen row. Choices are matched
	 * back by their label text, so the three labels must differ from each other even when case is
	 * ignored.
	 */
	void showMoreFields() {
		if (isAllExtraFieldsShown()) {
			moreFieldsRow.setVisibility(View.GONE);
			return;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.view_field));

			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					context, R.layout.dialog_item);

			// Only fields not yet on screen are listed; isShown also needs every ancestor of the
			// view to be visible.
			if (!priorityRow.isShown()) {
				arrayAdapter.add(getString(R.string.priority));
			}
			if (!phoneNumberRow.isShown()) {
				arrayAdapter.add(getString(R.string.phone_number));
			}
			if (!website.isShown()) {
				arrayAdapter.add(getString(R.string.web_site));
			}
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});

			builder.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {

					String strName = arrayAdapter.getItem(which);

					if (strName.equalsIgnoreCase(resources.getString(R.string.priority))) {
						priorityRow.setVisibility(View.VISIBLE);
					} else if(strName.equalsIgnoreCase(resources.getString(R.string.phone_number))) {
						phoneNumberRow.setVisibility(View.VISIBLE);
					} else if(strName.equalsIgnoreCase(resources.getString(R.string.web_site))){
						websiteRow.setVisibility(View.VISIBLE);
					}

					// After each pick, the extra-fields button disappears once nothing is left to
					// offer.
					if (isAllExtraFieldsShown()) {
						moreFieldsRow.setVisibility(View.GONE);
					}
				}
			});

			final AlertDialog alertDialog = builder.create();
			// The negative button is fetched in onShow, after the dialog is shown, and its text is
			// set to black there; any failure is ignored.
			alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					try {
						alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
					}catch (Exception e){

					}
				}
			});

			alertDialog.show();
			return;
		}
	}

	/**
	 * Returns true only when the priority, phone and web rows are all shown; the first hidden one
	 * returns false.
	 */
	private boolean isAllExtraFieldsShown() {
		if (!priorityRow.isShown()) {
			return false;
		} else if (!phoneNumberRow.isShown()) {
			return false;
		} else if (!websiteRow.isShown()) {
			return false;
		}
		return true;
	}

	/**
	 * The current amount is passed with '.' as separator, e.g. "12,5" in a comma locale becomes
	 * "12.5". That is the same form onActivityResult expects back in the "value" extra.
	 */
	private void showCalculator() {

		Intent intent = new Intent(context, Calculator.class);

		intent.putExtra(Utils.CALC_FROM_PAYMENT, 1);
		if (amount.getText().toString().length() > 0) {
			String oldAmount= amount.getText().toString().replace(decimalSeparator, ".");

			intent.putExtra(Event.AMOUNT, oldAmount);

		}
		startActivityForResult(intent, Utils.CALC_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The calculator's value uses '.', so it is put back into the locale form; e.g. "7.25"
		// shows as "7,25" where the separator is a comma.
		if (requestCode == Utils.CALC_REQUEST && resultCode == Utils.CALC_RESPONSE) {
			String value = (String) data.getExtras().get("value");
			amount.setText(value.replace(".", decimalSeparator));
		} else if(requestCode == Utils.CATEGORY_REQUEST && resultCode == Utils.CATEGORY_RESPONSE) {

			// A missing or non-numeric cat_id throws before the name is set, so categoryId and the
			// shown name stay as they were.
			try {
				categoryId = Long.parseLong(((String) data.getExtras().get("cat_id")).trim());
				categoryName.setText((String) data.getExtras().get("cat_name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * DialogActivity is opened with dialog_intent "1" for a category choice; the id and name come
	 * back under cat_id and cat_name.
	 */
	protected void showCategoriesList() {
		Intent i = new Intent(context, DialogActivity.class);
		i.putExtra("dialog_intent", "1");
		startActivityForResult(i, Utils.CATEGORY_REQUEST);
	}

	/**
	 * Writes the day, the short month name and the year separated by two spaces each; the month
	 * passed is the field counted from 0.
	 */
	private void updateDate() {
		String monthName = Utils.getMonthShortName(month, context);
		String dateText = day+"  "+monthName+"  "+year;
		date.setText(dateText);
	}

	/**
	 * Stores the picked day back into the fields the save code reads and refreshes the text; the
	 * date text itself is never parsed.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			updateDate();
		}
	};

	/**
	 * Validates the title and the amount, showing a toast and returning false on the first failure
	 * so the caller keeps the screen open. Nothing is written until all checks pass; on success it
	 * inserts or updates and returns true.
	 */
	private boolean saveTemplate() {

		String title = eventTitle.getText().toString().trim();
		if (title.length() == 0) {
			Toast.makeText(context, R.string.enter_name, Toast.LENGTH_SHORT)
			.show();
			return false;
		}

		// Built with no arguments and used only for the CREATED_DATE of a new template.
		DateSerializer dateObject = new DateSerializer();

		ContentValues values = new ContentValues();
		values.put(Template.TITLE, title);

		String amountValue = amount.getText().toString();
		if(amountValue.trim().equals("")) {
			Toast.makeText(context, R.string.enter_amount,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// Turns the typed form back into '.' form, e.g. "12,50" becomes "12.50". The amount is
		// stored as this string, not as the parsed double.
		amountValue = amountValue.replace(decimalSeparator, ".");

		try {

			// Negative amounts and text that does not parse are rejected with the same toast.
			double am = Double.parseDouble(amountValue);
			if (am < 0) {
				Toast.makeText(context,
						R.string.invalid_amount, Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				values.put(Event.AMOUNT, amountValue);
			}

		} catch (Exception e) {
			Toast.makeText(context, R.string.invalid_amount,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// The chosen day is serialized with the two trailing arguments set to 0.
		DateSerializer  cal = new DateSerializer(year, month, day,0, 0);
		long collectionDate = cal.getSerializedDate();



		values.put(Template.EVENT_DATE, collectionDate);

		values.put(Event.CATERGORY_ID, categoryId);

		// A hidden priority row saves 0, which the load code reads as no priority, keeping the row
		// hidden.
		if (priorityRow.isShown()) {
			String priority_ = this.priority.getSelectedItem().toString();
			if (priority_.equals(getString(R.string.priority_high))) {
				values.put(Template.PRIORITY_ID, Utils.PRIORITY_LEVEL_HIGH);
			}else if (priority_.equals(resources.getString(R.string.priority_normal))) {
				values.put(Template.PRIORITY_ID, Utils.PRIORITY_LEVEL_NORMAL);
			}else if (priority_.equals(resources.getString(R.string.priority_low))) {
				values.put(Template.PRIORITY_ID, Utils.PRIORITY_LEVEL_LOW);
			} else {
				values.put(Template.PRIORITY_ID, Utils.PRIORITY_LEVEL_NORMAL);
			}
		} else {

			values.put(Event.PRIORITY_ID, 0);
		}

		// Selected labels are compared with the same string resources that filled the spinners; an
		// unmatched label falls back to the first code.
		String status = this.status.getSelectedItem().toString();
		if (status.equals(getString(R.string.unpaid))) {
			values.put(Event.STATUS, Utils.TASK_STATE_UNPAID);
		}else if (status.equals(getString(R.string.paid))) {
			values.put(Event.STATUS, Utils.TASK_STATE_PAID);
		} else {
			values.put(Event.STATUS, Utils.TASK_STATE_UNPAID);
		}

		String type = this.type.getSelectedItem().toString();
		if (type.equals(getString(R.string.expense))) {
			values.put(Event.TYPE, Utils.TYPE_PAYABLE);
		}else if (type.equals(getString(R.string.income))) {
			values.put(Event.TYPE, Utils.TYPE_RECEIVABLE);
		} else {
			values.put(Event.TYPE, Utils.TYPE_PAYABLE);
		}

		// Each of the seven labels maps to the code that the load code turns back into the same
		// position.
		String remindString = remindBefore.getSelectedItem().toString();
		if (remindString.equals(getString(R.string.no_reminder))) {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_NO_REMINDER);
		} else if (remindString.equals(resources.getString(R.string.remind_before_same_day))) {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_SAME_DAY);
		} else if (remindString.equals(resources.getString(R.string.remind_before_one_day))) {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_ONE_DAY);
		} else if (remindString.equals(resources.getString(R.string.remind_before_two_days))) {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_TWO_DAYS);
		} else if (remindString.equals(resources.getString(R.string.remind_before_three_days))) {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_THREE_DAY);
		} else if (remindString.equals(resources.getString(R.string.remind_before_four_days))) {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_FOUR_DAYS);
		} else if (remindString.equals(getString(R.string.remind_before_week))) {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_WEEK);
		} else {
			values.put(Template.REMIND_BEFORE, Utils.REMINDER_BEFORE_NO_REMINDER);
		}

		values.put(Template.DESCRIPTION, description.getText().toString().trim());

		values.put(Event.PHONE_NUMBER, phoneNumber.getText().toString().trim());
		values.put(Event.WEBSITE, website.getText().toString().trim());

		// CREATED_DATE is set only when a new template is saved; an update keeps its own.
		if (!is_update) {
			values.put(Template.CREATED_DATE, dateObject.getSerializedDate());
		}

		if (is_update) {
			// templateId is set only when a template was loaded, which is also when is_update is
			// true.
			Uri uri = ContentUris.withAppendedId(getIntent().getData(),templateId);

			// The row URI is the intent's data URI with templateId appended.
			getContentResolver().update(uri, values, null, null);
		}else {
			getContentResolver().insert(Template.CONTENT_URI, values);
		}
		return true;
	}


	/**
	 * Saving and updating share one path; saveTemplate itself chooses between update and insert
	 * from is_update.
	 */
	private boolean updateTemplate() {
		return saveTemplate();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked again on every resume so the extra-fields button stays hidden once all rows are
		// visible.
		if (isAllExtraFieldsShown()) {
			moreFieldsRow.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.event_option_menu, menu);




		// Adds entries for other activities that declare the alternative category for this data
		// URI, in the alternative menu group.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions
		(
				Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(this, AddEvent.class), null, intent, 0, null);

		// A new template has no modified date and no overflow actions, so both items are hidden
		// and disabled.
		if (!is_update) {
			MenuItem overFlow = menu.findItem(R.id.menu_overflow);
			overFlow.setEnabled(false);
			overFlow.setVisible(false);

			MenuItem modifiedDate = menu.findItem(R.id.menu_modified_date);
			modifiedDate.setEnabled(false);
			modifiedDate.setVisible(false);

		} else {
			MenuItem modifiedDate = menu.findItem(R.id.menu_modified_date);
			modifiedDate.setEnabled(true);
			modifiedDate.setVisible(true);
		}

		// Sharing is hidden and disabled for templates, whether new or loaded.
		MenuItem share = menu.findItem(R.id.menu_share);
		share.setEnabled(false);
		share.setVisible(false);
		return super.onCreateOptionsMenu(menu);

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// For a new template templateId is still 0, so this URI ends in /0.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), templateId);
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.menu_modified_date:
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.LetzteAenderungen);
			// Null or blank text means no modified date was loaded, and the not-modified string is
			// shown instead.
			if (lastModifiedDate != null && lastModifiedDate.trim().length() != 0) {
				alertDialog.setMessage(lastModifiedDate);
			} else {
				alertDialog.setMessage(getString(R.string.not_modified));
			}

			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface arg0) {
					try {
						alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
					}catch (Exception e){

					}
				}
			});

			alertDialog.show();
			return true;
		case R.id.menu_delete:
			// Deletes the row at this URI through the content resolver and closes the screen.
			getContentResolver().delete(uri, null, null);
			finish();
			return true;
		case R.id.menu_save:

			// The screen closes only when the save succeeded; a validation toast keeps it open for
			// correction.
			if (is_update) {
				if(updateTemplate()) {
					finish();
				}

			} else {
				if(saveTemplate()) {
					finish();
				}
			}

			return true;


		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
