package com.selrivik.android.bills.theme;

import java.util.ArrayList;

public class AppThemesUtil  {
	
	// simply add the new class reference here
	public static ArrayList<AppTheme> getAllAppThemes()
	{
		ArrayList<AppTheme> themes = new ArrayList<AppTheme>();
		
		return themes;
	}
	
	// returns the AppTheme instance for the given themeID, or null if none matches
	public static AppTheme getAppThemeByID(long themeID)
	{
		// A new list is built on each call, and the first theme with a matching ID wins.
		ArrayList<AppTheme> themes = getAllAppThemes();
		for (int i = 0; i < themes.size(); i++) {
			if(themes.get(i).getThemeID() == themeID)
			{
					return themes.get(i);
			}
		}
		return null;
	}
}
