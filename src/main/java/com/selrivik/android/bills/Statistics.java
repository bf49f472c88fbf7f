/*
 * Shows a statistics screen where the user picks either a custom date range or a single year, then
 * a chart type, and pressing Go opens a pie chart of the matching totals. onActivityCreated binds
 * every view, wires the listeners and sets the default dates. The date pickers and the year
 * buttons write into shared date and year fields, and showGraphs reads them at the moment Go is
 * pressed. showGraphs asks DBProvider for totals and turns each slice into a "label\namount"
 * string. The strings, with a title, go to PieChartActivity through the "chart_data" and "title"
 * extras.
 */
package com.selrivik.android.bills;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.DBProvider;
import com.selrivik.android.bills.db.DateSerializer;
import com.selrivik.android.bills.stats.view.PieChartActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Statistics extends Fragment {
    Context context;

    EditText startDate, endDate;

    EditText yearView;

    /**
     * Year used by the two monthly chart types. It starts at the current year and moves by one per
     * press of the previous or next button, with no bounds.
     */
    int year;

    Button prevYear, nextYear, go;

    RadioGroup radioGroup;

    CheckBox includeUnpaid;

    Spinner statsType;

    /**
     * Start of the custom range. The month is Calendar's 0-based month, and onActivityCreated sets
     * the date to the first day of the current month.
     */
    int startYear = 0, startMonth = 0, startDay = 0;

    /**
     * End of the custom range, also with a 0-based month; it defaults to today.
     */
    int endYear, endMonth, endDay;

    RadioButton monthlyExpense, monthlyIncome;

    RadioButton receivable, payable, payableVsReceivable;

    RelativeLayout startDateRow, endDateRow, yearRow;

    boolean isCustom = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.statistics, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs before any listener can fire, because every listener is attached here; until then
        // all view fields are null.
        super.onActivityCreated(savedInstanceState);
        ((Home) getActivity()).setActionBarTitle(R.string.statistics);
        context = getActivity();
        View view = getView();
        View parentLayout = view.findViewById(R.id.parent_layout);
        parentLayout.setBackgroundResource(Preferences.getThemeBgRes(context));
        statsType = (Spinner) view.findViewById(R.id.stats_spinner);
        List<String> statsList = new ArrayList<String>();
        // Position 0 is the custom range and position 1 is the year view; the item listener below
        // relies on this order.
        statsList.add(getString(R.string.custom_stats));
        statsList.add(getString(R.string.year_stats));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, statsList);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statsType.setAdapter(dataAdapter);
        statsType.setSelection(0);
        statsType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position 0 shows the date-range controls, and every other position shows the
                // year controls.
                if (position == 0) {
                    showCustomView();
                } else {
                    showYearView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        startDate = (EditText) view.findViewById(R.id.start_date);
        endDate = (EditText) view.findViewById(R.id.end_date);
        yearView = (EditText) view.findViewById(R.id.year);
        prevYear = (Button) view.findViewById(R.id.prev_year);
        nextYear = (Button) view.findViewById(R.id.next_year);
        go = (Button) view.findViewById(R.id.go);

        startDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStartDate();
            }
        });

        endDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEndDate();
            }
        });

        prevYear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goPrevYear();
            }
        });

        nextYear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goNextYear();
            }
        });

        // Default range runs from the first of the current month to today, e.g. on 17 May both
        // dates hold month 4, with days 1 and 17.
        Calendar cal = Calendar.getInstance();
        endYear = cal.get(Calendar.YEAR);
        endMonth = cal.get(Calendar.MONTH);
        endDay = cal.get(Calendar.DAY_OF_MONTH);
        startYear = cal.get(Calendar.YEAR);
        startMonth = cal.get(Calendar.MONTH);
        startDay = 1;
        year = startYear;
        yearView.setText("" + year);
        startDateRow = (RelativeLayout) view.findViewById(R.id.start_date_row);
        endDateRow = (RelativeLayout) view.findViewById(R.id.end_date_row);
        yearRow = (RelativeLayout) view.findViewById(R.id.year_layout);
        includeUnpaid = (CheckBox) view.findViewById(R.id.include_unpaid);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        payable = (RadioButton) view.findViewById(R.id.payable);
        receivable = (RadioButton) view.findViewById(R.id.receivable);
        payableVsReceivable = (RadioButton) view
                .findViewById(R.id.payable_receivable);
        monthlyIncome = (RadioButton) view.findViewById(R.id.monthly_revenue);
        monthlyExpense = (RadioButton) view.findViewById(R.id.monthly_expense);
        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGraphs();
            }
        });
        // Fills both date fields from the defaults, then shows the custom layout so the controls
        // match spinner position 0.
        updateStartDate();
        updateEndDate();
        showCustomView();
    }

    /**
     * Swaps the range-based chart buttons for the monthly ones. Checking monthly income makes it
     * the group's checked button, so Go never acts on a range chart type that is now hidden.
     */
    protected void showYearView() {
        startDateRow.setVisibility(View.GONE);
        endDateRow.setVisibility(View.GONE);
        payable.setVisibility(View.GONE);
        receivable.setVisibility(View.GONE);
        payableVsReceivable.setVisibility(View.GONE);
        includeUnpaid.setVisibility(View.VISIBLE);
        // The unpaid option is cleared on every switch between the two views.
        includeUnpaid.setChecked(false);
        yearRow.setVisibility(View.VISIBLE);
        monthlyExpense.setVisibility(View.VISIBLE);
        monthlyIncome.setVisibility(View.VISIBLE);
        monthlyIncome.setChecked(true);
    }

    /**
     * Mirror of showYearView: shows the date rows and the three range chart types, and makes
     * income-versus-expense the checked default.
     */
    private void showCustomView() {
        startDateRow.setVisibility(View.VISIBLE);
        endDateRow.setVisibility(View.VISIBLE);
        payable.setVisibility(View.VISIBLE);
        receivable.setVisibility(View.VISIBLE);
        payableVsReceivable.setVisibility(View.VISIBLE);
        // Without this, the monthly button checked in the year view would stay selected while
        // hidden.
        payableVsReceivable.setChecked(true);
        includeUnpaid.setVisibility(View.VISIBLE);
        includeUnpaid.setChecked(false);
        yearRow.setVisibility(View.GONE);
        monthlyExpense.setVisibility(View.GONE);
        monthlyIncome.setVisibility(View.GONE);
    }

    private void goPrevYear() {
        year = year - 1;
        yearView.setText("" + year);
    }

    private void goNextYear() {
        year = year + 1;
        yearView.setText("" + year);
    }

    /**
     * Opens the picker at the current start date, or at the end date when startYear is still 0.
     */
    private void showStartDate() {
        if (startYear == 0) {
            new DatePickerDialog(context,
                    Preferences.getThemeDatePicker(context),
                    startDateSetListener, endYear, endMonth, endDay).show();
        } else {
            new DatePickerDialog(context,
                    Preferences.getThemeDatePicker(context),
                    startDateSetListener, startYear, startMonth, startDay)
                    .show();
        }
    }

    private void showEndDate() {
        new DatePickerDialog(context, Preferences.getThemeDatePicker(context),
                endDateSetListener, endYear, endMonth, endDay).show();
    }

    /**
     * Stores the picked start date and refreshes its text field; monthOfYear arrives 0-based,
     * matching the stored fields.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            updateStartDate();
        }
    };

    /**
     * Same as the start listener, but for the end of the range.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            endYear = year;
            endMonth = monthOfYear;
            endDay = dayOfMonth;
            updateEndDate();
        }
    };

    /**
     * The fields hold 0-based months, so the formatter is given month + 1, e.g. March is stored as
     * 2 and passed as 3.
     */
    private void updateStartDate() {
        String startDateString = Preferences.getFormattedDate(context,
                startYear, startMonth + 1, startDay);
        startDate.setText(startDateString);
    }

    private void updateEndDate() {
        String endDateString = Preferences.getFormattedDate(context, endYear,
                endMonth + 1, endDay);
        endDate.setText(endDateString);
    }

    /**
     * Builds one "label\namount" string per chart slice for the checked chart type, then either
     * opens the chart or shows a toast when no slice was produced.
     */
    void showGraphs() {
        ArrayList<String> graphData = new ArrayList<String>();
        int selectedButtonId = radioGroup.getCheckedRadioButtonId();
        // View.NO_ID means no button in the group is checked.
        if (selectedButtonId == View.NO_ID) {
            Toast.makeText(context, R.string.no_stats_type, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Title shown with the chart; each branch sets it to the name of its chart type.
        String chartInfo = "";
        // The range runs from 00:00 on the start day to 23:59 on the end day, so both end days are
        // included.
        if (selectedButtonId == R.id.payable) {
            DateSerializer startObj = new DateSerializer(startYear, startMonth,
                    startDay, 0, 0);
            DateSerializer endObj = new DateSerializer(endYear, endMonth,
                    endDay, 23, 59);
            // Map from category id to the summed amount of payable entries between the two
            // serialized dates; unpaid entries count only when the box is checked.
            HashMap<Long, Double> paymentHm = DBProvider
                    .getTotalPaymentOfAllCategories(context,
                            startObj.getSerializedDate(),
                            endObj.getSerializedDate(), Utils.TYPE_PAYABLE,
                            includeUnpaid.isChecked());
            // Leaves out soft-deleted categories, and a NULL flag counts as not deleted.
            String selection = " ( " + Category.IS_DELETED + " IS NULL  OR "
                    + Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
            HashMap<Long, String> categoryMap = new HashMap<Long, String>();
            Cursor categoryCursor = context.getContentResolver().query(
                    Category.CONTENT_URI, CategoryList.PROJECTION, selection,
                    null, Category.DEFAULT_SORT_ORDER);
            // Walks the cursor once to map each category id to its name, for labelling the totals
            // below.
            categoryCursor.moveToFirst();
            for (int i = 0; i < categoryCursor.getCount(); i++) {
                long categoryId = categoryCursor.getLong(categoryCursor
                        .getColumnIndex("_id"));
                String categoryName = categoryCursor.getString(categoryCursor
                        .getColumnIndex(Category.CATERGORY_NAME));
                categoryMap.put(categoryId, categoryName);
                categoryCursor.moveToNext();
            }
            if (categoryCursor != null) {
                categoryCursor.close();
            }
            for (Map.Entry<Long, Double> m : paymentHm.entrySet()) {
                long categoryId = m.getKey();
                double amount = m.getValue();
                // An id absent from the map, such as a deleted category, gets the "no category"
                // label, so its amount still appears as a slice.
                String categoryTitle = categoryMap.get(categoryId);
                if (categoryTitle == null) {
                    categoryTitle = context.getResources().getString(
                            R.string.entry_list_no_category);
                }
                // A total of 1200 for a category named Rent becomes "Rent\n1200.0", because a
                // double is concatenated.
                String data = "" + categoryTitle + "\n" + amount;
                graphData.add(data);
            }
            chartInfo = getResources().getString(R.string.expense);
        } else if (selectedButtonId == R.id.receivable) {
            // Same steps as the payable branch, except totals are summed for the receivable type.
            DateSerializer startObj = new DateSerializer(startYear, startMonth,
                    startDay, 0, 0);
            DateSerializer endObj = new DateSerializer(endYear, endMonth,
                    endDay, 23, 59);
            HashMap<Long, Double> paymentHm = DBProvider
                    .getTotalPaymentOfAllCategories(context,
                            startObj.getSerializedDate(),
                            endObj.getSerializedDate(), Utils.TYPE_RECEIVABLE,
                            includeUnpaid.isChecked());
            String selection = " ( " + Category.IS_DELETED + " IS NULL  OR "
                    + Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
            HashMap<Long, String> categoryMap = new HashMap<Long, String>();
            Cursor categoryCursor = context.getContentResolver().query(
                    Category.CONTENT_URI, CategoryList.PROJECTION, selection,
                    null, Category.DEFAULT_SORT_ORDER);
            categoryCursor.moveToFirst();
            for (int i = 0; i < categoryCursor.getCount(); i++) {
                long categoryId = categoryCursor.getLong(categoryCursor
                        .getColumnIndex("_id"));
                String categoryName = categoryCursor.getString(categoryCursor
                        .getColumnIndex(Category.CATERGORY_NAME));
                categoryMap.put(categoryId, categoryName);
                categoryCursor.moveToNext();
            }
            if (categoryCursor != null) {
                categoryCursor.close();
            }
            for (Map.Entry<Long, Double> m : paymentHm.entrySet()) {
                long categoryId = m.getKey();
                double amount = m.getValue();
                String categoryTitle = categoryMap.get(categoryId);
                if (categoryTitle == null) {
                    categoryTitle = context.getResources().getString(
                            R.string.entry_list_no_category);
                }
                String data = "" + categoryTitle + "\n" + amount;
                graphData.add(data);
            }
            chartInfo = getResources().getString(R.string.income);
        } else if (selectedButtonId == R.id.payable_receivable) {
            DateSerializer startObj = new DateSerializer(startYear, startMonth,
                    startDay, 0, 0);
            DateSerializer endObj = new DateSerializer(endYear, endMonth,
                    endDay, 23, 59);
            // Income-versus-expense needs only the two grand totals for the range.
            double totalRevenue = DBProvider.getTotalRevenueFromDateToDate(
                    context, startObj.getSerializedDate(),
                    endObj.getSerializedDate(), includeUnpaid.isChecked());
            double totalExpense = DBProvider.getTotalExpenditureFromDateToDate(
                    context, startObj.getSerializedDate(),
                    endObj.getSerializedDate(), includeUnpaid.isChecked());
            // When both totals are zero, no slices are added and the empty-data toast appears
            // below.
            if (totalRevenue != 0 || totalExpense != 0) {
                Resources res = getResources();
                graphData.add(res.getString(R.string.income) + " \n"
                        + totalRevenue);
                graphData.add(res.getString(R.string.expense) + " \n"
                        + totalExpense);
            }
            chartInfo = getResources().getString(R.string.income_vs_expense);
        } else if (selectedButtonId == R.id.monthly_expense) {
            // One slice per month, with i going from 0 for January to 11 for December.
            for (int i = 0; i <= 11; i++) {
                Calendar cal = Calendar.getInstance();
                // Setting day 1 of month i lets getActualMaximum give that month's length, e.g. i
                // = 1 in 2024 gives 29, so the range ends on its last day at 23:59.
                cal.set(year, i, 1);
                int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                DateSerializer startObj = new DateSerializer(year, i, 1, 0, 0);
                DateSerializer endObj = new DateSerializer(year, i, lastDay,
                        23, 59);
                double totalExpense = DBProvider
                        .getTotalExpenditureFromDateToDate(context,
                                startObj.getSerializedDate(),
                                endObj.getSerializedDate(),
                                includeUnpaid.isChecked());
                // Each month is added even with a zero total, so monthly charts always carry 12
                // entries and never reach the empty-data toast.
                String data = "" + Utils.getMonthShortName(i, context) + "\n"
                        + totalExpense;
                graphData.add(data);
            }
            chartInfo = getResources().getString(R.string.monthwise_expense);
        } else if (selectedButtonId == R.id.monthly_revenue) {
            // Same monthly loop as the expense branch, but it sums revenue.
            for (int i = 0; i <= 11; i++) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, i, 1);
                int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                DateSerializer startObj = new DateSerializer(year, i, 1, 0, 0);
                DateSerializer endObj = new DateSerializer(year, i, lastDay,
                        23, 59);
                double totalIncome = DBProvider.getTotalRevenueFromDateToDate(
                        context, startObj.getSerializedDate(),
                        endObj.getSerializedDate(), includeUnpaid.isChecked());
                String data = "" + Utils.getMonthShortName(i, context) + "\n"
                        + totalIncome;
                graphData.add(data);
            }
            chartInfo = getResources().getString(R.string.monthwise_income);
        }
        // An empty list only comes from the three range chart types when nothing matched the
        // range.
        if (graphData.size() == 0) {
            Toast.makeText(context, R.string.transactions_not_found,
                    Toast.LENGTH_LONG).show();
        } else {
            Intent graphIntent = new Intent(context, PieChartActivity.class);
            graphIntent.putStringArrayListExtra("chart_data", graphData);
            graphIntent.putExtra("title", chartInfo);
            startActivity(graphIntent);
        }
    }
}
