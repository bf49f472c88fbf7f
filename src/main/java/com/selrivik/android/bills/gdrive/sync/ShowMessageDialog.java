/*
 * Static helpers that show a one-button alert with a title and message. The context must be an
 * Activity: a failed cast, or any other exception, is caught and printed, so no exception reaches
 * the caller. Nothing is shown if the activity is finishing. The three methods differ in which
 * activity class the OK button finishes (GDriveSync, UploadonGoogleDrive or DownloadFromDrive);
 * any other context just gets the dialog dismissed. Only showAlertDialog makes its dialog
 * non-cancelable.
 */
package com.selrivik.android.bills.gdrive.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.selrivik.android.bills.R;

/**
 * Static helpers. Each call builds its dialog with its own builder, so no finished activity is
 * held after the call.
 */
public class ShowMessageDialog {

	/**
	 * The constructor keeps nothing; every method is static.
	 */
	public ShowMessageDialog(Context con){
		
	}
	
	public static void showAlertDialog(String titlemessage,
			String TextMessage,
			final Context con) {
		try {

			// A dialog is not shown on a finishing activity, whose window may already be going
			// away.
			if (!((Activity) con).isFinishing()) {

								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										con);
								// set dialog message
								alertDialogBuilder
										.setMessage(TextMessage)
										.setTitle(titlemessage)
										.setCancelable(true)
										.setPositiveButton(
												con.getResources()
														.getString(
																R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														// Only a GDriveSync is finished by OK; for any other
														// activity the dialog just closes.
														if (con instanceof GDriveSync) {
															dialog.dismiss();
															((Activity) con)
																	.finish();
														} else {
															dialog.dismiss();
														}

													}
												});
								// This later call overrides the setCancelable(true) above, so Back
								// cannot dismiss this dialog.
								alertDialogBuilder.setCancelable(false);

								// create alert dialog
								final AlertDialog alertDialog = alertDialogBuilder
										.create();

								// The button colour is set in onShow, because getButton returns
								// null until the dialog has been shown.
								alertDialog
										.setOnShowListener(new DialogInterface.OnShowListener() {

											@Override
											public void onShow(
													DialogInterface dialog) {
												try {
													alertDialog.getButton(
															AlertDialog.BUTTON_POSITIVE)
															.setTextColor(
																	Color.BLACK);

												} catch (Exception exc) {
												}

											}
										});
								// show it
								alertDialog.show();

							}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Same as showAlertDialog, except that OK finishes an UploadonGoogleDrive and the dialog stays
	 * cancelable. Pressing Back therefore closes it without finishing the activity.
	 */
	public static void showUploadAlertDialog(String titlemessage,
								   String TextMessage,
								   final Context con) {
		try {

			if (!((Activity) con).isFinishing()) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						con);
				// set dialog message
				alertDialogBuilder
						.setMessage(TextMessage)
						.setTitle(titlemessage)
						.setCancelable(true)
						.setPositiveButton(
								con.getResources()
										.getString(
												R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										if (con instanceof UploadonGoogleDrive) {
											dialog.dismiss();
											((Activity) con)
													.finish();
										} else {
											dialog.dismiss();
										}

									}
								});

				// create alert dialog
				final AlertDialog alertDialog = alertDialogBuilder
						.create();

				alertDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(
									DialogInterface dialog) {
								try {
									alertDialog.getButton(
											AlertDialog.BUTTON_POSITIVE)
											.setTextColor(
													Color.BLACK);

								} catch (Exception exc) {
								}

							}
						});
				// show it
				alertDialog.show();

			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Same as showUploadAlertDialog, but OK finishes a DownloadFromDrive. Back still dismisses the
	 * dialog without finishing.
	 */
	public static void showDownloadAlertDialog(String titlemessage,
											 String TextMessage,
											 final Context con) {
		try {

			if (!((Activity) con).isFinishing()) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						con);
				// set dialog message
				alertDialogBuilder
						.setMessage(TextMessage)
						.setTitle(titlemessage)
						.setCancelable(true)
						.setPositiveButton(
								con.getResources()
										.getString(
												R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										if (con instanceof DownloadFromDrive) {
											dialog.dismiss();
											((Activity) con)
													.finish();
										} else {
											dialog.dismiss();
										}

									}
								});


				// create alert dialog
				final AlertDialog alertDialog = alertDialogBuilder
						.create();

				alertDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(
									DialogInterface dialog) {
								try {
									alertDialog.getButton(
											AlertDialog.BUTTON_POSITIVE)
											.setTextColor(
													Color.BLACK);

								} catch (Exception exc) {
								}

							}
						});

				// show it
				alertDialog.show();

			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

}
