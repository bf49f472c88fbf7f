package com.selrivik.android.bills.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names for the template table. Unlike RecursiveEvent, start_time is EVENT_START_TIME and
 * status is STATUS. There is no recursive_id column. IS_DELETED is is_deleted. DEFAULT_SORT_ORDER
 * is "title ASC", built at class initialisation from the non-final TITLE. That is why it must stay
 * declared after TITLE.
 */
public class Template implements BaseColumns
{
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri	CONTENT_URI				= Uri.parse("content://com.selrivik.android.bills/template");
	/**
	 * The title of the template column
	 */
	public static String	TITLE					= "title";
	/**
	 * The type of the template
	 */
	public static String	TYPE					= "type";
	/**
	 * The Category id of the template column
	 */
	public static String	CATERGORY_ID			= "category_id";
	/**
	 * The Priority id of the template column
	 */
	public static String	PRIORITY_ID				= "priority_id";
	/**
	 * The amount of the template column
	 */
	public static String	AMOUNT					= "amount";
	/**
	 * Remain before time of the template column
	 */
	public static String	REMIND_BEFORE			= "remind_before";
	/**
	 * Reminder date of the template column
	 */
	public static String	REMINDER_DATE			= "reminder_date";
	/**
	 * Payment date of the template column
	 */
	public static String	EVENT_DATE					= "payment_date";
	/**
	 * The paid date of the template column
	 */
	public static String	PAID_DATE				= "paid_date";
	/**
	 * The start time of the template column
	 */
	public static String	EVENT_START_TIME					= "start_time";
	/**
	 * The end time of the template column
	 */
	public static String	EVENT_END_TIME					= "end_time";
	/**
	 * The description of the template column
	 */
	public static String	DESCRIPTION				= "description";
	/**
	 * The Status of the template column
	 */
	public static String	STATUS					= "status";
	/**
	 * The Phone number of the template column
	 */
	public static String	PHONE_NUMBER			= "phone_number";
	/**
	 * The Website of the template column
	 */
	public static String	WEBSITE					= "website";
	/**
	 * Extra Column one
	 */
	public static String	EXTRA_ONE				= "extra_one";
	/**
	 * Extra Column two
	 */
	public static String	EXTRA_TWO				= "extra_two";
	/**
	 * Extra Column three
	 */
	public static String	EXTRA_THREE				= "extra_three";
	/**
	 * Extra Column four
	 */
	public static String	EXTRA_FOUR				= "extra_four";
	/**
	 * Extra Column five
	 */
	public static String	EXTRA_FIVE				= "extra_five";
	/**
	 * Extra Column six
	 */
	public static String	EXTRA_SIX				= "extra_six";
	/**
	 * Extra Column Seven
	 */
	public static String	EXTRA_SEVEN				= "extra_seven";
	/**
	 * Extra Column Eight
	 */
	public static String	EXTRA_EIGHT				= "extra_eight";
	/**
	 * Extra:is_deleted flag
	 */
	public static String	IS_DELETED				= "is_deleted";
	/**
	 * Extra Column modified_date flag
	 */
	public static String	MODIFIED_DATE		    = "modified_date";
	/**
	 * Extra Column sync_id flag
	 */
	public static String	SYNC_ID		    		= "sync_id";
	/**
	 * Extra:The created data column
	 */
	public static String	CREATED_DATE			= "created_date";
	/**
	 * The default sort order for this table
	 */
	public static final String	DEFAULT_SORT_ORDER	= TITLE + " ASC";
}
