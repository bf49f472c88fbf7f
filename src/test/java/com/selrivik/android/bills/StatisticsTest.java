/*
 * Statistics screen tests: bills of type 1 and type 2 are seeded in two categories, and each chart
 * type is opened with and without unpaid bills. PieChartActivity's rows are read back as "name
 * amount percent" strings. The tests also cover the year view, which has twelve monthly rows, and
 * an empty date range, which must give a toast and start no chart. A separate test checks the
 * order that CategoryData's natural sort gives.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrivik.android.bills.stats.view.CategoryData;
import com.selrivik.android.bills.stats.view.PieChartActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void eachChartTypeWithAndWithoutUnpaidBills() {
        long home = TestBills.addCategory("Home");
        long food = TestBills.addCategory("Food");
        TestBills.addBill("Rent", "100", 0, Utils.TASK_STATE_PAID, 1, home);
        TestBills.addBill("Groceries", "50", 0, Utils.TASK_STATE_PAID, 1, food);
        TestBills.addBill("Phone", "30", 0, Utils.TASK_STATE_UNPAID, 1, food);
        TestBills.addBill("Salary", "400", 0, Utils.TASK_STATE_PAID, 2, home);
        // Before the 1st of this month, so outside the default range (1st of the month to today).
        TestBills.addBill("Old rent", "999", -40, Utils.TASK_STATE_PAID, 1, home);

        // Drawer row 3 puts the statistics fragment in the content frame, and its view holds every
        // control that chart() sets.
        Home screen = TestBills.drawer(3);
        View stats = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();

        // Paid type 1 bills are 100 + 50 = 150 and paid type 2 is 400, so the total is 550:
        // 150/550 gives 27.3% and 400/550 gives 72.7%. With unpaid Phone added, Food becomes 80 of
        // 180, which gives 44.4% and 55.6%. Old rent is out of range in every case.
        assertEquals("Expense $ 150.00 27.3%, Income $ 400.00 72.7%", chart(screen, stats, R.id.payable_receivable, false));
        assertEquals("Food $ 50.00 33.3%, Home $ 100.00 66.7%", chart(screen, stats, R.id.payable, false));
        assertEquals("Food $ 80.00 44.4%, Home $ 100.00 55.6%", chart(screen, stats, R.id.payable, true));
        assertEquals("Home $ 400.00 100.0%", chart(screen, stats, R.id.receivable, true));

        // The year view has one row per month; this month holds the bills of today.
        Spinner type = stats.findViewById(R.id.stats_spinner);
        // Index 1 is the year view, which hides the start date row; idle lets the selection
        // listener run first.
        type.setSelection(1);
        TestBills.idle();
        assertEquals(View.GONE, stats.findViewById(R.id.start_date_row).getVisibility());
        String month = Utils.getMonthShortName(Calendar.getInstance().get(Calendar.MONTH), screen);
        List<String> income = rows(chart(screen, stats, R.id.monthly_revenue, false));
        assertEquals(12, income.size());
        // Row i is month i, counted from 0 for January, so the current month's row is found by
        // Calendar.MONTH. chart() leaves the monthly rows in this calendar order.
        assertEquals(month + " $ 400.00 100.0%", income.get(Calendar.getInstance().get(Calendar.MONTH)));
        List<String> expense = rows(chart(screen, stats, R.id.monthly_expense, true));
        assertEquals(12, expense.size());
        // Only the amount, 100 + 50 + 30 = 180, is checked. Old rent, 40 days back, can fall in an
        // earlier month of this year, and then it changes every month's percentage.
        assertTrue(expense.get(Calendar.getInstance().get(Calendar.MONTH)).startsWith(month + " $ 180.00 "));

        // A range with no bills (a day last year) is reported instead of an empty chart.
        type.setSelection(0);
        TestBills.idle();
        stats.findViewById(R.id.end_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The end date is set to 1 January of last year, month 0 being January. No seeded bill is
        // due in a range that ends there.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBills.idle();
        ((RadioButton) stats.findViewById(R.id.payable)).setChecked(true);
        stats.findViewById(R.id.go).performClick();
        // The toast is the whole outcome: no PieChartActivity may be started for the empty range.
        assertEquals(screen.getString(R.string.transactions_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void chartRowsSortByValueDescendingThenByName() {
        // Home comes first with 100, then Car and Food, which tie at 50 and so are ordered by
        // name, and Tax comes last with 10.
        List<CategoryData> rows = new ArrayList<>(List.of(new CategoryData(1, "Tax", 0, 10),
                new CategoryData(2, "Food", 0, 50), new CategoryData(3, "Car", 0, 50), new CategoryData(4, "Home", 0, 100)));
        Collections.sort(rows);
        List<String> names = new ArrayList<>();
        rows.forEach(row -> names.add(row.name));
        assertEquals(List.of("Home", "Car", "Food", "Tax"), names);
    }

    /** Picks a chart type, opens the chart and returns its rows, sorted, as shown. */
    private static String chart(Home screen, View stats, int chartType, boolean withUnpaid) {
        ((RadioButton) stats.findViewById(chartType)).setChecked(true);
        ((CheckBox) stats.findViewById(R.id.include_unpaid)).setChecked(withUnpaid);
        // Go starts PieChartActivity, which TestBills.next builds from the recorded intent.
        stats.findViewById(R.id.go).performClick();
        PieChartActivity pie = (PieChartActivity) TestBills.next(screen);
        ListView list = pie.findViewById(R.id.listview);
        // A ListView has child rows only after a layout pass. 2400 pixels of height lets all
        // twelve monthly rows become children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2400);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.category_name) + " " + text(row, R.id.category_amount) + " " + text(row, R.id.category_percent));
        }
        // Category charts are sorted as strings, so the expected text does not depend on the
        // chart's own order. Monthly charts stay in month order for indexing.
        if (chartType != R.id.monthly_expense && chartType != R.id.monthly_revenue) {
            Collections.sort(rows);
        }
        return String.join(", ", rows);
    }

    private static List<String> rows(String chart) {
        // This assumes that no row text contains ", ".
        return List.of(chart.split(", "));
    }

    private static String text(View row, int id) {
        // Trimming keeps padding around the shown amount or percent out of the compared strings.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }
}
