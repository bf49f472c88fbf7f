package com.selrivik.android.bills;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DBProvider;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.db.PartialPayment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared test helpers: seed rows through the app's own provider and follow started screens. */
public final class TestBills {
    private TestBills() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A live category, as LanguageList seeds them. */
    public static long addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put(Category.CATERGORY_NAME, name);
        values.put(Category.COLOR, "#388E3C");
        return Long.parseLong(context().getContentResolver().insert(Category.CONTENT_URI, values).getLastPathSegment());
    }

    /** A bill due daysFromToday days from today's midnight, with the columns the editor writes. */
    public static long addBill(String title, String amount, int daysFromToday, int status, int type, long categoryId) {
        DateSerializer due = new DateSerializer();
        due.setHours(0);
        due.setMinutes(0);
        long dueMillis = due.getSerializedDate() + daysFromToday * 86400000L;
        ContentValues values = new ContentValues();
        values.put(Event.TITLE, title);
        values.put(Event.AMOUNT, amount);
        values.put(Event.EVENT_DATE, dueMillis);
        values.put(Event.CATERGORY_ID, categoryId);
        values.put(Event.PRIORITY_ID, 0);
        values.put(Event.STATUS, status);
        if (status == Utils.TASK_STATE_PAID) {
            values.put(Event.PAID_DATE, dueMillis);
        }
        values.put(Event.TYPE, type);
        values.put(Event.REMIND_BEFORE, 0);
        values.put(Event.REMINDER_DATE, dueMillis);
        values.put(Event.IS_AUTO_PAY, Utils.AUTO_PAY_NO);
        values.put(Event.CREATED_DATE, new DateSerializer().getSerializedDate());
        values.put(Event.RECURSIVE_ID, "0");
        values.put(Event.HAS_PARTIAL_PAYMENT, Utils.HAS_PARTIAL_PAYMENTS_NO);
        values.put(Event.PAID_AMOUNT, "0");
        Uri uri = context().getContentResolver().insert(Event.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** A partial payment row and the bill's sum, as AddPartialPayment and AddEvent write them. */
    public static void payPartly(long billId, String amount) {
        ContentValues payment = new ContentValues();
        payment.put(PartialPayment.EVENT_ID, billId);
        payment.put(PartialPayment.AMOUNT, amount);
        payment.put(PartialPayment.PAID_DATE, new DateSerializer().getSerializedDate());
        payment.put(PartialPayment.DESCRIPTION, "");
        payment.put(PartialPayment.CREATED_DATE, new DateSerializer().getSerializedDate());
        context().getContentResolver().insert(PartialPayment.CONTENT_URI, payment);
        ContentValues bill = new ContentValues();
        bill.put(Event.HAS_PARTIAL_PAYMENT, Utils.HAS_PARTIAL_PAYMENTS_YES);
        bill.put(Event.PAID_AMOUNT, "" + DBProvider.getPaidPartialAmount(context(), billId));
        context().getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, billId), bill, null, null);
    }

    /** One column of one bill, as a string (null when the bill is gone). */
    public static String billValue(long id, String column) {
        try (Cursor c = context().getContentResolver().query(Event.CONTENT_URI, new String[] {column},
                Event._ID + " = ?", new String[] {"" + id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Creates, starts and resumes the activity in touch mode, as on a phone (outside it
     * ListView.setAdapter moves a list's cursor onto its first row), then runs what it posted.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that from started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Measures and lays the list out, so that it has rows to click. */
    public static ListView laidOut(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 600, 3000);
        return list;
    }

    /** Home, then the drawer row tapped as a user taps (in touch mode). */
    public static Home drawer(int row) {
        Home home = start(Home.class, new Intent());
        tapDrawer(home, row);
        return home;
    }

    /** Taps the drawer row of a shown Home; returns the screen in its content frame. */
    public static Fragment tapDrawer(Home home, int row) {
        shadowOf(laidOut(home.findViewById(R.id.navList))).performItemClick(row);
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The text of one of Home's drawer rows. */
    public static String drawerRow(Home home, int row) {
        return ((TextView) laidOut(home.findViewById(R.id.navList)).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** Taps the row, which opens its context menu, and picks the item. */
    public static void rowMenu(ListView list, int row, int itemId) {
        shadowOf(list).performItemClick(row);
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** Taps the preference's row in the settings list. */
    public static void clickPreference(Preferences p, int key) {
        Object pref = p.findPreference(p.getString(key));
        ListView list = p.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + p.getString(key));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
