/*
 * Shows a list of currency symbols built from a string-array resource and saves the chosen entry
 * to preferences. onCreate fills two parallel lists: the full resource entries and the symbols the
 * adapter displays. Because both lists share one order, a clicked position indexes both of them.
 * Choosing the custom entry opens a dialog that stores a typed symbol next to the custom marker,
 * and any other entry is saved directly. Both paths end in finishActivity, which returns a result
 * to the preferences caller or opens Home, depending on whether the launching intent carried a
 * pref_call extra.
 */
package com.selrivik.android.bills;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.adapters.CustomListAdapter;

import java.util.ArrayList;
import java.util.Currency;

public class CurrencyList extends AppCompatActivity {
	private ListView listView;
	/**
	 * Holds the full resource entries at the same index as the matching symbol in currency. The
	 * saved preference is this full entry, not the symbol shown on screen.
	 */
	ArrayList<String> currencyList = new ArrayList<>();
	ArrayList<String> currency = new ArrayList<>();
	/**
	 * Set in onCreate from the mere presence of the pref_call extra, whose value is ignored.
	 * finishActivity reads it to pick the exit path, and it also decides whether the up button is
	 * shown.
	 */
	boolean is_pref_call = false;
	Context context;
	boolean isNoTitleCalled = false;
	TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		setTheme(Preferences.getTheme(getBaseContext()));
		super.onCreate(savedInstanceState);
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.lang_listview);

		Intent intent = getIntent();
		ActionBar actionBar = getSupportActionBar();

		if (intent.hasExtra("pref_call")) {
			is_pref_call = true;
			actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		actionBar.setElevation(0);

		setTitle(R.string.pref_title_currency);
		context = this;
		findViewById(R.id.parent_layout).setBackgroundResource(
				Preferences.getThemeBgRes(context));

		String[] currenciesList = getResources().getStringArray(
				R.array.currencies_list);
		for (int i = 0; i < currenciesList.length; i++) {
			String temp = currenciesList[i];
			// Takes the text between the first '[' and the first ']', so an entry like "Euro
			// [EUR]" yields EUR. Every entry, the custom one included, must contain a ']',
			// otherwise indexOf returns -1 and substring throws.
			String currencyCode = temp.substring(temp.indexOf('[') + 1,
					temp.indexOf(']'));
			currencyList.add(temp);
			// The custom entry is compared as a whole string, and the list shows its bracketed
			// code instead of a symbol.
			if (temp.equalsIgnoreCase(Preferences.CUSTOM_CURRENCY_CODE)) {
				currency.add(currencyCode);
			} else {
				try {
					// getSymbol depends on the default locale. An unknown code makes getInstance
					// throw, and the catch then shows the raw code, so the two lists never get out
					// of step.
					currency.add(Currency.getInstance(currencyCode).getSymbol());
				} catch (Exception e) {
					currency.add(currencyCode);
				}
			}
		}

		CustomListAdapter adapter = new CustomListAdapter(this, currency);
		listView = (ListView) findViewById(R.id.event_list);
		listView.setAdapter(adapter);
		ColorDrawable divcolor = new ColorDrawable(getResources().getColor(
				Preferences.getThemeListDividerColorRes(context)));
		listView.setDivider(divcolor);
		listView.setDividerHeight(1);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes currencyList, which has the same order as the symbol list the
				// adapter shows.
				if (currencyList.get(position).equalsIgnoreCase(
						Preferences.CUSTOM_CURRENCY_CODE)) {
					showCustomCurrencyDialog();
				} else {
					Preferences.saveCurrencySymbol(context,
							currencyList.get(position));
					finishActivity();
				}

			}
		});
	}

	/**
	 * Reuses the password dialog layout, relabelling its title, message, input and buttons for a
	 * custom symbol. The dialog is not cancelable, so only its two buttons close it. Cancel leaves
	 * the user on the list with nothing saved.
	 */
	private void showCustomCurrencyDialog() {
		final Dialog dialog = new Dialog(context,
				Preferences.getThemeDialogTheme(context));
		dialog.setContentView(R.layout.password_dialog);
		dialog.setCancelable(false);

		dialog.findViewById(R.id.title_layout).setBackgroundResource(
				Preferences.getThemeColorRes(context));
		dialog.findViewById(R.id.parent_layout).setBackgroundResource(
				Preferences.getThemeBgRes(context));
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(R.string.BenutzerdefinierteWaehrung);

		TextView tvText = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
		final EditText customSymbolText = (EditText) dialog
				.findViewById(R.id.passwordtext);
		final Button btnSet = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button btnCancel = (Button) dialog.findViewById(R.id.bmessageDialogNo);

		tvText.setText(R.string.Waehrungssymbol);
		btnCancel.setText(R.string.cancel);

		customSymbolText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Pre-fills the input with the custom symbol saved earlier, so confirming unchanged text
		// keeps the old value.
		customSymbolText.setText(Preferences.getCustomCurrency(context));

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty input closes the dialog and leaves the screen without saving anything,
				// so the previous currency choice stays in effect.
				if (customSymbolText.getText().toString().length() == 0) {
					dialog.dismiss();
					finishActivity();
				} else {
					// Stores the custom marker as the selected currency and the typed text as its
					// symbol, as two separate preferences.
					Preferences.saveCurrencySymbol(context,
							Preferences.CUSTOM_CURRENCY_CODE);
					Preferences.saveCustomCurrency(context, customSymbolText.getText()
							.toString());
					dialog.dismiss();
					finishActivity();
				}
			}
		});

		dialog.show();
	}

	/**
	 * When opened from preferences, the activity returns PREF_RESPONSE with an empty intent.
	 * Otherwise it starts Home before finishing, so this list does not stay on the back stack.
	 */
	void finishActivity() {
		if (is_pref_call) {
			Intent i = new Intent();
			setResult(Utils.PREF_RESPONSE, i);
		} else {
			startActivity(new Intent(context, Home.class));
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// The up button closes the activity without calling setResult, so a preferences caller
			// receives RESULT_CANCELED rather than PREF_RESPONSE.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}
}
