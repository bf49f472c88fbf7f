/*
 * Checks the daily reminder alarm from arming to firing. Main, the reminder-time preference and
 * the boot broadcast each leave one repeating alarm aimed at AlarmReceiver. Firing it posts a
 * notification that counts today's and overdue bills, or, with reminders off, only auto-pays and
 * re-arms. The helpers read the shadow AlarmManager and NotificationManager: onlyAlarm requires
 * exactly one alarm, dailyAlarmAt checks its clock time and that it falls within the next day,
 * fire sends its PendingIntent and returns the first posted notification, and tap reports the
 * activity a PendingIntent starts.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.reminder.AlarmReceiver;
import com.selrivik.android.bills.reminder.AlarmScheduler;
import com.selrivik.android.bills.reminder.ScheduledActivity;
import com.selrivik.android.bills.reminder.SnoozeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The daily alarm, its notification, snooze, boot, auto-pay and reminders off. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = TestBills.context();
    /**
     * Holds the default zone from before the test; tearDown puts it back, because
     * TimeZone.setDefault affects the whole JVM and would otherwise leak into later tests.
     */
    private TimeZone zone;
    /**
     * Category id that every bill added by these tests belongs to.
     */
    private long cat;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight-saving shift of the daily alarm
        cat = TestBills.addCategory("Home");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void mainArmsDailyAlarmWhoseBroadcastNotifiesTodaysAndOverdueBills() throws Exception {
        // Expected counts: Rent and Salary are today's 2 bills, Rent still counting after a part
        // payment of 40. Water, added with -2, is the 1 overdue bill. Phone is paid and is left
        // out.
        long rent = TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.payPartly(rent, "40");
        TestBills.addBill("Salary", "50", 0, Utils.TASK_STATE_UNPAID, 2, cat);
        TestBills.addBill("Water", "30", -2, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.addBill("Phone", "20", 0, Utils.TASK_STATE_PAID, 1, cat);

        // Starting Main is enough to arm the alarm; this test saves no reminder time of its own.
        TestBills.start(Main.class, new Intent(Intent.ACTION_MAIN));
        ScheduledAlarm alarm = dailyAlarmAt(21, 38);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is RTC_WAKEUP and repeats every INTERVAL_DAY, so one alarm covers every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        Notification n = fire(alarm);
        assertEquals("Channel One", n.getChannelId());
        assertEquals(context.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 " + context.getString(R.string.bills) + ", 1 " + context.getString(R.string.overdue_bill),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping the notification body opens Main.
        assertEquals(Main.class.getName(), tap(n.contentIntent).getComponent().getClassName());
        dailyAlarmAt(21, 38); // re-armed for the next day
    }

    @Test
    public void snoozeActionReArmsAlarmSnoozeMinutesLaterAndClearsNotification() throws Exception {
        TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_UNPAID, 1, cat);
        TestBills.addBill("Water", "30", -1, Utils.TASK_STATE_UNPAID, 1, cat);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preference_snooze), "10").commit();
        // Arms the alarm through the scheduler directly instead of starting Main, at the same
        // 21:38.
        AlarmScheduler.SetAlarm(context, true, 21, 38);
        Notification n = fire(dailyAlarmAt(21, 38));

        // Snooze is the first action on the notification.
        assertEquals(context.getString(R.string.snooze), n.actions[0].title.toString());
        // The time is taken before the tap, so the bounds below bracket the moment the trigger was
        // computed.
        long before = System.currentTimeMillis();
        TestBills.start(SnoozeActivity.class, tap(n.actions[0].actionIntent));
        long trigger = onlyAlarm().getTriggerAtMs();
        // With a snooze of "10" minutes and before taken as 0, the trigger must lie in (540000,
        // 600000] ms.
        assertTrue(trigger > before + 9 * 60000 && trigger <= before + 10 * 60000);
        // Snoozing also removes the posted reminder.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void reminderTimePreferenceReArmsAlarmAtPickedTime() {
        Preferences prefs = TestBills.start(Preferences.class, new Intent());
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The remind-time entry is found by identity in the list adapter, so the click lands
            // on it wherever it sits.
            if (adapter.getItem(i) == prefs.findPreference(context.getString(R.string.preference_remind_time))) {
                shadowOf(list).performItemClick(i);
            }
        }
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets the picker's listener save the time and start the scheduler before the checks
        // run.
        TestBills.idle();

        assertTrue(TestBills.next(prefs).isFinishing()); // AlarmScheduler arms and closes
        // 7:05 is stored with 7 as the hour, and the alarm below uses 7:05.
        assertEquals(7, Preferences.getAlarmHours(context));
        dailyAlarmAt(7, 5);
    }

    @Test
    public void bootArmsAlarmAndWithRemindersOffItOnlyAutoPaysAndReArms() throws Exception {
        // Loan, added with -1 and marked auto-pay, is the bill that firing the alarm should
        // settle.
        long loan = TestBills.addBill("Loan", "80", -1, Utils.TASK_STATE_UNPAID, 1, cat);
        setAutoPay(loan);
        TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_UNPAID, 1, cat);
        // A saved time of 8:30 replaces the time Main used above, and reminders are switched off
        // in the shared preferences.
        Preferences.saveAlarmHours(context, 8);
        Preferences.saveAlarmMinutes(context, 30);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_remind), false).commit();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestBills.idle();
        ScheduledAlarm alarm = dailyAlarmAt(8, 30);
        // The boot only arms the alarm; the loan stays unpaid until the alarm fires.
        assertEquals("" + Utils.TASK_STATE_UNPAID, TestBills.billValue(loan, Event.STATUS));

        // With reminders off, firing posts nothing, yet the loan becomes paid and its paid date is
        // set equal to its due date.
        assertNull(fire(alarm));
        assertEquals("" + Utils.TASK_STATE_PAID, TestBills.billValue(loan, Event.STATUS));
        assertEquals(TestBills.billValue(loan, Event.EVENT_DATE), TestBills.billValue(loan, Event.PAID_DATE));
        dailyAlarmAt(8, 30);

        Intent alert = new Intent(context, ScheduledActivity.class).putExtra("alert_message", "1 Bill");
        // ScheduledActivity finishes as soon as it starts, even when its intent carries an alert
        // message.
        assertTrue(TestBills.start(ScheduledActivity.class, alert).isFinishing());
    }

    /**
     * Marks one bill for auto-pay through its row URI, leaving its other columns unchanged.
     */
    private void setAutoPay(long billId) {
        ContentValues bill = new ContentValues();
        bill.put(Event.IS_AUTO_PAY, Utils.AUTO_PAY_YES);
        context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, billId), bill, null, null);
    }

    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        // Exactly one alarm is required, so an arming that added a second alarm instead of
        // replacing the first fails here.
        assertEquals(1, alarms.size());
        // The receiver is read from the saved intent behind the alarm's PendingIntent.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        return alarms.get(0);
    }

    /** The one alarm: the next hour:minute within a day from now. */
    private ScheduledAlarm dailyAlarmAt(int hour, int minute) {
        ScheduledAlarm alarm = onlyAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Compared in the default zone, which is UTC here, as "h:m" without padding, for example
        // "7:5" for 7:05.
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // A trigger up to a minute in the past is accepted, as when the armed minute is the
        // current one; the upper bound rejects an alarm set a day or more ahead.
        assertTrue(alarm.getTriggerAtMs() > now - 60000 && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        return alarm;
    }

    /** Fires the alarm as AlarmManager would; returns the reminder notification, or null. */
    private Notification fire(ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        alarm.operation.send();
        // Idle lets the receiver run, along with anything it posts, before the notification list
        // is read.
        TestBills.idle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** The screen a tap on the notification (or its action) starts. */
    private Intent tap(PendingIntent pending) throws PendingIntent.CanceledException {
        pending.send();
        // Sending only records the start; the activity itself is not created here.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
