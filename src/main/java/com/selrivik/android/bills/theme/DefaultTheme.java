/*
 * Supplies the green theme with id 1. The name, theme color, text color and sub-text color are
 * real values parsed from hex strings, and every other getter returns 0.
 */
package com.selrivik.android.bills.theme;

import android.graphics.Color;

public class DefaultTheme  implements AppTheme{

	@Override
	public String getThemeName() 
	{
		return "Green";
	}

	@Override
	public int getThemeColor() 
	{
		// Color.parseColor turns a "#RRGGBB" string into an opaque ARGB int.
		return Color.parseColor("#009688");
	}

	@Override
	public long getThemeID() 
	{
		// AppThemesUtil.getAppThemeByID compares against this id when it looks up a theme.
		return 1;
	}

	@Override
	public int getTextColor()
	{
		return Color.parseColor("#333333");
	}

	@Override
	public int getSubTextColor() {
		return Color.parseColor("#797878");
	}

	@Override
	public int getBackgroundColor() {
		// This getter and the ones below give callers 0. Read as an ARGB int, 0 is fully
		// transparent; read as a resource id, 0 names no resource.
		return 0;
	}

	@Override
	public int getListDrawable() {
		return 0;
	}

	@Override
	public int getEditTextDrawable() {
		return 0;
	}

	@Override
	public int getEditTextFontColor() {
		return 0;
	}

	@Override
	public int getSpinnerDrawable() {
		return 0;
	}

	@Override
	public int getCheckBoxDrawable() {
		return 0;
	}

	// button colors
	@Override
	public int getMainButtonBg() {
		return 0;
	}

	@Override
	public int getMainButtonTextColor() {
		return 0;
	}

	@Override
	public int getOtherButtonBg() {
		return 0;
	}

	@Override
	public int getOtherButtonTextColor() {
		return 0;
	}

	@Override
	public int markPaidButtonBg() {
		return 0;
	}

	@Override
	public int markPaidButtonTextColor() {
		return 0;
	}

	@Override
	public int sideMenuBg() {
		return 0;
	}

	// amount text color
	@Override
	public int getDebitAmountColor() {
		return 0;
	}

	@Override
	public int getCreditAmountColor() {
		return 0;
	}

	@Override
	public int getListDividerColor() {
		return 0;
	}
}
