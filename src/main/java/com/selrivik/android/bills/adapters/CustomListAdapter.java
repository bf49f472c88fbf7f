package com.selrivik.android.bills.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrivik.android.bills.Preferences;

import java.util.ArrayList;

/**
 * Plain text rows, one per string and in the list's order, for the language and currency lists.
 * Their click handlers work by position.
 */
public class CustomListAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> items;

    public CustomListAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row view is reused. Only a new row is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        } else {
            view = convertView;
        }
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setText(items.get(position));
        text.setTextColor(Preferences.getThemeTextColor(context));
        view.setBackgroundResource(Preferences.getThemeListSelector(context));
        return view;
    }
}
