/*
 * Acts as the entry gate. If Preferences holds a password, it shows a prompt and proceeds only on
 * an exact match; otherwise it proceeds at once. Proceeding refreshes auto-pay events and
 * schedules alarms. It then routes to LanguageList when no live category exists, or to Home
 * otherwise, and finishes this activity either way.
 */
package com.selrivik.android.bills;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.db.Category;
import com.selrivik.android.bills.db.Event;
import com.selrivik.android.bills.reminder.AlarmScheduler;

public class Main extends AppCompatActivity {

	EditText passwordText;
	TextView incorrectPassword;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme(getBaseContext()));
		super.onCreate(savedInstanceState);
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.password);
		context = this;
		

		final Intent intent = getIntent();
		// A launch without data gets Event.CONTENT_URI as the intent's data.
		if ((intent.getData() == null)) {
			intent.setData(Event.CONTENT_URI);
		}
		
		// A null password means none is set. The password layout is still inflated, but the OK
		// button is never wired up.
		if(Preferences.getPassword(getBaseContext()) == null){
			loadContent();
		}
		else{
			View rootView = findViewById(R.id.parent_layout);
	        rootView.setBackgroundResource(Preferences.getThemeBgRes(context));
					
			passwordText = (EditText) findViewById(R.id.passwordtext);
			incorrectPassword = (TextView) findViewById(R.id.incorrect_password);
			Button okButton = (Button) findViewById(R.id.ok);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkPassword();
				}
			});
		}
	}
	
	protected void checkPassword(){
		// The typed text must equal the stored password exactly. On a mismatch the error line is
		// shown, with the hint appended only when it is non-empty.
		if(passwordText.getText().toString().equals(Preferences.getPassword(getBaseContext()))){
			loadContent();
		}
		else{
			incorrectPassword.setVisibility(View.VISIBLE);
			incorrectPassword.setText(R.string.incorrect_passwd);
			String hint = Preferences.getPasswordHint(context);
			if(hint != null && hint.length() > 0)
				incorrectPassword.append(". " + getResources().getString(R.string.hint) + " : " + hint);
		}
	}

	protected void setAlarm(){
		// setting the alarm time
		int notify_hrs =  Preferences.getAlarmHours(context);
		int notify_min = Preferences.getAlarmMinutes(context);

		// Two alarms are scheduled at the same stored hour and minute; they differ only in the
		// boolean argument.
		AlarmScheduler.SetAlarm(context, false, notify_hrs, notify_min);
		AlarmScheduler.SetAlarm(context, true, notify_hrs, notify_min);
	}

	
	void loadContent(){
		Utils.updateAutoPayEvents(getBaseContext());
		setAlarm();
		
		String[] projection = new String[] { "_id", Category.CATERGORY_NAME};
		// Rows whose IS_DELETED is NULL, or differs from Utils.IS_DELETED, count as live
		// categories.
		String where = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED 
				+ " != " + Utils.IS_DELETED + " ) ";
		Cursor categoryCursor = managedQuery(Category.CONTENT_URI, projection, where, null,
				Category.DEFAULT_SORT_ORDER);
		
		int count = categoryCursor.getCount();
		try
		{
			categoryCursor.close();
		} catch (Exception e) {}
		
		// no categories yet means first start: pick a language first
		if(count == 0){
			// LanguageList started this way has no pref_call extra, so it seeds the categories;
			// later launches then find a nonzero count and go to Home.
			Intent intent = new Intent(context, LanguageList.class);			
			startActivity(intent);
			finish();
		}
		else{
			Intent intent = new Intent(context, Home.class);			
			startActivity(intent);
			finish();
		}
	}

}
