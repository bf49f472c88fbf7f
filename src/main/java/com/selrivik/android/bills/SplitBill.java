/*
 * Splits a bill: the user enters an amount, a tip percentage, an optional extra amount and a
 * number of people. calculateTip checks these inputs, computes the tip, the total and the share
 * per person, and shows them in a themed dialog. The two amount fields open the Calculator
 * activity and receive its result in onActivityResult, converting between the locale's decimal
 * separator and the dot used in the values passed to and from the calculator. The dialog's add
 * action starts AddEvent prefilled with the per-person share and closes this screen.
 */
package com.selrivik.android.bills;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.add.AddEvent;
import com.selrivik.android.bills.calc.Calculator;
import com.selrivik.android.bills.db.Event;

import java.text.DecimalFormatSymbols;

/**
 * {@link SplitBill}  <br>
 * Splits a bill with tip and extra amount between persons.
 */
public class SplitBill extends AppCompatActivity {

    /**
     * The calculate button 
     */
    Button calculate;

    /**
     * The tipPercentage rate 
     */
    EditText tipPercentage;

    /**
     * The amount 
     */
    EditText amount;

    /**
     * The persons 
     */
    EditText persons;

    /**
     * Optional extra charge added to the total after the tip; an empty field counts as 0.
     */
    EditText extraAmount;

    /**
     * The tip result
     */
    float tipResult = 0;

    /**
     * The total result
     */
    float totalResult = 0;

    /**
     * The total result divided by the number of people
     */
    float totalEachResult = 0;

    Resources resources;

