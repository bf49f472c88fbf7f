/*
 * Feeds a menu list from two parallel lists, indexed by row position: string resource ids for
 * titles and drawable ids for icons. Rows whose title is R.string.upcoming or R.string.overdue
 * query the event provider each time they are drawn and show the matching event count as a badge.
 * Every other row hides the badge.
 */
package com.selrivik.android.bills;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MenuListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	Context context;
	/**
	 * String resource ids. The row count comes from this list, so images must be at least as long.
	 */
	ArrayList<Integer> names;
	ArrayList<Integer> images;

	public MenuListAdapter(Context context, ArrayList<Integer> names, ArrayList<Integer> images) {
		this.context = context;
		this.names = names;
		this.images = images;
	}

	/**
	 * The number of items in the list is the number of menu names.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return names.size();
	}

	/**
	 * No item object is provided for menu rows.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows are reused as they are, so every field, including badge visibility, is set
		// again below for each position.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) 
	            		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	view = inflater.inflate(R.layout.menu_list_item, parent, false);
	    	}
		else{
			view = convertView;
		}
	        TextView nameTxt = (TextView) view.findViewById(R.id.title);
	        ImageView iconImg = (ImageView) view.findViewById(R.id.icon);
	        TextView countTxt = (TextView) view.findViewById(R.id.count);

		nameTxt.setText(names.get(position));
		iconImg.setImageResource(images.get(position));
		view.setBackgroundColor(Color.TRANSPARENT);
		
		// names holds Integer objects; comparing one with an int resource id unboxes it, so this
		// compares values.
		if(names.get(position) == R.string.upcoming){
			// get count of upcoming events and display
			Calendar now = Calendar.getInstance(Locale.getDefault());
			int month = now.get(Calendar.MONTH);
			int year = now.get(Calendar.YEAR);
			int day = now.get(Calendar.DAY_OF_MONTH);
		
			DateSerializer currentDate = new DateSerializer(year, month, day, 0, 0);
			DateSerializer endDay = new DateSerializer(year, month, day, 23, 59);
			
			// The window runs from 00:00 today to 23:59 on the day upcomingDays ahead.
			long upcomingDays = Preferences.getUpcomingBillDays(context);
			long endDate = 0;
			// Adds one day of 86,400,000 milliseconds per upcoming day. With 3 days, endDate
			// becomes today's 23:59 value plus 259,200,000; with 0 days the window ends at 23:59
			// today.
			for(int i = 1; i <= upcomingDays; i++){
				endDate += 24 * 60 * 60 * 1000;
			}
			endDate += endDay.getSerializedDate();
			
			// Counts events that are not marked deleted, have status 2 and fall inside the window,
			// with both ends inclusive.
			String where = " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED 
					+ " != " + Utils.IS_DELETED + " )  AND " + Event.EVENT_DATE + " >= " 
					+ currentDate.getSerializedDate() + " AND " + Event.EVENT_DATE + " <= " + endDate + " AND " 
					+ Event.STATUS + " = 2";

			String sort = Event.DEFAULT_SORT_ORDER;
			
		
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(Event.CONTENT_URI, CalendarStyle.PROJECTION, where, null, sort);
			int count =  cursor.getCount();
			
			try
			{
				if(cursor != null){
					cursor.close();
				}
			} catch (Exception e) {}
			
			// With no matches the badge is INVISIBLE, which keeps its space in the row; rows
			// without a badge use GONE instead.
			if(count == 0){
				countTxt.setVisibility(View.INVISIBLE);
			}
			else{
				countTxt.setText(count + "");
				countTxt.setVisibility(View.VISIBLE);
			}		
			
		}else if(names.get(position) ==  R.string.overdue){
			// get count of overdue events and display
			Calendar now = Calendar.getInstance(Locale.getDefault());
			int month = now.get(Calendar.MONTH);
			int year = now.get(Calendar.YEAR);
			int day = now.get(Calendar.DAY_OF_MONTH);
		
			DateSerializer currentDate = new DateSerializer(year, month, day, 0, 0);
			
			// Same filter as the upcoming count, but only for events dated strictly before 00:00
			// today.
			String where = " ( " + Event.IS_DELETED + " IS NULL  OR " + Event.IS_DELETED 
					+ " != " + Utils.IS_DELETED + " )  AND " + Event.EVENT_DATE + " < " 
					+ currentDate.getSerializedDate() + " AND " + Event.STATUS + " = 2";

			String sort = Event.DEFAULT_SORT_ORDER;
			
		
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(Event.CONTENT_URI, CalendarStyle.PROJECTION, where, null, sort);
			int count =  cursor.getCount();
			
			try
			{
				if(cursor != null){
					cursor.close();
				}
			} catch (Exception e) {}
			
			if(count == 0){
				countTxt.setVisibility(View.INVISIBLE);
			}
			else{
				countTxt.setText(count + "");
				countTxt.setVisibility(View.VISIBLE);
			}		
			
		}else{
			countTxt.setVisibility(View.GONE);
		}
		return view;
	}
	
}
