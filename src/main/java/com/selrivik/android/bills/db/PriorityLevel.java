package com.selrivik.android.bills.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names for the priority table. DEFAULT_SORT_ORDER is non-final and reads the non-final
 * PRIORITY_NAME at class initialisation. Declared before PRIORITY_NAME, it would become "null
 * ASC".
 */
public class PriorityLevel implements BaseColumns
{
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri	CONTENT_URI			= Uri.parse("content://com.selrivik.android.bills/priority");

	/**
	 * The name of priority level name column
	 */
	public static String	PRIORITY_NAME		= "priority_name";

	/**
	 * The Description of priority level column
	 */
	public static String	DESCRIPTION			= "description";

	/**
	 * The color of priority level column
	 */
	public static String	COLOR				= "color";

	/**
	 * The created date of priority level column
	 */
	public static String	CREATED_DATE		= "created_date";

	/**
	 * The default sort order
	 */
	public static String	DEFAULT_SORT_ORDER	= PRIORITY_NAME + " ASC";

	/***
	 * The extra column one
	 */
	public static String	EXTRA_ONE			= "extra_one";
	/**
	 * The extra column two
	 */
	public static String	EXTRA_TWO			= "extra_two";
	/**
	 * The extra column three
	 */
	public static String	EXTRA_THREE			= "extra_three";
	/**
	 * The is_deleted flag of this row
	 */
	public static String	IS_DELETED			= "is_deleted";
	/**
	 * The modified date of this row
	 */
	public static String	MODIFIED_DATE		= "modified_date";

	/**
	 * The Sync ID of this row
	 */
	public static String	SYNC_ID				= "sync_id";
}
