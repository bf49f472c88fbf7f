package com.selrivik.android.bills.calc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.Event;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Calculator for amount fields. Callers start it for a result (request 1888, SplitBill's extra
 * amount 1886) with Utils.CALC_FROM_PAYMENT and, when their field is not empty, the "amount" extra
 * written with '.'. OK returns result code 1889 with the result in the "value" extra, also with
 * '.'. Back or up returns no result, which leaves the caller's field unchanged.
 */
public class Calculator extends AppCompatActivity {

    private static final int[] DIGIT_IDS = {R.id.digit_0, R.id.digit_1, R.id.digit_2,
            R.id.digit_3, R.id.digit_4, R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8,
            R.id.digit_9};

    TextView result;
    Context context;
    /**
     * The number being typed or the last result, always with '.' as the separator.
     */
    String display = "0";
    /**
     * The left operand of the pending operator.
     */
    double operand = 0;
    /**
     * The pending operator: '+', '-', '*' or '/', or 0 when there is none.
     */
    char operator = 0;
    /**
     * True when the next digit starts a new number instead of extending the display.
     */
    boolean newNumber = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme(getBaseContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        setTitle(R.string.calculator);

        context = Calculator.this;

        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));
        result = (TextView) findViewById(R.id.result);
        result.setBackgroundResource(Preferences.getThemeCalcResultBgRes(context));

        // The callers' "amount" extra has the same key as Event.AMOUNT. An amount that does not
        // parse is ignored and the calculator starts from 0.
        String amount = getIntent().getStringExtra(Event.AMOUNT);
        if (amount != null) {
            try {
                display = format(Double.parseDouble(amount.trim()));
            } catch (NumberFormatException e) {
                display = "0";
            }
        }
        result.setText(display);

        // The digit buttons append their own text.
        View.OnClickListener digitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(((Button) v).getText().toString());
            }
        };
        for (int id : DIGIT_IDS) {
            findViewById(id).setOnClickListener(digitListener);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dot:
                        appendDot();
                        break;
                    case R.id.plus:
                        setOperator('+');
                        break;
                    case R.id.minus:
                        setOperator('-');
                        break;
                    case R.id.multiply:
                        setOperator('*');
                        break;
                    case R.id.divide:
                        setOperator('/');
                        break;
                    case R.id.equals:
                        calculate();
                        break;
                    case R.id.clear:
                        clear();
                        break;
                    case R.id.ok:
                        returnResult();
                        break;
                }
            }
        };
        findViewById(R.id.dot).setOnClickListener(listener);
        findViewById(R.id.plus).setOnClickListener(listener);
        findViewById(R.id.minus).setOnClickListener(listener);
        findViewById(R.id.multiply).setOnClickListener(listener);
        findViewById(R.id.divide).setOnClickListener(listener);
        findViewById(R.id.equals).setOnClickListener(listener);
        findViewById(R.id.clear).setOnClickListener(listener);
        findViewById(R.id.ok).setOnClickListener(listener);
    }

    private void appendDigit(String digit) {
        // A lone "0" is replaced rather than extended, so no leading zeros build up.
        if (newNumber || display.equals("0")) {
            display = digit;
        } else {
            display += digit;
        }
        newNumber = false;
        result.setText(display);
    }

    private void appendDot() {
        if (newNumber) {
            display = "0.";
        } else if (display.indexOf('.') < 0) {
            display += ".";
        }
        newNumber = false;
        result.setText(display);
    }

    /**
     * Operations run left to right: a pending one is applied first, so "2 + 3 *" shows 5. A second
     * operator pressed right after another only replaces it.
     */
    private void setOperator(char op) {
        if (operator != 0 && !newNumber) {
            if (!calculate()) return;
        }
        operand = Double.parseDouble(display);
        operator = op;
        newNumber = true;
    }

    /**
     * Applies the pending operator to operand and the display and shows the result. A division by
     * zero shows the invalid-amount message, clears everything and returns false.
     */
    private boolean calculate() {
        if (operator == 0) return true;
        double right = Double.parseDouble(display);
        double value;
        switch (operator) {
            case '+':
                value = operand + right;
                break;
            case '-':
                value = operand - right;
                break;
            case '*':
                value = operand * right;
                break;
            default:
                value = operand / right;
                break;
        }
        operator = 0;
        newNumber = true;
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
            clear();
            return false;
        }
        display = format(value);
        result.setText(display);
        return true;
    }

    private void clear() {
        display = "0";
        operand = 0;
        operator = 0;
        newNumber = true;
        result.setText(display);
    }

    /**
     * Finishes any pending operation and returns the display with result code 1889.
     */
    private void returnResult() {
        if (!calculate()) return;
        Intent data = new Intent();
        data.putExtra(Utils.CALC_VALUE, format(Double.parseDouble(display)));
        setResult(Utils.CALC_RESPONSE, data);
        finish();
    }

    /**
     * Formats like the app's amounts: '.' as separator whatever the locale, no grouping, at most
     * three fraction digits and no trailing zeros. A whole number has no ".0", so SplitBill can
     * read it with Long.parseLong. For example, 12.50 gives "12.5" and 10.0 gives "10".
     */
    private String format(double value) {
        String s = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US)).format(value);
        return s.equals("-0") ? "0" : s;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
