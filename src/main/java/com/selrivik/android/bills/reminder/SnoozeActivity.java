/*
 * Runs without a visible UI. It computes the snooze time from a fresh DateSerializer plus the
 * snooze minutes and sets the reminder alarm at that hour and minute. It then cancels the reminder
 * notification through the ID shared with ScheduledActivity and finishes.
 */
package com.selrivik.android.bills.reminder;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.db.DateSerializer;

public class SnoozeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TAG", "SnoozeActivity SnoozeActivity");
        super.onCreate(savedInstanceState);
        DateSerializer dateSerializer = new DateSerializer();
        // For example, 23:58 plus 5 minutes becomes 00:03, and only hour 0 and minute 3 are passed
        // on.
        long milliSecs = dateSerializer.getSerializedDate() + Preferences.getSnoozeMins(getBaseContext()) * 60 * 1000;
        DateSerializer future = new DateSerializer(milliSecs);
        AlarmScheduler.SetAlarm(getBaseContext(), true, future.getHours(), future.getMinutes());
        try{
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ScheduledActivity.NOTIFICATION_ID);
        }catch (Exception e){e.printStackTrace();}
        finish();
    }
}
