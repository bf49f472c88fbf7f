/*
 * Binds each CategoryData to a list row that shows its name in the category color, its formatted
 * amount and its share of a total. The total comes from setSum and must be set before rows are
 * drawn, because getView divides by it. Row views are recycled, and a ViewHolder stored as the
 * view tag keeps their TextViews.
 */
package com.selrivik.android.bills.stats.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;

import java.util.List;

public class CategoryStatsAdapter extends ArrayAdapter<CategoryData>  
{
	LayoutInflater inflater;
	int selectedId = -1;
	double sum;
	Context context;
	public CategoryStatsAdapter(Context context, int resource,
			int textViewResourceId, List<CategoryData> objects) 
	{
		super(context, resource, textViewResourceId, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
        	// Inflate only when no recycled row is offered; the holder caches the three
        	// findViewById lookups for later reuse of this row.
        	convertView = inflater.inflate(R.layout.pie_chart_list_item_, null);
        	convertView.setTag(new ViewHolder(convertView));
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		CategoryData item = getItem(position);
		holder.categoryName.setText(item.name);
		holder.categoryName.setTextColor(item.color);
		holder.categoryAmount.setText(Preferences.getFormattedCurrency(context, item.value+""));
		// Example: value 25 with sum 200 shows "12.5%"; a zero or negative amount shows "0%" and
		// skips the division.
		if (item.value > 0)
			holder.categoryPercent.setText(String.format("%.1f",((item.value/sum)*100))+"%");
		else
			holder.categoryPercent.setText("0%");
		
		convertView.setBackgroundResource(android.R.color.transparent);
        return convertView;
	}

	class ViewHolder 
	{
		TextView categoryPercent;
		TextView categoryName;
		TextView categoryAmount;
		
		public ViewHolder (View v)
		{
			categoryName = (TextView) v.findViewById(R.id.category_name);
			categoryPercent = (TextView) v.findViewById(R.id.category_percent);
			categoryAmount = (TextView) v.findViewById(R.id.category_amount);
		}
	}
	
	public void setSelectedItem(int id)
	{
		selectedId = id;
		notifyDataSetChanged();
	}
	
	public void setSum(double sum)
	{
		this.sum = sum;
	}
}
