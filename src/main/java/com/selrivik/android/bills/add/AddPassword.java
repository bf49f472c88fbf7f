/*
 * Lets the user turn on, change or turn off the app's password, along with its hint. onCreate
 * reads the stored password from Preferences, and whether it is null decides the screen's mode.
 * That mode sets the button labels, whether the old-password row shows, and which action each
 * button runs. Update and remove both first check the typed old password against the stored one.
 * Update then runs the same validation and save as a first-time set. Every successful path shows a
 * toast and finishes the activity.
 */
package com.selrivik.android.bills.add;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;

public class AddPassword extends AppCompatActivity {

	EditText oldPassword, newPassword, newPasswordAgain, hint;
	Button save, cancel;
	TableRow oldPasswordRow;
	/**
	 * Set once in onCreate and read by both click listeners to choose their action; it is never
	 * refreshed because every successful action closes the screen.
	 */
	boolean isPasswordProtected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(Preferences.getTheme(this.getBaseContext()));		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_password);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0);
		
		setTitle(R.string.LPassword);
		
		resources = getResources();
		findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(this.getBaseContext()));

		oldPasswordRow = (TableRow) findViewById(R.id.old_password_row);
		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		newPasswordAgain = (EditText) findViewById(R.id.new_password_again);
		hint = (EditText) findViewById(R.id.hint);
		save = (Button) findViewById(R.id.save);
		cancel = (Button) findViewById(R.id.cancel);
		
		// A null stored password means no protection is on; any non-null value, even an empty
		// string, counts as protected.
		if (Preferences.getPassword(this.getBaseContext()) == null) {
			isPasswordProtected = false;
		} else {
			isPasswordProtected = true;
		}
		
		if (isPasswordProtected) {
			newPassword.setHint(R.string.new_password);
			newPasswordAgain.setHint(R.string.reenterpasswd);
			oldPassword.setHint(R.string.LPassword);
			save.setText(R.string.update);
			cancel.setText(R.string.disable);
		} else {
			oldPasswordRow.setVisibility(View.GONE);
			newPassword.setHint(R.string.new_password);
			newPasswordAgain.setHint(R.string.reenterpasswd);
			save.setText(R.string.LSetPass);
			cancel.setText(R.string.cancel);
		}
		
		// In protected mode Save means change the password, otherwise it means set it for the
		// first time.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPasswordProtected) {
					updatePassword();
				} else {
					savePassword();
				}				
			}
		});

		// In protected mode the second button disables protection instead of just closing.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPasswordProtected) {
					removePassword();
				} else {
					finish();
				}
			}
		});
		
		// The stored hint is prefilled so an update keeps it unless the user edits it.
		String passwordHint = Preferences.getPasswordHint(this.getBaseContext());
		if (passwordHint != null) {
			hint.setText(passwordHint);
		}
	}
	
	protected void savePassword() {
		String pNew = newPassword.getText().toString();
		String pRe = newPasswordAgain.getText().toString();
		
		// Checks run in order and the first failure shows its toast and returns without saving:
		// empty, then shorter than 5, then mismatch. For example, "abcd" has length 4 and hits the
		// length message.
		if (pNew.length() == 0) {
			Toast.makeText(this.getBaseContext(), getString(R.string.empty_newpassword), Toast.LENGTH_LONG).show();
			return;
		} else if (pNew.length() < 5) {
			Toast.makeText(this.getBaseContext(), getString(R.string.newpassword_length), Toast.LENGTH_LONG).show();
			return;
		} else if (!pNew.equals(pRe)) {
			Toast.makeText(this.getBaseContext(), getString(R.string.password_notmatch), Toast.LENGTH_LONG).show();
			return;
		}
		
		// The hint is saved as typed, even if empty.
		String hintStr = hint.getText().toString();
		Preferences.savePassword(this.getBaseContext(), pNew);
		Preferences.savePasswordHint(this.getBaseContext(), hintStr);
		Toast.makeText(this.getBaseContext(), getString(R.string.enabled), Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * The old password must be non-empty and equal the stored value; only then does savePassword
	 * apply its usual rules to the new one.
	 */
	protected void updatePassword() {
		String pOld = oldPassword.getText().toString();
		
		if (pOld.length() == 0) {
			Toast.makeText(this.getBaseContext(), getString(R.string.enter_password), Toast.LENGTH_LONG).show();
			return;
		}
		
		String passwordInStorage = Preferences.getPassword(this.getBaseContext());
		if (!passwordInStorage.equals(pOld)) {
			Toast.makeText(this.getBaseContext(), getString(R.string.incorrect_passwd), Toast.LENGTH_LONG).show();
			return;			
		}
		
		savePassword();
	}
	
	/**
	 * Uses the same old-password check as updatePassword before clearing anything.
	 */
	protected void removePassword() {
		String pOld = oldPassword.getText().toString();
		
		if (pOld.length() == 0) {
			Toast.makeText(this.getBaseContext(), getString(R.string.enter_password), Toast.LENGTH_LONG).show();
			return;
		}
		
		String passwordInStorage = Preferences.getPassword(this.getBaseContext());
		if (!passwordInStorage.equals(pOld)) {
			Toast.makeText(this.getBaseContext(), getString(R.string.incorrect_passwd), Toast.LENGTH_LONG).show();
			return;			
		}
					
		// Clears both the password and the hint by writing null, the value onCreate reads as
		// unprotected.
		Preferences.savePassword(this.getBaseContext(), null);
		Preferences.savePasswordHint(this.getBaseContext(), null);
		Toast.makeText(this.getBaseContext(), getString(R.string.disabled), Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow just closes the screen without saving.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private Resources resources;
}
