/*
 * Binds bill rows from a cursor into list_item rows, reading each column directly instead of
 * through the from/to mapping. Each bind runs a separate content-provider query for the category
 * name and colour. Unpaid bills show the amount left after partial payments. Rows also get a day
 * badge, a relative-day label, and an optional paid date and notes, and the colour bar grows
 * taller for each extra line. In mark-paid mode, tapping an unpaid row's status cell opens a date
 * picker. Picking a date saves the paid date and paid status, then updateList refreshes the screen
 * held in parentObj, chosen by classId.
 */
package com.selrivik.android.bills.adapters;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.bills.CalendarStyle;
import com.selrivik.android.bills.CategoryList;
import com.selrivik.android.bills.Export;
import com.selrivik.android.bills.Overdue;
import com.selrivik.android.bills.Overview;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Upcoming;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.ViewBills;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DBProvider;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.util.Calendar;
import java.util.Locale;

public class SimpleCursorAdapterEventList extends SimpleCursorAdapter {

    private Context context;
    private Cursor cursor;
    /**
     * Placeholder only; the constructor always replaces both colours with the theme's payable and
     * receivable colours.
     */
    int payableColor = -1;
    int receivableColor = -1;
    boolean showDate;
    boolean isMarkPaidButton;
    boolean showDaysCount;
    Resources resources;
    /**
     * Id of the row whose status cell was tapped last. The date-set callback reads this field when
     * it fires rather than a value captured at tap time.
     */
    Long eventId;
    boolean isShowPaidDate;
    boolean isShowNotes;
    ContentResolver contentResolver;
    /**
     * Read only by updateList, where it chooses which screen class parentObj is cast to; 0
     * disables the refresh.
     */
    int classId;
    Object parentObj;

    /**
     * Theme colours and the paid-date and notes preferences are read once here, so changing them
     * only shows in a newly built adapter.
     */
    public SimpleCursorAdapterEventList(Context context, int layout, Cursor c, boolean showDate, boolean isMarkPaidButton, boolean showDaysCount, String[] from, int[] to, int classId, Object obj) {
        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
        this.resources = context.getResources();
        this.showDate = showDate;
        this.isMarkPaidButton = isMarkPaidButton;
        this.showDaysCount = showDaysCount;
        this.classId = classId;
        this.parentObj = obj;
        isShowPaidDate = Preferences.getIsShowPaidDate(context);
        isShowNotes = Preferences.getIsShowNotes(context);
        contentResolver = context.getContentResolver();
        receivableColor = Preferences.getThemeReceivableTextColor(this.context);
        payableColor = Preferences.getThemePayableTextColor(this.context);

    }

