/*
 * Handles the daily bill-reminder broadcast. When reminders are on, it queries the event provider
 * for bills whose reminder falls today and, optionally, for overdue unpaid bills. It shows the
 * result either as a full-screen ScheduledActivity or as a notification with a snooze action and
 * an optional sound or vibration. getMessage must run first, because it fills the two counters
 * that onReceive uses to pick the display and build the short notification text. The reminder-off,
 * empty-message and successful-notification paths reschedule the alarm from the stored hour and
 * minute. The last two also push update broadcasts to the four home-screen widget providers.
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

/**
 * Holds per-broadcast state. The context field is assigned near the start of onReceive and every
 * helper reads it, so no helper may run before that assignment.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
    public static final String ALARM_ALERT_ACTION = "com.android.alarmclock.ALARM_ALERT";
    Context context;
    /**
     * Both counters are reset and filled by getMessage. pendingBillsCount counts overdue bills and
     * stays 0 when overdue reminders are off. todaysCount counts the bills whose reminder falls
     * within today.
     */
    int pendingBillsCount = 0;
    int todaysCount = 0;
    public void onReceive (Context context, Intent intent)
    {
        // With reminders switched off nothing is shown, but the alarm is still rescheduled so the
        // receiver fires again. These steps are written inline because updateAlarmAndData reads
        // the context field, which is only assigned below. Widgets are not refreshed on this path.
        if (!Preferences.getIsReminderOn(context))
        {
            Utils.updateAutoPayEvents(context);
            int hour = Preferences.getAlarmHours(context);
            int minute = Preferences.getAlarmMinutes(context);
            AlarmScheduler.SetAlarm(context, false, hour, minute);
            AlarmScheduler.SetAlarm(context, true, hour, minute);
            return;
        }
        this.context = context;
        // Besides building the text, getMessage sets todaysCount and pendingBillsCount. An empty
        // result means nothing is due today and nothing overdue was counted, so only the refresh
        // and reschedule run.
        String message = getMessage();
        if (message == null || message.trim().length() <= 0)
        {
            updateAlarmAndData();
            return;
        }
        int reminderDisplay = Preferences.getReminderDisplay(context);
        // && binds tighter than ||, so this reads as (display is neither 2 nor 3) or (both counts
        // are zero). A non-empty message always implies at least one count above zero. So in
        // practice only display modes 2 and 3 reach the notification branch, and every other value
        // opens ScheduledActivity with the full message.
        if ((reminderDisplay != 2 && reminderDisplay != 3 || this.todaysCount <= 0 && this.pendingBillsCount <= 0))
        {
            Intent intent2 = new Intent(context, ScheduledActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent2.putExtra("alert_message", message);
            context.startActivity(intent2);
            return;
        }
        // Builds the short notification text from the counters, using the singular strings for a
        // count of one. For example, 2 due today and 1 overdue gives "2 " + bills + ", " + "1 " +
        // overdue_bill. With nothing due today, the text starts directly with the overdue part and
        // has no leading comma.
        String text = "";
        if (this.todaysCount == 1)
        {
            text = "1 " + context.getString(R.string.bill);
        } else if (this.todaysCount > 1)
        {
            text = this.todaysCount + " " + context.getString(R.string.bills);
        }
        if (this.pendingBillsCount == 1)
        {
            if (text.length() > 0)
            {
                text += ", ";
            }
            text += "1 " + context.getString(R.string.overdue_bill);
        } else if (this.pendingBillsCount > 1)
        {
            if (text.length() > 0)
            {
                text += ", ";
            }
            text += this.pendingBillsCount + " " + context.getString(R.string.overdue_bills);
        }
        // An exception from posting the notification, or from the rescheduling that follows it,
        // drops into the catch block. The catch block then shows the same message in
        // ScheduledActivity instead.
        try
        {
            showNotification(context.getString(R.string.app_name), text);
            updateAlarmAndData();
            return;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Intent intent2 = new Intent(context, ScheduledActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent2.putExtra("alert_message", message);
            context.startActivity(intent2);
        }
    }

    /**
     * Posts the reminder under the fixed ScheduledActivity.NOTIFICATION_ID, so a newer reminder
     * replaces an older one still on screen. It then applies the sound profile chosen in
     * preferences. Tapping the body opens Main, and the action button opens SnoozeActivity.
     */
    private void showNotification(String title, String message)
    {
        Intent notificationIntent = new Intent(context, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the current time truncated from long to int, so it may be negative.
        // The Main and SnoozeActivity intents name different components, so they get separate
        // PendingIntents even when both calls read the same millisecond.
        PendingIntent intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent notificationIntent2 = new Intent(context, SnoozeActivity.class);
        PendingIntent intent2 = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // From Jelly Bean on, the framework Notification.Builder is used. The NotificationCompat
        // branch below only runs on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "Channel One";
                // From Android O a notification must name a channel. Creating a channel whose ID
                // already exists does not reset its importance or vibration, so calling this on
                // every alarm keeps any settings the user changed.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notification Channel One", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{
                        100, 200, 300, 400, 500, 400, 300, 200, 400
                });
                mNM.createNotificationChannel(notificationChannel);
                builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            }else{
                builder = new Notification.Builder(context);
            }
                builder.setSmallIcon(R.drawable.icon);
                builder.setAutoCancel(true);
                builder.setContentIntent(intent);
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setStyle(new Notification.BigTextStyle().bigText(message));
                builder.setAutoCancel(true);
                builder.addAction(R.drawable.ic_action_alarms, context.getString(R.string.snooze), intent2);

                Notification build = builder.build();
                // visibility and largeIcon are public fields on the built Notification and are
                // read when it is posted. VISIBILITY_PRIVATE hides the bill text on a secure lock
                // screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    build.visibility = Notification.VISIBILITY_PRIVATE;
                    build.largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                }
                mNM.notify(ScheduledActivity.NOTIFICATION_ID, build);

        }

        else {
            Log.i("Tag", "ShowNotification: TESTTTT");
            mBuilder = new NotificationCompat.Builder(context);
            // Inside the pre-Jelly-Bean branch, only API levels 14 and 15 pass this check. Older
            // releases get a notification without the snooze action, large icon, lights or
            // extenders.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                        .setHintHideIcon(true)
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.title_gradient_bg));

                NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender();


                mBuilder.extend(wearableExtender);
                mBuilder.extend(carExtender);

                mBuilder.setSmallIcon(R.drawable.icon);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                mBuilder.addAction(R.drawable.ic_action_alarms, context.getString(R.string.snooze), intent2);
                mBuilder.setLights(Color.BLUE, 100, 300);
            }

            // setStyle keeps only the last style given, so the expanded view shows the message
            // text.
            mBuilder.setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true);

            Notification notification = mBuilder.build();
            mNM.notify(ScheduledActivity.NOTIFICATION_ID, notification);
        }
            // Profile 1 plays sound and vibrates, 2 plays sound only and 3 vibrates only. Any
            // other value adds no sound or vibration here.
            int reminder_profile = Preferences.getReminderSoundProfile(context);
            if (reminder_profile == 1) {
                playSoundAndVibrate();
            } else if (reminder_profile == 2) {
                playOnlySound();
            } else if (reminder_profile == 3) {
                OnlyVibrate();
            }
        }
    /**
     * Shared tail of the empty-message and notification paths. The auto-pay refresh runs before
     * the widget broadcast, so widgets redraw after it. The alarm is then set from the stored time
     * by calling SetAlarm once with false and once with true.
     */
    void updateAlarmAndData()
    {
        //Force a refresh for the auto-paid status
        Utils.updateAutoPayEvents(context);

        int hour = Preferences.getAlarmHours(context);
        int minute = Preferences.getAlarmMinutes(context);
        AlarmScheduler.SetAlarm(context, false, hour, minute);
        AlarmScheduler.SetAlarm(context, true, hour, minute);

        updateWidget(context);
    }


    /**
     * Builds the full reminder text and sets todaysCount and pendingBillsCount along the way. It
     * returns an empty string only when no bill is due today and no overdue bill was counted.
     */
    String getMessage()
    {
        boolean showOverdues = Preferences.getIsOverdueRemind(context);
        String message = "";


        DateSerializer dateSerializer = new DateSerializer();

        // The window runs from 00:00 to 23:59 of the current date. The serialized bounds are
        // inserted unquoted into the SQL with inclusive comparisons, so a reminder stamped exactly
        // 23:59 still counts as today.
        DateSerializer dateSerializerGreaterThan = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 0, 0);
        DateSerializer dateSerializerLessThan = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 23, 59);

        // Today's rows must not be flagged deleted (a NULL flag counts as not deleted). Their
        // reminder time must fall inside the window, and both REMIND_BEFORE and STATUS must differ
        // from 1.
        String condition = " ( " + Event.IS_DELETED + " IS NULL " + " OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) "
        + " AND " + Event.REMINDER_DATE + " >= " + dateSerializerGreaterThan.getSerializedDate()
                + " AND " + Event.REMINDER_DATE + " <= " + dateSerializerLessThan.getSerializedDate() + " AND "
                + Event.REMIND_BEFORE + " != " + 1 + " AND "
                + Event.STATUS + " != " + 1;

        pendingBillsCount = 0;

        if (showOverdues)
        {
            // Overdue rows use EVENT_DATE before the start of today instead of REMINDER_DATE, with
            // the same deleted, REMIND_BEFORE and STATUS filters. Any matching bill from an
            // earlier day is counted whatever its reminder date is.
            String overdueBillsCondition = " ( " + Event.IS_DELETED + " IS NULL " + " OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) "
                    + " AND " + Event.EVENT_DATE + " < " + dateSerializerGreaterThan.getSerializedDate() + " AND " + Event.REMIND_BEFORE + " != " + 1 + " AND "
                    + Event.STATUS + " != " + 1;
            Cursor cursor = context.getContentResolver().query(Event.CONTENT_URI, CalendarStyle.PROJECTION,
                    overdueBillsCondition, null, Event.DEFAULT_SORT_ORDER);

            // Only the row count is used; the overdue rows themselves are never read.
            if (cursor.getCount() > 0)
                pendingBillsCount = cursor.getCount();
            try
            {
                cursor.close();
            } catch (Exception ex)
            {
            }
        }
        Cursor cursor = context.getContentResolver().query(Event.CONTENT_URI, CalendarStyle.PROJECTION,
                condition, null, Event.DEFAULT_SORT_ORDER);

        todaysCount = cursor.getCount();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String title = cursor.getString(cursor.getColumnIndex(Event.TITLE));
                double amount = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));

                // Partially paid bills show only the remaining balance, clamped at zero. An amount
                // of 100 with 40 paid shows 60.0, and 100 with 120 paid shows 0.0.
                int hasPartialPayment = cursor.getInt(cursor.getColumnIndex(Event.HAS_PARTIAL_PAYMENT));
                if (hasPartialPayment == Utils.HAS_PARTIAL_PAYMENTS_YES) {
                    double paidAmount = cursor.getDouble(cursor.getColumnIndex(Event.PAID_AMOUNT));
                    amount -= paidAmount;

                    if (amount < 0.0)
                        amount = 0.0;
                }

                // The double becomes text by string concatenation, so 60 turns into "60.0" before
                // Preferences formats it as currency.
                String amountString = Preferences.getFormattedCurrency(context, "" + amount);

                // TYPE_RECEIVABLE rows are listed as income with "->". Every other type is listed
                // as an expense with "<-".
                if (cursor.getInt(cursor.getColumnIndex(Event.TYPE)) == Utils.TYPE_RECEIVABLE) {
                    message += context.getString(R.string.income) + " " + amountString + " -> " + title + ".\n";
                } else {
                    message += context.getString(R.string.expense) + " " + amountString + " <- " + title + ".\n";
                }

                cursor.moveToNext();
            }
        } else {
            // With no rows today and no overdue count, the cursor is closed. The empty result
            // tells onReceive to skip both display paths.
            if (pendingBillsCount == 0) {
                //No events and no pendings, exit
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
                return "";
            }
        }

        try
        {
            cursor.close();
        } catch (Exception ex)
        {
        }

        // The overdue summary follows today's lines, with a blank line between only when there are
        // any. For example, two bills today and three overdue gives two lines, a blank line, then
        // "3 " and the overdue_bills string.
        if (pendingBillsCount > 0)
        {
            if (message.length() > 0)
                message += " \n\n";

            if (pendingBillsCount == 1)
                message += pendingBillsCount + " " +
                        context.getString(R.string.overdue_bill);
            else
                message += pendingBillsCount + " " + context.getString(R.string.overdue_bills);
        }

        return message;
    }

    /**
     * Plays the reminder sound once on the alarm stream, then vibrates for 300 ms. When the alarm
     * volume is zero, the sound is skipped and the player released at once, but the vibration
     * still runs. If setting the source or preparing throws, the catch releases the player and the
     * vibration is skipped as well.
     */
    void playSoundAndVibrate()
    {
        Uri notificationSound = Preferences.getReminderSound(context);

        //fall back to the default alarm or notification sound if the user didn't pick one
        if (notificationSound == null)
        {
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (notificationSound == null) notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        try
        {
            mediaPlayer.setDataSource(context, notificationSound);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();

                // The listeners are attached after start(). The completion listener is what
                // releases the player once the sound ends, since only these listeners keep a
                // reference to it.
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mPlayer) {

                        mediaPlayer.stop();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        mediaPlayer.release();
                    }
                });
            }
            else mediaPlayer.release();
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        } catch (Exception ex){ mediaPlayer.release(); }
    }

    /**
     * Same playback as playSoundAndVibrate, without the vibration. A silent alarm stream means no
     * sound at all, and any failure while loading the sound releases the player.
     */
    void playOnlySound()
    {
        Uri notificationSound = Preferences.getReminderSound(context);

        //fall back to the default alarm or notification sound if the user didn't pick one
        if (notificationSound == null)
        {
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (notificationSound == null) notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, notificationSound);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mPlayer) {

                        mediaPlayer.stop();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        mediaPlayer.release();
                    }
                });
            }
            else mediaPlayer.release();
        } catch (Exception ex)
        {
            mediaPlayer.release();
        }
    }
    /**
     * Vibrates for 300 ms and swallows any exception. A failure here therefore cannot escape
     * showNotification and trigger the activity fallback in onReceive.
     */
    void OnlyVibrate()
    {
        try
        {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        } catch (Exception ex)
        {
        }


    }


    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each of the four widget providers.
     * Each broadcast carries the IDs that AppWidgetManager reports for that provider's placed
     * widgets. The same four steps repeat for each provider, so another widget type needs another
     * such block.
     */
    void updateWidget(Context context)
    {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);


        Intent intent2 = new Intent(context, WidgetProviderPayable.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids2 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderPayable.class));

        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
        context.sendBroadcast(intent2);

        Intent intent3 = new Intent(context, WidgetProviderReceivable.class);
        intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids3 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderReceivable.class));

        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);
        context.sendBroadcast(intent3);

        Intent intent4 = new Intent(context, WidgetProviderCalendar.class);
        intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids4 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderCalendar.class));

        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids4);
        context.sendBroadcast(intent4);


    }
}
