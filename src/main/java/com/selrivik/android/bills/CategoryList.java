/*
 * Lists the categories not flagged as deleted and lets the user add, edit or delete them, or open
 * their bills. The same fragment also works as a picker when the category dialog hosts it. Picker
 * mode is read from the arguments in onCreateView, and onActivityCreated then sets the title on
 * the matching host type. loadContent queries and binds the list on creation and again on every
 * resume. In picker mode a tap returns the category to the host; otherwise it opens the context
 * menu.
 */
package com.selrivik.android.bills;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.adapters.SimpleCursorAdapterCategoryList;
import com.selrivik.android.bills.add.AddCategory;
import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.Event;

public class CategoryList extends Fragment {

	Context context;

	/**
	 * True only when the dialog_intent argument equals Utils.DIALOG_CATEGORY. It decides which
	 * host type is cast to, what a tap does and whether a context menu is built.
	 */
	boolean isParentDialogActivity = false;
	
	private static final int COLUMN_INDEX_NAME = 1;
	private static final int COLUMN_INDEX_DATE = 2;
	private static final int COLUMN_INDEX_COLOR = 3;

	public static final String[] PROJECTION = new String[] { "_id",
			Category.CATERGORY_NAME, Category.CREATED_DATE, Category.COLOR,
			Category.CATERGORY_DESCRIPTION, Category.CATERGORY_TYPE };
	private ListView listView;
	private SimpleCursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		Bundle bundle = getArguments();

		if (bundle != null) {
			// A missing key reads as 0.
			int dialogType = bundle.getInt("dialog_intent",0);
			if(dialogType == Utils.DIALOG_CATEGORY)isParentDialogActivity=true;
		}
			
			
		return inflater.inflate(R.layout.list_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a DialogActivity in picker mode and a Home activity otherwise, or the
		// cast throws.
		if(isParentDialogActivity){
			((DialogActivity)getActivity()).setActionBarTitle(R.string.categories);
		}
		else{((Home)getActivity()).setActionBarTitle(R.string.categories);}
		context = getActivity();

		loadContent();

	}
	
	/**
	 * Requires getView() to be non-null, so it only runs once the view exists. Each call runs a
	 * fresh query and installs a new adapter.
	 */
	void loadContent(){
		View layoutView = getView();
		View mainRl = layoutView.findViewById(R.id.parent_layout);
		mainRl.setBackgroundResource(Preferences.getThemeBgRes(context));
		listView = (ListView) layoutView.findViewById(R.id.list);

		String[] from = new String[] { Category.CATERGORY_NAME };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		
		// Keeps rows whose deleted flag is NULL or anything other than Utils.IS_DELETED.
		String selection =  " ( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED +
				" ) ";

		Cursor cursor = context.getContentResolver().query(
				Category.CONTENT_URI, PROJECTION, selection, null,
				Category.DEFAULT_SORT_ORDER);

		getActivity().startManagingCursor(cursor);
		adapter = new SimpleCursorAdapterCategoryList(
				context, R.layout.list_item, cursor, from, to);

		listView.setAdapter(adapter);
		
		ColorDrawable color = new ColorDrawable( context.getResources().getColor( Preferences.getThemeListDividerColorRes(context) ) );
		
		listView.setDivider(color);
		listView.setDividerHeight(1);

		listView.setOnCreateContextMenuListener(this);		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView aview, View view, int arg2, long arg3) {
				if(isParentDialogActivity){
					// The row tag is cast to String and handed back as the category name together
					// with the row id.
					String categoryName = (String) view.getTag();
					((DialogActivity)getActivity()).finishCategoryDialog(arg3, categoryName);
				}
				else{
					// Outside picker mode a tap opens the same menu as a long press.
					listView.showContextMenuForChild(view);
				}
		   }
		});		
	}

	@Override
	public void onResume() {
		super.onResume();
		loadContent();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_options_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        switch (item.getItemId()) {
          case R.id.add:
			Intent aIntent = new Intent(context, AddCategory.class);
			startActivity(aIntent);
      	  return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		
		
		// In picker mode nothing is inflated, so long-pressing a row shows no menu.
		if(!isParentDialogActivity){
			getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);

			Intent intent = new Intent(null, Uri.withAppendedPath(Category.CONTENT_URI,
							Integer.toString((int) info.id)));
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
					context, Home.class), null, intent, 0, null);
			// The bills entry is made visible only in this category list.
			menu.findItem(R.id.context_bills).setVisible(true);		
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		Uri noteUri = ContentUris.withAppendedId(Category.CONTENT_URI, info.id);

		switch (aItem.getItemId()) {
		case R.id.context_delete:
			
			String selection =  " ( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED +
					" ) ";
			// Counts the categories left, using the same not-deleted filter as loadContent.
			Cursor cursor = context.getContentResolver().query(
					Category.CONTENT_URI, PROJECTION, selection, null,
					Category.DEFAULT_SORT_ORDER);	
			
			getActivity().startManagingCursor(cursor);	
			
			// The last remaining category may not be deleted
			if(cursor.getCount() == 1)
			{
				Toast.makeText(context, R.string.delete_error_only_one_category, Toast.LENGTH_SHORT).show();
				return true;
			}
			
			context.getContentResolver().delete(noteUri, null, null);
			return true;
		case R.id.context_edit:
			// Edit passes the row id to AddCategory as a string extra.
			Intent aIntent = new Intent(context, AddCategory.class);
			aIntent.putExtra("_id", ""+info.id);
			startActivity(aIntent);
			return true;
		case R.id.context_bills:
			// Opens ViewBills for this category, passing the id as a string under the Event
			// category-id key.
			Intent intent = new Intent(context, ViewBills.class);
			intent.putExtra(Event.CATERGORY_ID, ""+info.id);
			startActivity(intent);
			return true;
		default:
			return super.onContextItemSelected(aItem);
		}
	}	
}
