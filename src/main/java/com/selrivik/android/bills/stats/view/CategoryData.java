/*
 * Holds one category's id, label, display color and amount; compareTo sorts larger amounts first
 * and breaks ties by name in ascending order.
 */
package com.selrivik.android.bills.stats.view;

public class CategoryData implements Comparable<CategoryData> 
{
	public int id;
	public String name;
	public int color;
	public double value;
	public double[] values;
	
	public CategoryData(int id, String name, int color, double value) 
	{
		super();
		this.id = id;
		this.name = name;
		this.color = color;
		this.value = value;
		
	}
	@Override
	public int compareTo(CategoryData the) 
	{
		int sign = (value!=the.value && (value > the.value)) ? -1 : 1;
		return value!=the.value ? sign : name.compareTo(the.name);
		
	}	
}
