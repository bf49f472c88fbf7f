/*
 * Shows a themed reminder dialog with the text of the "alert_message" extra and plays sound or
 * vibration as the user's profile selects. It only does so when reminders are on, display mode is
 * 1 and the message is non-empty; otherwise it finishes at once. The snooze button sets isSnooze
 * before finishing, and onPause reads that flag to choose between a snooze alarm and re-arming the
 * regular event and reminder alarms. In both cases onPause then asks the four widget providers to
 * refresh.
 */
package com.selrivik.android.bills.reminder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.selrivik.android.bills.Home;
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

public class ScheduledActivity extends Activity {

	/**
	 * Set to this activity in onCreate and used by the sound helpers and onPause.
	 */
	Context context;

	/**
	 * Shared with SnoozeActivity, which cancels the posted notification by this same ID.
	 */
	static int NOTIFICATION_ID = 1328;
	/**
	 * Written only by the snooze button and read in onPause, so it must be set before finish()
	 * triggers the pause.
	 */
	boolean isSnooze = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(Preferences.getThemeDialogTheme(getBaseContext()));
        // Keeps the dialog open when the user touches outside it: API 11+ uses
        // setFinishOnTouchOutside, older releases clear the outside-touch flag instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            setFinishOnTouchOutside(false);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
		isSnooze = false;
        boolean enable = Preferences.getIsReminderOn(this);

