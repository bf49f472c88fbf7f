/*
 * Builds a summary of events with TYPE 1 and STATUS 2 in three date buckets: before today, today,
 * and a number of days after today set in preferences. It pushes that summary to every instance of
 * this provider. onUpdate applies theme colours, then runs one content-provider query per bucket
 * with a shared projection, counting each bucket's rows and summing what is still owed on them. It
 * then fills in the labels and a tap target that opens Main. onReceive sends every broadcast into
 * onUpdate. Rows whose IS_DELETED equals Utils.IS_DELETED are left out of all buckets, and NULL
 * counts as not deleted.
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

public class WidgetProviderPayable extends AppWidgetProvider {

	/**
	 * The views are applied through the provider's ComponentName rather than the appWidgetIds
	 * array, so every placed instance gets identical content.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Runs before any getString call in this method, so every label set at the end is read
		// after it.
		Utils.setLanguage(context);
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		ComponentName myWidget = new ComponentName(context, WidgetProviderPayable.class);

		// setInt calls the named single-int view method on the host side, so these pass theme
		// resource ids for backgrounds and then one colour int shared by all eleven text views.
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
		// All three queries use this projection, and only AMOUNT, HAS_PARTIAL_PAYMENT and
		// PAID_AMOUNT are read back.
		String[] projection = new String[] {
				"_id",
				Event.TYPE,
				Event.AMOUNT,
				Event.HAS_PARTIAL_PAYMENT,
				Event.PAID_AMOUNT };
		
		// Today's data
		Calendar c = Calendar.getInstance(Locale.getDefault());
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		int day = c.get(Calendar.DAY_OF_MONTH);

		double todayAmount = 0;
		int todayCount = 0;
		
		// Bounds of the current local day. startDate is also the overdue cutoff and endDate the
		// start of the upcoming window, so the three date ranges are disjoint: below start, start
		// to end inclusive, and above end.
		DateSerializer startDate = new DateSerializer(year, month, day, 0, 0);
		DateSerializer endDate = new DateSerializer(year, month, day, 23, 59);

		StringBuilder selectionAmm = new StringBuilder();
		selectionAmm.append(
				"(" + Event.IS_DELETED + " IS NULL " +
				" OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) " +
				" AND " + Event.EVENT_DATE + " >= " + startDate.getSerializedDate() +
				" AND " + Event.EVENT_DATE + " <= " + endDate.getSerializedDate() +
				" AND " + Event.STATUS + " = 2" +
				" AND " + Event.TYPE + " = 1");

		Cursor cursor = cr.query(Event.CONTENT_URI, projection, selectionAmm.toString(), null, Event.DEFAULT_SORT_ORDER);
		
		// The loop runs getCount() times and advances once per pass, so an empty result reads no
		// row and leaves the total at 0.
		cursor.moveToFirst();
		double amount;

		for (int i = 0; i < cursor.getCount(); i++) {
			amount = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
			
			// Subtract partial payments from the amount
			int has_partial_payment_id = cursor.getInt(cursor.getColumnIndex(Event.HAS_PARTIAL_PAYMENT));
			// Only flagged rows subtract PAID_AMOUNT, and the remainder is floored at 0. An amount
			// of 100 with 30 paid adds 70, while 120 paid adds 0 rather than -20, so an overpaid
			// row cannot lower the bucket total.
			if (has_partial_payment_id == Utils.HAS_PARTIAL_PAYMENTS_YES) {
				double paid_amount = cursor.getDouble(cursor.getColumnIndex(Event.PAID_AMOUNT));
				amount = amount - paid_amount;
				if (amount < 0) {
					amount = 0;
				}
			}
			
			todayAmount = todayAmount + amount;
			cursor.moveToNext();
		}
		// Counts every matching row, including rows whose remaining amount was floored to 0.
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
		// Overdue has only an upper bound: any matching row dated strictly before the start of
		// today, however old.
		selectionAmm.append(
				"(" + Event.IS_DELETED + " IS NULL " +
				" OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) " +
				" AND " + Event.EVENT_DATE + " < " + startDate.getSerializedDate() +
				" AND " + Event.STATUS + " = 2" +
				" AND " + Event.TYPE + " = 1");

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
		// Adds 24*60*60*1000 = 86,400,000 once per configured day, so 7 days gives 604,800,000.
		// The int product fits before it is widened into the long, and a setting of 0 or less
		// leaves the offset at 0.
		long upcomingBillDaysSerialized = 0;
		
		for (int i = 1; i <= upcomingBillDays; i++) {
			upcomingBillDaysSerialized += 24 * 60 * 60 * 1000;
		}
		
		// The upcoming query then keeps rows strictly after endDate and strictly before this sum.
		upcomingBillDaysSerialized += endDate.getSerializedDate();

		selectionAmm = new StringBuilder();
		selectionAmm.append(
				"(" + Event.IS_DELETED + " IS NULL " +
				" OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " ) " +
				" AND " + Event.EVENT_DATE + " > " + endDate.getSerializedDate() +
				" AND " + Event.EVENT_DATE + " < " + upcomingBillDaysSerialized +
				" AND " + Event.STATUS + " = 2" +
				" AND " + Event.TYPE + " = 1");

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
		
		// Despite the nextSevenDays names, these values cover the configured day count, which the
		// label below also shows.
		nextSevenDaysCount = cursor.getCount();
		
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// nothing
			}
		}
		
		// Set texts
		rv.setTextViewText(R.id.title, context.getString(R.string.expense)+"");
		rv.setTextViewText(R.id.count, context.getString(R.string.count)+"");
		rv.setTextViewText(R.id.amount, context.getString(R.string.amount)+"");
		rv.setTextViewText(R.id.overdueTextView, context.getString(R.string.overdue)+"");
		rv.setTextViewText(R.id.todayTextView, context.getString(R.string.today)+"");
		rv.setTextViewText(R.id.overdueCount, overdueCount+"");
		// Each total becomes a string with Java's double formatting, so 70.0 is passed as "70.0"
		// to getFormattedCurrency.
		rv.setTextViewText(R.id.overdueAmount, Preferences.getFormattedCurrency(context, overdueAmount+""));
		rv.setTextViewText(R.id.todayCount, todayCount+"");
		rv.setTextViewText(R.id.todayAmount, Preferences.getFormattedCurrency(context, todayAmount+""));
		rv.setTextViewText(R.id.nextSevenDaysCount, nextSevenDaysCount+"");
		rv.setTextViewText(R.id.nextSevenDaysAmount, Preferences.getFormattedCurrency(context, nextSevenDaysAmount+""));
		
		// A value of exactly 1 uses a separate singular string; any other value is formatted into
		// next_days as its argument.
		if (upcomingBillDays == 1) {
			rv.setTextViewText(R.id.nextSevenDaysTextView, 
					context.getResources().getString(R.string.next_day));
		} else {
			rv.setTextViewText(R.id.nextSevenDaysTextView, 
					context.getString(R.string.next_days, upcomingBillDays));
		}
		
		// Attach an on-click listener to the widget
		Intent configIntent = new Intent(context, Main.class);

		// Request code 0 with FLAG_IMMUTABLE, since newer Android versions require every
		// PendingIntent to declare its mutability.
		PendingIntent configPendingIntent =PendingIntent.getActivity(context, 0, 
				configIntent, PendingIntent.FLAG_IMMUTABLE);

		rv.setOnClickPendingIntent(R.id.widget_layout, configPendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(myWidget, rv);
	}
	
	/**
	 * The base class dispatches the standard widget broadcasts first, so an update broadcast
	 * reaches onUpdate through it as well as through this call. Every other intent also triggers a
	 * full refresh of all instances.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		AppWidgetManager gm = AppWidgetManager.getInstance(context); 
		onUpdate(context, gm, gm.getAppWidgetIds(new ComponentName(context, getClass())));
	}

	/**
	 * Returns a new blank 160×84 ARGB_4444 bitmap; neither argument affects the result.
	 */
	public Bitmap buildUpdate(String time, Context context) {
		Bitmap myBitmap = Bitmap.createBitmap(160, 84, Bitmap.Config.ARGB_4444);
		return myBitmap;
	}
}
