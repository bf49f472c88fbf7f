/*
 * Robolectric tests that change Settings entries and then check the effect on Home, its screens,
 * the formatting helpers, the daily alarm and notifications. Most tests open Settings through
 * settings(), which taps drawer row 9 of a new Home and builds Preferences from the intent that
 * tap started; PasswordBackupTest reuses it. List entries are set with choose, which clicks the
 * dialog item whose stored value matches, while open returns the activity an entry starts for
 * entries with their own picker screens. Changes to color and language finish Settings and start
 * it again, and the tests follow this through the next started activity.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.cal.themes.RedCalendar;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.reminder.AlarmReceiver;
import com.selrivik.android.bills.reminder.AlarmScheduler;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void displayPreferencesChangeWhatTheScreensShow() {
        long rent = TestBills.addCategory("Rent");
        ContentValues notes = new ContentValues();
        notes.put(Event.DESCRIPTION, "meter 42");
        TestBills.context().getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI,
                TestBills.addBill("Gas", "12", 20, 2, 1, rent)), notes, null, null);
        TestBills.addBill("Power", "12", 0, Utils.TASK_STATE_PAID, 1, rent);
        Preferences p = settings().get();
        // Format "4" gives the day/month/year form without leading zeros asserted below.
        choose(p, R.string.preference_date_format, "4");
        choose(p, R.string.preference_currency_style, "2");
        // With this toggle, the last assertion shows one decimal kept rather than a fixed two.
        TestBills.clickPreference(p, R.string.preference_decimal_value);
        // A 30-day window lets Gas, 20 days out, head Upcoming's list.
        choose(p, R.string.preference_upcoming_days, "30");
        TestBills.clickPreference(p, R.string.preference_notes);
        // These two switches make the notes and the paid date visible in rows, which firstRow
        // checks.
        TestBills.clickPreference(p, R.string.preference_paid_date);
        choose(p, R.string.preference_sort_by, "3");
        choose(p, R.string.preference_snooze, "30");
        choose(p, R.string.preference_home_screen, "3");
        choose(p, R.string.preference_color, "2");
        // Choosing a color finishes Settings and starts a fresh copy.
        assertTrue(p.isFinishing());
        assertEquals(Preferences.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        Home home = TestBills.start(Home.class, new Intent());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CalendarStyle);
        TypedValue primary = new TypedValue();
        home.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // Color "2" gives the red primary color and the red calendar theme.
        assertEquals(home.getResources().getColor(R.color.red_app_color), primary.data);
        assertTrue(Preferences.getCalendarTheme(home) instanceof RedCalendar);

        // Drawer row 0, Upcoming, shows Gas's notes.
        assertEquals("meter 42", firstRow(home, 0, R.id.notes));
        DateSerializer today = new DateSerializer();
        // The +1 turns getMonth() into the shown month number.
        String date = "/" + (today.getMonth() + 1) + "/" + today.getYear();
        // Drawer row 7, paid bills, shows Power's paid date of today.
        assertEquals(today.getDay() + date, firstRow(home, 7, R.id.paid_date));
        // The paid-bills range starts on the first of this month.
        assertEquals("1" + date, ((TextView) home.findViewById(R.id.start_date)).getText().toString());
        assertTrue(Preferences.getFormattedDateTime(home, today.getSerializedDate()).startsWith(today.getDay() + date + " "));
        // Currency style "2" groups thousands with commas.
        assertEquals("$ 1,234,567.5", Preferences.getFormattedCurrency(home, "1234567.5"));
    }

    @Test
    public void currencyLanguageAndDefaultCategoryComeFromTheirLists() {
        TestBills.addCategory("Rent");
        TestBills.addCategory("Water");
        ActivityController<Preferences> c = settings();
        Preferences p = c.get();
        // Item 1 of the currency list is €. Pausing and resuming refreshes the summary.
        shadowOf((ListView) open(p, R.string.preference_currency).findViewById(R.id.event_list)).performItemClick(1);
        c.pause().resume();
        assertEquals("€", summary(p, R.string.preference_currency));
        assertEquals("€ 12.00", Preferences.getFormattedCurrency(p, "12"));

        for (String symbol : new String[] {"", "BTC"}) {
            ListView list = open(p, R.string.preference_currency).findViewById(R.id.event_list);
            // The list's last item opens a dialog for a custom symbol.
            shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
            Dialog custom = ShadowDialog.getLatestDialog();
            ((EditText) custom.findViewById(R.id.passwordtext)).setText(symbol);
            custom.findViewById(R.id.bmessageDialogYes).performClick();
            // An empty symbol leaves € in place, while BTC replaces it.
            assertEquals(symbol.isEmpty() ? "€ 12.00" : "BTC 12.00", Preferences.getFormattedCurrency(p, "12"));
        }

        shadowOf((ListView) open(p, R.string.preference_lang).findViewById(R.id.event_list)).performItemClick(1);
        c.pause().resume();
        // Picking a language finishes Settings, and the next started intent reopens it in French.
        assertTrue(p.isFinishing());
        p = TestBills.start(Preferences.class, shadowOf(p).getNextStartedActivity());
        assertEquals("Français", summary(p, R.string.preference_lang));
        assertEquals("fr", p.getResources().getConfiguration().locale.getLanguage());

        Activity picker = open(p, R.string.preference_default_category);
        shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(1);
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Water", summary(p, R.string.preference_default_category));
        AddEvent bill = TestBills.start(AddEvent.class, new Intent());
        // A new bill starts with the default category filled in.
        assertEquals("Water", ((EditText) bill.findViewById(R.id.category_name)).getText().toString());
    }

    @Test
    public void reminderTimeArmsTheDailyAlarmAndTheSwitchesSilenceReminders() {
        // One bill is 3 days overdue, which gives the alarm something to remind about.
        TestBills.addBill("Late", "5", -3, 2, 1, TestBills.addCategory("Rent"));
        Preferences p = settings().get();
        TestBills.clickPreference(p, R.string.preference_remind_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        TestBills.idle();
        // Setting the time starts AlarmScheduler.
        assertTrue(TestBills.next(p) instanceof AlarmScheduler);
        AlarmManager alarms = (AlarmManager) p.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // The next scheduled alarm falls at the chosen 7:45 in local time.
        assertEquals("7:45", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));

        // One notification for the overdue bill.
        assertEquals(1, remind(p));
        TestBills.clickPreference(p, R.string.preference_remind_overdue);
        // Turning off overdue reminders silences it.
        assertEquals(0, remind(p));
        TestBills.clickPreference(p, R.string.preference_remind_overdue);
        // With overdue reminders back on, turning off reminders as a whole also gives none.
        TestBills.clickPreference(p, R.string.preference_remind);
        assertEquals(0, remind(p));
    }

    @Test
    public void aboutItemsSendTheirIntents() {
        Preferences p = settings().get();
        TestBills.clickPreference(p, R.string.preference_rate);
        assertEquals("https://play.google.com/store/apps/details?id=" + p.getPackageName(),
                shadowOf(p).getNextStartedActivity().getDataString());
        TestBills.clickPreference(p, R.string.preference_tell_a_friend);
        assertTrue(chosen(p, "text/plain").getStringExtra(Intent.EXTRA_TEXT).contains(p.getPackageName()));
        TestBills.clickPreference(p, R.string.preference_feedback);
        assertEquals(p.getString(R.string.email_addr), chosen(p, "message/rfc822").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The about entry is shown but not clickable.
        assertFalse(p.findPreference(p.getString(R.string.preference_about)).isEnabled());
    }

    @Test
    public void languageChosenInSettingsShowsHomeAndSettingsInIt() {
        TestBills.addCategory("Rent");
        Home home = TestBills.drawer(9);
        Preferences p = (Preferences) TestBills.next(home);
        String[][] shown = {{"À venir", "Paramètres", "Langue"}, {"Sắp đến hạn", "Cài đặt", "Ngôn ngữ"},
                {"Upcoming", "Settings", "Language"}};
        // row % 3 picks list items 1, 2 and then 0: French, Vietnamese, then English.
        for (int row = 1; row <= 3; row++) { // Français, Tiếng Việt, then English
            shadowOf((ListView) open(p, R.string.preference_lang).findViewById(R.id.event_list)).performItemClick(row % 3);
            // Resuming the old Home makes it start a new Home in the chosen language, which next()
            // returns.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home); // back on Home
            home = (Home) TestBills.next(home);
            assertEquals(shown[row - 1][0], home.getSupportActionBar().getTitle().toString());
            // Drawer row 9 and the Settings title use the same translated word.
            assertEquals(shown[row - 1][1], TestBills.drawerRow(home, 9));
            TestBills.tapDrawer(home, 9);
            p = (Preferences) TestBills.next(home);
            assertEquals(shown[row - 1][1], p.getTitle().toString());
            assertEquals(shown[row - 1][2], p.findPreference(p.getString(R.string.preference_lang)).getTitle().toString());
        }
    }

    /** The intent offered through the chooser that Settings started, of the given type. */
    private static Intent chosen(Preferences p, String type) {
        // The chooser carries the real share or mail intent in EXTRA_INTENT.
        Intent intent = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, intent.getType());
        return intent;
    }

    private static String firstRow(Home home, int drawerRow, int view) {
        TestBills.tapDrawer(home, drawerRow);
        ListView list = home.findViewById(R.id.list);
        // The first row is built straight from the adapter, so no layout pass is needed.
        TextView text = list.getAdapter().getView(0, null, list).findViewById(view);
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    private static String summary(Preferences p, int key) {
        return p.findPreference(p.getString(key)).getSummary().toString();
    }

    private static void choose(Preferences p, int key, String value) {
        TestBills.clickPreference(p, key);
        ListPreference pref = (ListPreference) p.findPreference(p.getString(key));
        // findIndexOfValue turns the stored value into the dialog item's position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pref.findIndexOfValue(value));
        TestBills.idle();
        // The preference must now hold the chosen value.
        assertEquals(value, pref.getValue());
    }

    private static Activity open(Preferences p, int key) {
        TestBills.clickPreference(p, key);
        return TestBills.next(p);
    }

    /** Fires the daily alarm and counts the notifications it posts. */
    private static int remind(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so that only those from this alarm are counted.
        nm.cancelAll();
        // The receiver is called directly with an empty intent, as the daily alarm would fire it.
        new AlarmReceiver().onReceive(context, new Intent());
        return shadowOf(nm).getAllNotifications().size();
    }

    // Shared with PasswordBackupTest.

    /** Settings, opened from Home's drawer. */
    static ActivityController<Preferences> settings() {
        ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class,
                shadowOf(TestBills.drawer(9)).getNextStartedActivity()).setup();
        // Runs pending work on the main looper so the screen is settled when the test gets it.
        TestBills.idle();
        return c;
    }
}
