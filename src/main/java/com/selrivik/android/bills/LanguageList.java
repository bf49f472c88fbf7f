/*
 * Shows the language picker. It splits each entry of the languages string array into a display
 * name and a code, lists the names, and on a tap stores both in Preferences. Opened with a
 * "pref_call" extra, it only saves the choice and closes, with Up navigation shown. Opened without
 * it, as Main does when no live category exists, it also seeds the default categories, stores a
 * default currency symbol and launches Home before closing. The name list, the code list and the
 * list rows all share one position index.
 */
package com.selrivik.android.bills;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.adapters.CustomListAdapter;
import com.selrivik.android.bills.db.Category;

import java.util.ArrayList;

public class LanguageList extends AppCompatActivity {

	private ListView listView;
	/**
	 * Display names in array order; index i pairs with langCode index i and with list row i.
	 */
	ArrayList<String> langs = new ArrayList<String>();
	ArrayList<String> langCode = new ArrayList<String>();
	Context context;
	TextView title;
	boolean isNoTitleCalled = false;
	/**
	 * Set only when the launching intent carries a "pref_call" extra; finishActivity uses it to
	 * decide whether first-run setup runs.
	 */
	boolean is_pref_call = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that the views created for this activity
		// use it.
		setTheme(Preferences.getTheme(getBaseContext()));
		super.onCreate(savedInstanceState);
		Utils.setLanguage(getBaseContext());	
		
		setContentView(R.layout.lang_listview);
		
		Intent intent = getIntent();
		ActionBar actionBar = getSupportActionBar();
		// Only the presence of the extra is checked, not its value. Up navigation is offered only
		// in this case, and android.R.id.home then finishes the activity in onOptionsItemSelected.
		if(intent.hasExtra("pref_call")){
			is_pref_call = true;
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		else{
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		actionBar.setElevation(0);
		setTitle(R.string.language);


		context = this;
		
        View rootView = findViewById(R.id.parent_layout);
        rootView.setBackgroundResource(Preferences.getThemeBgRes(context));


		String[] items = getResources().getStringArray(R.array.languages);
	

		
		// each entry has the form "Name[code]"
		for(int i = 0; i < items.length; i++){
			String s_tmp = items[i];
		
			// Each entry needs a '[' before a ']', or substring throws. For a hypothetical
			// "Name[xx]", s_pos is 4 and e_pos is 7, so code is "xx" and the stored name is
			// "Name".
			int s_pos = s_tmp.indexOf('[');
			int e_pos = s_tmp.indexOf(']');
			String code = s_tmp.substring(s_pos + 1, e_pos);
		
			langs.add(s_tmp.replace('[' + code + ']', ""));
			langCode.add(code);
		}
	
		Log.i("TAG", "___________________________________________________");
		Log.i("TAG", items.length + "    " + items.toString());
		Log.i("TAG", "___________________________________________________");
		Log.i("TAG", langs.size() + "     " + langs.toString());	
		
		CustomListAdapter adapter = new CustomListAdapter(this, langs);

		listView = (ListView) findViewById(R.id.event_list);
		listView.setAdapter(adapter);

        ColorDrawable sage = new ColorDrawable(getResources().getColor(Preferences
                .getThemeListDividerColorRes(context)));
        listView.setDivider(sage);
        listView.setDividerHeight(1);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {
					// The position indexes both parallel lists, so they must keep the same length
					// and order as the adapter's rows.
					Preferences.setLanguageCode(context, langCode.get(position));
					Preferences.setLanguageName(context, langs.get(position));
					finishActivity();

			}
		});
	}
	
	@Override
 public boolean onOptionsItemSelected(MenuItem item) {
   switch (item.getItemId()) {
       case android.R.id.home:
       // app icon in action bar clicked; goto parent activity.
			
           finish();
           return true;
       default:
           return super.onOptionsItemSelected(item);
   }
			
 }


	void finishActivity(){
		// Called again now that Preferences holds the chosen code and name.
		Utils.setLanguage(getBaseContext());
		// On the first-run path, without pref_call, the categories are seeded and Home is started;
		// in both cases this activity then finishes.
		if(!is_pref_call) {
			addDefaultData();
			Preferences.saveCurrencySymbol(context, " [$] ");
			Intent intent = new Intent(context, Home.class);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Inserts one category row per entry of the main categories array through the content
	 * resolver. Entry i gets categoryColors[i]. The table holds 45 colors (indices 0 to 44), so
	 * from index 45 onward a random color from Utils.getRandomColor is parsed instead.
	 */
	void addDefaultData(){
		int categoryColors[] = new int[] { 
			Color.parseColor("#04db9a"),
			Color.parseColor("#04c966"),
			Color.parseColor("#06c9bc"),
			Color.parseColor("#71CAAC"),
			Color.parseColor("#654529"),
			Color.parseColor("#e05e02"),		
			Color.parseColor("#FFD700"),
			Color.parseColor("#003366"),
			Color.parseColor("#4f60ff"),
			Color.parseColor("#0c68fc"),

			Color.parseColor("#d38106"),
			Color.parseColor("#ed5f07"),
			Color.parseColor("#02dd1f"),
			Color.parseColor("#56af08"),
			Color.parseColor("#067fdb"),

			Color.parseColor("#663300"),
			Color.parseColor("#a122a9"),
			Color.parseColor("#b8d306"),
			Color.parseColor("#9195a0"),
			Color.parseColor("#6e06c9"),

			Color.parseColor("#04bfe0"),
			Color.parseColor("#b53b88"),
			Color.parseColor("#69C641"),
			Color.parseColor("#CB9D00"),	
			Color.parseColor("#999966"),

			Color.parseColor("#763939"),
			Color.parseColor("#1D83AE"),
			Color.parseColor("#A39A91"),
			Color.parseColor("#72706e"),
			Color.parseColor("#ff8a73"),

			Color.parseColor("#a5c930"),
			Color.parseColor("#8960a7"),
			Color.parseColor("#d3be04"),
			Color.parseColor("#b5a942"),

			Color.parseColor("#4078c0"),
			Color.parseColor("#60b044"),
			Color.parseColor("#1e6e85"),
			Color.parseColor("#ffc600"),

			Color.parseColor("#DB0E41"),
			Color.parseColor("#97A061"),
			Color.parseColor("#f87aa0"),
			Color.parseColor("#0AABAB"), 	    // 41
			Color.parseColor("#944DED"),     	// 42
			Color.parseColor("#E051FF"),    	// 43
			Color.parseColor("#FF6C6C")		    // 44
		};
		String[] categories = getResources().getStringArray(R.array.maincategories_array);
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();

		for(int i = 0; i < categories.length; i++){
            int c = (i > (categoryColors.length-1)) ? Color.parseColor(Utils.getRandomColor()) : categoryColors[i];
			// One ContentValues object is reused, so it is cleared on each pass to drop the
			// previous row's values before the name and color are set.
			values.clear();
			values.put(Category.CATERGORY_NAME, categories[i]);
			values.put(Category.COLOR, c);

			cr.insert(Category.CONTENT_URI, values);
		}
	}

}
