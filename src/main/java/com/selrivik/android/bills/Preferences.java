/*
 * Runs the app's settings screen and also serves as the shared store of every app setting, read
 * and written through static accessors on the default SharedPreferences. onCreate fills each
 * preference summary from stored values and wires click and change listeners. List changes pass
 * through onPreferenceChange, which can redraw the home-screen widgets or recreate the activity.
 * Backup, restore and sync first set the shared `operation` field, then call CheckPermissions;
 * proceedAfterPermission reads `operation` once storage access is settled, either at once or after
 * a permission or file-picker result comes back. The theme getters all turn one stored color index
 * (1 to 16, anything else meaning the default) into a style, color, drawable or calendar theme.
 */
package com.selrivik.android.bills;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrivik.android.bills.add.AddPassword;
import com.selrivik.android.bills.billing.InAppPurchase;
import com.selrivik.android.bills.cal.themes.AmberCalendar;
import com.selrivik.android.bills.cal.themes.BlackCalendar;
import com.selrivik.android.bills.cal.themes.BlueCalendar;
import com.selrivik.android.bills.cal.themes.BlueGreyCalendar;
import com.selrivik.android.bills.cal.themes.BrownCalendar;
import com.selrivik.android.bills.cal.themes.CyanCalendar;
import com.selrivik.android.bills.cal.themes.DeepOrangeCalendar;
import com.selrivik.android.bills.cal.themes.DeepPurpleCalendar;
import com.selrivik.android.bills.cal.themes.DefaultCalendar;
import com.selrivik.android.bills.cal.themes.IndigoCalendar;
import com.selrivik.android.bills.cal.themes.LightGreenCalendar;
import com.selrivik.android.bills.cal.themes.OrangeCalendar;
import com.selrivik.android.bills.cal.themes.PinkCalendar;
import com.selrivik.android.bills.cal.themes.PurpleCalendar;
import com.selrivik.android.bills.cal.themes.RedCalendar;
import com.selrivik.android.bills.cal.themes.TealCalendar;
import com.selrivik.android.bills.cal.themes.Theme;
import com.selrivik.android.bills.db.DBExportImport;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.gdrive.sync.GDriveSync;
import com.selrivik.android.bills.reminder.AlarmScheduler;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderQuickAdd;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;

/**
 * Acts as its own change listener, so every ListPreference registered with `this` lands in
 * onPreferenceChange; the non-list preferences use anonymous click listeners instead.
 */
