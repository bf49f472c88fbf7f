/*
 * Schedules or cancels the daily reminder alarm. SetAlarm either arms a repeating wake-up
 * broadcast to AlarmReceiver at the next occurrence of the given hour and minute, or cancels it.
 * Callers disable first and then enable, so the stored time replaces any earlier one. The activity
 * does this on creation with the saved time and finishes at once without showing anything.
 */
package com.selrivik.android.bills.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.Preferences;

import java.util.Calendar;

public class AlarmScheduler extends AppCompatActivity {
    public static final String AUTOMATIC_SCHEDULE_KEY = "scheduler";

    int AlarmHour;
    int AlarmMin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlarmHour = Preferences.getAlarmHours(this.getBaseContext());
        AlarmMin = Preferences.getAlarmMinutes(this.getBaseContext());
        SetAlarm(this, false, AlarmHour, AlarmMin);
        SetAlarm(this, true, AlarmHour, AlarmMin);

        finish();
    }

    /**
     * With enable true the first fire is the next HH:MM strictly after now: at 09:30:45 an 08:00
     * alarm is already past and goes to tomorrow 08:00, then repeats every INTERVAL_DAY. A 09:30
     * alarm also moves to tomorrow, because both calendars drop their seconds and compare equal.
     */
    public static void SetAlarm(Context context, boolean enable,
                                int AlarmHour, int AlarmMin) {

        Context appContext = context.getApplicationContext();
        if (enable) {
            final Intent intent = new Intent(appContext, AlarmReceiver.class);
            AlarmManager am = (AlarmManager) appContext
                    .getSystemService(Context.ALARM_SERVICE);
            // Request code 0 and an intent aimed only at AlarmReceiver make this PendingIntent
            // match the one built in the disable branch, which is how cancel finds this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);

            final Calendar calendarTarget = Calendar.getInstance();
            Calendar calendarCurrent = Calendar.getInstance();
            calendarTarget.set(Calendar.SECOND, 0);
            calendarTarget.set(Calendar.MILLISECOND, 0);

            calendarCurrent.set(Calendar.SECOND, 0);
            calendarCurrent.set(Calendar.MILLISECOND, 0);

            calendarTarget.set(Calendar.HOUR_OF_DAY, AlarmHour);
            calendarTarget.set(Calendar.MINUTE, AlarmMin);
            // Schedule for tomorrow if today's time has already passed
            if (calendarTarget.getTimeInMillis() <= calendarCurrent
                    .getTimeInMillis()) {
                calendarTarget.add(Calendar.HOUR, 24);
            }
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendarTarget.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                    pendingIntent);
        } else {
            final Intent intent = new Intent(appContext, AlarmReceiver.class);
            AlarmManager am = (AlarmManager) appContext
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // cancel removes the scheduled alarm, and cancelling the PendingIntent itself also
            // invalidates it, so the next getBroadcast builds a fresh one.
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }

    }
}
