/*
 * Describes the orange calendar style purely through resource ids, with orange_ colors for dates,
 * headers and backgrounds and the drawables common to every theme in this package. The class is
 * stateless: each call returns the same constant, so call order and instance identity do not
 * matter. The switchable features are set consistently: the grid color flag is true, the
 * background image and hook flags are false, and their getters return 0 and -1. All Typeface
 * getters return null.
 */
package com.selrivik.android.bills.cal.themes;

import android.content.Context;
import android.graphics.Typeface;

import com.selrivik.android.bills.R;

public class OrangeCalendar implements Theme{

    @Override
    public int getDateFontColor() {
        return R.color.orange_text_color;
    }

    @Override
    public Typeface getDateFontStyle(Context context){
        // The Context argument is ignored and null is returned. A caller has to check for this
        // null before using the font.
        return null;
    }

    @Override
    public int getDateGridCellBackground() {
        return R.color.orange_background;
    }

    @Override
    public Typeface getDayFontStyle(Context context){
        return null;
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
    public int getPreviousMonthIcon(){
        return R.drawable.prev_icon;
    }

    @Override
    public int getUnPaidEventIndicator(){
        // Unpaid events use red_dot and paid events use green_dot. The generic event indicator
        // below reuses the paid dot.
        return R.drawable.red_dot;
    }

    @Override
    public int getPaidEventIndicator(){
        return R.drawable.green_dot;
    }

    @Override
    public int getTodayDateFontColor(){return R.color.orange_calendar_today_color;}

    @Override
    public int getActiveDateFontColor(){return R.color.orange_calendar_active_day_color;}

    @Override
    public int getDisabledDateFontColor() {
        return R.color.orange_calendar_disable_color;
    }

    @Override
    public int getDateGridBackgroundColor() {
        return R.color.orange_background;
    }

    @Override
    public boolean hasDateGridBackgroundColor() {
        return true;
    }

    @Override
    public int getActiveDateGridCellBackground() {
        // This equals the normal cell background, so a chosen date keeps its fill and shows
        // selection only by its font color.
        return R.color.orange_background;
    }

    @Override
    public int getDayHeader() {
        return R.color.orange_background;
    }

    @Override
    public int getDayColor() {
        return R.color.orange_text_color;
    }

    @Override
    public int getEventIndicator() {
        return R.drawable.green_dot;
    }

    @Override
    public int getDateGridBackground() {
        // 0 is the null resource id. The matching flag, hasDateGridBackground, is false.
        return 0;
    }

    @Override
    public boolean hasDateGridBackground() {
        return false;
    }

    @Override
    public int getGridFontSize() {
        return 0;
    }

    @Override
    public int getHeaderColor() {
        return R.color.orange_text_color;
    }

    @Override
    public int getHeaderBackground() {
        return R.color.orange_background;
    }

    @Override
    public int getHeaderFontSize() {
        return 0;
    }

    @Override
    public int getSummaryBackground() {
        return R.color.orange_heading_background;
    }

    @Override
    public int getHookImage() {
        // -1 is not a resource id and is meant to be read only when hasHook is true. hasHook is
        // hard-coded false.
        return -1;
    }

    @Override
    public boolean hasHook() {
        return false;
    }

    @Override
    public boolean isFillEventIndicator() {
        return false;
    }

}
