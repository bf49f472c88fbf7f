/*
 * Queries the event content provider three times for rows with TYPE 2 and STATUS 2, dated before
 * today, within today, and within a preference-set number of days after today. It writes each
 * bucket's row count and summed outstanding amount into the shared widget layout under the income
 * title. Theme backgrounds and text colour come first, then the queries, then labels and a tap
 * target opening Main, and finally one update for all instances. Apart from the TYPE filter and
 * the title string, the logic matches WidgetProviderPayable.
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
import android.widget.RemoteViews;

import com.selrivik.android.bills.Main;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.util.Calendar;
import java.util.Locale;

/**
 * Widget showing receivable amounts:
 * overdue, due today and upcoming.
 */
public class WidgetProviderReceivable extends AppWidgetProvider {

	/**
	 * The appWidgetIds argument plays no part: updateAppWidget receives this provider's
	 * ComponentName, so every instance shows the same numbers.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Called ahead of every string lookup in this method, so the titles and labels set later
		// are read after it.
		Utils.setLanguage(context);
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		ComponentName myWidget = new ComponentName(context, WidgetProviderReceivable.class);

		// Each setInt names a view method that takes one int; background ids come from theme
		// preferences, and one colour int is applied to all eleven text views.
		rv.setInt(R.id.heading, "setBackgroundResource", Preferences.getThemeWidgetHeadingBg(context));
		rv.setInt(R.id.content, "setBackgroundResource", Preferences.getThemeWidgetContentBg(context));
		rv.setInt(R.id.title_row, "setBackgroundResource", Preferences.getThemeHeadingBgRes(context));
		
		int textColor = Preferences.getThemeTextColor(context);
		rv.setInt(R.id.count, "setTextColor", textColor);
		rv.setInt(R.id.amount, "setTextColor", textColor);
		rv.setInt(R.id.overdueTextView, "setTextColor", textColor);
		rv.setInt(R.id.overdueCount, "setTextColor", textColor);
		rv.setInt(R.id.overdueAmount, "setTextColor", textColor);
		rv.setInt(R.id.todayTextView, "setTextColor", textColor);
		rv.setInt(R.id.todayCount, "setTextColor", textColor);
		rv.setInt(R.id.todayAmount, "setTextColor", textColor);
		rv.setInt(R.id.nextSevenDaysTextView, "setTextColor", textColor);
		rv.setInt(R.id.nextSevenDaysCount, "setTextColor", textColor);
		rv.setInt(R.id.nextSevenDaysAmount, "setTextColor", textColor);
		ContentResolver cr = context.getContentResolver();
		// One projection shared by the three queries; of its columns, only the amount and
		// partial-payment fields are read.
		String[] projection = new String[] {
				"_id",
				Event.TYPE, 
				Event.AMOUNT,
				Event.HAS_PARTIAL_PAYMENT,
				Event.PAID_AMOUNT
			};
		
		// Today's data
		Calendar c = Calendar.getInstance(Locale.getDefault());
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		int day = c.get(Calendar.DAY_OF_MONTH);

		double todayAmount = 0;
		int todayCount = 0;
		
		// From 00:00 to 23:59 of the current day. startDate also bounds the overdue query from
		// above and endDate bounds the upcoming query from below, so no row lands in two buckets.
		DateSerializer startDate = new DateSerializer(year, month, day, 0, 0);
		DateSerializer endDate = new DateSerializer(year, month, day, 23, 59);

		StringBuilder selectionAmm = new StringBuilder();
		// Values are concatenated straight into the selection string with no selection arguments,
		// so every compared value is a number from code or DateSerializer.
		selectionAmm.append(
				"(" + Event.IS_DELETED + " IS NULL " +
				" OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) " +
				" AND " + Event.EVENT_DATE + " >= " + startDate.getSerializedDate() +
				" AND " + Event.EVENT_DATE + " <= " + endDate.getSerializedDate() +
				" AND " + Event.STATUS + " = 2" +
				" AND " + Event.TYPE + " = 2");

		Cursor cursor = cr.query(Event.CONTENT_URI, projection, selectionAmm.toString(), null, Event.DEFAULT_SORT_ORDER);
		
		// After moveToFirst, exactly getCount() iterations each read one row and step forward;
		// with no rows nothing is read and the sum stays 0.
		cursor.moveToFirst();
		double amount;

		for (int i = 0; i < cursor.getCount(); i++) {
			amount = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
			
			// Subtract partial payments from the amount
			int has_partial_payment_id = cursor.getInt(
					cursor.getColumnIndex(Event.HAS_PARTIAL_PAYMENT));
			// Flagged rows contribute AMOUNT minus PAID_AMOUNT, floored at 0. For example, 50 owed
			// with 20 received adds 30, while 60 received adds 0, never a negative.
			if (has_partial_payment_id == Utils.HAS_PARTIAL_PAYMENTS_YES) {
				double paid_amount = cursor.getDouble(
						cursor.getColumnIndex(Event.PAID_AMOUNT));
				amount = amount - paid_amount;
				if (amount < 0) {
					amount = 0;
				}
			}
			
			todayAmount = todayAmount + amount;
			cursor.moveToNext();
		}
		// The row count, so rows reduced to 0 are still counted.
		todayCount = cursor.getCount();
		
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// nothing
			}
		}
		
		// Overdue data
		selectionAmm = new StringBuilder();
		// No lower date bound: every matching row dated before midnight today is treated as
		// overdue.
		selectionAmm.append(
				"(" + Event.IS_DELETED + " IS NULL " +
				" OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) " +
				" AND " + Event.EVENT_DATE + " < " + startDate.getSerializedDate() +
				" AND " + Event.STATUS + " = 2" +
				" AND " + Event.TYPE + " = 2");

		cursor = cr.query(Event.CONTENT_URI, projection, selectionAmm.toString(), null, Event.DEFAULT_SORT_ORDER);

		cursor.moveToFirst();
		double amount2 = 0;
		double overdueAmount = 0;
		int overdueCount = 0;

		for (int i = 0; i < cursor.getCount(); i++) {
			amount2 = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
			
			// Subtract partial payments from the amount
			int has_partial_payment_id = cursor.getInt(
					cursor.getColumnIndex(Event.HAS_PARTIAL_PAYMENT));
			// Applies the same per-row reduction as the today bucket, so the amounts in the two
			// buckets are computed alike.
			if (has_partial_payment_id == Utils.HAS_PARTIAL_PAYMENTS_YES) {
				double paid_amount = cursor.getDouble(
						cursor.getColumnIndex(Event.PAID_AMOUNT));
				amount2 = amount2 - paid_amount;
				if (amount2 < 0) {
					amount2 = 0;
				}
			}
			
			overdueAmount = overdueAmount + amount2;
			cursor.moveToNext();
		}
		
		overdueCount = cursor.getCount();
		
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// nothing
			}
		}
		
		// Upcoming days data
		long upcomingBillDays = Preferences.getUpcomingBillDays(context);
		// One day's step is 86,400,000 (24*60*60*1000), added once per configured day, so 3 days
		// gives 259,200,000. Non-positive settings add nothing.
		long upcomingBillDaysSerialized = 0;
		
		for (int i = 1; i <= upcomingBillDays; i++) {
			upcomingBillDaysSerialized += 24 * 60 * 60 * 1000;
		}
		
		// This sum is the exclusive upper bound of the upcoming window, whose lower bound is the
		// exclusive endDate.
		upcomingBillDaysSerialized += endDate.getSerializedDate();
		
		selectionAmm = new StringBuilder();
		selectionAmm.append(
				"(" + Event.IS_DELETED + " IS NULL " +
				" OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) " +
				" AND " + Event.EVENT_DATE + " > " + endDate.getSerializedDate() +
				" AND " + Event.EVENT_DATE + " < " + upcomingBillDaysSerialized +
				" AND " + Event.STATUS + " = 2" +
				" AND " + Event.TYPE + " = 2");

		cursor = cr.query(Event.CONTENT_URI, projection, selectionAmm.toString(), null, Event.DEFAULT_SORT_ORDER);

		cursor.moveToFirst();
		double amount3 = 0;
		double nextSevenDaysAmount = 0;
		int nextSevenDaysCount = 0;

		for (int i = 0; i < cursor.getCount(); i++) {
			amount3 = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
			
			// Subtract partial payments from the amount
			int has_partial_payment_id = cursor.getInt(
					cursor.getColumnIndex(Event.HAS_PARTIAL_PAYMENT));
			if (has_partial_payment_id == Utils.HAS_PARTIAL_PAYMENTS_YES) {
				double paid_amount = cursor.getDouble(
						cursor.getColumnIndex(Event.PAID_AMOUNT));
				amount3 = amount3 - paid_amount;
				if (amount3 < 0) {
					amount3 = 0;
				}
			}
			
			nextSevenDaysAmount = nextSevenDaysAmount + amount3;
			cursor.moveToNext();
		}
		
		// Holds the count for the configured window, whatever its length, despite the seven-days
		// name.
		nextSevenDaysCount = cursor.getCount();
		
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// nothing
			}
		}
		
		// Set texts
		rv.setTextViewText(R.id.title, context.getString(R.string.income)+"");
		rv.setTextViewText(R.id.count, context.getString(R.string.count)+"");
		rv.setTextViewText(R.id.amount, context.getString(R.string.amount)+"");
		rv.setTextViewText(R.id.overdueTextView, context.getString(R.string.overdue)+"");
		rv.setTextViewText(R.id.todayTextView, context.getString(R.string.today)+"");
		rv.setTextViewText(R.id.overdueCount, overdueCount+"");
		// Each double is concatenated into text (for example 30.0 becomes "30.0") before currency
		// formatting.
		rv.setTextViewText(R.id.overdueAmount, Preferences.getFormattedCurrency(context, overdueAmount+""));
		rv.setTextViewText(R.id.todayCount, todayCount+"");
		rv.setTextViewText(R.id.todayAmount, Preferences.getFormattedCurrency(context, todayAmount+""));
		rv.setTextViewText(R.id.nextSevenDaysCount, nextSevenDaysCount+"");
		rv.setTextViewText(R.id.nextSevenDaysAmount, Preferences.getFormattedCurrency(context, nextSevenDaysAmount+""));
		
		// The singular string is chosen only for exactly 1; every other value, including 0, fills
		// the next_days format.
		if (upcomingBillDays == 1) {
			rv.setTextViewText(R.id.nextSevenDaysTextView, 
					context.getResources().getString(R.string.next_day));
		} else {
			rv.setTextViewText(R.id.nextSevenDaysTextView, 
					context.getString(R.string.next_days, upcomingBillDays));
		}
		
		// Attach an on-click listener to the widget
		Intent configIntent = new Intent(context, Main.class);

		// Opens Main; request code 0 plus FLAG_IMMUTABLE gives a PendingIntent whose intent cannot
		// be altered by the widget host.
		PendingIntent configPendingIntent =PendingIntent.getActivity(context, 0, 
				configIntent, PendingIntent.FLAG_IMMUTABLE);

		rv.setOnClickPendingIntent(R.id.widget_layout, configPendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(myWidget, rv);
	}
	
	/**
	 * super.onReceive handles the standard widget actions, including routing update broadcasts to
	 * onUpdate. The following call then rebuilds every instance for any intent received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		AppWidgetManager gm = AppWidgetManager.getInstance(context); 
		onUpdate(context, gm, gm.getAppWidgetIds(new ComponentName(context, getClass())));
	}

	/**
	 * Creates and returns an empty 160×84 ARGB_4444 bitmap; the time string and context are not
	 * read.
	 */
	public Bitmap buildUpdate(String time, Context context) {
		Bitmap myBitmap = Bitmap.createBitmap(160, 84, Bitmap.Config.ARGB_4444);
		return myBitmap;
	}
}
