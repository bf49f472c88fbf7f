package com.selrivik.android.bills.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and content URI for the category table; _ID comes from BaseColumns. CATERGORY_NAME
 * is a non-final static, so it is not a compile-time constant. DEFAULT_SORT_ORDER is built once,
 * at class initialisation, as "category_name ASC". That is why it must stay declared after
 * CATERGORY_NAME.
 */
public class Category implements BaseColumns
{
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri	CONTENT_URI				= Uri.parse("content://com.selrivik.android.bills/category");

	/**
	 * The name of category name column
	 */
	public static String	CATERGORY_NAME			= "category_name";

	/**
	 * The type of category column
	 */
	public static String	CATERGORY_TYPE			= "category_type";;

	/**
	 * The description of category column
	 */
	public static String	CATERGORY_DESCRIPTION	= "description";

	/**
	 * The color of category column
	 */
	public static String	COLOR					= "color";

	/**
	 * is_deleted flag in category column
	 */
	public static String	IS_DELETED				= "is_deleted";

	/**
	 * created_date of category column
	 */
	public static String	CREATED_DATE			= "created_date";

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
	 * Extra Column Sync ID
	 */
	public static final String	SYNC_ID				= "sync_id";
	/**
	 * The modified date of this row
	 */
	public static final String	MODIFIED_DATE		= "modified_date";
	
	/**
	 * The default sort order for this table
	 */
	public static final String	DEFAULT_SORT_ORDER	= CATERGORY_NAME + " ASC";
}
