/*
 * Fragment hosted by Home that lists recurring bills that are not soft-deleted, shows a
 * placeholder text when there are none, and offers add, edit and delete. init rebuilds the list
 * both when the host activity is created and on every resume, so changes made in AddRecursiveEvent
 * appear on return. Each rebuild swaps in a fresh cursor and releases the old one. Row taps open
 * the context menu, whose actions target the row's URI under the recurring-event content URI,
 * while the host's add item is relabelled and routed to AddRecursiveEvent.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.adapters.SimpleCursorAdapterRecursiveEventList;
import com.selrivik.android.bills.add.AddRecursiveEvent;
import com.selrivik.android.bills.db.RecursiveEvent;

/**
 * Lists recursive events
 */
public class RecursiveList extends Fragment{

	 /**
	  * Columns queried for each row; "_id" is required by the cursor adapter and supplies the row
	  * id used by the context menu, and only the title is bound by name.
	  */
	 public static final String[] PROJECTION = new String[] {
         "_id",
         RecursiveEvent.TITLE,
         RecursiveEvent.AMOUNT,
         RecursiveEvent.EVENT_DATE,
         RecursiveEvent.CATERGORY_ID,
         RecursiveEvent.PRIORITY_ID,
         RecursiveEvent.RECURSIVE_END_DATE,
         RecursiveEvent.RECURSIVE_TYPE,
         RecursiveEvent.TYPE,
         RecursiveEvent.REMIND_BEFORE,
         RecursiveEvent.RECURSIVE_IS_REMIND,
         RecursiveEvent.DESCRIPTION,
         RecursiveEvent.IS_AUTO_PAY,
         RecursiveEvent.PHONE_NUMBER,
         RecursiveEvent.WEBSITE,
         "modified_date",
     };
	 
     private static final int COLUMN_INDEX_NAME = 1;
     
     private static final int COLUMN_INDEX_DATE = 2;

     private static final int COLUMN_INDEX_COLOR = 3;

     private   ListView listView;
     private   SimpleCursorAdapter adapter;


     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) 
 	{
    	 // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would
    	 // not be called.
    	 setHasOptionsMenu(true);
         return inflater.inflate(R.layout.list_layout, container, false);
    	 
     }
     @Override
     public void onActivityCreated(Bundle savedInstanceState) 
 	{
         super.onActivityCreated(savedInstanceState);
         ((Home)getActivity()).setActionBarTitle(R.string.recurrent_bill);
         // context has to be set before init, which uses it for resources and the content
         // resolver.
         context=getActivity();
         init();
     }
     Context context;
     /*
      * Initialize the list
      */
     void init() {
    	 
    	 // init depends on getView(), so it can only run after onCreateView has returned a view.
    	 View view=getView();
         final View backgroundImage = view.findViewById(R.id.parent_layout);
         backgroundImage.setBackgroundResource(Preferences.getThemeBgRes(context));
         listView = (ListView)view.findViewById(R.id.list);
         String[] from = new String[] {RecursiveEvent.TITLE};
         // Soft-delete filter: a row is kept when is_deleted is NULL or differs from
         // Utils.IS_DELETED.
         String where=" ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) ";
         Cursor cursor = context.getContentResolver().query(RecursiveEvent.CONTENT_URI, PROJECTION, where, null, RecursiveEvent.DEFAULT_SORT_ORDER);
        // The cursor is handed to the host activity, which manages its lifecycle. The previous
        // init's cursor is released.
        getActivity().startManagingCursor(cursor);
         // adapter still holds the previous run's cursor here because it is only replaced below;
         // on the first run it is null and nothing is released.
         if (adapter != null) {
             getActivity().stopManagingCursor(adapter.getCursor());
             adapter.getCursor().close();
         }
         adapter =new SimpleCursorAdapterRecursiveEventList(context, R.layout.list_item, cursor, from, new int[] { android.R.id.text1, android.R.id.text2 });
         listView.setAdapter(adapter);
      
         ColorDrawable color = new ColorDrawable(context.getResources().getColor(Preferences.getThemeListDividerColorRes(context)));
         listView.setDivider(color);
         listView.setDividerHeight(1);

         // Context menu creation for list rows goes to this fragment's onCreateContextMenu.
         listView.setOnCreateContextMenuListener(this);
         listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() 
	 	  {

	 	      @Override
	 	      public void onItemClick(AdapterView l, View v, int position, long id) 
		 	  {

	 	          // A plain tap opens the row's context menu, like a long press.
	 	          listView.showContextMenuForChild(v);
	 	      }

	 	  });
         final TextView noEvent = (TextView) view.findViewById(R.id.no_event);
        
         noEvent.setText(R.string.no_recurrent_events);
         // The placeholder shows only when the query returns zero rows, for example once the last
         // recurring bill has been deleted and the fragment resumes.
         if(cursor.getCount()>0)
        	 noEvent.setVisibility(View.GONE);
         else
        	 noEvent.setVisibility(View.VISIBLE);
     }
     @Override
     public void onResume() {
    	 super.onResume();
    	 // init also runs from onActivityCreated, so the first display queries twice; the release
    	 // step in init keeps the first cursor from staying open.
    	 init();
    	 
     }
     
     @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         // The host's main menu is reused: overflow and the recurring-bill entry are hidden, and
         // the add item is relabelled to add a recurring bill.
         inflater.inflate(R.menu.main_menu, menu);
         menu.findItem(R.id.menu_overflow).setVisible(false);
         menu.findItem(R.id.recurrent_bill).setVisible(false);
         menu.findItem(R.id.add_bill).setTitle(R.string.recurrent_bill);
         super.onCreateOptionsMenu(menu, inflater);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {  
		 int id = item.getItemId();
		 if(id==R.id.add_bill)
         {
        	 Intent intent_ = new Intent(context,AddRecursiveEvent.class);
    		 startActivity(intent_);
         }
     	return true;
     }
     
     @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         AdapterView.AdapterContextMenuInfo info;
         try {
              info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         } catch (ClassCastException e) {
             return;
         }

         getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);
         
         // Alternative actions are offered for the selected row's URI, which is the content URI
         // with its _id appended.
         Intent intent = new Intent(null, Uri.withAppendedPath(RecursiveEvent.CONTENT_URI, Integer.toString((int) info.id)));
         intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
         menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(context, Home.class), null, intent, 0, null);
         

     }

     @Override
     public boolean onContextItemSelected(MenuItem item) {
         AdapterView.AdapterContextMenuInfo info;

         try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         } catch (ClassCastException e) {

             return false;
         }

         // Both actions address the row as the content URI plus its _id.
         Uri billUri = ContentUris.withAppendedId(RecursiveEvent.CONTENT_URI, info.id);

         
          switch (item.getItemId()) {
             case R.id.context_delete:
                 
               // The row is deleted through the provider without any confirmation step.
               context.getContentResolver().delete(billUri, null, null);
               return true;
             case R.id.context_edit:
           	 
           	 Intent intent = new Intent(context,AddRecursiveEvent.class);
           	 // The row id, sent as a string, tells AddRecursiveEvent to edit that entry; the add
           	 // path sends no id.
           	 intent.putExtra("_id", ""+info.id);
           	 startActivity(intent);
               return true;
           }
           return super.onContextItemSelected(item);
     }

     
}
