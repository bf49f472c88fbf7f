/*
 * Describes a color scheme: its name, id and main color, plus the colors and drawable resources
 * for text, amounts, lists, inputs, buttons and the side menu.
 */
package com.selrivik.android.bills.theme;

public interface AppTheme {


     String getThemeName();

	int getThemeColor();

	long getThemeID();

	int getTextColor();

	int getSubTextColor();
	
	int getDebitAmountColor();

	int getCreditAmountColor();

	int getBackgroundColor();

	int getListDrawable();
	
	int getListDividerColor();

	int getEditTextDrawable();

	int getEditTextFontColor();

	int getSpinnerDrawable();

	int getCheckBoxDrawable();

	int getMainButtonBg();

	int getMainButtonTextColor();

	int getOtherButtonBg();

	int getOtherButtonTextColor();

	int markPaidButtonBg();

	int markPaidButtonTextColor();

	int sideMenuBg();

}
