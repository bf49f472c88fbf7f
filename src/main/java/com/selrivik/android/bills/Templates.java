/*
 * Lists templates that are not soft-deleted, read through the content provider, inside either Home
 * or DialogActivity depending on the "dialog_intent" argument. In dialog mode, tapping a row
 * returns its id to the caller and closes the activity. Otherwise, tapping opens a context menu
 * whose edit item launches AddTemplate and whose delete item removes the row through the provider.
 * onActivityCreated and onResume both call loadContent, which builds a fresh cursor and adapter
 * each time and closes the cursor of the previous load.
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
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.adapters.SimpleCursorAdapterEventList;
import com.selrivik.android.bills.add.AddTemplate;
import com.selrivik.android.bills.db.Template;

public class Templates extends Fragment {

    ListView listView;

    Context context;

    /**
     * Columns read for every template row; the list itself binds only the title.
     */
    public final static String[] PROJECTION = new String[] { BaseColumns._ID,
            Template.TITLE, Template.EVENT_DATE, Template.CATERGORY_ID,
            Template.AMOUNT, Template.PRIORITY_ID, Template.STATUS,
            Template.TYPE, Template.REMIND_BEFORE, Template.PAID_DATE,
            Template.DESCRIPTION, Template.PHONE_NUMBER, Template.WEBSITE,
            Template.IS_DELETED, Template.MODIFIED_DATE };

    /**
     * Set once from the arguments; it decides the host cast, the tap behaviour and the context
     * menu's caller component.
     */
    boolean isParentDialogActivity = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.list_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments, or any value other than Utils.DIALOG_TEMPLATE, leave the fragment
            // in normal mode.
            if (args.getInt("dialog_intent", 0) == Utils.DIALOG_TEMPLATE) {
                isParentDialogActivity = true;
            }
        }
        if (isParentDialogActivity) {
            ((DialogActivity) getActivity()).setActionBarTitle(R.string.templates);
        } else {
            ((Home) getActivity()).setActionBarTitle(R.string.templates);
        }
        context = getActivity();
        // On first display this runs here and again from onResume, so the second call finds the
        // first adapter and closes its cursor.
        loadContent();
    }

    void loadContent() {
        View view = getView();
        view.findViewById(R.id.parent_layout).setBackgroundResource(
                Preferences.getThemeBgRes(context));
        listView = (ListView) view.findViewById(R.id.list);
        String[] from = new String[] { Template.TITLE };
        int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
        // Keeps rows whose deleted flag is NULL or any value other than Utils.IS_DELETED.
        String selection = " ( " + Template.IS_DELETED + " IS NULL  OR "
                + Template.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
        Cursor cursor = context.getContentResolver().query(
                Template.CONTENT_URI, PROJECTION, selection, null,
                Template.DEFAULT_SORT_ORDER);
        // Ties the new cursor to the activity's lifecycle; the old one is released below before
        // the new adapter replaces it.
        getActivity().startManagingCursor(cursor);
        ListAdapter adapter = new SimpleCursorAdapterEventList(context,
                R.layout.list_item, cursor, false, false, false, from, to, 0,
                this);
        // The cursor of the list's previous load is released, so reloads leave no cursor open.
        if (listView.getAdapter() != null) {
            Cursor shown = ((SimpleCursorAdapterEventList) listView.getAdapter()).getCursor();
            getActivity().stopManagingCursor(shown);
            shown.close();
        }
        listView.setAdapter(adapter);
        ColorDrawable dw = new ColorDrawable(getResources().getColor(
                Preferences.getThemeListDividerColorRes(context)));
        listView.setDivider(dw);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position,
                    long id) {
                // In dialog mode the row id is sent back as a string extra with
                // Utils.TEMPLATE_RESPONSE as the result code, and the activity ends.
                if (isParentDialogActivity) {
                    Intent clickIntent = new Intent();
                    clickIntent.putExtra("template_id", "" + id);
                    getActivity().setResult(Utils.TEMPLATE_RESPONSE, clickIntent);
                    getActivity().finish();
                } else {
                    listView.showContextMenuForChild(view);
                }
            }
        });

        // Registers this fragment as the list's context-menu creator, so onCreateContextMenu below
        // builds the menu for each row.
        listView.setOnCreateContextMenuListener(this);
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
            // The add action opens AddTemplate with no id, unlike the edit action, which passes
            // one.
            Intent intent = new Intent(context, AddTemplate.class);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        // A menu info that is not for an adapter row gives no context menu.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);

        // The row's URI with CATEGORY_ALTERNATIVE lets addIntentOptions append an item for each
        // activity that declares a matching alternative intent filter, leaving out the named
        // caller component.
        Uri uri = Uri.withAppendedPath(Template.CONTENT_URI,
                Integer.toString((int) info.id));
        Intent intent = new Intent(null, uri);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

        if (isParentDialogActivity) {
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                    new ComponentName(context, DialogActivity.class), null,
                    intent, 0, null);
        } else {
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                    new ComponentName(context, Home.class), null, intent, 0,
                    null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Without adapter row info there is no id to act on, so the selection is not handled
            // here.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        Uri templateUri = ContentUris.withAppendedId(Template.CONTENT_URI,
                info.id);

        switch (item.getItemId()) {
        case R.id.context_edit: {
            Intent intent = new Intent(context, AddTemplate.class);
            // Edit passes the row id as a string under "_id".
            intent.putExtra("_id", "" + info.id);
            startActivity(intent);
            return true;
        }
        case R.id.context_delete: {
            context.getContentResolver().delete(templateUri, null, null);
            return true;
        }
        }
        // Items other than edit and delete, including the appended alternatives, go to the default
        // handling.
        return super.onContextItemSelected(item);
    }
}
