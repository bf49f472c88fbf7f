package com.selrivik.android.bills.cal.themes;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Look of the calendar widget. The int getters return color or drawable resource ids. Each
 * has-flag says whether its paired getter is meant to be used: hasHook goes with getHookImage,
 * hasDateGridBackground with getDateGridBackground, and hasDateGridBackgroundColor with
 * getDateGridBackgroundColor. The implementations here return -1 or 0 where the flag is false.
 */
public interface Theme {
    /**
     * Will return Next Month image
     * e.g. R.drawable.next_icon
     * @return
     */
    int getNextMonthIcon();

    /**
     * Will return Previous Month image
     * e.g. R.drawable.prev_icon
     * @return
     */
    int getPreviousMonthIcon();

    /**
     * Will return Month name font style
     * Use if you want to apply different style font for Month name string
     * @param context
     * @return
     */
    Typeface getMonthNameFontStyle(Context context);

    /**
     * Will return Month Font Color
     * e.g. R.color.default_text_color
     * @return
     */
    int getHeaderColor();

    /**
     * Will return Header background color
     * @return
     */
    int getHeaderBackground();

    /**
     * Will return font size for Header e.g. March, April, June
     * @return
     */
    int getHeaderFontSize();

    /**
     * Will return the background color for Summary section
     * @return
     */
    int getSummaryBackground();

    /**
     * Will return the Day of the week font style
     * i.e. (Su, Mo, Tu, We, Th, Fr, Sa)
     * @param context
     * @return
     */
    Typeface getDayFontStyle(Context context);

    /**
     * Will return the Day of the week font color
     * i.e. (Su, Mo, Tu, We, Th, Fr, Sa)
     * @return
     */
    int getDayColor();

    /**
     * Will return the Background for Day header
     * i.e. (Su, Mo, Tu, We, Th, Fr, Sa)
     * @return
     */
    int getDayHeader();

    /**
     * Will return the indicator for Events
     * @return
     */
    int getEventIndicator();

    /**
     * Will return the font color for Date i.e. 1 through 31
     * @return
     */
    int getDateFontColor();

    /**
     * Font color for today's date, kept apart from getDateFontColor so today stands out from the
     * other dates. Like the other color getters, this is a color resource id.
     */
    int getTodayDateFontColor();

    /**
     * Will return the font style for Date
     * i.e. 1 through 31
     * @param context
     * @return
     */
    Typeface getDateFontStyle(Context context);

    /**
     * Will return the background color for Date Cell
     * @return
     */
    int getDateGridCellBackground();

    /**
     * Will return the Disabled Date Cell font color
     * @return
     */
    int getDisabledDateFontColor();

    /**
     * Will return the active Date Cell font color
     * @return
     */
    int getActiveDateFontColor();

    /**
     * Will be helpful when you want to set Background Image for background
     * @return
     */
    int getDateGridBackground();

    /**
     * Will be helpful when you want to set Background Color for background
     * @return
     */
    int getDateGridBackgroundColor();

    /**
     * Use to decide whether you want to use Background color for your calendar or not
     * @return
     */
    boolean hasDateGridBackgroundColor();

    /**
     * Will be helpful when you set Background IMAGE for the Cell
     * @return
     */
    boolean hasDateGridBackground();

    /**
     * The cell Font Size
     * @return
     */
    int getGridFontSize();

    /**
     * Will return the background color when user select any date using calendar widget
     * @return
     */
    int getActiveDateGridCellBackground();

    /**
     * Will decide whether we need to add paid / unpaid flag
     * @return
     */
    boolean isFillEventIndicator();

    /**
     * Drawable id for an event that is not yet paid. The themes here all return red_dot.
     */
    int getUnPaidEventIndicator();

    /**
     * Drawable id for a paid event. The themes here all return green_dot, the same drawable as
     * their getEventIndicator.
     */
    int getPaidEventIndicator();

    /**
     * Should it be visible full moon / half moon if user had not paid the full
     * amount to specific task
     * @return
     */
    boolean hasHook();

    /**
     * Will return image which can be displayed as Full moon / Half Moon
     * @return
     */
    int getHookImage();

}
