/*
 * Shows a pie chart and a matching list of category amounts taken from the launching intent.
 * onCreate parses the "chart_data" strings into CategoryData rows and adds a pie slice for each
 * nonzero amount. It then sums the amounts and hands the rows and the sum to CategoryStatsAdapter.
 * onResume animates the chart, or hides it when the sum is not positive, and the action bar's home
 * button closes the screen.
 */
package com.selrivik.android.bills.stats.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;

import java.util.ArrayList;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.communication.IOnItemFocusChangedListener;
import org.eazegraph.lib.models.PieModel;

public class PieChartActivity extends AppCompatActivity
{
	private PieChart mPieChart;
    private CategoryStatsAdapter adapter;
    CategorySeries chartData;
    TextView chartDetails;
    TextView chartDescription;
    TextView chartTitle;
    ListView listView;
    boolean allValuesZero = true;
    
	/**
	 * Slice colors are chosen by entry position; entries past the end of this array take
	 * Utils.getRandomColor instead.
	 */
	public static String[] colorarray = {
	        "#FE6DA8", "#21abcd","#56B7F1","#e03c31", "#CDA67F", "#ffbf00",
	        "#FED70E", "#00cc99", "#9B9B9B", "#5285d5", "#ad6499",
	        "#ff4c70","#749293", "#03a8a8","#ffc45e","#ff7a59",
	        "#5d8aa8", "#72c32a", "#8e7074", "#a65dea", "#8d8dc4", 
	        "#33FFCC", "#68ad9a", "#c13c52", "#a4c639", "#d17f9e", 
	        "#36454f", "#e4d00a", "#01a0a0", "#a9a9a9", "#03c03c", 
	        "#a2add0","#40826d", "#3cd070", "#536895", "#0abab5", 
	        "#3488e1", "#43bb1e", "#b3bb09", "#bb1e8c", "#841ebb", 
	        "#1eb3bb", "#02aae2", "#C555C6", "#4ABE90", "#FF3030",
	        "#C46328", "#718de9", "#02d2dd","#f46e6e","#a59c9c",
	        "#b5f5dc", "#0096ff", "#B753F6", "#EE4CFA", "#19d4b3", "#1945d4",	        
	        "#4eff00", "#89cff0", "#d219d4", "#C5A92B", "#C555C6",
	        "#bb1e1e","#8c98a5", "#bd446a", "#0488a5", "#56446a",
	        "#536872","#f67474", "#288ba4", "#C5A92B", "#3793fc",
	        "#2ac392", "#b3c32a", "#d41919", "#FCE03C", "#87d419",
	        "#F25AA1", "#7651F0", "#c32aa8", "#2a5cc3", "#2ac338",
	        "#2aa4c3", "#4ABE90", "#86E62C", "#C46328"};
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(Preferences.getTheme(getBaseContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.piechart);
		
		ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setElevation(0);
		setTitle(R.string.statistics);
		View activityParentLayout = findViewById(R.id.parent_layout);
		activityParentLayout.setBackgroundResource(Preferences.getThemeBgRes(getBaseContext()));
		Intent data = getIntent();
	    String title = data.getStringExtra("title");
        // finish() only schedules closing, so the rest of onCreate still runs; the hasExtra check
        // below skips parsing when the extra is absent.
        if(!data.hasExtra("chart_data"))
   			finish();
        
		mPieChart = (PieChart) findViewById(R.id.piechart);
		listView = (ListView) findViewById(R.id.listview);
		chartTitle = (TextView) findViewById(R.id.txt_heading);
		listView.setVisibility(View.INVISIBLE);
		chartTitle.setText(title);
		
		double sum = 0;
		ArrayList<CategoryData> l = new ArrayList<CategoryData>();
        if(data.hasExtra("chart_data"))
        {
        	ArrayList<String> vals = data.getStringArrayListExtra("chart_data");
    		for(int i=0;i<vals.size();i++)
    		{
    			String[] splittedString;
    			// Each entry is read as "name\namount". For example, "Rent\n 500" gives name
    			// "Rent" and amount 500.0 after trimming. An entry with no second line or a
    			// non-numeric amount throws.
    			splittedString = vals.get(i).split("\n");
    			
    			double amount = Double.parseDouble(splittedString[1].trim());
    			
    			CategoryData graph1;
    			
    			// Ids are 1-based positions, so the first entry gets id 1.
    			if(i> colorarray.length-1)
    				graph1 = new CategoryData(i+1, splittedString[0], Color.parseColor(Utils.getRandomColor()), amount);
    			else
    				graph1 = new CategoryData(i+1, splittedString[0], Color.parseColor(colorarray[i]), amount);
    			
    			// Zero amounts stay in the list and in the sum but get no pie slice.
    			if(amount != 0)
    				mPieChart.addPieSlice(new PieModel(splittedString[0], (float) amount, graph1.color));
    			
    			l.add(graph1);
    			
    			sum = sum + amount;
    		}
        }
        else
        {
        	finish();
        }
          
		// If the sum is zero or less, allValuesZero stays true and onResume hides the chart. For
		// example, amounts 5 and -5 sum to 0.
		if(sum>0)
			allValuesZero = false;

		mPieChart.setOnItemFocusChangedListener(new IOnItemFocusChangedListener() {
			
			@Override
			public void onItemFocusChanged(int index) {
			}
		});
		
		
		// The adapter shares chartData.items directly and needs the sum for its percentages.
		chartData = new CategorySeries(sum,l);
    	adapter = new CategoryStatsAdapter(this,0,0,chartData.items);
    	adapter.setSum(chartData.sum);
		
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
    	// The no_data view takes the list's place when no entries were parsed.
    	listView.setEmptyView(findViewById(R.id.no_data));
    	
    	listView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// This runs after onCreate and on every return to the screen, so the animation replays on
		// each resume.
		if(!allValuesZero)
			mPieChart.startAnimation();
		else 
			mPieChart.setVisibility(View.INVISIBLE);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
		// The action bar's up arrow arrives as android.R.id.home and closes this screen.
		switch (item.getItemId()) 
		{ 
		    case android.R.id.home:
		    	finish();
		    	return true;
		    default: 
		    	return super.onOptionsItemSelected(item); 
		} 
	}
}
