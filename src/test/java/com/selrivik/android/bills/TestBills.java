package com.selrivik.android.bills;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.db.Event;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
