/*
 * Holds the app's shared request codes, intent extra keys and numeric codes for repeat, reminder,
 * task state and priority, along with static helpers that other screens call directly. The helpers
 * fall into a few groups. Month names and language settings are read through Preferences. Date
 * arithmetic on epoch milliseconds uses DateSerializer for next payments, reminders and day gaps.
 * Content-provider queries and updates cover auto-pay events, sync ids and category names, and UI
 * pieces cover the upgrade dialog and file export with toasts. Every member is static, and the
 * mutable shared state is a set of public static fields, among them IS_AUTO_PAY_RUNNING, which
 * updateAutoPayEvents sets and clears so that a second call does nothing while one is in progress.
 */
package com.selrivik.android.bills;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivik.android.bills.billing.InAppPurchase;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class Utils {

/**
 * Uses the same key string "event_id" as EVENT_ID below, so an extra put under either name is read
 * by the other.
 */
public static String COPY_FROM_BILL = "event_id";
    //request id's
    public static final int TEMPLATE_REQUEST = 1846;
    /**
     * Request and response codes sit a few numbers apart in pairs (1856/1858, 1866/1868,
     * 1888/1889). Each must stay distinct, because code comparing them by equality could not
     * otherwise tell which one it got.
     */
    public static final int PARTIAL_PAY_REQUEST = 1856;
    public static final int PARTIAL_PAY_RESPONSE = 1858;
    public static final int CATEGORY_REQUEST = 1866;
    public static final int CATEGORY_RESPONSE = 1868;
    public static final int TEMPLATE_RESPONSE = 1848;
    public static final int CALC_EXTRA_AMOUNT_REQUEST = 1886;
    public static final int CALC_REQUEST = 1888;
    public static final int CALC_RESPONSE = 1889;
    public static final int PREF_REQUEST = 1892;
    public static final int PREF_RESPONSE = 1893;

    //Params
    public static final String CATEGORY_ID = "cat_id";
    public static final String CATEGORY_NAME = "cat_name";
    /**
     * TITLE and CHART_TITLE share the string "title", so both name the same extra key.
     */
    public static final String TITLE = "title";
    public static final String ALERT_MESSAGE = "alert_message";
    public static final String DATE = "date";
    public static final String EVENT_ID = "event_id";
    public static final String TEMPLATE_ID = "template_id";
    public static final String CHART_DATA = "chart_data";
    public static final String CHART_TITLE = "title";
    public static final String CALC_VALUE = "value";
    public static final String CALC_FROM_AMOUNT = "from_amount";
    public static final String CALC_TO_AMOUNT = "to_amount";
    public static final String WHERE = "where";
    public static final String LANG_NAME = "lang_name";
    public static final String LANG_CODE = "lang_code";
    public static final String PREF_RETURN = "pref_return";
    public static final String PREF_CALL = "pref_call";

    // Constants
    public static final int CLASS_ID_CALENDAR_VIEW = 1;
    public static final int CLASS_ID_OVERDUE = 2;
    public static final int CLASS_ID_HOME = 3;
    public static final int CLASS_ID_SEARCH = 4;
    public static final int CLASS_ID_UPCOMING = 5;
    public static final int CLASS_ID_VIEW_BILLS = 6;
    public static final int CLASS_ID_EXPORT = 7;
    //Calendar
    public static final int CALENDAR_PREVIOUS_MONTH_DAY = 1;
    public static final int CALENDAR_PRESENT_MONTH_DAY = 2;
    public static final int CALENDAR_TODAY = 3;
    public static final int CALENDAR_NEXT_MONTH_DAY = 4;
    //Reminder types
    public static final int REMINDER_BEFORE_NO_REMINDER = 1;
    /**
     * calculateReminderDate reads these codes. NO_REMINDER and SAME_DAY both give the event date
     * itself. The numbers do not follow the lead time: three days is 6, while a week is 5.
     */
    public static final int REMINDER_BEFORE_SAME_DAY = 2;
    public static final int REMINDER_BEFORE_ONE_DAY = 3;
    public static final int REMINDER_BEFORE_TWO_DAYS = 4;
    public static final int REMINDER_BEFORE_WEEK = 5;
    public static final int REMINDER_BEFORE_THREE_DAY = 6;
    public static final int REMINDER_BEFORE_FOUR_DAYS = 7;
    //Repeat types
    public static final int REPEAT_NO = 1;
    /**
     * calculateNextPaymentDate matches repeat codes by equality, not by order. Four to eight weeks
     * are 10 to 14, two months is 15 and 30 days is 16, so a new code needs an unused number.
     * REPEAT_NO has no branch there and falls through to returning the date unchanged.
     */
    public static final int REPEAT_DAILY = 2;
    public static final int REPEAT_WEEKLY = 3;
    public static final int REPEAT_MONTHLY = 4;
    public static final int REPEAT_YEARLY = 5;
    public static final int REPEAT_TWO_WEEKS = 6;
    public static final int REPEAT_THREE_WEEKS = 7;
    public static final int REPEAT_FOUR_WEEKS = 10;
    public static final int REPEAT_FIVE_WEEKS = 11;
    public static final int REPEAT_SIX_WEEKS = 12;
    public static final int REPEAT_SEVEN_WEEKS = 13;
    public static final int REPEAT_EIGHT_WEEKS = 14;
    public static final int REPEAT_30_DAYS = 16;
    public static final int REPEAT_TWO_MONTHS = 15;
    public static final int REPEAT_THREE_MONTHS = 8;
    public static final int REPEAT_SIX_MONTHS = 9;
    
    
    //Task State
    public static final int TASK_STATE_PAID = 1;
    /**
     * TASK_STATE_PAID is the value updateAutoPayEvents writes, and its query also tests for it as
     * the literal 1, so the two must agree.
     */
    public static final int TASK_STATE_UNPAID = 2;
    // dialog constants
    public static final String DIALOG_INTENT = "dialog_intent";
    public static final int DIALOG_CATEGORY = 1;
    public static final int DIALOG_TEMPLATE = 2;
    public static final int TYPE_PAYABLE = 1;
    public static final int TYPE_RECEIVABLE = 2;
    /**
     * Parsed once when the class loads, giving an int ARGB color.
     */
    public static final int DEFAULT_CATEGORY_COLOR = Color.parseColor("#4387fd");
    /**
     * These are plain mutable ints. The queries below splice IS_DELETED into SQL and treat NULL or
     * any other value as not deleted.
     */
    public static int IS_DELETED = 1;
    public static int IS_NOT_DELETED = 0;
    
    
    public static int HAS_PARTIAL_PAYMENTS_YES = 1;
    public static int HAS_PARTIAL_PAYMENTS_NO = 0;

    public static String CALC_FROM_PAYMENT = "calc_call";
    
    public static int RECURSIVE_LIMIT = 5;
    
    /**
     * Guard for updateAutoPayEvents. It is set true on entry and false on exit, and a call that
     * finds it true returns at once without touching the database.
     */
    public static boolean IS_AUTO_PAY_RUNNING = false;
    /**
     * AUTO_PAY_YES matches the literal 1 in the auto-pay query.
     */
    public static final int AUTO_PAY_YES = 1;
    public static final int AUTO_PAY_NO = 0;
    
   
     public static final int REMIND_YES = 1;
    public static final int REMIND_NO = 0;
    
    
    public static final int PRIORITY_LEVEL_LOW = 1;
    public static final int PRIORITY_LEVEL_NORMAL = 2;
    public static final int PRIORITY_LEVEL_HIGH = 3;
    
    
    /**
     * i is a zero-based index into the list_month array, so 0 is its first entry. An index outside
     * the array, negative or too large, is caught and a single space is returned instead of an
     * exception.
     */
    public static String getMonthAsString(int i, Context context) {
        String[] months = context.getResources().getStringArray(R.array.list_month);
        try {
            return months[i];
        } catch (Exception ae) {
            return " ";
        }

    }
     /**
      * Takes the first 3 characters, or 4 for French, or all for Vietnamese. Names shorter than that
      * are returned whole.
      */
     public static String getMonthShortName(int i, Context context) {
         String language = Preferences.getLanguageCode(context);
         
         int howManyChar=3;
         if(language.equalsIgnoreCase("fr"))
         {
             howManyChar =4;
         }
         else if(getIsVietnameseLang(context))
         {
             // Vietnamese names ("Tháng 1" to "Tháng 12") differ only in their number.
             howManyChar = Integer.MAX_VALUE;
         }
         String currentMonth = getMonthAsString(i,context);
         // Because the test uses <, a name exactly howManyChar long still goes through substring,
         // which returns it whole. The single-space fallback from getMonthAsString is shorter than
         // any limit and comes back unchanged.
         if(currentMonth.length()<howManyChar)
         {
            return currentMonth;
         }
         else
         {
             return currentMonth.substring(0, howManyChar);
         }
        
        
    }
      /**
       * Compares the stored code with "vi" ignoring case, so "VI" also matches. getIsEnglishLang
       * does the same with "en".
       */
      public static boolean getIsVietnameseLang (Context context) {
        
         
         String languageCode = Preferences.getLanguageCode(context);
        if(languageCode.equalsIgnoreCase("vi"))
        {
            return true;
        }
        else
            return false;
        
        
    }
     public static boolean getIsEnglishLang (Context context) {
        
         
         String languageCode = Preferences.getLanguageCode(context);
        if(languageCode.equalsIgnoreCase("en"))
        {
            return true;
        }
        else
            return false;
        
        
    }
     /**
      * Applies the stored language to the whole process. It replaces the JVM default Locale and
      * edits the app's Resources configuration in place, so strings loaded after this call come
      * from that language.
      */
     public static void setLanguage(Context context) {
        
         
         String languageCode = Preferences.getLanguageCode(context);
         Locale locale = new Locale(languageCode);
                    Locale.setDefault(locale);
                    Configuration config = context.getResources().getConfiguration();
                    config.locale = locale;



                    // setLayoutDirection exists only from API 17. Older devices keep their
                    // previous direction, while on newer ones a right-to-left locale flips the
                    // layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        config.setLayoutDirection(config.locale);
                    }


                    // Pushes the edited config back into the resources; without this call the
                    // locale set on config would not reach resource lookups.
                    context.getResources().updateConfiguration(config,
                            context.getResources().getDisplayMetrics());
        
        
    }
    /**
     * Builds a 12-hour clock string from a 24-hour hour. For example, hour 13 and minute 5 give
     * "1:05 PM", hour 9 and minute 30 give "9:30 AM", and hour 12 stays "12" with PM. Hours from 0
     * to 12 are shown as given, so hour 0 is shown as "0" with AM.
     */
    public static String buildTimeString(int hour, int minute) {

        String dispHour, dispMinute, dispFormat;
        if (hour > 12) {

            dispHour = Integer.toString(hour - 12);
        } else {
            dispHour = Integer.toString(hour);
        }
        dispMinute = Integer.toString(minute);

        // Only the minute is zero-padded and the hour never is, as in "7:08 AM".
        if (minute < 10) {
            dispMinute = "0" + dispMinute;
        }

        if (hour < 12) {

            dispFormat = "AM";
        } else {
            dispFormat = "PM";
        }

        return dispHour + ":" + dispMinute + " " + dispFormat;
    }

    /**
     * Writes content to a file inside a folder named after app_name at the root of external
     * storage, and reports progress, success or the error message with short toasts. res supplies
     * only the success message; everything else comes from context. When storage is not mounted,
     * it shows a toast and returns without writing.
     */
    public static void SaveToFile(Context context,Resources res ,  String filename, String content){


        // MEDIA_MOUNTED means readable and writable, so a read-only mount fails this test.
        boolean exportWritable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if(!exportWritable){
            Toast.makeText(context, R.string.no_sdcard_detected,Toast.LENGTH_SHORT).show();

            return;

        }

        try {
            Toast.makeText(context, R.string.config_save_progress_text, Toast.LENGTH_SHORT).show();
           
           
           
            String appName = context.getResources().getString(R.string.app_name);
            String myPath = Environment.getExternalStorageDirectory().getPath()
                    + File.separator+appName+File.separator;
            File appDir = new File(myPath);
            // mkdir creates only the last folder, which is enough here because the external
            // storage root already exists.
            if(!appDir.exists())
            appDir.mkdir();
            
            // Line endings become CRLF before writing, so "a\nb" is stored as "a\r\nb".
            content = content.replace("\n", "\r\n");
            // The name is trimmed, then spaces and each of \ / : * ? " ' < > | become underscores.
            // For example, "Bills: May/June" becomes "Bills__May_June". Since every replacement
            // yields "_", the order of the steps does not change the result.
            filename = filename.trim();
            filename = filename.replace(" ", "_");
            filename = filename.replace("\\","_");
            filename = filename.replace("/","_");
            filename = filename.replace(":","_");
            filename = filename.replace("*","_");
            filename = filename.replace("?","_");
            filename = filename.replace("\"","_");
            filename = filename.replace("'","_");
            filename = filename.replace("<","_");
            filename = filename.replace(">","_");
            filename = filename.replace("|","_");
            
            
            File myFile = new File(myPath + filename );
            if(!myFile.exists())

                myFile.createNewFile();

            // This opens without append, so an existing file is truncated. The stream is closed
            // even when writing fails.
            try (FileOutputStream fOut = new FileOutputStream(myFile)) {

                // No charset is given, so the platform default is used, which is UTF-8 on Android.
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);



                myOutWriter.append(content);







                // Closing the writer flushes its buffer into fOut; without it, buffered text might
                // never reach the file. The later explicit and automatic closes of fOut do nothing
                // further.
                myOutWriter.close();

                fOut.close();
            }

            Toast.makeText(context, res.getString(R.string.budget_details_amount_saved) + myFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            
            // Any failure, such as a directory that could not be created, ends here. The user sees
            // the exception's message and the caller gets no signal.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            System.err.println(e.getStackTrace());

        }

    }

    
    /**
     * Returns the next due date after paymentDate for a repeat code, in epoch milliseconds.
     * Fixed-length repeats add whole days to paymentDate and keep its time of day. Monthly, two-,
     * three- and six-month and yearly repeats move the month and year through DateSerializer and
     * rebuild the date on dayOfMonth, clamped to the target month's length. Passing dayOfMonth
     * separately lets a bill due on the 31st, once clamped to the 30th, go back to the 31st when a
     * later month allows it.
     */
    public static long calculateNextPaymentDate(int repeat,long paymentDate,int dayOfMonth)
    {
        if (repeat == Utils.REPEAT_WEEKLY) {
            // Adds exactly 7 × 86,400,000 = 604,800,000 ms, with no calendar arithmetic.
            return paymentDate+  (7*24*60*60*1000L);
           
        } else if (repeat == Utils.REPEAT_DAILY) {
            return paymentDate + 24*60*60*1000L;
          
        } else if (repeat == Utils.REPEAT_YEARLY) {
           
           
           // getMonth is zero-based here, as Calendar.set below expects, with 0 for January and 11
           // for December.
           DateSerializer ds = new DateSerializer(paymentDate);
        int month = ds.getMonth();
        int year = ds.getYear();

        int nextYear = year + 1;
        int nextMonth = month;
       
        // The Calendar is set to day 1 of the target month only to ask how many days that month
        // has; the time fields it keeps do not change the maximum. Example: a February 2024
        // payment with dayOfMonth 29 gives February 2025, which has 28 days, so the result falls
        // on the 28th.
        Calendar cal = Calendar.getInstance();
        
        cal.set(nextYear, nextMonth, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        if (daysInMonth >= dayOfMonth) {
            return new DateSerializer(nextYear, nextMonth, dayOfMonth, 0, 0).getSerializedDate();
        } else {
            return new DateSerializer(nextYear, nextMonth, daysInMonth, 0, 0).getSerializedDate();
        }

        } 
        
       else if (repeat == Utils.REPEAT_SIX_MONTHS) {
            
        DateSerializer ds = new DateSerializer(paymentDate);
        int month = ds.getMonth();
        int year = ds.getYear();

        int nextYear = year;
        // Moves six months ahead with a wrap. Month 9 (October) plus 6 is 15, and 15 minus 12
        // gives 3 (April) of the next year.
        int nextMonth = month + 6;
        if (nextMonth > 11) {
            nextMonth = nextMonth - 12;
            nextYear = nextYear + 1;
        }
        Calendar cal = Calendar.getInstance();
        
        cal.set(nextYear, nextMonth, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        if (daysInMonth >= dayOfMonth) {
            return new DateSerializer(nextYear, nextMonth, dayOfMonth, 0, 0).getSerializedDate();
        } else {
            return new DateSerializer(nextYear, nextMonth, daysInMonth, 0, 0).getSerializedDate();
        }
        } 
        
        
        else if (repeat == Utils.REPEAT_THREE_MONTHS) {
        DateSerializer ds = new DateSerializer(paymentDate);
        int month = ds.getMonth();
        int year = ds.getYear();

        int nextYear = year;
        // Month 10 (November) plus 3 is 13, which wraps to 1 (February) of the next year. With
        // dayOfMonth 31, that month's 28 or 29 days are used instead.
        int nextMonth = month + 3;
        if (nextMonth > 11) {
            nextMonth = nextMonth - 12;
            nextYear = nextYear + 1;
        }
        Calendar cal = Calendar.getInstance();
        
        cal.set(nextYear, nextMonth, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        if (daysInMonth >= dayOfMonth) {
            return new DateSerializer(nextYear, nextMonth, dayOfMonth, 0, 0).getSerializedDate();
        } else {
            return new DateSerializer(nextYear, nextMonth, daysInMonth, 0, 0).getSerializedDate();
        }
        }
        
        else if (repeat == Utils.REPEAT_TWO_MONTHS) {
        DateSerializer ds = new DateSerializer(paymentDate);
        int month = ds.getMonth();
        int year = ds.getYear();

        int nextYear = year;
        // Month 11 plus 2 is 13, which wraps to 1 of the next year.
        int nextMonth = month + 2;
        if (nextMonth > 11) {
            nextMonth = nextMonth - 12;
            nextYear = nextYear + 1;
        }
        Calendar cal = Calendar.getInstance();
        
        cal.set(nextYear, nextMonth, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        if (daysInMonth >= dayOfMonth) {
            return new DateSerializer(nextYear, nextMonth, dayOfMonth, 0, 0).getSerializedDate();
        } else {
            return new DateSerializer(nextYear, nextMonth, daysInMonth, 0, 0).getSerializedDate();
        }
        }
       
        
        else if (repeat == Utils.REPEAT_MONTHLY) {
            
        DateSerializer ds = new DateSerializer(paymentDate);
        int month = ds.getMonth();
        int year = ds.getYear();

        
        int nextMonth = month;
        int nextYear = year;
        // December (11) rolls over to January (0) of the next year, and any other month just adds
        // one. Example: month 0 with dayOfMonth 31 gives February, clamped to 28 or 29.
        if (nextMonth == 11 ) {
            
            nextYear = year + 1;
            nextMonth=0;
        }
        else
        {
            nextYear=year;
            nextMonth=month+1;
        }
        
        
        Calendar cal = Calendar.getInstance();
        
        cal.set(nextYear, nextMonth, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        if (daysInMonth >= dayOfMonth) {
            return new DateSerializer(nextYear, nextMonth, dayOfMonth, 0, 0).getSerializedDate();
        } else {
            return new DateSerializer(nextYear, nextMonth, daysInMonth, 0, 0).getSerializedDate();
        }
        }
    
        else if (repeat == Utils.REPEAT_30_DAYS) {
            // Adds thirty fixed days, not a calendar month: 30 × 86,400,000 = 2,592,000,000 ms.
            // That exceeds the int range, so every factor carries L.
            return paymentDate + (30L * 24L * 60L * 60L * 1000L);
        }
      else if (repeat == Utils.REPEAT_EIGHT_WEEKS) {
            // Six single weeks plus one double week make eight weeks, or 56 days.
            return paymentDate + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (2L * 7L * 24L * 60L * 60L * 1000L);
        }
      else if (repeat == Utils.REPEAT_SEVEN_WEEKS) {
            return paymentDate + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L);
        }
     else if (repeat == Utils.REPEAT_SIX_WEEKS) {
            return paymentDate + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L);

        }
    else if (repeat == Utils.REPEAT_FIVE_WEEKS) {
            // Three single weeks plus one double week make five weeks, or 35 days.
            return paymentDate + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (2L * 7L * 24L * 60L * 60L * 1000L);
        }
    else if (repeat == Utils.REPEAT_TWO_WEEKS) {
            return paymentDate + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L);
        }
  else if (repeat == Utils.REPEAT_FOUR_WEEKS) {
            return paymentDate + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L);
        }
        
    else if (repeat == Utils.REPEAT_THREE_WEEKS) {
            return paymentDate + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L)
                    + (7L * 24L * 60L * 60L * 1000L);
        }
          // Reached for REPEAT_NO and for any code without a branch above.
          return paymentDate;
    }
    /**
     * Counts the UTC day boundaries between the two instants rather than elapsed 24-hour spans. A
     * start at 23:00 and an end at 01:00 the next UTC day gives 1. The count is negative when
     * endDate is earlier, and it is followed by a space and the localized days string.
     */
    public static String getDateDifference(long startDate,long endDate,Context context){
        
        return ((endDate/(24L*60L*60L*1000L)) - (startDate/(24L*60L*60L*1000L))+" "+context.getResources().getString(R.string.days));
    
    }
    
    /**
     * Marks each due auto-pay event as paid in one pass through the content provider. An event is
     * due when it is not deleted, is dated no later than today at 23:59, is not already in status
     * 1 and has auto-pay set. Matches are updated one row at a time, and each gets its own event
     * date as the paid date rather than the current time.
     */
    public static void updateAutoPayEvents(Context context)
    {
        
        if(IS_AUTO_PAY_RUNNING)
            return;
        
        IS_AUTO_PAY_RUNNING =true;
      
        DateSerializer ds = new DateSerializer();
        // Setting the time to 23:59 lets events scheduled later today count as due, not only those
        // whose time has already passed.
        DateSerializer today = new DateSerializer(ds.getYear(),ds.getMonth(),ds.getDay(),23,59);
        
       
        // A NULL IS_DELETED counts as not deleted. The literal 1 for status and for auto-pay
        // matches TASK_STATE_PAID and AUTO_PAY_YES.
        String where = " ( " + Event.IS_DELETED + " IS NULL " + " OR " + Event.IS_DELETED + " != " + Utils.IS_DELETED + " )" + " AND "+ Event.EVENT_DATE + " <= " +today.getSerializedDate() +" AND "+Event.STATUS +" != 1"+" AND "+Event.IS_AUTO_PAY +" = 1";
            String[] fields = {Event._ID, Event.TITLE, Event.EVENT_DATE, Event.AMOUNT,Event.STATUS,Event.IS_AUTO_PAY};
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(Event.CONTENT_URI, fields, where, null, Event.DEFAULT_SORT_ORDER);
               try {
                // Rows are read by position, with the count taken up front. Each update goes to
                // that row's own URI, with its id appended, and does not re-run this query.
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                    long id = cursor.getLong(cursor.getColumnIndex(Event._ID));
                    long eventDate = cursor.getLong(cursor.getColumnIndex(Event.EVENT_DATE));
                    
                    ContentValues values = new ContentValues();
                            values.put(Event.STATUS, Utils.TASK_STATE_PAID);
                            values.put(Event.PAID_DATE, eventDate);
                            Uri editUri = ContentUris.withAppendedId(Event.CONTENT_URI, id);
                            resolver.update(editUri, values, null, null);
                    cursor.moveToNext();
                    }
                }

                cursor.close();
                cursor = null;

            } catch (Exception ex) {
            }
        
        
         // Cleared after the try, so an exception swallowed above still releases the guard for the
         // next call.
         IS_AUTO_PAY_RUNNING =false;
        return ;
        
    }
    /**
     * Builds a sync id of the form "<n>-<hex>", where n runs from 0 to 1000 inclusive and hex is a
     * random UUID with its dashes removed, giving 32 hex digits. If Column in uri already holds
     * that value, the method calls itself for a fresh candidate until it finds an unused one. The
     * id goes into the where clause in single quotes and contains only digits, hex letters and one
     * dash.
     */
    public static String generateSynId(Context context,Uri uri,String Column){
       String id = UUID.randomUUID().toString();
       id = id.replaceAll("-", "");
       Random rand = new Random();
        
       // generate random numbers between 0-1000
       int randomNum = rand.nextInt(1000 + 1);
        
        id = randomNum+"-"+id;
        String where = Column+" = '"+id+"'";
                // Only the row count matters, so the projection asks for just _ID.
                String[] projection = {Event._ID};
                ContentResolver resolver= context.getContentResolver();
                Cursor cur = resolver.query(uri,projection,where,null,null);
               if(cur.getCount()>0)
               {
                   try
                   {
                       cur.close();
                   }
                   catch(Exception e)
                   {
                   }
                   // id already taken, try again
                   id = generateSynId(context, uri, Column);
               }
               else
               {
                   try
                   {
                       cur.close();
                   }
                   catch(Exception e)
                   {
                   }
               }
               
               return id;
    }
    /**
     * Runs a millisecond value through DateSerializer and returns whatever form its
     * getSerializedDate produces.
     */
    public static long getSerializedDate(long date){
       
        DateSerializer ds = new DateSerializer(date);
        return ds.getSerializedDate();
    }
    public static String getRandomColor(){
        // Random hex color.
       String color = "#";
       String[] hexArr = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

            for ( int i=0; i<6; i++ ) {
                // Math.round(random × 15) yields 0 to 15, but 0 and 15 each get only half-width
                // intervals, so '0' and 'F' appear about half as often as the other digits. Six
                // digits give "#RRGGBB" with no alpha part.
                int colorIndex = (int) Math.round(Math.random() * (hexArr.length-1));
                color += hexArr[colorIndex];
            }
        return color;    
    }
    
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 3 dp at density
     * 1.5 is 4.5, plus 0.5 gives 5 px; at density 1.0 the value is unchanged.
     */
    public static int getPixelsFromDips(int dips,Context context){
  // Get the screen's density scale
    final float scale = context.getResources().getDisplayMetrics().density;
// Convert the dps to pixels, based on density scale
return     (int) (dips * scale + 0.5f);
    }
    /**
     * Shows a themed one-button dialog offering the upgrade. The No button is hidden, and Yes
     * dismisses the dialog before starting the InAppPurchase activity from the same context. The
     * heading and body backgrounds come from the theme preferences, and context must be able to
     * show a window, such as an Activity.
     */
    public static void showUpgradeDialog(final Context context) {
        final Dialog dialog = new Dialog(context, Preferences.getThemeDialogTheme(context));
        dialog.setContentView(R.layout.dialog);

        TextView heading = (TextView) dialog.findViewById(R.id.title);
        TextView text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button mButtonYes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button mButtonNo = (Button) dialog.findViewById(R.id.bmessageDialogNo);
        
        View dialogHeading = dialog.findViewById(R.id.title_layout);
        View dialogBody = dialog.findViewById(R.id.parent_layout);
                
        dialogHeading.setBackgroundResource(Preferences.getThemeColorRes(context));
        dialogBody.setBackgroundResource(Preferences.getThemeBgRes(context));
        
        heading.setText(R.string.download_pro);
        text.setText(R.string.download_pro_message);
        mButtonYes.setText(R.string.upgrade_fullversion);

        mButtonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
               context.startActivity(new Intent(context,InAppPurchase.class));
            }
        });
        mButtonNo.setVisibility(View.GONE);
        
        dialog.show();
    }
    /**
     * Returns the name of the category with id catId, or the localized no-category text in three
     * cases: catId is zero or negative, no row matches, or the category is marked deleted. Only
     * positive ids reach the content provider, which applies the same deletion filter as the
     * auto-pay query.
     */
    public static String getCategoryNameById(Context context,long catId){
        String name = context.getString(R.string.entry_list_no_category);
        
        if(catId <=0) return name;
        String[] fields = {Category._ID, Category.CATERGORY_NAME, Category.IS_DELETED};
                    String where = "( " + Category.IS_DELETED + " IS NULL " + " OR " + Category.IS_DELETED + " != "
                            + Utils.IS_DELETED + " )"  +" AND "+Category._ID+ " = " + catId;


                    ContentResolver resolver = context.getContentResolver();

                    Cursor categoryCursor = resolver.query(Category.CONTENT_URI, fields, where, null, Category.DEFAULT_SORT_ORDER);

                    // At most one row can match a given _ID; moveToFirst positions the cursor on
                    // it before the name is read.
                    if (categoryCursor.getCount() > 0) {
                        categoryCursor.moveToFirst();
                        name = categoryCursor.getString(categoryCursor.getColumnIndex(Category.CATERGORY_NAME));
                    }
                   if (categoryCursor != null) {
                    categoryCursor.close();
                    categoryCursor = null;
                }
                   return name;
    }
