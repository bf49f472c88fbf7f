/*
 * Reads the saved alarm hour and minute and re-arms both the event alarm (false) and the reminder
 * alarm (true) at that time.
 */
package com.selrivik.android.bills.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrivik.android.bills.Preferences;

public class StartAlarmOnBoot extends BroadcastReceiver{
 	@Override
 	public void onReceive(Context context, Intent intent) {
 		
 		int h = Preferences.getAlarmHours(context);
		int m = Preferences.getAlarmMinutes(context);
	    AlarmScheduler.SetAlarm( context, false, h, m ); //event
	    AlarmScheduler.SetAlarm( context, true,  h, m ); //reminder
 	}
}
