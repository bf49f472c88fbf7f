/*
 * Fills the home-screen widget with counts and outstanding totals of events due today, overdue,
 * and due within the configured number of upcoming days. onUpdate themes the RemoteViews and runs
 * three content-provider queries over Event rows that are not flagged deleted and have status 2.
 * It sums each result's remaining amount, writes the figures, makes a tap open Main, and pushes
 * the views to every instance of this provider. onReceive calls onUpdate for every broadcast it
 * gets.
 */
package com.selrivik.android.bills.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.selrivik.android.bills.Main;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.util.Calendar;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider   
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Utils.setLanguage(context);
	
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		// Updating by ComponentName, not by the given appWidgetIds, applies the same views to
		// every placed instance.
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		
		// When the views are applied, RemoteViews calls the named one-int setter on each view, so
		// every id here must name a view that has that method.
		remoteViews.setInt(R.id.heading, "setBackgroundResource", Preferences.getThemeWidgetHeadingBg(context));
		remoteViews.setInt(R.id.content, "setBackgroundResource", Preferences.getThemeWidgetContentBg(context));
		remoteViews.setInt(R.id.title_row, "setBackgroundResource", Preferences.getThemeHeadingBgRes(context));
		
		int textColor = Preferences.getThemeTextColor(context);
		remoteViews.setInt(R.id.count, "setTextColor", textColor);
		remoteViews.setInt(R.id.amount, "setTextColor", textColor);
		remoteViews.setInt(R.id.overdueTextView, "setTextColor", textColor);
		remoteViews.setInt(R.id.overdueCount, "setTextColor", textColor);
		remoteViews.setInt(R.id.overdueAmount, "setTextColor", textColor);
		remoteViews.setInt(R.id.todayTextView, "setTextColor", textColor);
		remoteViews.setInt(R.id.todayCount, "setTextColor", textColor);
		remoteViews.setInt(R.id.todayAmount, "setTextColor", textColor);
		remoteViews.setInt(R.id.nextSevenDaysTextView, "setTextColor", textColor);
		remoteViews.setInt(R.id.nextSevenDaysCount, "setTextColor", textColor);
		remoteViews.setInt(R.id.nextSevenDaysAmount, "setTextColor", textColor);
		
		ContentResolver resolver = context.getContentResolver();
		String projection[] = new String[]{"_id",Event.TYPE,Event.AMOUNT, Event.HAS_PARTIAL_PAYMENT, Event.PAID_AMOUNT};
		
		 Calendar c2 = Calendar.getInstance(Locale.getDefault());
	  	
	     int currentMonth = c2.get(Calendar.MONTH);
	     int currentYear = c2.get(Calendar.YEAR);
	     int currentDay = c2.get(Calendar.DAY_OF_MONTH);
	     
	     // Today's bounds are 00:00 and 23:59 of the current day. The serialized values are
	     // compared directly against EVENT_DATE in the selections below.
	     DateSerializer ds = new DateSerializer(currentYear, currentMonth, currentDay, 0, 0);
	     DateSerializer ds1 = new DateSerializer(currentYear, currentMonth, currentDay, 23, 59);
	     // Rows are kept when IS_DELETED is null or differs from Utils.IS_DELETED. The values are
	     // concatenated straight into the SQL selection.
	     String eventQuery = " ( "+Event.IS_DELETED +" IS NULL  OR " + Event.IS_DELETED +" != "+Utils.IS_DELETED+" )  AND "+Event.EVENT_DATE + " >= "+ds.getSerializedDate()+" AND "+Event.EVENT_DATE+" <= "+ds1.getSerializedDate() + " AND "+Event.STATUS + " = 2";

	    Cursor c = resolver.query(Event.CONTENT_URI, projection, eventQuery, null, Event.DEFAULT_SORT_ORDER);
	    // On an empty cursor, getCount is 0, so the loop body never reads a row.
	    c.moveToFirst();
	    
	    double amount = 0;
		for (int n = 0; n < c.getCount(); n++) 
		{
			double tempAmount = c.getDouble(c.getColumnIndex(Event.AMOUNT));
			
			// With partial payments only the remainder counts, floored at 0. Amount 100 with 30
			// paid adds 70; with 120 paid it adds 0.
			if(c.getInt(c.getColumnIndex(Event.HAS_PARTIAL_PAYMENT)) == Utils.HAS_PARTIAL_PAYMENTS_YES)
			{
				tempAmount = tempAmount - c.getDouble(c.getColumnIndex(Event.PAID_AMOUNT));
				if(tempAmount<0)
					tempAmount = 0;
			}
			
			amount = amount + tempAmount;
			c.moveToNext();
		}

		// The count is read before close, because a closed cursor can no longer be queried.
		int count = c.getCount();

		if (c != null) 
		{
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		
		
		// Overdue means dated strictly before today's 00:00 bound, with no lower limit.
		String eventQueryOverdue = " ( "+Event.IS_DELETED +" IS NULL  OR " + Event.IS_DELETED +" != "+Utils.IS_DELETED+" )  AND "+Event.EVENT_DATE + " < "+ds.getSerializedDate() + " AND "+Event.STATUS + " = 2";

		Cursor c3 = resolver.query(Event.CONTENT_URI, projection, eventQueryOverdue, null, Event.DEFAULT_SORT_ORDER);
	    c3.moveToFirst();
	    
	    double amount1 = 0;
		for (int n = 0; n < c3.getCount(); n++) 
		{
			double tempAmount = c3.getDouble(c3.getColumnIndex(Event.AMOUNT));
			
			if(c3.getInt(c3.getColumnIndex(Event.HAS_PARTIAL_PAYMENT)) == Utils.HAS_PARTIAL_PAYMENTS_YES)
			{
				tempAmount = tempAmount - c3.getDouble(c3.getColumnIndex(Event.PAID_AMOUNT));
				if(tempAmount<0)
					tempAmount = 0;
			}
			
			amount1 = amount1 + tempAmount;
			c3.moveToNext();
		}
		int count1 = c3.getCount();
		
		if (c3 != null) 
		{
			try {
				c3.close();
			} catch (Exception e) {
			}
		}
		
		long upComDays = Preferences.getUpcomingBillDays(context);
		long upcomingMillis = 0;
		
		// One day of milliseconds is added per upcoming day, so 7 days gives 604800000. A setting
		// of 0 or less leaves it at 0.
		for (int i = 1; i <= upComDays; i++) 
		{
			upcomingMillis = upcomingMillis + DateUtils.DAY_IN_MILLIS;
		}
		long upcomingDayCountAbsolute = ds1.getSerializedDate() + upcomingMillis;
		
		// The window starts after the today query's 23:59 bound and ends at that bound plus
		// upcomingMillis, exclusive at both ends, so no row is counted in both queries.
		String eventQuery2 = " ( "+Event.IS_DELETED +" IS NULL  OR " + Event.IS_DELETED +" != "+Utils.IS_DELETED+" )  AND "+Event.EVENT_DATE + " > "+ds1.getSerializedDate() + " AND "+Event.EVENT_DATE+" < "+upcomingDayCountAbsolute + " AND "+Event.STATUS + " = 2";
		
		Cursor c1 = resolver.query(Event.CONTENT_URI, projection, eventQuery2, null, Event.DEFAULT_SORT_ORDER);
		c1.moveToFirst();

		double amount2 = 0;
		for (int n = 0; n < c1.getCount(); n++) 
		{
			double tempAmount = c1.getDouble(c1.getColumnIndex(Event.AMOUNT));
			
			if(c1.getInt(c1.getColumnIndex(Event.HAS_PARTIAL_PAYMENT)) == Utils.HAS_PARTIAL_PAYMENTS_YES)
			{
				tempAmount = tempAmount - c1.getDouble(c1.getColumnIndex(Event.PAID_AMOUNT));
				if(tempAmount<0)
					tempAmount = 0;
			}
			
			amount2 = amount2 + tempAmount;
			c1.moveToNext();
		}

		int count2 = c1.getCount();

		if (c1 != null)
		{
			try {
				c1.close();
			} catch (Exception e) {
			}
		}
		
		remoteViews.setTextViewText(R.id.count, context.getString(R.string.count) + "");
		remoteViews.setTextViewText(R.id.amount, context.getString(R.string.amount) + "");
		remoteViews.setTextViewText(R.id.overdueTextView, context.getString(R.string.overdue) + "");
		remoteViews.setTextViewText(R.id.todayTextView, context.getString(R.string.today) + "");
		
		// count1 and amount1 are overdue, count and amount are today, and count2 and amount2 are
		// upcoming. Amounts are passed as strings to Preferences.getFormattedCurrency.
		remoteViews.setTextViewText(R.id.overdueCount, count1+"");
		remoteViews.setTextViewText(R.id.overdueAmount, Preferences.getFormattedCurrency(context,amount1+""));
		 
		remoteViews.setTextViewText(R.id.todayCount, count+"");
		remoteViews.setTextViewText(R.id.todayAmount, Preferences.getFormattedCurrency(context, amount+""));

		remoteViews.setTextViewText(R.id.nextSevenDaysCount, count2+"");
		remoteViews.setTextViewText(R.id.nextSevenDaysAmount, Preferences.getFormattedCurrency(context, amount2+""));

		// A single day uses the next_day string; any other count fills the next_days format with
		// the number.
		if(upComDays==1)
			remoteViews.setTextViewText(R.id.nextSevenDaysTextView, context.getResources().getString(R.string.next_day));
		else
			remoteViews.setTextViewText(R.id.nextSevenDaysTextView, context.getString(R.string.next_days, upComDays));
		
		// set on click actions
		Intent mainIntent = new Intent(context, Main.class);  
		
		// FLAG_IMMUTABLE stops the widget host from altering the launch intent, and newer Android
		// releases require mutability to be stated.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);  
		remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
		
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// super handles the standard widget broadcasts, and for update broadcasts it already calls
		// onUpdate. The explicit call then rebuilds the views again, and for every other broadcast
		// as well.
		super.onReceive(context, intent);
		AppWidgetManager gm = AppWidgetManager.getInstance(context); 
		onUpdate(context, gm, gm.getAppWidgetIds(new ComponentName(context, getClass())));
	}

	public Bitmap buildUpdate(String time, Context context) 
	{
		Bitmap myBitmap = Bitmap.createBitmap(160, 84, Bitmap.Config.ARGB_4444); 

		return myBitmap;
	}


}
