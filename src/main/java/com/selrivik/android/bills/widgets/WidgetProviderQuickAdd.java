/*
 * Shows one themed button that opens QuickAddEvent when tapped, and pushes it to every instance of
 * this provider through its ComponentName. onReceive passes every broadcast to onUpdate after the
 * base class handles it, so any broadcast redraws the button with the current theme.
 */
package com.selrivik.android.bills.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.add.QuickAddEvent;

public class WidgetProviderQuickAdd extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Utils.setLanguage(context);
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_quick_add);
		ComponentName myWidget = new ComponentName(context, WidgetProviderQuickAdd.class);

		// The background resource is read from the theme preference each time the views are
		// rebuilt, so a theme change shows up on the next broadcast.
		rv.setInt(R.id.add_income, "setBackgroundResource", Preferences.getThemeWidgetAddButton(context));
		
		// Attach an on-click listener to the icon
		Intent configIntent = new Intent(context, QuickAddEvent.class);

		// The launch intent carries no extras, and request code 0 with FLAG_IMMUTABLE declares it
		// unmodifiable.
		PendingIntent configPendingIntent =PendingIntent.getActivity(context, 0, 
				configIntent, PendingIntent.FLAG_IMMUTABLE);

		rv.setOnClickPendingIntent(R.id.add_income, configPendingIntent);
		
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(myWidget, rv);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		AppWidgetManager gm = AppWidgetManager.getInstance(context); 
		onUpdate(context, gm, gm.getAppWidgetIds(new ComponentName(context, getClass())));
	}
	
	/**
	 * Returns a new blank 160×84 ARGB_4444 bitmap whatever its arguments.
	 */
	public Bitmap buildUpdate(String time, Context context) {
		Bitmap myBitmap = Bitmap.createBitmap(160, 84, Bitmap.Config.ARGB_4444);
		return myBitmap;
	}
}