    /**
     * Reuses convertView when given, otherwise inflates list_item. Views that are shown only in
     * some states are set back to GONE in the other branches, so a recycled row does not keep the
     * previous bill's paid date or notes.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item, parent, false);
        }

        TextView listTitle = (TextView) rowView.findViewById(R.id.item_title);
        TextView description = (TextView) rowView
                .findViewById(R.id.description);
        TextView amount = (TextView) rowView.findViewById(R.id.amount);
        TextView status = (TextView) rowView.findViewById(R.id.status);

        TextView priorityView = (TextView) rowView
                .findViewById(R.id.priority_color);
        TextView days = (TextView) rowView.findViewById(R.id.due_days);
        TextView tvPaidOn = (TextView) rowView.findViewById(R.id.paid_date);
        TextView tvNotes = (TextView) rowView.findViewById(R.id.notes);
        // Every column read below depends on this move; without it the row would show whatever
        // position the cursor last held.
        cursor.moveToPosition(position);

        //Set minimum height
        int minHeight = Utils.getPixelsFromDips(50, context);

        int titalColIndex = cursor.getColumnIndex(Event.TITLE);
        String title = cursor.getString(titalColIndex);
        listTitle.setText(title);

        
        int statusColIndex = cursor.getColumnIndex(Event.STATUS);
        int statusVal = cursor.getInt(statusColIndex);

        // category
        int selectedCategoryColumnIndex = cursor
                .getColumnIndex(Event.CATERGORY_ID);
        long selectedCategoryId = cursor
                .getLong(selectedCategoryColumnIndex);
        // One category query runs per bound row, matched only by the category's _id.
        String selection = "_id=" + selectedCategoryId;
        Cursor categoryCursor = context.getContentResolver().query(
                Category.CONTENT_URI, CategoryList.PROJECTION,
                selection, null, Category.DEFAULT_SORT_ORDER);

        int priorityColor = 0;
        String categoryName = "";

        // With no matching category row, the name falls back to the "no category" string and the
        // bar uses the default colour. A stored colour of 0 is also treated as unset.
        if (categoryCursor.getCount() > 0) {
            categoryCursor.moveToFirst();

            int columnIndex = categoryCursor
                    .getColumnIndex(Category.CATERGORY_NAME);
            int priorityColorColIndex = categoryCursor
                    .getColumnIndex(Category.COLOR);
            categoryName = categoryCursor.getString(columnIndex);
            priorityColor = categoryCursor.getInt(priorityColorColIndex);
            if (priorityColor != 0) {
                priorityView.setBackgroundColor(priorityColor);
            } else {
                priorityView.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);
            }
        } else {
            categoryName = context.getResources().getString(
                    R.string.entry_list_no_category);
            priorityView.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);
        }
        // The category cursor is opened on every bind, so it must be closed here each time.
        if (categoryCursor != null) {
            categoryCursor.close();
        }

        DateSerializer dateObj = new DateSerializer(
                cursor.getLong(cursor.getColumnIndex(Event.EVENT_DATE)));
        // Zeroing the time makes the comparisons with today's midnight below work in whole days.
        dateObj.setHours(0);
        dateObj.setMinutes(0);

       
        // status 1 = paid
        if (statusVal == Utils.TASK_STATE_PAID) {
        	// A paid bill shows its full stored amount, and partial payments are ignored.
        	amount.setText(Preferences.getFormattedCurrency(context, "" + cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT))));	
        }else{
        	double eventAmount = cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT));
        	// The remaining amount is the bill amount minus partial payments summed by DBProvider
        	// for this row's _id. A 100 bill with 30 paid shows 70, and one with 120 paid shows
        	// +20.
        	double paidPartAmount = DBProvider.getPaidPartialAmount(context, cursor.getLong(cursor.getColumnIndex("_id")));
        	double remainingAmount = eventAmount - paidPartAmount;
        	
        	if (remainingAmount < 0) {
        		// Negating turns an overpayment into a plus-prefixed positive amount.
        		amount.setText("+"+Preferences.getFormattedCurrency(context, "" + (-remainingAmount)));
			}else if(remainingAmount > 0){
				amount.setText(Preferences.getFormattedCurrency(context, "" + remainingAmount));
			}else{
				// When payments exactly cover the bill, the remaining amount is 0, so the full
				// original amount is shown instead of zero.
				amount.setText(Preferences.getFormattedCurrency(context, "" + cursor.getDouble(cursor.getColumnIndex(Event.AMOUNT))));
			}
        	
        }
        
        // status 2 = unpaid
        if (statusVal == Utils.TASK_STATE_UNPAID) {

        	if (isMarkPaidButton == true) {
            	String str_mark_paid = resources.getString(R.string.mark_paid);
            	status.setTextColor(Color.WHITE);
            	status.setText(str_mark_paid);
            	status.setBackgroundResource(Preferences.getThemeMarkPaidButtonRes(context));
            	status.setTypeface(null, Typeface.BOLD);
            	// The row id goes into the tag as a string; the click handler parses it back to
            	// find which bill to mark paid.
            	status.setTag(""+cursor.getLong(cursor.getColumnIndex("_id")));
            } else {
	            // Without the button, the cell is only red "unpaid" text on a transparent
	            // background and has no tag.
	            String str_unpaid = resources.getString(R.string.unpaid);
	            status.setTextColor(resources.getColor(R.color.red));
	            status.setText(str_unpaid);
	        	status.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	        }
        }else if (statusVal == Utils.TASK_STATE_PAID) {
        	status.setText("");
        	status.setBackgroundResource(R.drawable.paid_mark);
        	// A reused row may still carry an unpaid bill's id; without it the click does nothing.
        	status.setTag(null);
        }
        
        if (statusVal == Utils.TASK_STATE_UNPAID) {
	        // The listener is attached only while binding an unpaid row. A recycled paid row keeps
	        // its old listener, and the cleared tag makes that listener return early.
	        status.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					try {
						
						if (v.getTag() == null) {
							return;
						}
						
						String eventIdStr = v.getTag().toString();
						eventId = Long.parseLong(eventIdStr);
						 // An id of 0 stands for no event, so nothing is opened.
						 if(eventId == 0){
			                    return;
			                }
						 // The event is re-read so the picker starts on its current due date
						 // rather than on values bound when the row was drawn.
						 String selection = "_id = "+eventId;
						 Cursor calendarCursor = contentResolver.query(Event.CONTENT_URI, CalendarStyle.PROJECTION, selection , null, Event.DEFAULT_SORT_ORDER);
						 
						 if (calendarCursor.getCount() == 0) {
							calendarCursor.close();
							return;
						}
						 
						 calendarCursor.moveToFirst();
						 DateSerializer dateObj = new DateSerializer(
				                    calendarCursor.getLong(calendarCursor
				                            .getColumnIndex(Event.EVENT_DATE)));
				            // These date parts go to DatePickerDialog unchanged, the same month
				            // value that getView adds 1 to before formatting.
				            int year = dateObj.getYear();
				            int month = dateObj.getMonth();
				            int day = dateObj.getDay();
				            if (calendarCursor != null) {
								calendarCursor.close();
							}
				            DatePickerDialog.OnDateSetListener mDateSetListener =
				                    new DatePickerDialog.OnDateSetListener() {
				                        public void onDateSet(DatePicker view, int year,
				                                int monthOfYear, int dayOfMonth) {

				                           
				                        	// The chosen day is stored at 00:00, matching how due
				                        	// dates are compared elsewhere in this adapter.
				                        	DateSerializer dateSer = new DateSerializer(year, monthOfYear, dayOfMonth, 0, 0);
				                            Uri uri = ContentUris.withAppendedId(Event.CONTENT_URI,
				                            		eventId);
				                            ContentValues values = new ContentValues();

				                            long dateMis= dateSer.getSerializedDate();
				                            values.put(Event.PAID_DATE, dateMis);
				                            values.put(Event.STATUS, Utils.TASK_STATE_PAID);
				                            
				                            // Marks the bill paid on the stored eventId's URI,
				                            // then refreshes the owning screen so the row moves or
				                            // redraws.
				                            contentResolver.update(uri, values, null, null);
				                            updateList();
				                        }
				                    };

				            DatePickerDialog ad =
				                    new DatePickerDialog(context, Preferences.getThemeDatePicker(context), mDateSetListener, year, month,
				                            day);
				            ad.setTitle(R.string.event_done_date);
				            ad.show();
					} catch (Exception e) {
						
					}
					
					
				}
			});
        }
        
        int year = dateObj.getYear();
        int month = dateObj.getMonth();
        int dayofmonth = dateObj.getDay();

        String sDate = "";
        if (showDate == true) {
        	// One is added to the month before formatting, and two spaces separate the date from
        	// the category name in the description.
        	sDate = Preferences.getFormattedDate(context, year, (month + 1), dayofmonth);
        	sDate += "  ";
        }
        
        // Column 3
        int colIndexEventType = cursor.getColumnIndex(Event.TYPE);
        int eventType = cursor.getInt(colIndexEventType);
        // type 1 = expense, 2 = income
        if (eventType == Utils.TYPE_PAYABLE) {
            amount.setTextColor(payableColor);
        } else if (eventType == Utils.TYPE_RECEIVABLE) {
            amount.setTextColor(receivableColor);
        }
        description.setText(categoryName + "  " + sDate);
        description.setTextColor(Preferences.getThemeSubTextColor(this.context));
        
        
        SpannableString str = null;
        if (dayofmonth < 10) {
        	// Single-digit days are padded so the day part is always two characters. For example,
        	// day 7 gives "07" plus CR LF, which fills indexes 0–3, and the month line starts at
        	// index 4.
        	str = new SpannableString("0" + dayofmonth + "\r\n" + Utils.getMonthShortName(month, context)+ " " +year);
		}else{
			str = new SpannableString(dayofmonth + "\r\n" +Utils.getMonthShortName(month, context) +" "+ year);
		}
        
        // Half size applies from index 4 to the end, shrinking the month and year line. This
        // depends on the two-digit padding above.
        str.setSpan(new RelativeSizeSpan(0.5f), 4, str.length(), 0);
        priorityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        priorityView.setText(str);
        
        if (showDaysCount == true) {
            Calendar cal = Calendar.getInstance(java.util.Locale.getDefault());
            int today_year = cal.get(Calendar.YEAR);
            int today_month = cal.get(Calendar.MONTH);
            int today_day = cal.get(Calendar.DAY_OF_MONTH);
            DateSerializer cuurentdate = new DateSerializer(today_year, today_month,
                    today_day, 0, 0);
            DateSerializer dateupto = new DateSerializer(today_year, today_month,
                    today_day, 23, 59);
                
            // The event time is zeroed and today's value is midnight, so this pair of tests
            // amounts to "the due date is today".
            if (dateObj.getSerializedDate() >= cuurentdate.getSerializedDate()
                    && dateObj.getSerializedDate() <= cuurentdate.getSerializedDate()) {
                days.setText(R.string.today);
                days.setVisibility(TextView.VISIBLE);
                days.setTextColor(Preferences.getThemeTodayTextColor(this.context));
                minHeight = Utils.getPixelsFromDips(64, context);
                
            } else if (dateObj.getSerializedDate() < cuurentdate.getSerializedDate()) {
            	// For overdue bills, the difference runs from the due date to today, giving text
            	// like "3 days ago".
            	String overDueStr = Utils.getDateDifference(
                        dateObj.getSerializedDate(),
                        cuurentdate.getSerializedDate(), context)
                        + " " + resources.getString(R.string.days_ago);
                days.setText(overDueStr);
                days.setVisibility(TextView.VISIBLE);
                days.setTextColor(Preferences.getThemeOverdueTextColor(this.context));
                minHeight = Utils.getPixelsFromDips(64, context);
                
                } 
            else if (dateObj.getSerializedDate() > dateupto.getSerializedDate()
                    ) {
            	String dueStr = Utils.getDateDifference(
            			cuurentdate.getSerializedDate(),
                        dateObj.getSerializedDate(),
                        context)
                        + " " + resources.getString(R.string.days_more);
                days.setText(dueStr);
                days.setVisibility(TextView.VISIBLE);
                days.setTextColor(Preferences.getThemeUpcomingTextColor(this.context));
                minHeight = Utils.getPixelsFromDips(64, context);
                }
            
        }
      //Add Paid Date
        if (statusVal == Utils.TASK_STATE_PAID) {
			// The paid date is shown only for paid bills and only when the preference is on; every
			// other case hides it.
			if (isShowPaidDate == true) {
				DateSerializer paidObj = new DateSerializer(cursor.getLong(cursor.getColumnIndex(Event.PAID_DATE)));
				int year_pd = paidObj.getYear();
		        int month_pd = paidObj.getMonth();
		        int dayofmonth_pd = paidObj.getDay();
		        String str_paidOn = Preferences.getFormattedDate(context, year_pd, (month_pd+1), dayofmonth_pd) ;
		        tvPaidOn.setText(str_paidOn);
		        tvPaidOn.setVisibility(TextView.VISIBLE);	
		        minHeight = minHeight + Utils.getPixelsFromDips(12, context);
			}else{
				tvPaidOn.setVisibility(TextView.GONE);
			}
		}else{
			tvPaidOn.setVisibility(TextView.GONE);
		}
        //Notes
        if (isShowNotes == true) {
        	int notesColIndex = cursor.getColumnIndex(Event.DESCRIPTION);
        	String str_notes = cursor.getString(notesColIndex);
        	
        	// Null or empty notes hide the line and add no height.
        	if (str_notes != null && str_notes.length() > 0) {
        		tvNotes.setText(str_notes);
        		tvNotes.setVisibility(TextView.VISIBLE);	
        		minHeight = minHeight + Utils.getPixelsFromDips(12, context);
			}else{
				tvNotes.setVisibility(TextView.GONE);
			}
		}else{
			tvNotes.setVisibility(TextView.GONE);
		}
        
        //resize bar
        priorityView.getLayoutParams().height = minHeight;
        rowView.setBackgroundResource(R.drawable.list_selector);
        // The row tag carries the bill title for code that reads rows back.
        rowView.setTag(title);
        return rowView;
    }

    /**
     * getView reads this.cursor, not the base class's cursor. Without this assignment, rows would
     * keep reading the old cursor, which super.changeCursor closes.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        this.cursor = cursor;

    }
    
    /**
     * Runs only in mark-paid mode with a nonzero classId and a parent object. parentObj must be an
     * instance of the screen class that matches classId, or the cast throws. Each case reloads
     * that screen's list and its widget. The search case refreshes nothing.
     */
    private void updateList(){
    	
    	if (isMarkPaidButton == true) {
    	        if (classId != 0 && parentObj != null) {
    	            switch (classId) {
    	                case Utils.CLASS_ID_CALENDAR_VIEW:

    	                    ((CalendarStyle)parentObj).updateList();
    	                    ((CalendarStyle)parentObj).updateWidget();
    	                    break;
    	                case Utils.CLASS_ID_OVERDUE:

    	                    ((Overdue)parentObj).loadContent();
    	                    ((Overdue)parentObj).updateWidget();
    	                    break;
    	                case Utils.CLASS_ID_HOME:

    	                    ((Overview)parentObj).loadContent();
    	                    ((Overview)parentObj).updateWidget();
    	                    break;
    	                case Utils.CLASS_ID_SEARCH:
    	                   break;

    	                case Utils.CLASS_ID_UPCOMING:
    	                	((Upcoming)parentObj).loadContent();
    	                	((Upcoming)parentObj).updateWidget();
    	                    break;
    	                case Utils.CLASS_ID_VIEW_BILLS:

    	                    ((ViewBills)parentObj).updateList();
    	                    ((ViewBills)parentObj).updateWidget();
    	                    break;
    	                case Utils.CLASS_ID_EXPORT: 
    	                	((Export)parentObj).loadContent();
    	                	((Export)parentObj).updateWidget();
    	                default:

    	                    break;
    	            }
    		}
		}
    }
    
}