		setContentView(R.layout.dialog);
        findViewById(R.id.title_layout).setBackgroundResource(Preferences.getThemeColorRes(getBaseContext()));
        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(getBaseContext()));
		Intent intent = getIntent();

		if (intent.getData() == null)
			intent.setData(Event.CONTENT_URI);
		// Calling finish() inside onCreate makes Android skip onPause, so with reminders off no
		// alarms are re-armed and no widgets are refreshed.
		if (!enable) {
            finish();
		} else {
			String message = intent.getStringExtra("alert_message");
			// Both display mode 1 and a non-empty message are required; a null or empty extra
			// falls through to the immediate finish below, which also skips onPause.
			if (Preferences.getReminderDisplay(context) == 1 && message != null && message.length() > 0) {
                TextView title 		= (TextView) findViewById(R.id.title);
                TextView tvMsg 	    = (TextView) findViewById(R.id.tvmessagedialogtext);
				Button dialogBtnYes = (Button) findViewById(R.id.bmessageDialogYes);
				Button dialogBtnNo  = (Button) findViewById(R.id.bmessageDialogNo);
				Button dialogSnooze = (Button) findViewById(R.id.snooze);
                dialogSnooze.setVisibility(View.VISIBLE);

                title.setText(R.string.app_name);
                tvMsg.setText(message);
                dialogBtnYes.setText(getString(R.string.view_app));
                dialogBtnNo.setText(getString(R.string.Close));

				// The activity loses focus and finishes here, so onPause runs and takes the
				// regular re-arming path because isSnooze is still false.
				dialogBtnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getBaseContext(), Home.class));
						finish();
					}
				});
				dialogBtnNo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
				// The flag has to be true before finish(), since onPause decides the snooze path
				// from it.
				dialogSnooze.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isSnooze = true;
						finish();
					}
				});
				// Profile 1 plays sound and vibrates, 2 plays only sound and 3 only vibrates; any
				// other value stays silent.
				int soundProfile = Preferences.getReminderSoundProfile(context);
				if (soundProfile == 1) {
					playSoundAndVibrate();
				}
				else if (soundProfile == 2) {
					playOnlySound();
				}
				else if (soundProfile == 3) {
					OnlyVibrate();
				}

			} else {
				finish();
			}
		}
	}

    /**
     * Posts a reminder notification that opens Main when tapped, then plays the same profile
     * feedback and finishes. With blinkLed set, the LED flashes blue for 100 ms on and 300 ms off,
     * a 400 ms cycle.
     */
    private void showNotification(String message, boolean blinkLed) {
        String AppName = getString(R.string.app_name);
        Intent appLaunchIntent = new Intent(this, Main.class);

        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, appLaunchIntent, PendingIntent.FLAG_IMMUTABLE);
        // Jelly Bean and later build with the platform builder; older releases use the
        // NotificationCompat builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            Log.i("Tag", "Greater or equal to 14 : " + Build.VERSION.SDK_INT);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentTitle(AppName)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .build();
            // Private lock-screen visibility and the large icon are set on the built notification
            // only on Lollipop and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                notification.visibility = Notification.VISIBILITY_PRIVATE;
                notification.largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
            }
            NotificationManager  notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(blinkLed) {
                notification.ledARGB = Color.BLUE;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledOnMS = 100;
                notification.ledOffMS = 300;
            }
            // Reusing one ID replaces any earlier reminder notification instead of stacking a new
            // one.
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            Log.i("Tag", "Less than 11 : " + Build.VERSION.SDK_INT);
            NotificationCompat.Builder alertNotification = new NotificationCompat.Builder(
                    this);
            if (blinkLed)
                alertNotification.setLights(Color.BLUE, 100, 300);
            alertNotification.setSmallIcon(R.drawable.icon);
            alertNotification.setAutoCancel(true);
            alertNotification
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.icon));
            alertNotification.setContentTitle(AppName);
            alertNotification.setContentText(message);
            alertNotification.setContentIntent(contentIntent);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, alertNotification.build());
        }

        int soundProfile = Preferences.getReminderSoundProfile(context);
        if (soundProfile == 1) {
            playSoundAndVibrate();
        }
        else if (soundProfile == 2) {
            playOnlySound();
        }
        else if (soundProfile == 3) {
            OnlyVibrate();
        }

        finish();
    }
    /**
     * Picks the sound in order: the user's chosen sound, then the default alarm, then the default
     * notification sound. It plays once on the alarm stream and then vibrates for 300 ms.
     * Vibration sits inside the try, so an exception from setDataSource or prepare releases the
     * player and also skips the vibration.
     */
    void playSoundAndVibrate() {
        Uri soundUri = Preferences.getReminderSound(context);
        if(soundUri == null){
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        final MediaPlayer media = new MediaPlayer();
        try {
            media.setDataSource(context, soundUri);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // With alarm volume at 0 nothing is prepared or played and the player is released at
            // once, though the vibration below still runs.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            if(volume != 0) {
                media.setAudioStreamType(AudioManager.STREAM_ALARM);
                media.setLooping(false);
                // prepare() is synchronous, so this blocks until the sound source is ready.
                media.prepare();
                media.start();
                media.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        media.stop();
                    }
                });
                // Releases the player when playback ends; the final local lets the listener reach
                // it.
                media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        media.release();
                    }
                });
            }
            else media.release();
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300); //0.3 seconds
        } catch (Exception e) {	media.release(); }
    }

    /**
     * Same sound choice and alarm-volume check as playSoundAndVibrate, but with no vibration.
     */
    void playOnlySound() {
        Uri soundUri = Preferences.getReminderSound(context);
        if(soundUri == null){
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        final MediaPlayer media = new MediaPlayer();
        try {
            media.setDataSource(context, soundUri);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            if(volume != 0) {
                media.setAudioStreamType(AudioManager.STREAM_ALARM);
                media.setLooping(false);
                media.prepare();
                media.start();
                media.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        media.stop();
                    }
                });
                media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        media.release();
                    }
                });
            }
            else media.release();

        } catch (Exception e) {	media.release(); }
    }
    /**
     * Vibrates for 300 ms; any exception, such as a missing vibrator service, is swallowed.
     */
    void OnlyVibrate() {
        try {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300); //0.3 seconds
        } catch (Exception e) {	}
    }

	/**
	 * Runs whenever the dialog leaves the foreground, including after any button finishes it. For
	 * example, if a fresh DateSerializer holds 21:55 and snooze is 10 minutes, future is 22:05 and
	 * SetAlarm(true, 22, 5) is called; only hour and minute reach the scheduler.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (isSnooze) {                                             /* Snooze clicked */
			DateSerializer dateSerializer = new DateSerializer();
			long milliSecs = dateSerializer.getSerializedDate() + Preferences.getSnoozeMins(context) * 60 * 1000;
			DateSerializer future = new DateSerializer(milliSecs);
			AlarmScheduler.SetAlarm(context, true, future.getHours(), future.getMinutes());
		} else { /* Event notification(end) or dismiss button clicked */
			// Re-arms both alarms at the saved hour and minute: false for the event alarm and true
			// for the reminder alarm, as the inline comments mark. Auto-pay events are then
			// updated.
			int h = Preferences.getAlarmHours(context);
			int m = Preferences.getAlarmMinutes(context);
			AlarmScheduler.SetAlarm(context, false, h, m);           //event
			AlarmScheduler.SetAlarm(context, true, h, m);            //reminder
			Utils.updateAutoPayEvents(getBaseContext());
		}
		// Runs on both paths, so widgets reflect the rescheduled state.
		updateWidget();
	}

	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each of the four providers in turn.
	 * Each broadcast carries that provider's current widget IDs; a provider with no placed widgets
	 * gets an empty array.
	 */
	void updateWidget() {
		Intent intent;
		int[] ids;

		// FIRST
		intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Only IDs belonging to this provider's component are gathered, so each broadcast targets
		// its own widgets.
		ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		// SECOND -- to update payable widget
		intent = new Intent(this, WidgetProviderPayable.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(),
						WidgetProviderPayable.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		// THIRD
		intent = new Intent(this, WidgetProviderReceivable.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(),
						WidgetProviderReceivable.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		// FOURTH
		intent = new Intent(this, WidgetProviderCalendar.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(),
						WidgetProviderCalendar.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}
}
