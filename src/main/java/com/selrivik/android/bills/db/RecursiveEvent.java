package com.selrivik.android.bills.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names for the recursive_event table. Several columns hold something other than their name
 * suggests. IS_AUTO_PAY is start_time, RECURSIVE_TYPE is status and RECURSIVE_IS_REMIND is
 * rstart_date. There is no is_remind column here. IS_DELETED is is_deleted, unlike Event's
 * is_mark_deleted. DEFAULT_SORT_ORDER is "payment_date ASC , title ASC ", fixed at class
 * initialisation after EVENT_DATE and TITLE.
 */
public class RecursiveEvent implements BaseColumns
{
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri	CONTENT_URI								= Uri.parse("content://com.selrivik.android.bills/recursive_event");
	/**
	 * The title of the event column
	 */
	public static String	TITLE									= "title";
	/**
	 * The recursive event id of the event column
	 */
	public static String	RECURSIVE_ID							= "recursive_id";
	/**
	 * The type of the event
	 */
	public static String	TYPE									= "type";
	/**
	 * The Category id of the event column
	 */
	public static String	CATERGORY_ID							= "category_id";
	/**
	 * The Priority id of the event column
	 */
	public static String	PRIORITY_ID								= "priority_id";
	/**
	 * The amount of the event column
	 */
	public static String	AMOUNT									= "amount";
	/**
	 * Remain before time of the event column
	 */
	public static String	REMIND_BEFORE							= "remind_before";
	/**
	 * Reminder date of the event column
	 */
	public static String	REMINDER_DATE							= "reminder_date";
	/**
	 * Payment date of the event column
	 */
	public static String	EVENT_DATE								= "payment_date";
	/**
	 * The paid date of the event column
	 */
	public static String	PAID_DATE								= "paid_date";
	/**
	 * Auto pay flag, stored in the start_time column
	 */
	public static String	IS_AUTO_PAY									= "start_time";
	/**
	 * The end time of the event column
	 */
	public static String	EVENT_END_TIME									= "end_time";
	/**
	 * The description of the event column
	 */
	public static String	DESCRIPTION								= "description";
	/**
	 * The type of the recursive event, stored in the status column
	 */
	public static String	RECURSIVE_TYPE							= "status";
	/**
	 * Reminder flag of the recursive event, stored in the rstart_date column
	 */
	public static String	RECURSIVE_IS_REMIND					    = "rstart_date";
	/**
	 * The end date of the recursive event column
	 */
	public static String	RECURSIVE_END_DATE						= "rend_date";
	/**
	 * The Phone number of the event column
	 */
	public static String	PHONE_NUMBER							= "phone_number";
	/**
	 * The Website of the event column
	 */
	public static String	WEBSITE									= "website";
	/**
	 * Extra Column one
	 */
	public static String	EXTRA_ONE								= "extra_one";
	/**
	 * Extra Column two
	 */
	public static String	EXTRA_TWO								= "extra_two";
	/**
	 * Extra Column three
	 */
	public static String	EXTRA_THREE								= "extra_three";
	/**
	 * Extra Column four
	 */
	public static String	EXTRA_FOUR								= "extra_four";
	/**
	 * Extra Column five
	 */
	public static String	EXTRA_FIVE								= "extra_five";
	/**
	 * Extra Column six
	 */
	public static String	EXTRA_SIX								= "extra_six";
	/**
	 * Extra Column Seven
	 */
	public static String	EXTRA_SEVEN								= "extra_seven";
	/**
	 * Extra Column Eight
	 */
	public static String	EXTRA_EIGHT								= "extra_eight";
	/**
	 * Extra:The created data column
	 */
	public static String	CREATED_DATE							= "created_date";
	/**
	 * is_deleted flag in recursive_event column
	 */
	public static final String	IS_DELETED							= "is_deleted";
	/**
	 * Extra Column Sync ID
	 */
	public static final String	SYNC_ID							    = "sync_id";
	/**
	 * The modified date of this row
	 */
	public static final String	MODIFIED_DATE						= "modified_date";
	/**
	 * The default sort order for this table
	 */
	public static final String			DEFAULT_SORT_ORDER			= EVENT_DATE+ " ASC , "+TITLE + " ASC ";
	
	
}
