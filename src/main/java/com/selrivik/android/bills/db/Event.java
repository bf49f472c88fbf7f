package com.selrivik.android.bills.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names for the event table. Several constants differ from their column: INVOICE_EMITTED is
 * start_time, INVOICE_DUE is end_time, EVENT_DATE is payment_date and IMAGE_ONE is extra_one.
 * IS_AUTO_PAY maps to is_deleted, while IS_DELETED maps to is_mark_deleted. Queries must use the
 * constants, not names guessed from them. DEFAULT_SORT_ORDER is fixed at class initialisation as
 * "payment_date ASC , title ASC ". That is why it must stay declared after EVENT_DATE and TITLE.
 */
public class Event implements BaseColumns
{
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri	CONTENT_URI							= Uri.parse("content://com.selrivik.android.bills/event");
	/**
	 * The title of the event column
	 */
	public static String	TITLE								= "title";
	/**
	 * The recursive event id of the event column
	 */
	public static String	RECURSIVE_ID						= "recursive_id";
	/**
	 * The type of the event
	 */
	public static String	TYPE								= "type";
	/**
	 * The Category id of the event column
	 */
	public static String	CATERGORY_ID						= "category_id";
	/**
	 * The Priority id of the event column
	 */
	public static String	PRIORITY_ID							= "priority_id";
	/**
	 * The Sync ID of the event column
	 */
	public static String	SYNC_ID								= "sync_id";
	/**
	 * The amount of the event column
	 */
	public static String	AMOUNT								= "amount";
	/**
	 * Flag for Remainder status in event column
	 */
	public static String	IS_REMIND							= "is_remind";
	/**
	 * Remain before time of the event column
	 */
	public static String	REMIND_BEFORE						= "remind_before";
	/**
	 * Reminder date of the event column
	 */
	public static String	REMINDER_DATE						= "reminder_date";
	/**
	 * Payment date of the event column
	 */
	public static String	EVENT_DATE							= "payment_date";
	/**
	 * The paid date of the event column
	 */
	public static String	PAID_DATE							= "paid_date";
	/**
	 * The start time of the event column
	 */
	public static String	INVOICE_EMITTED							= "start_time";
	/**
	 * The end time of the event column
	 */
	public static String	INVOICE_DUE							= "end_time";
	/**
	 * The description of the event column
	 */
	public static String	DESCRIPTION							= "description";
	/**
	 * The Status of the event column
	 */
	public static String	STATUS								= "status";
	/**
	 * Flag for Auto Pay of the event column
	 */
	public static String	IS_AUTO_PAY							= "is_deleted";
	/**
	 * The Created date of the event column
	 */
	public static String	CREATED_DATE						= "created_date";
	/**
	 * The Phone number of the event column
	 */
	public static String	PHONE_NUMBER						= "phone_number";
	/**
	 * The Website of the event column
	 */
	public static String	WEBSITE								= "website";
	/**
	 * Extra: Image column one
	 */
	public static String	IMAGE_ONE							= "extra_one";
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
	 * Extra Column for partial payment
	 */
	public static String HAS_PARTIAL_PAYMENT			                = "is_partial";
	/**
	 * Extra Column for partial paid balance
	 */
	public static String PAID_AMOUNT						= "paid_amount";
	/**
	 * The default sort order for this table
	 */
	public static final String			DEFAULT_SORT_ORDER			= EVENT_DATE+ " ASC , "+TITLE + " ASC ";
	
	
}
