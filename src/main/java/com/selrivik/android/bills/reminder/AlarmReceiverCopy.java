/*
 * Builds and delivers the daily bill reminder when its broadcast arrives. onReceive first calls
 * getMessage, which queries the events provider for undeleted, unpaid bills whose reminder falls
 * today and, if overdue reminders are on, for bills already past due. It returns a multi-line text
 * and stores the two counts in fields that onReceive reads next. Depending on the reminder display
 * preference, the counts become a short notification followed by sound or vibration, or the full
 * text opens ScheduledActivity. After a notification or an empty result, updateAlarmAndData
 * updates autopay events, re-arms the daily alarm through AlarmScheduler and asks the four widget
 * providers to redraw.
 */
package com.selrivik.android.bills.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selrivik.android.bills.CalendarStyle;
import com.selrivik.android.bills.Main;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

public class AlarmReceiverCopy extends BroadcastReceiver {
    public static final String ALARM_ALERT_ACTION = "com.android.alarmclock.ALARM_ALERT";

    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";

    /**
     * Set at the top of onReceive once the reminder-off check passes; getMessage,
     * showNotification, the sound helpers and updateAlarmAndData all read it, so none of them may
     * run before that assignment.
     */
    Context context;
    /**
     * Number of overdue, undeleted, unpaid bills found by the last getMessage call; reset to 0 on
     * every call and left at 0 when overdue reminders are turned off.
     */
    int pendingBillsCount = 0;
    /**
     * Number of bills whose reminder date falls within today, written by getMessage; together with
     * pendingBillsCount it decides whether a notification is built.
     */
    int todaysCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With reminders off nothing is shown, but autopay events are still updated and the alarm
        // is cancelled and re-armed at the stored time so the daily schedule keeps running;
        // widgets are not refreshed on this path.
        if (!Preferences.getIsReminderOn(context)) {
            Utils.updateAutoPayEvents(context);
            int hours = Preferences.getAlarmHours(context);
            int minutes = Preferences.getAlarmMinutes(context);
            AlarmScheduler.SetAlarm(context, false, hours, minutes);
            AlarmScheduler.SetAlarm(context, true, hours, minutes);
            return;
        }
        this.context = context;
        // getMessage must run before the count checks below, since it is the call that fills
        // todaysCount and pendingBillsCount.
        String message = getMessage();
        // An empty result means no bill today and none overdue; the schedule and widgets are still
        // refreshed before returning.
        if (message == null || message.trim().length() <= 0) {
            updateAlarmAndData();
            return;
        }
        int reminderDisplay = Preferences.getReminderDisplay(context);
        // Display values 2 and 3 both lead to the same compact notification; any other value skips
        // straight to the full-screen activity at the end.
        if (reminderDisplay != 2) {
            if (reminderDisplay == 3 && (todaysCount > 0 || pendingBillsCount > 0)) {
                // The title joins the parts with ", " only when a today part already exists:
                // todaysCount 2 and pendingBillsCount 1 give "2 " plus the bills string, then ", 1
                // " plus the overdue_bill string.
                String title = "";
                if (todaysCount == 1) {
                    title = "1 ".concat(context.getString(R.string.bill));
                } else if (todaysCount > 1) {
                    title = todaysCount + " " + context.getString(R.string.bills);
                }
                if (pendingBillsCount == 1) {
                    if (title.length() > 0) {
                        title += ", ";
                    }
                    title += "1 " + context.getString(R.string.overdue_bill);
                } else if (pendingBillsCount > 1) {
                    if (title.length() > 0) {
                        title += ", ";
                    }
                    title += pendingBillsCount + " " + context.getString(R.string.overdue_bills);
                }
                // If posting throws, the trace is printed and control falls through to the
                // full-screen activity instead of returning.
                try {
                    showNotification(context.getString(R.string.app_name), title);
                    updateAlarmAndData();
                    return;
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        } else if (todaysCount > 0 || pendingBillsCount > 0) {
            // Same title rules as the display-3 branch above, for display value 2.
            String title = "";
            if (todaysCount == 1) {
                title = "1 " + context.getString(R.string.bill);
            } else if (todaysCount > 1) {
                title = todaysCount + " " + context.getString(R.string.bills);
            }
            if (pendingBillsCount == 1) {
                if (title.length() > 0) {
                    title += ", ";
                }
                title += "1 " + context.getString(R.string.overdue_bill);
            } else if (pendingBillsCount > 1) {
                if (title.length() > 0) {
                    title += ", ";
                }
                title += pendingBillsCount + " " + context.getString(R.string.overdue_bills);
            }
            try {
                showNotification(context.getString(R.string.app_name), title);
                updateAlarmAndData();
                return;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Fall back to the full-screen reminder when no notification was shown
        Intent intent1 = new Intent(context, ScheduledActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // FLAG_ACTIVITY_NEW_TASK is required here because a receiver's context is not an activity;
        // CLEAR_TASK makes the reminder start a fresh task.
        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // ScheduledActivity receives the full multi-line text from getMessage under this extra,
        // not the short count title used for notifications.
        intent1.putExtra("alert_message", message);
        context.startActivity(intent1);
    }

    /**
     * Posts one notification under the fixed ScheduledActivity.NOTIFICATION_ID, so a later
     * reminder replaces an earlier one rather than stacking. Tapping it opens Main and its snooze
     * action opens SnoozeActivity. Afterwards the sound profile picks the alert: 1 plays sound and
     * vibrates, 2 plays sound only, 3 only vibrates, and any other value stays silent.
     */
    @SuppressWarnings("deprecation")
    private void showNotification(String title, String message) {
        Intent intent = new Intent(context, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The current time cast to int serves as the request code, so each call yields its own
        // PendingIntent; FLAG_IMMUTABLE stops the receiving side from altering the wrapped intent.
        final PendingIntent pIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent snoozeIntent = new Intent(context,
                SnoozeActivity.class);
        final PendingIntent snoozeIntent1 = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder notification;
            // From Android O a notification must belong to a channel, so "Channel One" is created
            // with high importance, blue light and vibration before the builder is bound to it;
            // creating it again with the same id keeps any settings the user has changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel_ongoing = new NotificationChannel(
                        "Channel One", "Notification Channel One", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel_ongoing.enableLights(true);
                notificationChannel_ongoing.setLightColor(Color.BLUE);
                notificationChannel_ongoing.enableVibration(true);
                // Values alternate wait and vibrate durations in milliseconds, starting with a 100
                // ms wait.
                notificationChannel_ongoing.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel_ongoing);
                notification = new Notification.Builder(context, "Channel One");
            } else {
                notification = new Notification.Builder(context);
            }
            notification.setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(
                            new Notification.BigTextStyle()
                                    .bigText(message)).setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.addAction(R.drawable.ic_action_alarms,
                        context.getString(R.string.snooze), snoozeIntent1);
            }
            final Notification noti = notification.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Visibility and the large icon are written onto the built Notification object,
                // which has to happen before notify posts it.
                noti.visibility = Notification.VISIBILITY_PRIVATE;
                noti.largeIcon = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.icon);
            }
            notificationManager.notify(ScheduledActivity.NOTIFICATION_ID, noti);
        } else {
            Log.i("Tag", "ShowNotification: TESTTTT");
            // Below Jelly Bean the compat builder is used; its wearable and car extenders,
            // priority, lights and snooze action apply only from Ice Cream Sandwich on.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(
                    context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                        .setHintHideIcon(true).setBackground(
                                BitmapFactory.decodeResource(
                                        context.getResources(),
                                        R.drawable.title_gradient_bg));
                NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender();
                notification.extend(wearableExtender);
                notification.extend(carExtender);
                notification.setSmallIcon(R.drawable.icon);
                notification.setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.icon));
                notification.setPriority(NotificationCompat.PRIORITY_MAX);
                notification.addAction(R.drawable.ic_action_alarms,
                        context.getString(R.string.snooze), snoozeIntent1);
                notification.setLights(Color.BLUE, 100, 300);
            }
            notification.setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(title))
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(message)).setAutoCancel(true);
            notificationManager.notify(ScheduledActivity.NOTIFICATION_ID, notification.build());
        }
        int sound = Preferences.getReminderSoundProfile(context);
        if (sound == 1) {
            playSoundAndVibrate();
        } else if (sound == 2) {
            playOnlySound();
        } else if (sound == 3) {
            OnlyVibrate();
        }
    }

    /**
     * Refreshes everything that depends on the bill data: autopay events first, then the daily
     * alarm is cancelled and re-armed at the stored hour and minute, and finally every widget is
     * told to redraw.
     */
    void updateAlarmAndData() {
        Utils.updateAutoPayEvents(context);
        int hours = Preferences.getAlarmHours(context);
        int minutes = Preferences.getAlarmMinutes(context);
        AlarmScheduler.SetAlarm(context, false, hours, minutes);
        AlarmScheduler.SetAlarm(context, true, hours, minutes);
        updateWidget(context);
    }

    /**
     * Returns the reminder text and, as a side effect, sets todaysCount and pendingBillsCount for
     * onReceive. Today's bills come first as one line each, then a line with the overdue count; an
     * empty string means nothing to remind.
     */
    String getMessage() {
        String selection = "";
        String msg = "";
        boolean isOverDueRemind = Preferences.getIsOverdueRemind(context);
        DateSerializer dtSerializer = new DateSerializer();
        // Today's window runs from 00:00 to 23:59 of the current date, built from the fields of a
        // DateSerializer created for now.
        DateSerializer dtSerializerFromDate = new DateSerializer(
                dtSerializer.getYear(), dtSerializer.getMonth(),
                dtSerializer.getDay(), 0, 0);
        DateSerializer dtSerializerToDate = new DateSerializer(
                dtSerializer.getYear(), dtSerializer.getMonth(),
                dtSerializer.getDay(), 23, 59);
        // Today's rows are those not deleted (a null flag counts as not deleted), with a reminder
        // date inside the window, REMIND_BEFORE not 1 and STATUS not 1; the serialized dates are
        // concatenated into the SQL rather than bound as arguments.
        selection = " ( "
                + Event.IS_DELETED
                + " IS NULL  OR "
                + Event.IS_DELETED
                + " != "
                + Utils.IS_DELETED
                + " )  AND "
                + Event.REMINDER_DATE
                + " >= "
                + dtSerializerFromDate.getSerializedDate()
                + " AND "
                + Event.REMINDER_DATE
                + " <= "
                + dtSerializerToDate.getSerializedDate()
                + " AND " + Event.REMIND_BEFORE + " != 1 AND " + Event.STATUS
                + " != 1";
        pendingBillsCount = 0;
        if (isOverDueRemind) {
            // Overdue bills are matched on EVENT_DATE strictly before midnight today, not on the
            // reminder date, with the same deleted, REMIND_BEFORE and STATUS filters; only the row
            // count is used.
            String pendingBillsSelection = " ( "
                    + Event.IS_DELETED
                    + " IS NULL  OR "
                    + Event.IS_DELETED
                    + " != "
                    + Utils.IS_DELETED
                    + " ) "
                    + " AND "
                    + Event.EVENT_DATE
                    + " < "
                    + dtSerializerFromDate.getSerializedDate()
                    + " AND " + Event.REMIND_BEFORE + " != 1 AND "
                    + Event.STATUS + " != 1";
            Cursor pendingBills = context.getContentResolver().query(
                    Event.CONTENT_URI, CalendarStyle.PROJECTION,
                    pendingBillsSelection, null, Event.DEFAULT_SORT_ORDER);
            if (pendingBills.getCount() > 0) {
                pendingBillsCount = pendingBills.getCount();
            }
            try {
                pendingBills.close();
            } catch (Exception e) {
            }
        }
        Cursor cursor = context.getContentResolver().query(Event.CONTENT_URI,
                CalendarStyle.PROJECTION, selection, null,
                Event.DEFAULT_SORT_ORDER);
        todaysCount = cursor.getCount();
        // With no rows today and nothing overdue the method returns empty; when overdue bills
        // exist it goes on so the overdue line is still appended.
        if (cursor.getCount() <= 0) {
            if (pendingBillsCount == 0) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
                return "";
            }
        } else {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String title = cursor.getString(cursor
                        .getColumnIndex(Event.TITLE));
                double amount = cursor.getDouble(cursor
                        .getColumnIndex(Event.AMOUNT));
                // Partially paid bills show the remaining balance, floored at zero: an amount of
                // 100 with 40 paid shows 60, and with 130 paid shows 0.
                if (cursor.getInt(cursor.getColumnIndex(Event.HAS_PARTIAL_PAYMENT)) == Utils.HAS_PARTIAL_PAYMENTS_YES) {
                    amount -= cursor.getDouble(cursor.getColumnIndex(Event.PAID_AMOUNT));
                    if (amount < 0)
                        amount = 0;
                }
                // String concatenation turns the double into text such as "60.0" before
                // Preferences formats it as currency.
                String formatedCurrency = Preferences.getFormattedCurrency(
                        context, amount + "");
                // TYPE_RECEIVABLE is shown as income with "->". Every other type is shown as
                // expense with "<-".
                if (cursor.getInt(cursor.getColumnIndex(Event.TYPE)) == Utils.TYPE_RECEIVABLE) {
                    msg += context.getString(R.string.income) + " "
                            + formatedCurrency + " -> " + title + ".\n";
                } else {
                    msg += context.getString(R.string.expense) + " "
                            + formatedCurrency + " <- " + title + ".\n";
                }
                // The loop starts at the first row and advances once per pass, running exactly
                // getCount times.
                cursor.moveToNext();
            }
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }

        // The overdue count follows a blank-line gap when today's lines exist: one expense titled
        // Rent plus 2 overdue bills gives the Rent line, then " \n\n", then "2 " and the
        // overdue_bills string.
        if (pendingBillsCount > 0) {
            if (msg.length() > 0)
                msg += " \n\n";
            if (pendingBillsCount == 1) {
                msg += pendingBillsCount + " "
                        + context.getString(R.string.overdue_bill);
            } else {
                msg += pendingBillsCount + " "
                        + context.getString(R.string.overdue_bills);
            }

        }
        return msg;
    }

    /**
     * Plays the chosen reminder sound once on the alarm stream, falling back to the default alarm
     * tone and then the default notification tone, and then vibrates for 300 ms.
     */
    void playSoundAndVibrate() {
        Uri alert = Preferences.getReminderSound(context);
        if (alert == null) {
            alert = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                alert = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // Sound plays only when the alarm stream volume is above zero. The player releases
            // itself in the completion callback, or at once when nothing plays.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(false);
                mp.prepare();
                mp.start();
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.stop();
                    }
                });
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            else mp.release();

            // The vibration runs whether or not sound played, but any exception earlier in the try
            // block, such as an unusable data source, skips it as well.
            Vibrator v = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        } catch (Exception exc) {
            mp.release();
        }

    }

    /**
     * Same sound path as playSoundAndVibrate without the vibration; any failure releases the
     * player and is otherwise ignored.
     */
    void playOnlySound() {
        Uri alert = Preferences.getReminderSound(context);
        if (alert == null) {
            alert = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                alert = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(false);
                mp.prepare();
                mp.start();
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.stop();
                    }
                });
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            else mp.release();
        } catch (Exception exc) {
            mp.release();
        }

    }

    /**
     * A single 300 ms vibration; an error from the vibrator service is swallowed so the reminder
     * flow continues.
     */
    void OnlyVibrate() {
        try {
            Vibrator v = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        } catch (Exception exc) {

        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each of the four widget providers in turn, each carrying
     * the ids of that provider's own placed widgets; the explicit component means only that
     * provider receives it.
     */
    void updateWidget(Context context) {

        Intent WIDGETintent = new Intent(context, WidgetProvider.class);
        WIDGETintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(
                        new ComponentName(context, WidgetProvider.class));
        WIDGETintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(WIDGETintent);
        Intent WIDGETPAYABLEintent = new Intent(context,
                WidgetProviderPayable.class);
        WIDGETPAYABLEintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetPayableIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(
                        new ComponentName(context,
                                WidgetProviderPayable.class));
        WIDGETPAYABLEintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                widgetPayableIds);
        context.sendBroadcast(WIDGETPAYABLEintent);
        Intent WIDGETRECEIVABLEintent = new Intent(context,
                WidgetProviderReceivable.class);
        WIDGETRECEIVABLEintent
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetReceivableIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(
                        new ComponentName(context,
                                WidgetProviderReceivable.class));
        WIDGETRECEIVABLEintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                widgetReceivableIds);
        context.sendBroadcast(WIDGETRECEIVABLEintent);
        Intent WIDGETCALENDARintent = new Intent(context,
                WidgetProviderCalendar.class);
        WIDGETCALENDARintent
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetCalendarIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(
                        new ComponentName(context,
                                WidgetProviderCalendar.class));
        WIDGETCALENDARintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                widgetCalendarIds);
        context.sendBroadcast(WIDGETCALENDARintent);

    }

}