/**
 * Subtracts a fixed lead time from eventDate according to the reminder code: one, two, three, four
 * or seven days of 86,400,000 ms each. For example, REMINDER_BEFORE_TWO_DAYS on an event at 09:00
 * on day d gives 09:00 on day d-2. SAME_DAY, NO_REMINDER and any unknown code return eventDate
 * itself.
 */
public static long calculateReminderDate(int reminderBefore,long eventDate){
         
        // The L on the last factor makes the product long, and since day is long, the multiples
        // below such as 2*day are long too.
        long day = 24*60*60*1000L;
        
        if( reminderBefore == Utils.REMINDER_BEFORE_ONE_DAY)
        {
            return eventDate - (day);
        }
        else if( reminderBefore == Utils.REMINDER_BEFORE_SAME_DAY || reminderBefore == Utils.REMINDER_BEFORE_NO_REMINDER)
            {
            	return eventDate;
              
            }
        else if(reminderBefore == Utils.REMINDER_BEFORE_TWO_DAYS)
            {
                return eventDate - (2*day);
            }
        else if(reminderBefore == Utils.REMINDER_BEFORE_THREE_DAY)
            {
                return eventDate - (3*day);
            }
        else if(reminderBefore == Utils.REMINDER_BEFORE_FOUR_DAYS)
            {
                return eventDate - (4*day);
            }
        else if(reminderBefore == Utils.REMINDER_BEFORE_WEEK)
            {
                return eventDate - (7*day);
            }
               
              
    return eventDate;
    }

   
   
}
