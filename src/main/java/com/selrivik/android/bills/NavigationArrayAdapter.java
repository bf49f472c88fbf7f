/*
 * An ArrayAdapter of strings whose rows are drawn entirely by the base class. It also keeps a list
 * of ids alongside the text, which updateIdList can swap out.
 */
package com.selrivik.android.bills;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class NavigationArrayAdapter extends	ArrayAdapter<String> {
	List<String> textList;
	List<Long> idList;

	public NavigationArrayAdapter(Context context, int resource,
	    int textViewResourceId, List<String> objects, List<Long> ids) {
		super(context, resource, textViewResourceId, objects);
		idList = ids;
		textList = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);
		return view;
	}
	
	/**
	 * Replaces only the id list reference; the displayed strings stay as they are.
	 */
	void updateIdList(ArrayList<Long> list){
		idList = list;
	}

}
