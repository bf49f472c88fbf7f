package com.selrivik.android.bills.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names for the partial_event table. IS_DELETED is is_mark_deleted, as in Event, not
 * is_deleted. DEFAULT_SORT_ORDER is fixed at class initialisation as "paid_date ASC , event_id ASC
 * ". It reads the non-final PAID_DATE and EVENT_ID, so it must stay declared after them.
 */
public class PartialPayment implements BaseColumns
{
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri	CONTENT_URI							= Uri.parse("content://com.selrivik.android.bills/partial_event");
	
	/**
	 * The event id of the event column
	 */
	public static String	EVENT_ID							    = "event_id";
	/**
	 * Extra Column Sync ID
	 */
	public static String	SYNC_ID								= "sync_id";
	/**
	 * The amount of the event column
	 */
	public static String	AMOUNT								= "amount";
	
	/**
	 * The paid date of the event column
	 */
	public static String	PAID_DATE							= "paid_date";
	
	/**
	 * The description of the event column
	 */
	public static String	DESCRIPTION							= "description";
	
	/**
	 * The Created date of the event column
	 */
	public static String	CREATED_DATE						= "created_date";
	
	/**
	 * Extra Column one
	 */
	public static String	EXTRA_ONE							= "extra_one";
	/**
	 * Extra Column two
	 */
	public static String	EXTRA_TWO							= "extra_two";
	/**
	 * Extra Column three
	 */
	public static String	EXTRA_THREE							= "extra_three";
	/**
	 * Extra Column four
	 */
	public static String	EXTRA_FOUR							= "extra_four";
	/**
	 * Extra Column five
	 */
	public static String	EXTRA_FIVE							= "extra_five";
	/**
	 * Extra Column six
	 */
	public static String	EXTRA_SIX							= "extra_six";
	/**
	 * Extra Column Seven
	 */
	public static String	EXTRA_SEVEN							= "extra_seven";
	/**
	 * Extra Column Eight
	 */
	public static String	EXTRA_EIGHT							= "extra_eight";
	/**
	 * Extra Column deleted
	 */
	public static String	IS_DELETED							= "is_mark_deleted";
	/**
	 * The modified date of this row
	 */
	public static String	MODIFIED_DATE						= "modified_date";
	
	/**
	 * The default sort order for this table
	 */
	public static final String			DEFAULT_SORT_ORDER			= PAID_DATE+ " ASC , "+EVENT_ID + " ASC ";
	
	
}
