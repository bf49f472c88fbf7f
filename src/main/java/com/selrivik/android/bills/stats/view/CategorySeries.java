/*
 * Groups category rows with their total; the two-argument constructor keeps the given list itself
 * in place of the default empty list.
 */
package com.selrivik.android.bills.stats.view;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries 
{
	public double sum;
	public double avg;
	public double max;
    public List<CategoryData> items= new ArrayList<CategoryData>();
    
    public CategorySeries()
    {
    	sum=0;
    }
    
    public CategorySeries(double sum, List<CategoryData> items) 
    {
		super();
		this.sum = sum;
		this.items = items;
	}   
}
