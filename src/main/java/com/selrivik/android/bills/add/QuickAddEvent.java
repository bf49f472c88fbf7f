/*
 * A small popup for quickly adding an income or expense event with a title, amount and category.
 * The amount is entered through a Calculator activity and the category through a DialogActivity
 * list. Both come back through onActivityResult and update the fields. Amounts are shown with the
 * locale's decimal separator but are always handed to the calculator and the database with ".".
 * Saving checks the title and amount, fills the rest of the row with default values, inserts it
 * through the content resolver and tells the four widget providers to refresh. Each time the
 * activity pauses it asks Utils to update auto-pay events.
 */
package com.selrivik.android.bills.add;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selrivik.android.bills.DialogActivity;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.calc.Calculator;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class QuickAddEvent extends Activity {
	EditText categoryName, eventTitle, amount;
	Spinner type;
	Button save, cancel;
	/**
	 * Starts as the default category from Preferences, is replaced by the category picker's
	 * result, and is written into the new event.
	 */
	long categoryId = 0;
	Context context;
	/**
	 * The locale's decimal separator as a one-character string; for example "," turns a shown
	 * "12,5" into "12.5" before parsing, and back again for display.
	 */
	String decimalSeparator = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// The popup theme must be applied before super.onCreate and setContentView.
		setTheme(Preferences.getThemePopupTheme(this.getBaseContext()));
		super.onCreate(savedInstanceState);
		Utils.setLanguage(this.getBaseContext());
		setContentView(R.layout.add_quick_event);
				
		/**
		 * Defaults the intent data to the events URI
		 */
		Intent intent = getIntent();
		// A missing data URI is filled with the events URI; onCreateOptionsMenu later builds its
		// alternative-actions intent from it.
		if (intent.getData() == null) {
			intent.setData(Event.CONTENT_URI);
		}
		// The activity itself is used as the context for the intents, toasts and category lookups.
		this.context = this;

		resources = getResources();
        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(this.context));

		// Set title
        setTitle(Html.fromHtml("<font color=\"#FFFFFF\">"+getString(R.string.app_name)+"</font>"));

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = ""+symbols.getDecimalSeparator();
        
		eventTitle = (EditText) findViewById(R.id.event_title);
		categoryName = (EditText) findViewById(R.id.category_name);
		
				
		/**
		 * Reads the default category from the settings and sets it as the selected category
		 */
		categoryId = Preferences.getDefaultCategoryId(this.context);
		// Shows the name of the default category; categoryId keeps its id for saving.
		categoryName.setText(Utils.getCategoryNameById(this.context, categoryId));
		
		// Choose category
		categoryName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoriesList();
			}
		});
				
		// Handle calculator
		amount = (EditText) findViewById(R.id.amount);
		amount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalculator();
			}
		});
		
		type = (Spinner) findViewById(R.id.type);

		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.expense));
		list.add(getString(R.string.income));
		
		// Drop-down rows are coloured by position: 0 is expense (payable colour) and 1 is income
		// (receivable colour), so the order of list entries must stay in step.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list) {

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				View view = super.getDropDownView(position, convertView, parent);
				CheckedTextView eventTypeSelector = (CheckedTextView) view;				
				// The platform's simple_spinner_dropdown_item row is a CheckedTextView, so the
				// cast matches this adapter's drop-down resource.
				if (eventTypeSelector != null) {					
					if (position == 0) { // Payable
						eventTypeSelector.setTextColor(resources.getColor(R.color.payable));
					} else if (position == 1) { // Receivable
						eventTypeSelector.setTextColor(resources.getColor(R.color.receivable));
					}
					return eventTypeSelector;
				}
				return view;
			}
		};

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(dataAdapter);
		// New events default to expense.
		type.setSelection(0);

		save = (Button) findViewById(R.id.save);
		cancel = (Button) findViewById(R.id.cancel);

		// Save
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes only after a successful insert; on a validation error the
				// toast shows and the form stays open.
				boolean isSaved = saveEvent();
				if (isSaved) {
				    finish();					
				}
			}
		});

		// Cancel
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showCalculator() {
		Intent calculatorIntent = new Intent(context, Calculator.class);
		calculatorIntent.putExtra(Utils.CALC_FROM_PAYMENT, 1);
		// An existing amount is passed on in "." form so the calculator starts from it; an empty
		// field sends no amount.
		if(amount.getText().toString().length()>0){
		    calculatorIntent.putExtra(Event.AMOUNT, amount.getText().toString().replace(decimalSeparator, "."));
		}
		startActivityForResult(calculatorIntent, Utils.CALC_REQUEST);
	}
	
	protected void showCategoriesList() {
		Intent categoryIntent = new Intent(this.context, DialogActivity.class);
		categoryIntent.putExtra("dialog_intent", "1");
		// The request code is what lets onActivityResult tell this result apart from the
		// calculator's.
		startActivityForResult(categoryIntent, Utils.CATEGORY_REQUEST);
	}
	
	
	/**
	 * Receives data from other intents
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		/**
		 * 1866 - Categories Intent
		 * 1888 - Returns from Calculator 
		 */
		
		if(requestCode == Utils.CALC_REQUEST && resultCode == Utils.CALC_RESPONSE){			
		    // The calculator returns a "." string; it is shown with the locale separator, e.g.
		    // "7.25" becomes "7,25" where the separator is ",".
		    String result = (String) data.getExtras().get("value");
		    amount.setText(result.replace(".", decimalSeparator));
		} else if (requestCode == Utils.CATEGORY_REQUEST && resultCode == Utils.CATEGORY_RESPONSE) {
			// If the id fails to parse, the exception is logged and both categoryId and the shown
			// name stay as they were, because the id is assigned before the name.
			try {
				String cat_id = (String) data.getExtras().get("cat_id");
				categoryId = Long.parseLong(cat_id.trim());
				categoryName.setText((String) data.getExtras().get("cat_name"));
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
	}	

	/**
	 * Returns false without inserting when the title is blank or the amount is invalid; otherwise
	 * it inserts one row, refreshes widgets and returns true.
	 */
	private boolean saveEvent() {
		String title = eventTitle.getText().toString().trim();

		if (title.length() == 0) {
			Toast.makeText(context, R.string.enter_name, Toast.LENGTH_SHORT).show();
			return false;
		}

		DateSerializer createdDate = new DateSerializer();

		ContentValues values = new ContentValues();
		values.put(Event.TITLE, title);

		String temp = amount.getText().toString();

		// A blank amount becomes "0" and the locale separator becomes "." before parsing. For
		// example "" gives 0, "-3" is rejected as negative, and "abc" makes parseDouble throw,
		// which the catch turns into the same invalid-amount toast.
		temp = temp.trim().equals("") ? "0" : temp;
		temp = temp.replace(decimalSeparator, ".");
		
		try {
			if (Double.parseDouble(temp) < 0) {
				Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
				return false;
			}

			// The normalised string is stored, not the parsed double.
			values.put(Event.AMOUNT, temp);
		} catch (Exception e) {
			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
			return false;
		}

		// Amount paid - default 0
		values.put(Event.PAID_AMOUNT, 0);

		// Due date - now
		DateSerializer due = new DateSerializer();

		// The due date is the current time, and the same value is also stored as the paid date.
		values.put(Event.EVENT_DATE, due.getSerializedDate());
		values.put(Event.PAID_DATE, due.getSerializedDate());		
		values.put(Event.CATERGORY_ID, categoryId);
		values.put(Event.PRIORITY_ID, Utils.PRIORITY_LEVEL_NORMAL);
		values.put(Event.STATUS, Utils.TASK_STATE_UNPAID);

		// Expense or income
		String eventTypeName = type.getSelectedItem().toString();
		// The type is chosen by comparing the selected label with the same string resources used
		// to fill the spinner; anything unmatched falls back to payable.
		if (eventTypeName.equals(getString(R.string.expense))) {
			values.put(Event.TYPE, Utils.TYPE_PAYABLE);
		} else if (eventTypeName.equals(getString(R.string.income))) {
			values.put(Event.TYPE, Utils.TYPE_RECEIVABLE);
		} else {
			values.put(Event.TYPE, Utils.TYPE_PAYABLE);
		}

		// Reminder dates
		values.put(Event.REMIND_BEFORE, Utils.REMINDER_BEFORE_NO_REMINDER);
		// The reminder date is worked out from the no-reminder setting and the due date.
		values.put(Event.REMINDER_DATE, Utils.calculateReminderDate(values.getAsInteger(Event.REMIND_BEFORE), due.getSerializedDate()));
		values.put(Event.CREATED_DATE, createdDate.getSerializedDate());

		getContentResolver().insert(Event.CONTENT_URI, values);
		// Widgets are refreshed only after the insert, so they read the new row.
		updateWidget();		

		return true;
	}

	private boolean updateEvent()  {		
		// Delegates to saveEvent, which inserts a new row.
		return saveEvent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps repeated calls from duplicating inflated items.
		menu.clear();

		// Inflate the menu options
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.event_option_menu, menu);

		// Generate any additional actions that can be performed on the overall list. In a normal install, there are no additional actions found here, but
		// this allows other applications to extend our menu with their own actions.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		// Adds menu entries for any activities that declare the ALTERNATIVE category for this
		// activity's data URI.
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, QuickAddEvent.class), null, intent, 0, null);

		// Share and delete are hidden and disabled here, and templates are shown.
		MenuItem share = menu.findItem(R.id.menu_share);
		share.setEnabled(false);
		share.setVisible(false);
		MenuItem delete = menu.findItem(R.id.menu_delete);
		delete.setEnabled(false);
		delete.setVisible(false);

		MenuItem template = menu.findItem(R.id.menu_templates);
		template.setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.menu_save:			
			// The Save menu item follows the same rule as the Save button: it closes only on
			// success.
			if (saveEvent()) {
				finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	 /**
	  * Sends ACTION_APPWIDGET_UPDATE to each of the four widget providers, each with its own
	  * current widget IDs from AppWidgetManager, so every widget type redraws after an insert.
	  */
	 void updateWidget() {
		 
		/**
		 * Update Widgets - All events
		 */
		Intent update_provider = new Intent(this, WidgetProvider.class);
		update_provider.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update_provider.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(
				getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class)));
		this.sendBroadcast(update_provider);

		/**
		 * Update Widgets - Payables
		 */
		Intent update_payable_provider = new Intent(this, WidgetProviderPayable.class);
		update_payable_provider.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update_payable_provider.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(
				getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderPayable.class)));
		this.sendBroadcast(update_payable_provider);

		/**
		 * Update Widgets - Receivables
		 */
		Intent update_receivable_provider = new Intent(this, WidgetProviderReceivable.class);
		update_receivable_provider.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update_receivable_provider.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(
				getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderReceivable.class)));
		this.sendBroadcast(update_receivable_provider);

		/**
		 * Update Widgets - Calendar
		 */
		Intent update_calendar_provider = new Intent(this, WidgetProviderCalendar.class);
		update_calendar_provider.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update_calendar_provider.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(
				getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderCalendar.class)));
		this.sendBroadcast(update_calendar_provider);
	} 
	
	@Override
	protected void onPause() {
		// Runs on every pause, including after a save or cancel that finishes the activity.
		super.onPause();
		
		// Update the next autopayable payment
		Utils.updateAutoPayEvents(this.getBaseContext());
	}

	private Resources resources;
}
