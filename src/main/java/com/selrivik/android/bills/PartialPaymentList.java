/*
 * Shows the partial payments of one bill that are not soft-deleted, in a list backed by a
 * content-provider cursor. onCreate reads the bill's event id from a string extra, builds the
 * filter from it and binds the cursor through a custom adapter. A tap on a row opens its context
 * menu, and the edit and delete actions there work on the row URI built from the intent's data
 * URI. Both the add option and the edit action start AddPartialPayment with the event id and the
 * current title as extras.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.adapters.SimpleCursorAdapterPartialPaymentList;
import com.selrivik.android.bills.add.AddPartialPayment;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.PartialPayment;

/**
 * {@link PartialPaymentList }
 * Displays the partial payments of one bill.
 */
public class PartialPaymentList extends AppCompatActivity {

    /**
     * Columns read for each row; the "_id" column is required by cursor adapters and supplies the
     * row id that reaches the click listener and the context menu info.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",
        PartialPayment.AMOUNT,
        PartialPayment.PAID_DATE,
        PartialPayment.DESCRIPTION,
        PartialPayment.EVENT_ID,
        PartialPayment.MODIFIED_DATE,
    };

    private ListView listView;
    
    private SimpleCursorAdapter adapter;

    
    /**
     * Id of the bill whose payments are listed; it stays 0 unless the EVENT_ID extra parses as a
     * long, and it is spliced into the query and passed on to AddPartialPayment as a string.
     */
    long eventId=0;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        int theme = Preferences.getTheme(getBaseContext());
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_ads);
        context=this;
        ActionBar actionbar=getSupportActionBar();
 	    actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setElevation(0);
 	    setTitle(R.string.partial_payment);
        Intent intent = getIntent();
        // A data URI is needed because the context menu builds per-row URIs from
        // getIntent().getData().
        if (intent.getData() == null) {
            intent.setData(PartialPayment.CONTENT_URI);
        }
        
        View backgroundImage = findViewById(R.id.parent_layout);        
        backgroundImage.setBackgroundResource(Preferences.getThemeBgRes(context));
        
        listView = (ListView) findViewById(R.id.list);
        String[] from = new String[] {PartialPayment.AMOUNT};
        int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
        
        
        // The id arrives as a string extra and is parsed here; a missing or unparseable value
        // leads to finish(), which only schedules closing the activity.
        if(intent.hasExtra(PartialPayment.EVENT_ID))
        {
        	try{
        		eventId=Long.parseLong(intent.getStringExtra(PartialPayment.EVENT_ID));
        	}catch(Exception e)
        	{
        		e.printStackTrace();
        		finish();
        	}
        }
        else{
       finish();
        }
        if(intent.hasExtra(Event.TITLE))
        {
         // The bill's title replaces the generic heading, and getTitle() later carries it to
         // AddPartialPayment.
         setTitle(""+intent.getStringExtra(Event.TITLE));	
        }
        
        // Rows are kept when their deleted flag is NULL or differs from Utils.IS_DELETED, and only
        // for this bill; for eventId 42 the clause ends with the event id column compared to 42.
        String where=" ( "+PartialPayment.IS_DELETED+" IS NULL "
        		+ " OR "+PartialPayment.IS_DELETED+" != "+Utils.IS_DELETED+" ) "
        				+ " AND "+PartialPayment.EVENT_ID+" = "+eventId;
        
        Cursor cursor = context.getContentResolver().query(PartialPayment.CONTENT_URI, PROJECTION, where, null, PartialPayment.DEFAULT_SORT_ORDER);
        // A managed cursor follows the activity lifecycle, being deactivated when the activity
        // stops and requeried when it restarts.
        startManagingCursor(cursor);
        adapter =new SimpleCursorAdapterPartialPaymentList(this, R.layout.list_item, cursor, from, to);
        listView.setAdapter(adapter);
        ColorDrawable sage = new ColorDrawable(getResources().getColor(Preferences.getThemeListDividerColorRes(context)));
        listView.setDivider(sage);
        listView.setDividerHeight(1);
        // A plain tap opens the same context menu as a long press, so edit and delete take a
        // single tap.
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView l, View v, int position, long id) {
                listView.showContextMenuForChild(v);
            }
        });
        // Registering the activity routes context menu creation for list rows to
        // onCreateContextMenu below.
        listView.setOnCreateContextMenuListener(this);
        
    }
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_options_menu, menu);

        // Activities that declare an alternative action for the list's data URI are added as extra
        // menu entries.
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, PartialPaymentList.class), null, intent, 0,
				null);

		return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id=item.getItemId();
        switch (id) 
		{
            case R.id.add:
            	Intent intent_ = new Intent(getBaseContext(),AddPartialPayment.class);
            	// The event id is sent as a string, the same form onCreate reads it in.
            	intent_.putExtra(PartialPayment.EVENT_ID, ""+eventId);
            	intent_.putExtra(Event.TITLE, getTitle());
            	startActivity(intent_);
	            return true;
	            
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

     @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         AdapterView.AdapterContextMenuInfo info;
         try {
              // Only adapter-view menus carry an AdapterContextMenuInfo; for any other source the
              // method returns with the menu left empty.
              info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         } catch (ClassCastException e) {
             return;
         }

         getMenuInflater().inflate(R.menu.list_context_menu, menu);

         // Alternative actions are offered for the selected row's URI, which is the data URI with
         // the row's _id appended.
         Intent intent = new Intent(null, Uri.withAppendedPath(getIntent().getData(), Integer.toString((int) info.id)));
         intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
         menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, PartialPayment.class), null, intent, 0,null);
         // The shared context menu contains a bills entry that is hidden on this screen.
         MenuItem menuItem=menu.findItem(R.id.context_bills);
          menuItem.setVisible(false);
         
     }

     @Override
     public boolean onContextItemSelected(MenuItem item) {
         AdapterView.AdapterContextMenuInfo info;

         try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         } catch (ClassCastException e) {
        	 e.printStackTrace();
             return false;
         }
         
         Log.d("Tag", info.id+" - ID");
      
         // Both actions address the payment as the data URI plus the row's _id, so id 5 gives a
         // URI ending in /5.
         Uri paymentUri = ContentUris.withAppendedId(getIntent().getData(), info.id);
         switch (item.getItemId()) {
             case R.id.context_delete:
                 
               // The row is deleted through the provider without any confirmation step.
               getContentResolver().delete(paymentUri, null, null);
               return true;
             case R.id.context_edit:
           	 
           	 Intent intent = new Intent(getBaseContext(),AddPartialPayment.class);
           	 intent.putExtra(PartialPayment.EVENT_ID, ""+eventId);
           	 intent.putExtra(Event.TITLE, getTitle());
           	 // The row id, sent as a string, tells AddPartialPayment which payment to edit; the
           	 // add path leaves it out.
           	 intent.putExtra("_id", ""+info.id);
           	 startActivity(intent);
               return true;
           }
           return super.onContextItemSelected(item);
     }
    
}
