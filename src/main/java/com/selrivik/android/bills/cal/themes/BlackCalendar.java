/*
 * Supplies the calendar with a black set of look values by answering each Theme query with a fixed
 * resource id from the app's generated R class, or with a fixed null, zero, -1 or boolean. With no
 * fields, the methods share no state and give the same result in any order and on every call.
 * Colors come from R.color entries prefixed black_, while the month arrows and event dots are
 * drawables that the other color themes here name too. Each has* method is paired with a get*
 * method for the same part.
 */
package com.selrivik.android.bills.cal.themes;

import android.content.Context;
import android.graphics.Typeface;

import com.selrivik.android.bills.R;

/**
 * The class representing theme for Black colors
 */
public class BlackCalendar implements Theme {

    @Override
    public int getDayColor(){
        return R.color.black_text_color;
    }

    /**
     * Day, date and month-name font styles all return null, so no Typeface is supplied and the
     * context argument is not read.
     */
    @Override
    public Typeface getDayFontStyle(Context context){
        return null;
    }

    @Override
    public int getDateFontColor(){
        return R.color.black_text_color;
    }

    @Override
    public Typeface getDateFontStyle(Context context){
        return null;
    }

    @Override
    public int getDayHeader(){
        return R.color.black_background;
    }

    /**
     * Plain and active cells share the black_background id used by the header and grid, so an
     * active cell gets no color of its own.
     */
    @Override
    public int getDateGridCellBackground(){
        return R.color.black_background;
    }

    @Override
    public int getActiveDateGridCellBackground(){
        return R.color.black_background;
    }

    @Override
    public int getSummaryBackground(){
        return R.color.black_heading_background;
    }

    @Override
    public int getPreviousMonthIcon(){
        return R.drawable.prev_icon;
    }

    @Override
    public int getNextMonthIcon(){
        return R.drawable.next_icon;
    }

    @Override
    public Typeface getMonthNameFontStyle(Context context){
        return null;
    }

    @Override
    public int getHeaderBackground(){
        return R.color.black_background;
    }

    @Override
    public int getDateGridBackgroundColor(){
        return R.color.black_background;
    }

    /**
     * True goes with getDateGridBackgroundColor above, so the grid is themed by a color id, not a
     * drawable.
     */
    @Override
    public boolean hasDateGridBackgroundColor(){
        return true;
    }

    /**
     * Zero matches hasDateGridBackground returning false, so no drawable id is given for the grid.
     */
    @Override
    public int getDateGridBackground(){
        return 0;
    }

    @Override
    public boolean hasDateGridBackground(){
        return false;
    }

    /**
     * -1 goes with hasHook returning false, so no hook image id is offered.
     */
    @Override
    public int getHookImage(){
        return -1;
    }

    @Override
    public boolean hasHook(){
        return false;
    }

    /**
     * Paid and unpaid bills are told apart by green_dot and red_dot, and getEventIndicator reuses
     * green_dot.
     */
    @Override
    public int getPaidEventIndicator(){
        return R.drawable.green_dot;
    }

    @Override
    public int getUnPaidEventIndicator(){
        return R.drawable.red_dot;
    }

    @Override
    public int getTodayDateFontColor(){
        return R.color.black_calendar_today_color;
    }

    @Override
    public int getActiveDateFontColor(){
        return R.color.black_calendar_active_day_color;
    }

    @Override
    public int getDisabledDateFontColor(){
        return R.color.black_calendar_disable_color;
    }

    @Override
    public int getEventIndicator(){
        return R.drawable.green_dot;
    }

    @Override
    public int getHeaderColor(){
        return R.color.black_text_color;
    }

    /**
     * Both font sizes return 0 rather than a size of their own.
     */
    @Override
    public int getGridFontSize(){
        return 0;
    }

    @Override
    public int getHeaderFontSize(){
        return 0;
    }

    @Override
    public boolean isFillEventIndicator(){
        return false;
    }
}