public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener {

	/**
	 * Kept as a field so the time-picker callback can rewrite this summary after the user picks a
	 * new time.
	 */
	Preference reminderTime;
	/**
	 * Held as fields so onResume and updateCurrencySummary can refresh summaries first set in
	 * onCreate; reminderSound is only read in the ringtone branch of onActivityResult.
	 */
	Preference password, reminderSound, langListPref, currencyListPref;
	/**
	 * Holds the last ringtone URI returned by the picker; it is written to preferences as a string
	 * in the same step.
	 */
	Uri tone;
	/**
	 * Rebuilt by updateCurrencySummary as the symbol wrapped in brackets, for example "[$]" when
	 * the symbol lookup gives "$".
	 */
	String currencyPrefVal = "";

	/**
	 * Set to this activity in onCreate; every listener and static accessor call here goes through
	 * it, so nothing that reads it may run before that assignment.
	 */
	private Context context;
	/**
	 * Store listing address built from the package name in onCreate; the rate entry opens it with
	 * ACTION_VIEW.
	 */
	private String APP_PLAY_URL;
	// Kept apart from the storage request code so the two results can be told apart
	private static final int NOTIFICATION_PERMISSION_CONSTANT = 200;
	/**
	 * Request code for the app-details settings screen opened from the notification dialog; no
	 * branch in onActivityResult matches it, so coming back from settings just resumes this
	 * screen.
	 */
	private static final int REQUEST_PERMISSION_SETTING_1 = 1011;

	/**
	 * Codes for the three storage actions; a click handler stores one in `operation` before
	 * CheckPermissions, and proceedAfterPermission branches on it later, possibly after an
	 * asynchronous permission result.
	 */
	final int OPERATION_BACKUP_SD = 1, OPERATION_RESTORE_SD = 2, OPERATION_GOOGLE_SYNC = 3;
	/**
	 * Zero matches none of the codes, so proceedAfterPermission does nothing until a backup,
	 * restore or sync click has set it.
	 */
	int operation = 0;
	
	/**
	 * Kept so onResume can disable it once an upgrade has happened while this screen was in the
	 * background.
	 */
	Preference upgradeNow;
	/**
	 * Kept so the category picker result can put the chosen category name straight into its
	 * summary.
	 */
	Preference defaultCategory;
	
	/**
	 * Saves hour and minute as two separate commits, then shows the new time. Both values are on
	 * disk before AlarmScheduler starts, so anything that reads them through getAlarmHours and
	 * getAlarmMinutes sees the new time rather than the old one.
	 */
	private OnTimeSetListener reminderTimeListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			saveAlarmHours(context, hourOfDay);
			saveAlarmMinutes(context, minute);
			reminderTime.setSummary(Utils.buildTimeString(hourOfDay, minute));
			startActivity(new Intent(context, AlarmScheduler.class));
		}
	};

	/**
	 * Builds the whole screen once: theme, language, layout, toolbar, then each preference's
	 * summary and listener in turn.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate and before any view is inflated; set
		// later, it would not style the preference list or the toolbar.
		setTheme(getTheme(getBaseContext()));
		super.onCreate(savedInstanceState);

		// Applies the stored language to the base context before the XML is loaded, so every
		// string resolved from here on uses the chosen locale.
		Utils.setLanguage(getBaseContext());

		// The preference hierarchy is built from XML first and the custom layout (with toolbar and
		// parent_layout) is set next; the findPreference calls below rely on both being in place.
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences_layout);
		setTitle(R.string.settings);
		
		// Every listener below captures this field, so it must be assigned before any of them can
		// fire.
		context = this;

		// The same address is rebuilt locally in tellAFriend; only the rate entry uses this field.
		APP_PLAY_URL = "https://play.google.com/store/apps/details?id=" + getPackageName();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar's navigation arrow simply finishes the activity, which returns to the
		// previous screen with no result set.
		toolbar.setClickable(true);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Paints the root layout with the background color of the current theme index, the same
		// resource getThemeBgRes gives other screens.
		findViewById(R.id.parent_layout).setBackgroundResource(
				Preferences.getThemeBgRes(context));

		// The summary shows the entry label of the stored value. Only the displayed labels change
		// with the upgrade state; the stored values are left as they are. onResume repeats the
		// swap so an upgrade bought elsewhere shows on return.
		ListPreference colorListPref = (ListPreference) findPreference(getString(R.string.preference_color));
		colorListPref.setSummary(colorListPref.getEntry());
		colorListPref.setOnPreferenceChangeListener(this);
		if(getIsUpgraded(context)) {
			colorListPref.setEntries(getResources().getStringArray(R.array.color_names));
		} else {
			colorListPref.setEntries(getResources().getStringArray(R.array.limited_color_names));
		}

		// Language is a plain Preference that opens LanguageList instead of a list dialog. The
		// changed name is noticed on return by updateCurrencySummary, which compares this summary
		// with the stored language name.
		langListPref = findPreference(getString(R.string.preference_lang));
		langListPref.setSummary(getLanguageName(context));
		langListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(context, LanguageList.class);
				intent.putExtra("pref_call", true);
				startActivity(intent);
				return true;
			}
		});

		// The summary shows the resolved symbol from getCurrencySymbol, not the stored label; it
		// gets the custom text appended only when that symbol itself matches the custom sentinel.
		currencyListPref = findPreference(getString(R.string.preference_currency));
		Log.i("TAG","_____Currency : "+getCurrencySymbol(context));
		if(getCurrencySymbol(context).equalsIgnoreCase(CUSTOM_CURRENCY_CODE)) {
			currencyListPref.setSummary(getCurrencySymbol(context)+" - "+getCustomCurrency(context));
		} else {
			currencyListPref.setSummary(getCurrencySymbol(context));
		}
		// Opened for a result with PREF_REQUEST, but onActivityResult has no branch for that code;
		// the summary is refreshed instead by onResume through updateCurrencySummary.
		currencyListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(context, CurrencyList.class);
				intent.putExtra("pref_call", true);
				startActivityForResult(intent, Utils.PREF_REQUEST);
				return true;
			}
		});
		
		// Currency style, upcoming days, home screen and date format all follow one pattern:
		// summary equals the current entry label, and onPreferenceChange swaps in the label of the
		// newly chosen value.
		ListPreference curStylePref = (ListPreference) findPreference(getString(R.string.preference_currency_style));
		curStylePref.setSummary(curStylePref.getEntry());
		curStylePref.setOnPreferenceChangeListener(this);
		
		ListPreference upcomingDaysList = (ListPreference) findPreference(getString(R.string.preference_upcoming_days));
		upcomingDaysList.setSummary(upcomingDaysList.getEntry());
		upcomingDaysList.setOnPreferenceChangeListener(this);
		
		ListPreference homeScreenPref = (ListPreference) findPreference(getString(R.string.preference_home_screen));
		homeScreenPref.setSummary(homeScreenPref.getEntry());
		homeScreenPref.setOnPreferenceChangeListener(this);

		// Summary shows the stored reminder time, or the defaults 21 and 38 when none is saved
		// yet.
		reminderTime = findPreference(getString(R.string.preference_remind_time));
		reminderTime.setSummary(Utils.buildTimeString(getAlarmHours(context), getAlarmMinutes(context)));
		reminderTime.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The dialog starts at the stored hour and minute and is themed by the color
				// index; the false flag asks for a 12-hour display. The picked time arrives in
				// reminderTimeListener.
				TimePickerDialog dpd = new TimePickerDialog(context,
						getThemeDatePicker(context),
						reminderTimeListener,
						getAlarmHours(context),
						getAlarmMinutes(context),
						false);
				dpd.show();
				return true;
			}
		});
		
		ListPreference dateFormatPref = (ListPreference) findPreference(getString(R.string.preference_date_format));
		dateFormatPref.setSummary(dateFormatPref.getEntry());
		dateFormatPref.setOnPreferenceChangeListener(this);
		
		// Opening the password screen requires the upgrade; otherwise the upgrade dialog is shown
		// and nothing else changes.
		password = findPreference(getString(R.string.preference_password));
		password.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(getIsUpgraded(context)) {
					startActivity(new Intent(context, AddPassword.class));
				} else {
					Utils.showUpgradeDialog(context);
				}
				return true;
			}
		});
		// A null stored password means the lock is off; any stored string, even an empty one,
		// shows "on". onResume repeats this check after AddPassword returns.
		if(getPassword(context) == null) {
			password.setSummary(R.string.off);
		} else {
			password.setSummary(R.string.on);
		}
		
		// Backup is the one storage action not gated by the upgrade flag; it goes straight through
		// the permission path.
		Preference backupPref = findPreference(getString(R.string.preference_backup));
		backupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				operation = OPERATION_BACKUP_SD;
				CheckPermissions();
				return true;
			}
		});
		
		// Restore sets its code only for upgraded users, so proceedAfterPermission never sees a
		// restore request from a free install.
		Preference restorePref = findPreference(getString(R.string.preference_restore));
		restorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(getIsUpgraded(context)) {
					operation = OPERATION_RESTORE_SD;
					CheckPermissions();
				} else {
					Utils.showUpgradeDialog(context);
				}
				return true;
			}
		});
		
		// A stored value of 0 is the default and means no sync has finished yet, so the summary
		// from the XML stays in place; any positive millisecond value is shown as a formatted date
		// and time.
		Preference gdriveSyncPref = findPreference(getString(R.string.preference_gdrive_sync));
		long lastSyncDate = getLastSyncDate(context);
		if(lastSyncDate > 0) {
			gdriveSyncPref.setSummary(getString(R.string.last_sync, getSyncFormattedDateTime(context, lastSyncDate)));
		}
		gdriveSyncPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Sync is gated the same way as restore; on success it sets OPERATION_GOOGLE_SYNC,
				// which proceedAfterPermission turns into starting the GDriveSync activity.
				if(getIsUpgraded(context)) {
					operation = OPERATION_GOOGLE_SYNC;
					CheckPermissions();
				} else {
					Utils.showUpgradeDialog(context);
				}
				return true;
			}
		});
		
		// The stored id defaults to "0" and is resolved to a display name through Utils; picking a
		// new one goes through showCategoriesList and the CATEGORY_REQUEST result.
		defaultCategory = findPreference(getString(R.string.preference_default_category));
		defaultCategory.setSummary(Utils.getCategoryNameById(context, getDefaultCategoryId(context)));
		defaultCategory.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showCategoriesList();
				return true;
			}
		});
		
		upgradeNow = findPreference(getString(R.string.preference_upgrade));
		// Once upgraded the entry is greyed out, so InAppPurchase can no longer be reached from
		// here; onResume applies the same rule again.
		if(getIsUpgraded(context)) {
			upgradeNow.setEnabled(false);
		} else {
			upgradeNow.setEnabled(true);
		}
	
		upgradeNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Starts the purchase screen without a result; any upgrade it records is picked up
				// by onResume reading getIsUpgraded.
				context.startActivity(new Intent(context, InAppPurchase.class));
				return true;
			}
		});
		
		Preference tellAFrnd = findPreference(getString(R.string.preference_tell_a_friend));
		tellAFrnd.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				tellAFriend();
				return true;
			}
		});
		
		// Opens the store listing built in onCreate; with no app able to handle the ACTION_VIEW
		// intent, startActivity would throw ActivityNotFoundException.
		Preference rateUs = findPreference(getString(R.string.preference_rate));
		rateUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_PLAY_URL)));
				return true;
			}
		});
		
		Preference feedback = findPreference(getString(R.string.preference_feedback));
		feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				sendFeedback();
				return true;
			}
		});

		// Disabled so the entry shows only its title and summary and cannot be clicked.
		Preference about = findPreference(getString(R.string.preference_about));
		about.setEnabled(false);
	}
	/**
	 * Resolves a theme attribute to the resource it points at; an attr of 0 short-circuits to 0.
	 * The result is also 0 when the attribute does not resolve to a resource reference.
	 */
	private static int getResIdFromAttribute(final Activity activity, final int attr) {
		if (attr == 0) return 0;
		final TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.resourceId;
	}
	
	/**
	 * Asks DialogActivity for its category list, selected by the "1" extra; the chosen id and name
	 * come back in onActivityResult under CATEGORY_REQUEST with the result code CATEGORY_RESPONSE.
	 */
	void showCategoriesList() {
		Intent in = new Intent(context, DialogActivity.class);
		in.putExtra("dialog_intent", "1");
		startActivityForResult(in, Utils.CATEGORY_REQUEST);
	}

	/**
	 * The message/rfc822 type narrows the chooser to mail-capable apps; subject and recipient are
	 * taken from string resources.
	 */
	public void sendFeedback() {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_addr)});
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, "Sending Feedback..."));
	}

	/**
	 * Builds a plain-text share message that ends with the store address for this package, then
	 * lets the user pick any app that accepts text/plain.
	 */
	public void tellAFriend() {
		String APP_TITLE = getString(R.string.app_name);

		String APP_PNAME = getPackageName();
		String appPlayUrl = "https://play.google.com/store/apps/details?id=" + APP_PNAME;
		String shareBody = "Hey,\n  I've been using "+APP_TITLE+" " +
				"on my Android and I think you might like it. " +
				"Check it out from your android phone : \n" + appPlayUrl;

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, APP_TITLE+" App");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Tell A Friend..."));
	}

	/**
	 * Stores the string exactly as given. getPassword returning null is the "off" state, so only a
	 * key that was never written, or that holds null, counts as off.
	 */
	public static void savePassword(Context context, String password) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.preference_password), password);
		editor.commit();
	}
	/**
	 * Returns null when nothing has been saved; both onCreate and onResume test for that null to
	 * choose the on or off summary.
	 */
	public static String getPassword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getString(context.getString(R.string.preference_password), null);
	}

	/**
	 * Stored next to the password with the same commit pattern; null when never set.
	 */
	public static void savePasswordHint(Context context, String passwordHint) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.preference_password_hint), passwordHint);
		editor.commit();
	}
	public static String getPasswordHint(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getString(context.getString(R.string.preference_password_hint), null);
	}

	/**
	 * Reminders count as on unless the user has turned the switch off.
	 */
	public static boolean getIsReminderOn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(context.getString(R.string.preference_remind),
						true);
	}

	/**
	 * Hours and minutes are kept under two keys and saved by separate calls, so a reader that runs
	 * between the two commits would see a new hour with the old minute.
	 */
	public static void saveAlarmHours(Context context, int hours) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(context.getString(R.string.preference_alarm_hours), hours);
		editor.commit();
	}
	public static void saveAlarmMinutes(Context context, int minutes) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(context.getString(R.string.preference_alarm_minutes), minutes);
		editor.commit();
	}

	/**
	 * With no stored value the reminder hour is 21; together with the minute default below, an
	 * untouched install fires at 21:38.
	 */
	public static int getAlarmHours(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getInt(context.getString(R.string.preference_alarm_hours),
						21);
	}
	/**
	 * Default minute 38, used both for the summary and for the time picker's start value.
	 */
	public static int getAlarmMinutes(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getInt(context.getString(R.string.preference_alarm_minutes),
						38);
	}

	/**
	 * Overdue reminders are on unless the stored flag says otherwise.
	 */
	public static boolean getIsOverdueRemind(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(context.getString(R.string.preference_remind_overdue),
						true);
	}

	/**
	 * ListPreference values are stored as strings, so each such getter parses them. Null gives the
	 * default of 1, and a non-numeric string would throw NumberFormatException.
	 */
	public static int getDefaultView(Context context) {
		String pref = PreferenceManager.getDefaultSharedPreferences(context).getString(	context.getString(R.string.preference_view), null);
		return (pref == null) ? 1 : Integer.valueOf(pref);
	}
	/**
	 * Sort order defaults to 2 when the list has never been touched.
	 */
	public static int getSortBy(Context context) {
		String pref = PreferenceManager.getDefaultSharedPreferences(
				context).getString(	context.getString(R.string.preference_sort_by), null);
		return (pref == null) ? 2 : Integer.valueOf(pref);
	}

	/**
	 * Completed items are shown unless this switch has been turned on.
	 */
	public static boolean getIsHideCompleted(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.preference_is_completed), false);
	}


	/**
	 * Stores the whole list label, for example "US Dollar [USD]"; getCurrencySymbol later pulls
	 * out the code between the brackets.
	 */
	public static void saveCurrencySymbol(Context context, String symbol) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getResources().getString(R.string.preference_currency), symbol);
		editor.commit();
	}

	/**
	 * Turns the stored label into a display symbol. Default "US Dollar [USD]" gives code "USD",
	 * and Currency.getInstance returns the symbol for the device locale, such as "$" in a US
	 * locale. For the custom sentinel, the custom text uppercased is tried as a code; "eur"
	 * becomes "EUR" and yields its symbol.
	 */
	public static String getCurrencySymbol(Context context) {
		String pref = PreferenceManager.getDefaultSharedPreferences(context).getString(	context.getResources().getString(R.string.preference_currency), "US Dollar [USD]");
		String customCurrency = getCustomCurrency(context);
		String currencyCode = "";
		String symbol = "$";
		// Trimmed and compared without case, so stray spaces or a different case still select the
		// custom path.
		if(pref.trim().equalsIgnoreCase(Preferences.CUSTOM_CURRENCY_CODE)) {
			currencyCode = customCurrency.toUpperCase();
			symbol = customCurrency;
		} else {
			// A non-custom label must hold a "[CODE]" part. This substring sits outside the try
			// block, so a label without brackets would throw here and not fall back to "$".
			currencyCode = pref.substring(pref.indexOf('[')+1, pref.indexOf(']'));
		}
		// An unknown code makes getInstance throw; the exception is swallowed and symbol keeps its
		// earlier value, either "$" or the custom text.
		try{
			symbol = Currency.getInstance(currencyCode).getSymbol();
		} catch (Exception e) {
		}
		// When the code lookup failed, symbol still equals the custom text, so the text is
		// returned exactly as the user typed it; a successful lookup returns the real symbol.
		if(pref.trim().equalsIgnoreCase(Preferences.CUSTOM_CURRENCY_CODE) && symbol.equalsIgnoreCase(customCurrency)) {
			return customCurrency;
		}
		return symbol;
	}
	/**
	 * Style 1 means no grouping, 2 means groups of three, 3 is the pattern with two-digit inner
	 * groups; null gives 1.
	 */
	public static int getCurrencyStyleValue(Context context) {
		String stylePref = PreferenceManager .getDefaultSharedPreferences(
				context)
				.getString(
						context.getString(R.string.preference_currency_style),
						null);
		return (stylePref == null) ? 1 : Integer.valueOf(stylePref);
	}

	/**
	 * Formats a numeric string as "<symbol> <amount>". The locale decimal separator is first
	 * turned into '.', so "12,5" from a comma locale parses as 12.5. With style 2 and
	 * always-decimal on, 1234567.5 gives "1,234,567.50" in a locale using ',' for grouping,
	 * returned as "$ 1,234,567.50".
	 */
	public static String getFormattedCurrency(Context context, String value) {
		String formattedValue = value;
		String symbol = getCurrencySymbol(context);
		try{
			DecimalFormatSymbols sym = new DecimalFormatSymbols();
			char decimalSeperator = sym.getDecimalSeparator();
			char groupSeperator = sym.getGroupingSeparator();
			// Only the decimal separator is normalised. An input already holding grouping marks,
			// such as "1,234.5" in an English locale, fails parseDouble and takes the fallback
			// path.
			value = value.replace("" + decimalSeperator, ".");
			double valDouble = Double.parseDouble(value);
			int style = Preferences.getCurrencyStyleValue(context);

			DecimalFormat priceFormat;
			// The "0.00#" patterns always show two decimals and allow a third: 12 becomes "12.00"
			// and 1.125 keeps "1.125". The "#.###" patterns drop trailing zeros, so 12.0 becomes
			// "12" and 2.5 stays "2.5".
			if(Preferences.getIsAlwaysShowDecimal(context)) {
				if(style == 2) {
					priceFormat = new DecimalFormat("###,###,###,###,##0.00#");
				} else if(style == 3) {
					priceFormat = new DecimalFormat("#,##,##,##0.00#");
				} else {
					priceFormat = new DecimalFormat("##0.00#");
				}
			} else {
				if(style == 2) {
					priceFormat = new DecimalFormat("###,###,###,###,###.###");
				} else if(style == 3) {
					priceFormat = new DecimalFormat("#,##,##,###.###");
				} else {
					priceFormat = new DecimalFormat("##0.###");
				}
			}
			formattedValue = priceFormat.format(valDouble) + "";
		} catch (Exception e) {
			formattedValue = value;
		}
		return symbol + " " + formattedValue;
	}

	/**
	 * Date format 7 (day, short month name, year) is used until the user picks another.
	 */
	public static int getDateFormat(Context context) {
		String stylePref = PreferenceManager.getDefaultSharedPreferences(context).getString(
					context.getString(R.string.preference_date_format), null);
		return (stylePref == null) ? 7: Integer.valueOf(stylePref);
	}

	/**
	 * Month is 1-based here; callers add 1 to DateSerializer's month, and formats 7 and 8 subtract
	 * it again for the month-name lookup. Nothing is zero-padded, so format 2 with day 7 and month
	 * 3 gives "3 - 7 - " followed by the year. An unknown format value keeps the initial string,
	 * which matches format 1.
	 */
	public static String getFormattedDate(Context context, int year, int month, int day) {
		int formatType = Preferences.getDateFormat(context);
		String str = day + " - " + month + " - " + year;
		if(formatType == 1) {
			str = day + " - " + month + " - " + year;
		} else if(formatType == 2) {
			str = month + " - " + day + " - " + year;
		} else if(formatType == 3) {
			str = year + " - " + month + " - " + day;
		} else if(formatType == 4) {
			str = day + "/" + month + "/" + year;
		} else if(formatType == 5) {
			str = month + "/" + day + "/" + year;
		} else if(formatType == 6) {
			str = year + "/" + month + "/" + day;
		} else if(formatType == 7) {
			str = day + " " + Utils.getMonthShortName(month-1, context) + " " + year;
		} else if(formatType == 8) {
			str = Utils.getMonthShortName(month-1, context) + " " + day + " " + year;
		}
		return str;
	}
	
	/**
	 * Converts epoch milliseconds through DateSerializer, shifts its 0-based month by one, and
	 * appends the time from Utils.buildTimeString. Its output is the same as
	 * getFormattedDateTime's.
	 */
	public static String getSyncFormattedDateTime(Context context, long date) {
		DateSerializer ds = new DateSerializer(date);
		return getFormattedDate(context, ds.getYear(), ds.getMonth()+1, ds.getDay()) +
				" " + Utils.buildTimeString(ds.getHours(), ds.getMinutes());
	}
	
	/**
	 * Same steps as getSyncFormattedDateTime: the date in the chosen format, a space, then the
	 * time.
	 */
	public static String getFormattedDateTime(Context context, long date) {
		DateSerializer ds = new DateSerializer(date);
		return getFormattedDate(context, ds.getYear(), ds.getMonth()+1, ds.getDay()) +
				" " + Utils.buildTimeString(ds.getHours(), ds.getMinutes());
	}
	
	/**
	 * A stored 0 is treated the same as no value, so both give CalendarStyle.ID_ALL.
	 */
	public static int getListTypeVisible(Context context) {
		int vis = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(context.getString(R.string.preference_list_type_visible), CalendarStyle.ID_ALL);
		return vis==0?CalendarStyle.ID_ALL:vis;
	}
	/**
	 * Stored as an int, unlike the string-backed list settings above, so it must only be read
	 * through getListTypeVisible.
	 */
	public static void setListTypeVisible(Context context, int type) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(context.getString(R.string.preference_list_type_visible), type);
		editor.commit();
	}
	
	
	/**
	 * Defaults to true, which chooses the fixed two-decimal patterns in getFormattedCurrency.
	 */
	public static boolean getIsAlwaysShowDecimal(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getBoolean(
						context.getString(R.string.preference_decimal_value),
						true);
	}
	
	/**
	 * Paid dates and notes are hidden until these switches are turned on.
	 */
	public static boolean getIsShowPaidDate(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(	context.getString(R.string.preference_paid_date), false);
	}
	
	public static boolean getIsShowNotes(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getBoolean(context.getResources().getString(R.string.preference_notes), false);
	}
	
	/**
	 * Ten days ahead counts as upcoming by default; changing it triggers a widget refresh in
	 * onPreferenceChange.
	 */
	public static int getUpcomingBillDays(Context context) {
		String pref = PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.preference_upcoming_days), null);
		return (pref == null) ? 10 : Integer.valueOf(pref);
	}
	
	/**
	 * False until a sync has finished; only the setter below changes it.
	 */
	public static boolean getIsSyncAtLeastOnce(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getBoolean(	context.getString(R.string.preference_is_sync_done_atleat_once), false);
	}
	public static void setIsSyncAtLeastOnce(Context context, boolean updated) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getString(R.string.preference_is_sync_done_atleat_once), updated);
		editor.commit();
	}
	
	/**
	 * Separate flag from the one above; its default is also false.
	 */
	public static boolean getIsSyncIdUpdated(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getBoolean(	context.getString(R.string.preference_sync_id_updated), false);
	}
	public static void setIsSyncIdUpdated(Context context, boolean updated) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getString(R.string.preference_sync_id_updated), updated);
		editor.commit();
	}
	/**
	 * Milliseconds since the epoch; 0 means never synced, which is why onCreate and onResume only
	 * show the summary for positive values.
	 */
	public static long getLastSyncDate(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getLong(	context.getString(R.string.preference_last_sync_date), 0);
	}
	public static void setLastSyncDate(Context context, long date) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(context.getString(R.string.preference_last_sync_date), date);
		editor.commit();
	}
	
	/**
	 * The flag read by getIsUpgraded; it unlocks the password, restore, sync and the full color
	 * list.
	 */
	public static void setIsUpgraded(Context context, boolean isUpgraded) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getString(R.string.preference_isupgrade), isUpgraded);
		editor.commit();
	}
	
	
	/**
	 * Defaults to 0 like the last-sync date; stored as a long in milliseconds.
	 */
	public static long getSyncStartDate(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getLong(	context.getString(R.string.preference_start_sync_date), 0);
	}
	public static void setSyncStartDate(Context context, long startDate) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(context.getString(R.string.preference_start_sync_date), startDate);
		editor.commit();
	}

	/**
	 * False on a fresh install, so every gated feature shows the upgrade dialog until this flag is
	 * written true.
	 */
	public static boolean getIsUpgraded(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getBoolean(	context.getString(R.string.preference_isupgrade), false);
	}
	
	/**
	 * Home screen choice defaults to 1, parsed from its string value.
	 */
	public static int getHomeScreenVal(Context context) {
		String pref = PreferenceManager
				.getDefaultSharedPreferences(context).getString(context.getString(
				R.string.preference_home_screen), null);
		return (pref == null) ? 1 : Integer.valueOf(pref);
	}
	
	/**
	 * Ignores stored settings and always returns 2.
	 */
	public static int getReminderDisplay(Context context) {
		return 2;
	}

	/**
	 * Ignores stored settings and always returns 1.
	 */
	public static int getReminderSoundProfile(Context context) {
		return 1;
	}

	/**
	 * Always the system default notification sound. The URI saved under preference_remind_sound by
	 * onActivityResult is not read here.
	 */
	public static Uri getReminderSound(Context context) {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}


	/**
	 * Stores the free text the user typed; getCurrencySymbol tries it as an ISO code and uses it
	 * unchanged when that lookup fails.
	 */
	public static void saveCustomCurrency(Context context, String currencyVal) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getResources().getString(R.string.preference_custom_currency), currencyVal);
		editor.commit();		
	}
	/**
	 * Sentinel label stored in the currency preference to mark the custom choice; it is compared
	 * after trim and without case.
	 */
	static String CUSTOM_CURRENCY_CODE = "Custom Currency [CUSTOM]";
	public static String getCustomCurrency(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getString(	context.getResources().getString(R.string.preference_custom_currency), "");
	}

	/**
	 * The id is written as a string under the same key as the preference entry;
	 * getDefaultCategoryId trims and parses it back.
	 */
	public static void setDefaultCategoryId(Context context, long catId) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getResources().getString(
				R.string.preference_default_category), catId+"");
		editor.commit();		
	}

	/**
	 * Defaults to "0"; a non-numeric stored value would make parseLong throw, since nothing here
	 * catches it.
	 */
	public static long getDefaultCategoryId(Context context) {
		String id = PreferenceManager.getDefaultSharedPreferences(
				context).getString(	context.getString(R.string.preference_default_category), "0");
		return Long.parseLong(id.trim());
	}

	/**
	 * Snooze defaults to 15 minutes when the list value is absent.
	 */
	public static int getSnoozeMins(Context context) {
		String pref = PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getResources().getString(R.string.preference_snooze),	null);
		return (pref == null) ? 15 : Integer.valueOf(pref);
	}

	/**
	 * Code and display name are stored under separate keys and written by separate calls; the name
	 * is what updateCurrencySummary compares to spot a change.
	 */
	public static void setLanguageCode(Context context, String code) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.preference_lang), code);
		editor.commit();
	}

	/**
	 * Defaults to "en" when no language has been chosen.
	 */
	public static String getLanguageCode(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getString(	context.getString(R.string.preference_lang), "en");

	}
	public static void setLanguageName(Context context, String language) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.preference_lang_name), language);
		editor.commit();
	}

	/**
	 * Defaults to "English"; it is used as the language summary and in the restart check.
	 */
	public static String getLanguageName(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getString(	context.getString(R.string.preference_lang_name), "English");

	}
	
	/**
	 * True until the user taps "never" in the notification dialog; CheckNotificationPermissions
	 * stops early once it is false.
	 */
	public static boolean getIsAskNotificationPermission(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(	context.getResources().getString(R.string.preference_is_ask_notification_perms), true);
	}
	public static void saveIsAskNotificationPermission(Context context, boolean isAsk) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getResources().getString(R.string.preference_is_ask_notification_perms), isAsk);
		editor.commit();		
	}
	/**
	 * Only becomes true when a POST_NOTIFICATIONS grant comes back in onRequestPermissionsResult;
	 * once true, the check is skipped.
	 */
	public static boolean getNotificationPermission(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(	context.getResources().getString(R.string.preference_notification_perms), false);
	}
	public static void saveNotificationPermission(Context context, boolean isAsk) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getResources().getString(R.string.preference_notification_perms), isAsk);
		editor.commit();		
	}

	/**
	 * Returning true lets the framework save newValue once this method returns. The restarted
	 * activity is created later on the main thread, so it reads the new color.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference instanceof ListPreference){
			ListPreference listPreference = (ListPreference) preference;
			// A color change needs a full activity restart, because setTheme only takes effect in
			// onCreate; widgets are refreshed first so they redraw in the new colors.
			if(listPreference.getKey().equals(getString(R.string.preference_color))) {
				updateWidget();
				restartActivity(true);
			} else {
				// Changing the reminder display is the only place that can raise the notification
				// permission prompt.
				if(listPreference.getKey().equals(getString(R.string.preference_remind_display))) {
					CheckNotificationPermissions();
				}
				// newValue must be one of the list's values; findIndexOfValue returns -1
				// otherwise, and the array lookup would then throw.
				int index = listPreference.findIndexOfValue(newValue.toString());
				String prefSummary = (String) listPreference.getEntries()[index];
				preference.setSummary(prefSummary);
				// Upcoming days also changes what the widgets list, so they are told to redraw;
				// the other lists only update their summary.
				if(listPreference.getKey().equals(getString(R.string.preference_upcoming_days))) {
					updateWidget();
				}
			}
		}
		return true;
	}
	
	/**
	 * The account, folder and file id keys all default to an empty string when nothing has been
	 * saved.
	 */
	public static void saveGDriveAccountName(Context context, String email) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.preference_gdrive_account_name), email);
		editor.commit();		
	}

	public static String getGDriveAccountName(Context context){
		return PreferenceManager.getDefaultSharedPreferences(
				context).getString(	context.getString(R.string.preference_gdrive_account_name), "");
	}
	
	public static void saveGDriveFolderId(Context context, String id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.preference_gdrive_folder_id), id);
		editor.commit();		
	}

	public static String getGDriveFolderId(Context context){
		return PreferenceManager.getDefaultSharedPreferences(
				context).getString(	context.getString(R.string.preference_gdrive_folder_id), "");
	}
	public static void saveGDriveFileId(Context context, String id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.preference_gdrive_file_id), id);
		editor.commit();		
	}

	public static String getGDriveFileId(Context context){
		return PreferenceManager.getDefaultSharedPreferences(
				context).getString(	context.getString(R.string.preference_gdrive_file_id), "");
	}
	
	
	

	/**
	 * Runs on every return to this screen, for example from AddPassword, InAppPurchase,
	 * GDriveSync, CurrencyList or LanguageList. It re-reads the values those screens may have
	 * changed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(getPassword(context) == null) {
			password.setSummary(R.string.off);
		} else {
			password.setSummary(R.string.on);
		}
		ListPreference colorListPref = (ListPreference) findPreference(getString(R.string.preference_color));
		// Mirrors the upgrade checks in onCreate, so a purchase made on another screen unlocks the
		// full color labels and disables the upgrade entry.
		if(getIsUpgraded(context)) {
			upgradeNow.setEnabled(false);
			colorListPref.setEntries(getResources().getStringArray(R.array.color_names));
		} else {
			upgradeNow.setEnabled(true);
			colorListPref.setEntries(getResources().getStringArray(R.array.limited_color_names));
		}
		Preference gdriveSyncPref = findPreference(getString(R.string.preference_gdrive_sync));
		long lastSyncDate = getLastSyncDate(context);
		if(lastSyncDate > 0) {
			gdriveSyncPref.setSummary(getString(R.string.last_sync, getSyncFormattedDateTime(context, lastSyncDate)));
		}
		// Runs last because it may finish and restart the activity when the language name has
		// changed.
		updateCurrencySummary();
	}
	
	/**
	 * The color list's string value parsed to an int; null gives 1, the default theme, and every
	 * theme getter below starts from this number.
	 */
	public static int getThemeVal(Context context){
		String pref = PreferenceManager.getDefaultSharedPreferences(context).getString(	context.getString(R.string.preference_color), null);
		return (pref == null) ? 1 : Integer.valueOf(pref);
	}
	
	/**
	 * Maps indexes 1 to 16 to app theme styles in the same order as the other theme getters; any
	 * other number falls back to the default style. Example: a stored "8" gives the blue theme.
	 */
	public static int getTheme(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.style.Default_AppTheme;
		} else if(themeVal == 2) {
			return R.style.Red_AppTheme;
		} else if(themeVal == 3) {
			return R.style.Teal_AppTheme;
		} else if(themeVal == 4) {
			return R.style.Pink_AppTheme;
		} else if(themeVal == 5) {
			return R.style.Purple_AppTheme;
		} else if(themeVal == 6) {
			return R.style.Deep_Purple_AppTheme;
		} else if(themeVal == 7) {
			return R.style.Indigo_AppTheme;
		} else if(themeVal == 8) {
			return R.style.Blue_AppTheme;
		} else if(themeVal == 9) {
			return R.style.Cyan_AppTheme;
		} else if(themeVal == 10) {
			return R.style.Light_Green_AppTheme;
		} else if(themeVal == 11) {
			return R.style.Amber_AppTheme;
		} else if(themeVal == 12) {
			return R.style.Orange_AppTheme;
		} else if(themeVal == 13) {
			return R.style.Deep_Orange_AppTheme;
		} else if(themeVal == 14) {
			return R.style.Brown_AppTheme;
		} else if(themeVal == 15) {
			return R.style.Blue_Grey_AppTheme;
		} else if(themeVal == 16) {
			return R.style.Black_AppTheme;
		} else {
			return R.style.Default_AppTheme;
		}
	}
	
	/**
	 * Same index mapping, giving the action bar style for each color.
	 */
	public static int getThemeActionBar(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.style.Default_MyActionBar;
		} else if(themeVal == 2) {
			return R.style.Red_MyActionBar;
		} else if(themeVal == 3) {
			return R.style.Teal_MyActionBar;
		} else if(themeVal == 4) {
			return R.style.Pink_MyActionBar;
		} else if(themeVal == 5) {
			return R.style.Purple_MyActionBar;
		} else if(themeVal == 6) {
			return R.style.Deep_Purple_MyActionBar;
		} else if(themeVal == 7) {
			return R.style.Indigo_MyActionBar;
		} else if(themeVal == 8) {
			return R.style.Blue_MyActionBar;
		} else if(themeVal == 9) {
			return R.style.Cyan_MyActionBar;
		} else if(themeVal == 10) {
			return R.style.Light_Green_MyActionBar;
		} else if(themeVal == 11) {
			return R.style.Amber_MyActionBar;
		} else if(themeVal == 12) {
			return R.style.Orange_MyActionBar;
		} else if(themeVal == 13) {
			return R.style.Deep_Orange_MyActionBar;
		} else if(themeVal == 14) {
			return R.style.Brown_MyActionBar;
		} else if(themeVal == 15) {
			return R.style.Blue_Grey_MyActionBar;
		} else if(themeVal == 16) {
			return R.style.Black_MyActionBar;
		} else {
			return R.style.Default_MyActionBar;
		}
	}
	
	/**
	 * Same index mapping, giving the popup style; unknown values use the default popup.
	 */
	public static int getThemePopupTheme(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.style.Default_Popup;
		} else if(themeVal == 2) {
			return R.style.Red_Popup;
		} else if(themeVal == 3) {
			return R.style.Teal_Popup;
		} else if(themeVal == 4) {
			return R.style.Pink_Popup;
		} else if(themeVal == 5) {
			return R.style.Purple_Popup;
		} else if(themeVal == 6) {
			return R.style.Deep_Purple_Popup;
		} else if(themeVal == 7) {
			return R.style.Indigo_Popup;
		} else if(themeVal == 8) {
			return R.style.Blue_Popup;
		} else if(themeVal == 9) {
			return R.style.Cyan_Popup;
		} else if(themeVal == 10) {
			return R.style.Light_Green_Popup;
		} else if(themeVal == 11) {
			return R.style.Amber_Popup;
		} else if(themeVal == 12) {
			return R.style.Orange_Popup;
		} else if(themeVal == 13) {
			return R.style.Deep_Orange_Popup;
		} else if(themeVal == 14) {
			return R.style.Brown_Popup;
		} else if(themeVal == 15) {
			return R.style.Blue_Grey_Popup;
		} else if(themeVal == 16) {
			return R.style.Black_Popup;
		} else {
			return R.style.Default_Popup;
		}
	}
	
	/**
	 * Dialog style used by both permission dialogs in this class and by the reminder time picker's
	 * sibling dialogs; unknown indexes use the default.
	 */
	public static int getThemeDialogTheme(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.style.Default_FullHeightDialog;
		} else if(themeVal == 2) {
			return R.style.Red_FullHeightDialog;
		} else if(themeVal == 3) {
			return R.style.Teal_FullHeightDialog;
		} else if(themeVal == 4) {
			return R.style.Pink_FullHeightDialog;
		} else if(themeVal == 5) {
			return R.style.Purple_FullHeightDialog;
		} else if(themeVal == 6) {
			return R.style.Deep_Purple_FullHeightDialog;
		} else if(themeVal == 7) {
			return R.style.Indigo_FullHeightDialog;
		} else if(themeVal == 8) {
			return R.style.Blue_FullHeightDialog;
		} else if(themeVal == 9) {
			return R.style.Cyan_FullHeightDialog;
		} else if(themeVal == 10) {
			return R.style.Light_Green_FullHeightDialog;
		} else if(themeVal == 11) {
			return R.style.Amber_FullHeightDialog;
		} else if(themeVal == 12) {
			return R.style.Orange_FullHeightDialog;
		} else if(themeVal == 13) {
			return R.style.Deep_Orange_FullHeightDialog;
		} else if(themeVal == 14) {
			return R.style.Brown_FullHeightDialog;
		} else if(themeVal == 15) {
			return R.style.Blue_Grey_FullHeightDialog;
		} else if(themeVal == 16) {
			return R.style.Black_FullHeightDialog;
		} else {
			return R.style.Default_FullHeightDialog;
		}
	}
	
	/**
	 * Resolves the text color value itself, not a resource id, through Resources.getColor for the
	 * current index.
	 */
	public static int getThemeTextColor(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return context.getResources().getColor(R.color.default_text_color);
		} else if(themeVal == 2) {
			return context.getResources().getColor(R.color.red_text_color);
		} else if(themeVal == 3) {
			return context.getResources().getColor(R.color.teal_text_color);
		} else if(themeVal == 4) {
			return context.getResources().getColor(R.color.pink_text_color);
		} else if(themeVal == 5) {
			return context.getResources().getColor(R.color.purple_text_color);
		} else if(themeVal == 6) {
			return context.getResources().getColor(R.color.deep_purple_text_color);
		} else if(themeVal == 7) {
			return context.getResources().getColor(R.color.indigo_text_color);
		} else if(themeVal == 8) {
			return context.getResources().getColor(R.color.blue_text_color);
		} else if(themeVal == 9) {
			return context.getResources().getColor(R.color.cyan_text_color);
		} else if(themeVal == 10) {
			return context.getResources().getColor(R.color.light_green_text_color);
		} else if(themeVal == 11) {
			return context.getResources().getColor(R.color.amber_text_color);
		} else if(themeVal == 12) {
			return context.getResources().getColor(R.color.orange_text_color);
		} else if(themeVal == 13) {
			return context.getResources().getColor(R.color.deep_orange_text_color);
		} else if(themeVal == 14) {
			return context.getResources().getColor(R.color.brown_text_color);
		} else if(themeVal == 15) {
			return context.getResources().getColor(R.color.blue_grey_text_color);
		} else if(themeVal == 16) {
			return context.getResources().getColor(R.color.black_text_color);
		} else {
			return context.getResources().getColor(R.color.default_text_color);
		}
	}
	
	
	/**
	 * Same lookup for the secondary text color, also returned as a resolved color value.
	 */
	public static int getThemeSubTextColor(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return context.getResources().getColor(R.color.default_sub_text_color);
		} else if(themeVal == 2) {
			return context.getResources().getColor(R.color.red_sub_text_color);
		} else if(themeVal == 3) {
			return context.getResources().getColor(R.color.teal_sub_text_color);
		} else if(themeVal == 4) {
			return context.getResources().getColor(R.color.pink_sub_text_color);
		} else if(themeVal == 5) {
			return context.getResources().getColor(R.color.purple_sub_text_color);
		} else if(themeVal == 6) {
			return context.getResources().getColor(R.color.deep_purple_sub_text_color);
		} else if(themeVal == 7) {
			return context.getResources().getColor(R.color.indigo_sub_text_color);
		} else if(themeVal == 8) {
			return context.getResources().getColor(R.color.blue_sub_text_color);
		} else if(themeVal == 9) {
			return context.getResources().getColor(R.color.cyan_sub_text_color);
		} else if(themeVal == 10) {
			return context.getResources().getColor(R.color.light_green_sub_text_color);
		} else if(themeVal == 11) {
			return context.getResources().getColor(R.color.amber_sub_text_color);
		} else if(themeVal == 12) {
			return context.getResources().getColor(R.color.orange_sub_text_color);
		} else if(themeVal == 13) {
			return context.getResources().getColor(R.color.deep_orange_sub_text_color);
		} else if(themeVal == 14) {
			return context.getResources().getColor(R.color.brown_sub_text_color);
		} else if(themeVal == 15) {
			return context.getResources().getColor(R.color.blue_grey_sub_text_color);
		} else if(themeVal == 16) {
			return context.getResources().getColor(R.color.black_sub_text_color);
		} else {
			return context.getResources().getColor(R.color.default_sub_text_color);
		}
	}
	
	/**
	 * Returns a color resource id, not a color value, so callers pass it to setBackgroundResource
	 * as onCreate does.
	 */
	public static int getThemeBgRes(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.color.default_background;
		}else if(themeVal == 2) {
			return R.color.red_background;
		}else if(themeVal == 3) {
			return R.color.teal_background;
		}else if(themeVal == 4) {
			return R.color.pink_background;
		}else if(themeVal == 5) {
			return R.color.purple_background;
		}else if(themeVal == 6) {
			return R.color.deep_purple_background;
		}else if(themeVal == 7) {
			return R.color.indigo_background;
		}else if(themeVal == 8) {
			return R.color.blue_background;
		}else if(themeVal == 9) {
			return R.color.cyan_background;
		}else if(themeVal == 10) {
			return R.color.light_green_background;
		}else if(themeVal == 11) {
			return R.color.amber_background;
		}else if(themeVal == 12) {
			return R.color.orange_background;
		}else if(themeVal == 13) {
			return R.color.deep_orange_background;
		}else if(themeVal == 14) {
			return R.color.brown_background;
		}else if(themeVal == 15) {
			return R.color.blue_grey_background;
		}else if(themeVal == 16) {
			return R.color.black_background;
		}else {
			return R.color.default_background;
		}
	}
	
	
	/**
	 * Resource id of the list divider color for the current theme index.
	 */
	public static int getThemeListDividerColorRes(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.color.default_list_divider;
		}else if(themeVal == 2) {
			return R.color.red_list_divider;
		}else if(themeVal == 3) {
			return R.color.teal_list_divider;
		}else if(themeVal == 4) {
			return R.color.pink_list_divider;
		}else if(themeVal == 5) {
			return R.color.purple_list_divider;
		}else if(themeVal == 6) {
			return R.color.deep_purple_list_divider;
		}else if(themeVal == 7) {
			return R.color.indigo_list_divider;
		}else if(themeVal == 8) {
			return R.color.blue_list_divider;
		}else if(themeVal == 9) {
			return R.color.cyan_list_divider;
		}else if(themeVal == 10) {
			return R.color.light_green_list_divider;
		}else if(themeVal == 11) {
			return R.color.amber_list_divider;
		}else if(themeVal == 12) {
			return R.color.orange_list_divider;
		}else if(themeVal == 13) {
			return R.color.deep_orange_list_divider;
		}else if(themeVal == 14) {
			return R.color.brown_list_divider;
		}else if(themeVal == 15) {
			return R.color.blue_grey_list_divider;
		}else if(themeVal == 16) {
			return R.color.black_list_divider;
		}else {
			return R.color.default_list_divider;
		}
	}
	
	
	/**
	 * Resource id of the heading background color; indexes outside 1 to 16 use the default.
	 */
	public static int getThemeHeadingBgRes(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.color.default_heading_background;
		}else if(themeVal == 2) {
			return R.color.red_heading_background;
		}else if(themeVal == 3) {
			return R.color.teal_heading_background;
		}else if(themeVal == 4) {
			return R.color.pink_heading_background;
		}else if(themeVal == 5) {
			return R.color.purple_heading_background;
		}else if(themeVal == 6) {
			return R.color.deep_purple_heading_background;
		}else if(themeVal == 7) {
			return R.color.indigo_heading_background;
		}else if(themeVal == 8) {
			return R.color.blue_heading_background;
		}else if(themeVal == 9) {
			return R.color.cyan_heading_background;
		}else if(themeVal == 10) {
			return R.color.light_green_heading_background;
		}else if(themeVal == 11) {
			return R.color.amber_heading_background;
		}else if(themeVal == 12) {
			return R.color.orange_heading_background;
		}else if(themeVal == 13) {
			return R.color.deep_orange_heading_background;
		}else if(themeVal == 14) {
			return R.color.brown_heading_background;
		}else if(themeVal == 15) {
			return R.color.blue_grey_heading_background; 
		}else if(themeVal == 16) {
			return R.color.black_heading_background;
		}else {
			return R.color.default_heading_background;
		}
	}
	
	/**
	 * Resource id of the calculator result background for each theme index.
	 */
	public static int getThemeCalcResultBgRes(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.color.default_calc_result_bg;
		}else if(themeVal == 2) {
			return R.color.red_calc_result_bg;
		}else if(themeVal == 3) {
			return R.color.teal_calc_result_bg;
		}else if(themeVal == 4) {
			return R.color.pink_calc_result_bg;
		}else if(themeVal == 5) {
			return R.color.purple_calc_result_bg;
		}else if(themeVal == 6) {
			return R.color.deep_purple_calc_result_bg;
		}else if(themeVal == 7) {
			return R.color.indigo_calc_result_bg;
		}else if(themeVal == 8) {
			return R.color.blue_calc_result_bg;
		}else if(themeVal == 9) {
			return R.color.cyan_calc_result_bg;
		}else if(themeVal == 10) {
			return R.color.light_green_calc_result_bg;
		}else if(themeVal == 11) {
			return R.color.amber_calc_result_bg;
		}else if(themeVal == 12) {
			return R.color.orange_calc_result_bg;
		}else if(themeVal == 13) {
			return R.color.deep_orange_calc_result_bg;
		}else if(themeVal == 14) {
			return R.color.brown_calc_result_bg;
		}else if(themeVal == 15) {
			return R.color.blue_grey_calc_result_bg; 
		}else if(themeVal == 16) {
			return R.color.black_calc_result_bg;
		}else {
			return R.color.default_calc_result_bg;
		}
	}
	
	/**
	 * Drawable id of the side menu background for each theme index.
	 */
	public static int getThemeSideMenuBg(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.drawable.default_menu_list_bg;
		}else if(themeVal == 2) {
			return R.drawable.red_menu_list_bg;
		}else if(themeVal == 3) {
			return R.drawable.teal_menu_list_bg;
		}else if(themeVal == 4) {
			return R.drawable.pink_menu_list_bg;
		}else if(themeVal == 5) {
			return R.drawable.purple_menu_list_bg;
		}else if(themeVal == 6) {
			return R.drawable.deep_purple_menu_list_bg;
		}else if(themeVal == 7) {
			return R.drawable.indigo_menu_list_bg;
		}else if(themeVal == 8) {
			return R.drawable.blue_menu_list_bg;
		}else if(themeVal == 9) {
			return R.drawable.cyan_menu_list_bg;
		}else if(themeVal == 10) {
			return R.drawable.light_green_menu_list_bg;
		}else if(themeVal == 11) {
			return R.drawable.amber_menu_list_bg;
		}else if(themeVal == 12) {
			return R.drawable.orange_menu_list_bg;
		}else if(themeVal == 13) {
			return R.drawable.deep_orange_menu_list_bg;
		}else if(themeVal == 14) {
			return R.drawable.brown_menu_list_bg;
		}else if(themeVal == 15) {
			return R.drawable.blue_grey_menu_list_bg; 
		}else if(themeVal == 16) {
			return R.drawable.black_menu_list_bg;
		}else {
			return R.drawable.default_menu_list_bg;
		}
	}

	/**
	 * Builds a fresh calendar Theme object on every call; index 16 gives the black calendar and
	 * unknown values the default one.
	 */
	public static Theme getCalendarTheme(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return new DefaultCalendar();
		}else if(themeVal == 2) {
			return new RedCalendar();
		}else if(themeVal == 3) {
			return new TealCalendar();
		}else if(themeVal == 4) {
			return new PinkCalendar();
		}else if(themeVal == 5) {
			return new PurpleCalendar();
		}else if(themeVal == 6) {
			return new DeepPurpleCalendar();
		}else if(themeVal == 7) {
			return new IndigoCalendar();
		}else if(themeVal == 8) {
			return new BlueCalendar();
		}else if(themeVal == 9) {
			return new CyanCalendar();
		}else if(themeVal == 10) {
			return new LightGreenCalendar();
		}else if(themeVal == 11) {
			return new AmberCalendar();
		}else if(themeVal == 12) {
			return new OrangeCalendar();
		}else if(themeVal == 13) {
			return new DeepOrangeCalendar();
		}else if(themeVal == 14) {
			return new BrownCalendar();
		}else if(themeVal == 15) {
			return new BlueGreyCalendar(); 
		}else if(themeVal == 16) {
			return new BlackCalendar();
		}else {
			return new DefaultCalendar();
		}
	}
	
	/**
	 * Preference screen style for each theme index, same order as getTheme.
	 */
	public static int getThemePreferenceTheme(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.style.Default_PreferencesTheme;
		}else if(themeVal == 2) {
			return R.style.Red_PreferencesTheme;
		}else if(themeVal == 3) {
			return R.style.Teal_PreferencesTheme;
		}else if(themeVal == 4) {
			return R.style.Pink_PreferencesTheme;
		}else if(themeVal == 5) {
			return R.style.Purple_PreferencesTheme;
		}else if(themeVal == 6) {
			return R.style.Deep_Purple_PreferencesTheme;
		}else if(themeVal == 7) {
			return R.style.Indigo_PreferencesTheme;
		}else if(themeVal == 8) {
			return R.style.Blue_PreferencesTheme;
		}else if(themeVal == 9) {
			return R.style.Cyan_PreferencesTheme;
		}else if(themeVal == 10) {
			return R.style.Light_Green_PreferencesTheme;
		}else if(themeVal == 11) {
			return R.style.Amber_PreferencesTheme;
		}else if(themeVal == 12) {
			return R.style.Orange_PreferencesTheme;
		}else if(themeVal == 13) {
			return R.style.Deep_Orange_PreferencesTheme;
		}else if(themeVal == 14) {
			return R.style.Brown_PreferencesTheme;
		}else if(themeVal == 15) {
			return R.style.Blue_Grey_PreferencesTheme; 
		}else if(themeVal == 16) {
			return R.style.Black_PreferencesTheme;
		}else {
			return R.style.Default_PreferencesTheme;
		}
	}
	
	/**
	 * Main app color resource; the permission dialogs use it for their title bar.
	 */
	public static int getThemeColorRes(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.color.default_app_color;
		}else if(themeVal == 2) {
			return R.color.red_app_color;
		}else if(themeVal == 3) {
			return R.color.teal_app_color;
		}else if(themeVal == 4) {
			return R.color.pink_app_color;
		}else if(themeVal == 5) {
			return R.color.purple_app_color;
		}else if(themeVal == 6) {
			return R.color.deep_purple_app_color;
		}else if(themeVal == 7) {
			return R.color.indigo_app_color;
		}else if(themeVal == 8) {
			return R.color.blue_app_color;
		}else if(themeVal == 9) {
			return R.color.cyan_app_color;
		}else if(themeVal == 10) {
			return R.color.light_green_app_color;
		}else if(themeVal == 11) {
			return R.color.amber_app_color;
		}else if(themeVal == 12) {
			return R.color.orange_app_color;
		}else if(themeVal == 13) {
			return R.color.deep_orange_app_color;
		}else if(themeVal == 14) {
			return R.color.brown_app_color;
		}else if(themeVal == 15) {
			return R.color.blue_grey_app_color; 
		}else if(themeVal == 16) {
			return R.color.black_app_color;
		}else {
			return R.color.default_app_color;
		}
	}
	
	/**
	 * Widget header drawable; index 1 and unknown values share the plain drawable name without a
	 * color prefix.
	 */
	public static int getThemeWidgetHeadingBg(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.drawable.top_rounded_title_gradient;
		}else if(themeVal == 2) {
			return R.drawable.red_top_rounded_title_gradient;
		}else if(themeVal == 3) {
			return R.drawable.teal_top_rounded_title_gradient;
		}else if(themeVal == 4) {
			return R.drawable.pink_top_rounded_title_gradient;
		}else if(themeVal == 5) {
			return R.drawable.purple_top_rounded_title_gradient;
		}else if(themeVal == 6) {
			return R.drawable.deep_purple_top_rounded_title_gradient;
		}else if(themeVal == 7) {
			return R.drawable.indigo_top_rounded_title_gradient;
		}else if(themeVal == 8) {
			return R.drawable.blue_top_rounded_title_gradient;
		}else if(themeVal == 9) {
			return R.drawable.cyan_top_rounded_title_gradient;
		}else if(themeVal == 10) {
			return R.drawable.light_green_top_rounded_title_gradient;
		}else if(themeVal == 11) {
			return R.drawable.amber_top_rounded_title_gradient;
		}else if(themeVal == 12) {
			return R.drawable.orange_top_rounded_title_gradient;
		}else if(themeVal == 13) {
			return R.drawable.deep_orange_top_rounded_title_gradient;
		}else if(themeVal == 14) {
			return R.drawable.brown_top_rounded_title_gradient;
		}else if(themeVal == 15) {
			return R.drawable.blue_grey_top_rounded_title_gradient; 
		}else if(themeVal == 16) {
			return R.drawable.black_top_rounded_title_gradient;
		}else {
			return R.drawable.top_rounded_title_gradient;
		}
	}
	
	/**
	 * Widget body border drawable, using the same unprefixed default as the header.
	 */
	public static int getThemeWidgetContentBg(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.drawable.bottom_rounded_border;
		}else if(themeVal == 2) {
			return R.drawable.red_bottom_rounded_border;
		}else if(themeVal == 3) {
			return R.drawable.teal_bottom_rounded_border;
		}else if(themeVal == 4) {
			return R.drawable.pink_bottom_rounded_border;
		}else if(themeVal == 5) {
			return R.drawable.purple_bottom_rounded_border;
		}else if(themeVal == 6) {
			return R.drawable.deep_purple_bottom_rounded_border;
		}else if(themeVal == 7) {
			return R.drawable.indigo_bottom_rounded_border;
		}else if(themeVal == 8) {
			return R.drawable.blue_bottom_rounded_border;
		}else if(themeVal == 9) {
			return R.drawable.cyan_bottom_rounded_border;
		}else if(themeVal == 10) {
			return R.drawable.light_green_bottom_rounded_border;
		}else if(themeVal == 11) {
			return R.drawable.amber_bottom_rounded_border;
		}else if(themeVal == 12) {
			return R.drawable.orange_bottom_rounded_border;
		}else if(themeVal == 13) {
			return R.drawable.deep_orange_bottom_rounded_border;
		}else if(themeVal == 14) {
			return R.drawable.brown_bottom_rounded_border;
		}else if(themeVal == 15) {
			return R.drawable.blue_grey_bottom_rounded_border; 
		}else if(themeVal == 16) {
			return R.drawable.black_bottom_rounded_border;
		}else {
			return R.drawable.bottom_rounded_border;
		}
	}
	
	
	/**
	 * Widget add-button selector; the default entry has no color in its name.
	 */
	public static int getThemeWidgetAddButton(Context context) {
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.drawable.widget_add_selector;
		}else if(themeVal == 2) {
			return R.drawable.widget_red_add_selector;
		}else if(themeVal == 3) {
			return R.drawable.widget_teal_add_selector;
		}else if(themeVal == 4) {
			return R.drawable.widget_pink_add_selector;
		}else if(themeVal == 5) {
			return R.drawable.widget_purple_add_selector;
		}else if(themeVal == 6) {
			return R.drawable.widget_deep_purple_add_selector;
		}else if(themeVal == 7) {
			return R.drawable.widget_indigo_add_selector;
		}else if(themeVal == 8) {
			return R.drawable.widget_blue_add_selector;
		}else if(themeVal == 9) {
			return R.drawable.widget_cyan_add_selector;
		}else if(themeVal == 10) {
			return R.drawable.widget_light_green_add_selector;
		}else if(themeVal == 11) {
			return R.drawable.widget_amber_add_selector;
		}else if(themeVal == 12) {
			return R.drawable.widget_orange_add_selector;
		}else if(themeVal == 13) {
			return R.drawable.widget_deep_orange_add_selector;
		}else if(themeVal == 14) {
			return R.drawable.widget_brown_add_selector;
		}else if(themeVal == 15) {
			return R.drawable.widget_blue_grey_add_selector; 
		}else if(themeVal == 16) {
			return R.drawable.widget_black_add_selector;
		}else {
			return R.drawable.widget_add_selector;
		}
	}
	
	/**
	 * Returns the same selector whatever theme is chosen.
	 */
	public static int getThemeListSelector(Context context) {
		return R.drawable.list_selector;
	}
	
	/**
	 * Picker dialog style, also passed to the reminder TimePickerDialog in onCreate.
	 */
	public static int getThemeDatePicker(Context context){
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.style.Default_DatePickerTheme;
		}else if(themeVal == 2) {
			return R.style.Red_DatePickerTheme;
		}else if(themeVal == 3) {
			return R.style.Teal_DatePickerTheme;
		}else if(themeVal == 4) {
			return R.style.Pink_DatePickerTheme;
		}else if(themeVal == 5) {
			return R.style.Purple_DatePickerTheme;
		}else if(themeVal == 6) {
			return R.style.Deep_Purple_DatePickerTheme;
		}else if(themeVal == 7) {
			return R.style.Indigo_DatePickerTheme;
		}else if(themeVal == 8) {
			return R.style.Blue_DatePickerTheme;
		}else if(themeVal == 9) {
			return R.style.Cyan_DatePickerTheme;
		}else if(themeVal == 10) {
			return R.style.Light_Green_DatePickerTheme;
		}else if(themeVal == 11) {
			return R.style.Amber_DatePickerTheme;
		}else if(themeVal == 12) {
			return R.style.Orange_DatePickerTheme;
		}else if(themeVal == 13) {
			return R.style.Deep_Orange_DatePickerTheme;
		}else if(themeVal == 14) {
			return R.style.Brown_DatePickerTheme;
		}else if(themeVal == 15) {
			return R.style.Blue_Grey_DatePickerTheme;
		}else if(themeVal == 16) {
			return R.style.Black_DatePickerTheme;
		}else {
			return R.style.Default_DatePickerTheme;
		}
	}
	
	/**
	 * The today, upcoming, overdue, payable and receivable colors are fixed and do not depend on
	 * the theme index.
	 */
	public static int getThemeTodayTextColor(Context context) {
		return context.getResources().getColor(R.color.today_color);
	}
	
	public static int getThemeUpcomingTextColor(Context context) {
		return context.getResources().getColor(R.color.upcoming_color);
	}
	
	
	public static int getThemeOverdueTextColor(Context context) {
		return context.getResources().getColor(R.color.overdue_color);
	}
	
	public static int getThemePayableTextColor(Context context) {
		return context.getResources().getColor(R.color.payable);
	}

	public static int getThemeReceivableTextColor(Context context) {
		return context.getResources().getColor(R.color.receivable);
	}
	
	/**
	 * Several indexes share a drawable: 3, 4, 7 and 8 use the light blue button, 2 and 10 the
	 * green one, and 16 the grey one.
	 */
	public static int getThemeMarkPaidButtonRes(Context context) {
		
		int themeVal = getThemeVal(context);
		if(themeVal == 1) {
			return R.drawable.default_mark_paid_button_bg;
		}else if(themeVal == 2) {
			return R.drawable.green_mark_paid_button_bg;
		}else if(themeVal == 3) {
			return R.drawable.light_blue_mark_paid_button_bg;
		}else if(themeVal == 4) {
			return R.drawable.light_blue_mark_paid_button_bg;
		}else if(themeVal == 5) {
			return R.drawable.purple_mark_paid_button_bg;
		}else if(themeVal == 6) {
			return R.drawable.deep_purple_mark_paid_button_bg;
		}else if(themeVal == 7) {
			return R.drawable.light_blue_mark_paid_button_bg;
		}else if(themeVal == 8) {
			return R.drawable.light_blue_mark_paid_button_bg;
		}else if(themeVal == 9) {
			return R.drawable.cyan_mark_paid_button_bg;
		}else if(themeVal == 10) {
			return R.drawable.green_mark_paid_button_bg;
		}else if(themeVal == 11) {
			return R.drawable.amber_mark_paid_button_bg;
		}else if(themeVal == 12) {
			return R.drawable.orange_mark_paid_button_bg;
		}else if(themeVal == 13) {
			return R.drawable.deep_orange_mark_paid_button_bg;
		}else if(themeVal == 14) {
			return R.drawable.brown_mark_paid_button_bg;
		}else if(themeVal == 15) {
			return R.drawable.blue_grey_mark_paid_button_bg; 
		}else if(themeVal == 16) {
			return R.drawable.grey_mark_paid_button_bg;
		}else {
			return R.drawable.default_mark_paid_button_bg;
		}
	}

	/**
	 * Re-checks the two values set on other screens. A currency summary that differs from the
	 * current symbol is rewritten and the widgets are told to redraw. A language name that differs
	 * from the summary set in onCreate restarts the screen; the new instance sets the summary to
	 * the new name, so the restart does not repeat.
	 */
	void updateCurrencySummary(){
		currencyPrefVal = "["+getCurrencySymbol(context)+"]";
		Log.i("Tag", "updateCurrencySummary "+currencyPrefVal);
		if(!currencyListPref.getSummary().toString().equalsIgnoreCase(getCurrencySymbol(context))) {
			currencyListPref.setSummary(getCurrencySymbol(context));
			updateWidget();
		}
		if(!langListPref.getSummary().toString().equalsIgnoreCase(getLanguageName(context))) {
			updateWidget();
			restartActivity(true);
		}
	}

	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each of the five widget providers,
	 * with the ids of that provider's placed widgets. When none are placed, the array is empty and
	 * the broadcast still goes out.
	 */
	void updateWidget() {
		Intent widgetUpdate = new Intent(Preferences.this, WidgetProvider.class);
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] appWidgetIds = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		sendBroadcast(widgetUpdate);

		widgetUpdate = new Intent(Preferences.this, WidgetProviderPayable.class);
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		appWidgetIds = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderPayable.class));
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		sendBroadcast(widgetUpdate);

		widgetUpdate = new Intent(Preferences.this, WidgetProviderReceivable.class);
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		appWidgetIds = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderReceivable.class));
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		sendBroadcast(widgetUpdate);

		widgetUpdate = new Intent(Preferences.this, WidgetProviderQuickAdd.class);
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		appWidgetIds = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderQuickAdd.class));
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		sendBroadcast(widgetUpdate);

		widgetUpdate = new Intent(Preferences.this, WidgetProviderCalendar.class);
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		appWidgetIds = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderCalendar.class));
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		sendBroadcast(widgetUpdate);
	}

	/**
	 * Finishes this instance and, when asked, starts a new one with no animation.
	 * overridePendingTransition(0, 0) also suppresses the exit transition, so the theme or
	 * language swap looks instant; passing false only closes the screen.
	 */
	void restartActivity(boolean restart) {
		Intent intent = new Intent(context, Preferences.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		if(restart)
			startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Dispatches on request code: 5 is the ringtone picker, CATEGORY_REQUEST the category dialog,
	 * REQUEST_PERMISSION_SETTING the storage settings screen, and the two file codes the backup
	 * and restore pickers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((resultCode == RESULT_OK) && (requestCode == 5)) {
			// The picked URI is saved as a string at once; looking up its title is in a try block,
			// so a failed title lookup leaves the old summary but keeps the saved URI.
			Uri value = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (value != null) {
				tone = value;
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString(context.getString(R.string.preference_remind_sound), tone.toString());
				editor.commit();
				try {
					Ringtone alarmSound = RingtoneManager.getRingtone(Preferences.this, tone);
					String alarmName = alarmSound.getTitle(Preferences.this);
					reminderSound.setSummary(alarmName);
				}catch (Exception e) {
				}
			}
		} else if(requestCode == Utils.CATEGORY_REQUEST && 
				resultCode == Utils.CATEGORY_RESPONSE) {
			// Here success is CATEGORY_RESPONSE, not RESULT_OK. A missing or non-numeric cat_id
			// throws, and the exception is caught and printed, leaving both the summary and the
			// stored id unchanged.
			try {
				long id = Long.parseLong(((String)data.getExtras().get("cat_id")).trim());
				String name = (String)data.getExtras().get("cat_name");
				defaultCategory.setSummary(name);
				Preferences.setDefaultCategoryId(context, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(requestCode==REQUEST_PERMISSION_SETTING){
			// The settings screen returns no useful result code, so the permission itself is
			// checked again; a grant then resumes the action stored in `operation`.
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				proceedAfterPermission();
			}
		} else if(requestCode == REQUEST_PERMISSION_FILE_BACKUP_CREATE) {
			// A cancelled or empty picker result writes nothing, so backup and restore only run
			// once the user has picked a document.
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					createBackup(data.getData());
				}
			}
		} else if(requestCode == REQUEST_PERMISSION_FILE_RESTORE_READ) {
			if (resultCode == RESULT_OK) {
					if (data.getData() != null) {
						saveFileToAppDataDirectoryAndRestoreBackupFile(data.getData());
					}
			}
		}
	}

	/**
	 * Records that the storage permission has been asked for at least once.
	 * CheckPermissionsForOldVersions treats true together with no rationale as "denied for good"
	 * and sends the user to app settings.
	 */
	public static boolean getWritePermission(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getBoolean(	context.getResources().getString(R.string.preference_write_perms), false);
	}

	public static void saveWritePermission(Context context, boolean isWrite) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getResources().getString(R.string.preference_write_perms), isWrite);
		editor.commit();
	}

	/**
	 * On Android 11 and later, backup and restore use the system file picker, which needs no
	 * storage permission, so the action runs at once. Older versions need WRITE_EXTERNAL_STORAGE
	 * first.
	 */
	private void CheckPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			proceedAfterPermission();
		} else {
			if (isPermissionGranted()) {
				proceedAfterPermission();
			} else{
				requestPermission();
			}
		}
	}

	private boolean isPermissionGranted() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermission() {
		//Below android 11
		CheckPermissionsForOldVersions();
	}

	/**
	 * Below Android 6 the permission is granted at install time, so the action runs directly.
	 * Otherwise, without the permission: a rationale shows the request dialog; no rationale after
	 * a past request opens the settings dialog; and a first request goes straight to the system
	 * prompt. Any exception is shown as a toast.
	 */
	void CheckPermissionsForOldVersions(){
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						showPermissionsDialog(true);
					} else{
						if(getWritePermission(context)) {
							showPermissionsDialog(false);
						} else{
							ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},EXTERNAL_STORAGE_PERMISSION_CONSTANT);
						}
					}
					// Written after every path where the permission was still missing, so the next
					// denied attempt with no rationale takes the settings route.
					saveWritePermission(context, true);
				} else{
					proceedAfterPermission();
				}
			} else {
				proceedAfterPermission();
			}
		} catch (Exception e){
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes: 100 pairs with onRequestPermissionsResult and 101 with onActivityResult. They
	 * must stay distinct from 200, 1011, 1244 and 1248.
	 */
	private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
	private static final int REQUEST_PERMISSION_SETTING = 101;
	/**
	 * isRequest true asks the system for the permission again, and the answer arrives in
	 * onRequestPermissionsResult; false opens this app's details screen, and its return is checked
	 * in onActivityResult. Cancel only dismisses, leaving `operation` set but not acted on.
	 */
	void showPermissionsDialog(boolean isRequest){
		final Dialog dialog = new Dialog(context, getThemeDialogTheme(context));
		dialog.setContentView(R.layout.dialog);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView ) dialog.findViewById(R.id.tvmessagedialogtext);
		Button positive = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button negative = (Button) dialog.findViewById(R.id.bmessageDialogNo);

		dialog.findViewById(R.id.title_layout).setBackgroundResource(Preferences.getThemeColorRes(context));
		dialog.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));

		title.setText(R.string.permission_storage_title);
		msg.setText(R.string.allow_permission);
		positive.setText(R.string.allow);
		negative.setText(R.string.cancel);

		positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(isRequest) {
					ActivityCompat.requestPermissions(Preferences.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},EXTERNAL_STORAGE_PERMISSION_CONSTANT);
				} else {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
					Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
				}
			}
		});

		negative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});


		dialog.show();
	}

	/**
	 * Runs the action chosen by the last click. On Android 11 and later, backup and restore go
	 * through the document picker and finish in onActivityResult; older versions call
	 * DBExportImport directly. Sync only starts GDriveSync.
	 */
	private void proceedAfterPermission(){
		if(operation == OPERATION_BACKUP_SD){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
				backupFileRequest();
			}
			else{
				DBExportImport.exportDb(context, true);
			}
		}
		else if(operation == OPERATION_RESTORE_SD){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				restoreBackupFileRequest();
			}else{
				DBExportImport.restoreDb(context);
			}
		}
		else if(operation == OPERATION_GOOGLE_SYNC){
			startActivity(new Intent(context, GDriveSync.class));
		}
	}

	/**
	 * For storage, a grant resumes the pending action; a denial shows the request dialog again
	 * while a rationale applies, and otherwise a toast. For notifications, only a grant is
	 * recorded, so a denial leaves the ask flag as it was.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT){
			if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				proceedAfterPermission();
			}
			else{
				if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					showPermissionsDialog(true);
				} else {
					Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
				}
			}
		} else if(requestCode == NOTIFICATION_PERMISSION_CONSTANT){
			if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Preferences.saveNotificationPermission(getBaseContext(), true);
			}
		}
	}

	/**
	 * Asks the user where to create the backup document, suggesting a file name and the SQLite
	 * MIME type; the chosen URI comes back under REQUEST_PERMISSION_FILE_BACKUP_CREATE.
	 */
	private void backupFileRequest(){
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/x-sqlite3");
		intent.putExtra(Intent.EXTRA_TITLE, "BillsHandler.db");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Optionally, specify a URI for the directory that should be opened in
			// the system file picker before your app creates the document.
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
		}
		startActivityForResult(intent, REQUEST_PERMISSION_FILE_BACKUP_CREATE);
	}

	/**
	 * Copies the app database file byte for byte into the chosen document, opened for writing.
	 * Both channels are closed in finally, and the descriptor by try-with-resources. A missing
	 * database file or any write error ends in the failure toast.
	 */
	private void createBackup(Uri uri) {
		try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w")) {
			if (pfd != null) {
				File dbFile = context.getDatabasePath(DBExportImport.DATABASE_NAME);
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				FileChannel src = new FileInputStream(dbFile).getChannel();
				FileChannel dst = fileOutputStream.getChannel();

				try {
					src.transferTo(0, src.size(), dst);
				}catch (IOException e) {
					throw e;
				} finally {
					if (src != null) {
						src.close();
					}
					if (dst != null) {
						dst.close();
					}
				}
				fileOutputStream.close();
				Toast.makeText(context, R.string.LBackupSucc, Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.LBackupFailed, Toast.LENGTH_LONG).show();
		}
	}

	void restoreBackupFileRequest(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*"); // This fetches all file types
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Optionally, specify a URI for the directory that should be opened in
			// the system file picker.
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
		}
		startActivityForResult(intent, REQUEST_PERMISSION_FILE_RESTORE_READ);
	}

	/**
	 * Picker request codes; onActivityResult tells backup and restore apart only by these values.
	 */
	private static final int REQUEST_PERMISSION_FILE_RESTORE_READ = 1244;
	private static final int REQUEST_PERMISSION_FILE_BACKUP_CREATE = 1248;

	/**
	 * Copies the picked file into the app-data database path from DBExportImport, truncating any
	 * earlier copy, then hands that file to restoreDBFromAppDataDirectory. It returns true once
	 * the restore call returns, and false when the descriptor is null or an IOException occurs.
	 */
	boolean saveFileToAppDataDirectoryAndRestoreBackupFile(Uri uri){
		try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {

			if (pfd != null) {
				FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
				File dbFile = DBExportImport.getAppDataDirectoryDBFile(context);
				// Makes sure the target file exists before it is opened for writing.
				if(!dbFile.exists()) {
					dbFile.createNewFile();
				}
				FileOutputStream fileOutputStream = new FileOutputStream(dbFile);

				FileChannel src = fileInputStream.getChannel();
				FileChannel dst = fileOutputStream.getChannel();

				try {
					src.transferTo(0, src.size(), dst);
				}catch (IOException e) {
					throw e;
				} finally {
					if (src != null) {
						src.close();
					}
					if (dst != null) {
						dst.close();
					}
				}
				fileOutputStream.close();
				fileInputStream.close();

				DBExportImport.restoreDBFromAppDataDirectory(dbFile, context);

				return true;
			} else {
				// Handle case where file was not found
				Toast.makeText(context, R.string.no_backup_files_were_found, Toast.LENGTH_LONG).show();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Limits the notification check to once per activity instance; a restart made through
	 * restartActivity creates a new instance with the flag cleared.
	 */
	boolean isNotificationPermissionCheck = false;
	/**
	 * Stops early when the user chose "never" or a grant is already recorded. Only Android 13 and
	 * later ask at runtime, and only while POST_NOTIFICATIONS is denied. When a rationale should
	 * be shown, the dialog opens app settings; otherwise it makes a direct system request.
	 */
	private void CheckNotificationPermissions() {
		if(isNotificationPermissionCheck){
			return;
		}
		isNotificationPermissionCheck = true;
		if(!Preferences.getIsAskNotificationPermission(context)){
			return;
		}
		if(Preferences.getNotificationPermission(context)){
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
					showNotificationPermissionDialog(false);
				} else {
					showNotificationPermissionDialog(true);
				}
			}
		}
	}

	/**
	 * Reuses the generic dialog layout and makes its snooze button visible as a third choice.
	 * Allow either requests the permission or opens app settings, Later just closes the dialog,
	 * and Never stores the ask flag as false so later checks stop early.
	 */
	void showNotificationPermissionDialog(boolean isRequest){
		final Dialog dialog = new Dialog(context, getThemeDialogTheme(context));
		dialog.setContentView(R.layout.dialog);
		dialog.findViewById(R.id.title_layout).setBackgroundResource(Preferences.getThemeColorRes(context));
		dialog.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));
		dialog.setCancelable(true);
		Resources r = context.getResources();
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView ) dialog.findViewById(R.id.tvmessagedialogtext);
		Button positive = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button negative = (Button) dialog.findViewById(R.id.bmessageDialogNo);
		Button neutral = (Button) dialog.findViewById(R.id.snooze);
		neutral.setVisibility(View.VISIBLE);
		title.setText(R.string.permission_notification_title);
		msg.setText(r.getString(R.string.permission_alert_notification));
		positive.setText(r.getString(R.string.allow));
		neutral.setText(r.getString(R.string.later));
		negative.setText(r.getString(R.string.never));
		positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(isRequest){
					ActivityCompat.requestPermissions(Preferences.this,new String[]{android.Manifest.permission.POST_NOTIFICATIONS},NOTIFICATION_PERMISSION_CONSTANT);
				} else {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, REQUEST_PERMISSION_SETTING_1);
					Toast.makeText(getBaseContext(), "Go to Permissions to Grant Notifications", Toast.LENGTH_LONG).show();
				}
			}
		});
		neutral.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		negative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only this button clears the ask flag; dismissing the dialog any other way leaves
				// it true, so the prompt can appear again in a new activity instance.
				saveIsAskNotificationPermission(context, false);
			}
		});
		dialog.show();
	}
}
