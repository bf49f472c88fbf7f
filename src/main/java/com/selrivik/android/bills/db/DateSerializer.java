/*
 * Wraps a Calendar in the default time zone to convert between date and time pickers, separate
 * fields, and the epoch milliseconds stored in the database. Each constructor fills the calendar
 * from one source, and every one except the long constructor zeroes seconds and milliseconds so
 * built values fall on whole minutes. getSerializedDate gives the millisecond form and
 * getStringDate a "year-month-day hour:minute:second" text, while the setters change single fields
 * in place.
 */
package com.selrivik.android.bills.db;

import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSerializer {
	
	/**
	 * Mutable: the setters change it in place, and a later getSerializedDate reflects those
	 * changes.
	 */
	private Calendar mDate;
	
	public DateSerializer(){
		mDate = Calendar.getInstance();
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Keeps the seconds and milliseconds of the stored value, so such a value round-trips
	 * unchanged.
	 */
	public DateSerializer(long serialized){
		mDate = Calendar.getInstance();
		mDate.setTimeInMillis(serialized);
	}
	
	/**
	 * Sets the time to midnight, so two dates picked on the same day serialize to the same value.
	 */
	public DateSerializer(DatePicker dp){
		mDate = Calendar.getInstance();
		
		mDate.set(Calendar.YEAR, 		dp.getYear()	);
		mDate.set(Calendar.MONTH, 		dp.getMonth()	);
		mDate.set(Calendar.DAY_OF_MONTH,dp.getDayOfMonth()	);
		mDate.set(Calendar.HOUR_OF_DAY, 0				);
		mDate.set(Calendar.MINUTE, 		0				);
		mDate.set(Calendar.SECOND, 		0				);
		mDate.set(Calendar.MILLISECOND, 0				);
	}
	
	public DateSerializer(DatePicker dp, TimePicker tp){
		mDate = Calendar.getInstance();
		
		mDate.set(Calendar.YEAR, 		dp.getYear()	);
		mDate.set(Calendar.MONTH, 		dp.getMonth()	);
		mDate.set(Calendar.DAY_OF_MONTH,dp.getDayOfMonth()	);
		mDate.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
		mDate.set(Calendar.MINUTE, 		tp.getCurrentMinute());
		mDate.set(Calendar.SECOND, 		0				);
		mDate.set(Calendar.MILLISECOND, 0				);
	}
	
	/**
	 * month is zero-based like Calendar.MONTH, so 2021, 2, 5, 9, 7 means 5 March 2021 at
	 * 09:07:00.000 local time.
	 */
	public DateSerializer(int year, int month, int day, int hour, int minutes){
		mDate = Calendar.getInstance();
		
		mDate.set(Calendar.YEAR, 		year	);
		mDate.set(Calendar.MONTH, 		month	);
		mDate.set(Calendar.DAY_OF_MONTH,day	    );
		mDate.set(Calendar.HOUR_OF_DAY, hour 	);
		mDate.set(Calendar.MINUTE, 		minutes	);
		mDate.set(Calendar.SECOND, 		0		);
		mDate.set(Calendar.MILLISECOND, 0		);
	}
	
	/**
	 * Milliseconds since the epoch; the wall-clock fields are read in the device's default time
	 * zone.
	 */
	public long getSerializedDate(){
		return mDate.getTimeInMillis();
	}
	
	/**
	 * Pads each field below 10 with a leading zero, so day 5, hour 9 and minute 7 become "05",
	 * "09" and "07". The year is not padded, and the month part is the Calendar.MONTH value that
	 * getMonth returns.
	 */
	public String getStringDate(){
		String month	= ""+getMonth();
		month	= month.length()==1?"0"+month:month;
		String day		= ""+getDay();
		day		= day.length()==1?"0"+day:day;
		String hours	= ""+getHours();
		hours	= hours.length()==1?"0"+hours:hours;
		String minutes	= ""+getMinutes();
		minutes	= minutes.length()==1?"0"+minutes:minutes;
		String seconds	= ""+getSeconds();
		seconds	= seconds.length()==1?"0"+seconds:seconds;
		return getYear()+"-"+month+"-"+day+" "+hours+":"+minutes+":"+seconds;
	}

	public int getYear() {
		return mDate.get(Calendar.YEAR);
	}

	public void setYear(int year) {
		mDate.set(Calendar.YEAR, year);
	}

	/**
	 * Returns Calendar.MONTH, which counts from 0 for January.
	 */
	public int getMonth() {
		return mDate.get(Calendar.MONTH);
	}

	public void setMonth(int month) {
		mDate.set(Calendar.MONTH, month);
	}

	public int getDay() {
		return mDate.get(Calendar.DAY_OF_MONTH);
	}

	public void setDay(int day) {
		mDate.set(Calendar.DAY_OF_MONTH, day);
	}

	public int getHours() {
		return mDate.get(Calendar.HOUR_OF_DAY);
	}

	public void setHours(int hours) {
		mDate.set(Calendar.HOUR_OF_DAY, hours);
	}

	public int getMinutes() {
		return mDate.get(Calendar.MINUTE);
	}

	public void setMinutes(int minutes) {
		mDate.set(Calendar.MINUTE, minutes);
	}
	
	public int getSeconds() {
		return mDate.get(Calendar.SECOND);
	}
}