    /**
     * The locale's decimal separator, for example "," in many locales, used to turn typed text
     * into the dot form Float.parseFloat accepts and back again.
     */
    String decimalSeparator="";
    /**
     * When the activity is created
     * inflate the view
     * bind the view components
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{	
        // The theme has to be set before super.onCreate and setContentView so the layout uses it.
        int theme = Preferences.getTheme(getBaseContext());
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split_bill);
        
        
        ActionBar actionbar=getSupportActionBar();
 	    actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setElevation(0);
 	    setTitle(R.string.split_bill);
        Intent intent = getIntent();
        if (intent.getData() == null) 
        {
            intent.setData(Event.CONTENT_URI);
        }

        resources=getResources();
        
        View backgroundImage = findViewById(R.id.parent_layout);        
        backgroundImage.setBackgroundResource(Preferences.getThemeBgRes(getBaseContext()));
      
        // DecimalFormatSymbols() reads the default locale once, so the separator stays fixed for
        // the life of the activity.
        decimalSeparator=""+new DecimalFormatSymbols().getDecimalSeparator();

        persons=(EditText)findViewById(R.id.persons);
        tipPercentage = (EditText)findViewById(R.id.tip_rate);
        amount = (EditText)findViewById(R.id.amount);
        extraAmount = (EditText)findViewById(R.id.extra_amount);

        amount.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
                showCalculatorForAmount();
            }
        });
        extraAmount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCalculatorForExtraAmount();
            }
        });

        
        calculate = (Button)findViewById(R.id.calculate);
        
        //default to one person
        persons.setText("1");
        calculate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calculateTip(getBaseContext());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id=item.getItemId();
        switch (id) 
		{
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void showCalculatorForAmount() {
        Intent calc = new Intent(getBaseContext(),Calculator.class);
        // Any value already typed is sent with a dot so the calculator starts from it; "12,5" is
        // sent as "12.5".
        calc.putExtra(Utils.CALC_FROM_PAYMENT, 1);
        if(amount.getText().toString().length()>0)
            calc.putExtra(Event.AMOUNT, amount.getText().toString().replace(decimalSeparator,"."));
        // The request code tells onActivityResult which field receives the result.
        startActivityForResult(calc,Utils.CALC_REQUEST);
    }

    private void showCalculatorForExtraAmount() {
        Intent calc = new Intent(getBaseContext(), Calculator.class);
        calc.putExtra(Utils.CALC_FROM_PAYMENT, 1);
        if(extraAmount.getText().toString().length()>0)
            calc.putExtra(Event.AMOUNT, extraAmount.getText().toString().replace(decimalSeparator, "."));
        // A separate request code routes this result to the extra amount field.
        startActivityForResult(calc,Utils.CALC_EXTRA_AMOUNT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A field changes only for a CALC_RESPONSE result with a known request code; the returned
        // "value" uses a dot and is shown with the locale separator.
        if (requestCode == Utils.CALC_REQUEST && resultCode == Utils.CALC_RESPONSE) {
            Bundle b=data.getExtras();
            String str=(String)b.get("value");
            amount.setText(str.replace(".",decimalSeparator));

        }else if (requestCode == Utils.CALC_EXTRA_AMOUNT_REQUEST && resultCode == Utils.CALC_RESPONSE) {
            Bundle b=data.getExtras();
            String str=(String)b.get("value");
            extraAmount.setText(str.replace(".",decimalSeparator));

        }
    }
    /**
     * Calculate the tip 
     */
    void calculateTip(Context context) {

        float tipPercentageValue;
        float amountValue;
        int personValue;
        float amountExtra;
        String tPString = tipPercentage.getText().toString().trim();
        String amountString = amount.getText().toString().trim();
        String personString = persons.getText().toString().trim();
        String amountestrString = extraAmount.getText().toString().trim();
        // Amount and tip must be filled in; extra amount may be empty, and an empty persons field
        // fails the integer parse below and reports invalid persons.
        if(amountString.equals("")) 
		{
			Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
			return;
		}
		if(tPString.equals("")) 
		{
			Toast.makeText(context, R.string.empty_tipPercentage, Toast.LENGTH_SHORT).show();
			return;
		}

        try
		{
			amountValue = Float.parseFloat(amountString.replace(decimalSeparator, "."));

		}catch (NumberFormatException e) 
		{
			   Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
               return;
		}
        // Amounts below 1 are rejected, so 0.50 is refused.
        if(amountValue <1){
            Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        try
		{
			tipPercentageValue = Float.parseFloat(tPString);
        }catch (NumberFormatException e) 
		{
         
        	// Value is not numeric, fire an error.      
            Toast.makeText(context, R.string.invalid_tipPercentage, Toast.LENGTH_SHORT).show();
            return;
        }
        // A zero tip is allowed; only negative rates are refused.
        if(tipPercentageValue < 0) 
		{
            Toast.makeText(context, R.string.invalid_tipPercentage, Toast.LENGTH_SHORT).show();
            return;
        }   

        try
		{
        	personValue = Integer.parseInt(personString);
        }catch (NumberFormatException e) 
		{
            // Value is not numeric, fire an error.
            Toast.makeText(context, R.string.invalid_persons, Toast.LENGTH_SHORT).show();
            return;
        }
        try
        {
            // An empty extra amount counts as 0; otherwise it is parsed after the same separator
            // conversion as the amount.
            amountExtra = amountestrString.trim().length()==0?0:Float.parseFloat(amountestrString.replace(decimalSeparator, "."));
        }catch (NumberFormatException e)
        {
            // Value is not numeric, fire an error.
            Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Zero or negative head counts fall back to one person, so the share is never divided by
        // zero or made negative.
        if(personValue == 0)
            personValue = 1;
        if(personValue < 1) 
		{
            personValue = 1;
        }

        // Tip calculator!
        tipResult=(amountValue*(tipPercentageValue/100));
        // For amount 100, tip 15, extra 5 and 4 people: the tip is 100 × 0.15 = 15, the total is
        // 15 + 100 + 5 = 120 and each share is 120 / 4 = 30; the extra amount is not tipped.
        totalResult=tipResult+amountValue+amountExtra;
        totalEachResult=(totalResult)/personValue;
        
        //show result in dialog
        final Dialog dialog=new Dialog(SplitBill.this,Preferences.getThemeDialogTheme(context));
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		
		dialog.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(getBaseContext()));
		dialog.findViewById(R.id.title_layout).setBackgroundResource(Preferences.getThemeColorRes(getBaseContext()));
		
		TextView title = (TextView)dialog.findViewById(R.id.title);
		TextView message = (TextView)dialog.findViewById(R.id.tvmessagedialogtext);	
		Button dialogButtonYes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button dialogButtonNo = (Button) dialog.findViewById(R.id.bmessageDialogNo);
		
		title.setText(R.string.result);
		// Results are printed with float's default string form, so 30 shows as "30.0" and not in
		// the locale's number format.
		message.setText(getString(R.string.tip_amount) +" : " + tipResult + "\n" +
                getString(R.string.total) +" : " + totalResult + "\n" +
                getString(R.string.amount_per_person) +" : " + totalEachResult);
		
		dialogButtonYes.setText(getResources().getString(R.string.add_bill));
		dialogButtonNo.setText(getResources().getString(R.string.Close));
		
		dialogButtonYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getBaseContext(),AddEvent.class);
				// Only the per-person share is carried over, as a string in float form such as
				// "30.0".
				intent.putExtra(Event.AMOUNT, ""+totalEachResult);
				startActivity(intent);
				dialog.dismiss();
				// finish() closes the split screen, so going back from AddEvent skips it.
				finish();
			}
		});
		dialogButtonNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing only dismisses the dialog; the inputs stay for another calculation.
				dialog.dismiss();
			}
		});
		dialog.show();
        
    }   
}
