/*
 * Shows one bitmap full screen, taken from the launching intent's extras under "imagebitmap", with
 * a Close button that finishes the activity.
 */
package com.selrivik.android.bills.add;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;

public class FullScreenImage extends Activity {
	
	boolean isDarkTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(Preferences.getTheme(this.getBaseContext()));		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview_dialog);
		
		// The caller must pass the bitmap extra; if the intent has no extras at all, bundle is
		// null and this lookup throws.
		Bundle bundle = getIntent().getExtras();
		Bitmap image = bundle.getParcelable("imagebitmap");
		ImageView imageview = (ImageView) findViewById(R.id.attachment);
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		imageview.setImageBitmap(image);
	}
}
