/*
 * Uploads the app's local SQLite database file to Google Drive as the chosen Google account.
 * onCreate either launches the account picker (no saved name) or builds the Drive client and
 * starts UploadFile, and onActivityResult resumes the same flow after picking an account or
 * granting access. UploadFile queries Drive through isFileExistsinGoogleDrive: with no match it
 * inserts a new file into the GDriveSync folder, otherwise it hands off to
 * ReplaceFileOnGoogleDrive, which deletes the stored file id and inserts a fresh copy. Both tasks
 * share the static service, fileID and pDialog, and pDialog exists only after
 * showDialog(progress_bar_type) has been called once.
 */
package com.selrivik.android.bills.gdrive.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.db.DBExportImport;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

public class UploadonGoogleDrive extends Activity {

	/**
	 * Request codes that tell onActivityResult which started activity is returning.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	/**
	 * Built in onCreate or onActivityResult from the selected account; both upload tasks use it
	 * from their worker threads, so it must be set before either runs.
	 */
	private static Drive service;
	public static String TAG = "UploadGoogleDrive";
	private GoogleAccountCredential credential;
	/**
	 * Created only by onCreateDialog, so any code that touches it needs an earlier
	 * showDialog(progress_bar_type).
	 */
	private ProgressDialog pDialog;
	public static final int progress_bar_type = 0;
	/**
	 * Drive id of the uploaded or found file; each onPostExecute treats a length above 1 as proof
	 * that an upload produced a file.
	 */
	private String fileID = "";
	private AlertDialog alert;
	private String accountName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty saved name marks the first run, which needs the account picker before anything
		// can be uploaded.
		accountName = Preferences.getGDriveAccountName(getBaseContext());
		Log.d(this.getClass().getName(), "accountName: " + accountName);
		// Google Accounts
		credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList("https://www.googleapis.com/auth/drive.file",
						"https://www.googleapis.com/auth/drive.appdata"));
		// The picker's answer comes back in onActivityResult under REQUEST_ACCOUNT_PICKER, which
		// continues the upload from there.
		if (accountName.equals("")) {// no saved google account name yet
			if (new ConnectionDetector(UploadonGoogleDrive.this)
					.isConnectingToInternet()) {// check internet connection
				// Choose Google Account
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			} else {// no Internet connection
				// If the alert dialog cannot be shown, a toast carries the same message instead.
				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning),
							getString(R.string.no_internet_connection),
							UploadonGoogleDrive.this);
				} catch (Exception e) {// Show toast
					Toast.makeText(UploadonGoogleDrive.this,
							R.string.no_internet_connection, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else {// else if preferences contains the google account name
			if (accountName != null) {// upload db file on google app data
				credential.setSelectedAccountName(accountName);
				// The client must exist before UploadFile starts, because its doInBackground calls
				// service directly.
				service = getDriveService(credential);
				if (new ConnectionDetector(UploadonGoogleDrive.this)
						.isConnectingToInternet()) {// check internet connection
					new UploadFile().execute("");
				} else {
					try {// no Internet connection

						ShowMessageDialog.showAlertDialog(
								getString(R.string.warning),
								getString(R.string.no_internet_connection),
								UploadonGoogleDrive.this);
					} catch (Exception e) {// Show toast
						Toast.makeText(UploadonGoogleDrive.this,
								R.string.no_internet_connection,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		// Runs on every path and only builds the overwrite confirmation into alert; building it
		// does not display it.
		ShowConfirmationDialog(UploadonGoogleDrive.this);// build the file already
															// exists dialog
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// Only a successful pick that carries extras continues; a cancelled picker leaves the
			// activity open with nothing uploaded.
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				// The picked name is not saved here; UploadFile stores it in Preferences only
				// after an insert returns a file.
				accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					if (new ConnectionDetector(UploadonGoogleDrive.this)
							.isConnectingToInternet()) {
						new UploadFile().execute("");
					} else {
						try {

							ShowMessageDialog.showAlertDialog(
									getString(R.string.warning),
									getString(R.string.no_internet_connection),
									UploadonGoogleDrive.this);
						} catch (Exception e) {
							Toast.makeText(UploadonGoogleDrive.this,
									R.string.no_internet_connection,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			// Once the user grants Drive access, the whole upload restarts, including the
			// existence check.
			if (resultCode == RESULT_OK) {
				if (new ConnectionDetector(UploadonGoogleDrive.this)
						.isConnectingToInternet()) {
					new UploadFile().execute("");
				} else {
					try {

						ShowMessageDialog.showAlertDialog(
								getString(R.string.warning),
								getString(R.string.no_internet_connection),
								UploadonGoogleDrive.this);
					} catch (Exception e) {
						Toast.makeText(UploadonGoogleDrive.this,
								R.string.no_internet_connection,
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// A refused authorization sends the user back to the picker to choose another
				// account.
				if (new ConnectionDetector(UploadonGoogleDrive.this)
						.isConnectingToInternet()) {
					startActivityForResult(credential.newChooseAccountIntent(),
							REQUEST_ACCOUNT_PICKER);
				} else {
					try {

						ShowMessageDialog.showAlertDialog(
								getString(R.string.warning),
								getString(R.string.no_internet_connection),
								UploadonGoogleDrive.this);
					} catch (Exception e) {
						Toast.makeText(UploadonGoogleDrive.this,
								R.string.no_internet_connection,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
	}

	/**
	 * The root URL can be redirected through the system property bills.drive.rootUrl and otherwise
	 * falls back to Drive's default.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential)
				.setRootUrl(System.getProperty("bills.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Returns "done" only on the insert path; on the replace path the status stays empty and
	 * ReplaceFileOnGoogleDrive reports the result.
	 */
	class UploadFile extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first call makes the activity run onCreateDialog, which creates pDialog.
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... args) {
			getApplicationContext()
					.getSharedPreferences("in.apps.gdrivecrud",
							Context.MODE_PRIVATE);

			String status = "";
			// This is a network call on the worker thread and, when a match is found, also sets
			// fileID and the saved file id.
			if (isFileExistsinGoogleDrive() == false) {
				try {

					java.io.File filePath = DBExportImport
							.getAppDataDirectoryDBFile(getBaseContext());
					FileContent mediaContent = new FileContent(
							"application/x-sqlite3", filePath);
					File body = new File();
					body.setTitle(filePath.getName());
					body.setMimeType("application/x-sqlite3");
					body.setTitle(filePath.getName());

					// The new file goes into the Drive folder whose id is held in GDriveSync.
					body.setParents(Arrays.asList(new ParentReference()
							.setId(GDriveSync.GoogleDriveFolderID)));

					File file = service.files().insert(body, mediaContent)
							.execute();
					// Saving the id and account lets the next onCreate skip the picker and lets a
					// later replacement delete this exact file.
					if (file != null) {
						Preferences.saveGDriveFileId(getBaseContext(),file.getId());
						Preferences.saveGDriveAccountName(getBaseContext(),accountName);
						fileID = file.getId();
					}

					long fileLength = filePath.length();

					// Runs after the insert has completed; the maximum is the file size in bytes
					// cast to int, for example 40960 for a 40 KB database.
					pDialog.setMax((int) fileLength);
					for (int i = 1; i < fileLength; i++) {
						pDialog.setProgress(i * 10);
					}


				} catch (UserRecoverableAuthIOException e) {
					// Drive needs user consent first; the consent screen returns under
					// REQUEST_AUTHORIZATION, which starts a new UploadFile.
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (final IOException e1) {
					e1.printStackTrace();

					// Dialog and toast need the UI thread; this runs on the task's worker thread.
					runOnUiThread(new Runnable() {
						public void run() {
							try {

								ShowMessageDialog.showAlertDialog(
										getString(R.string.warning), e1.getMessage(), UploadonGoogleDrive.this);
							} catch (Exception e) {
								Toast.makeText(UploadonGoogleDrive.this,
										e1.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				// These are set even after a caught failure, so onPostExecute decides on success
				// from fileID, which stays empty when the insert fails.
				GDriveSync.isfileexistondrive = true;
				status = "done";
			} else {
				// The query runs a second time here; the replacement task is started on the UI
				// thread, and the progress dialog is dismissed first so the new task can show it
				// again.
				if (isFileExistsinGoogleDrive() == true) {
					
					runOnUiThread(new Runnable() {
						public void run() {
							dismissDialog(progress_bar_type);
							ReplaceFileOnGoogleDrive replace = new ReplaceFileOnGoogleDrive();
							replace.execute("");
						}
					});

				}

			}
			return status;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
			pDialog.setMessage(getString(R.string.sync_in_progress));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String status) {
			// dismiss the dialog after the file was updated
			if (fileID.length() > 1 && status.equals("done")) {
				// dismissDialog is wrapped because it throws when no dialog with that id was
				// created through showDialog.
				try {
					dismissDialog(progress_bar_type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				showSyncFinishDialog();

			} else {
				dismissDialog(progress_bar_type);
			}

		}

	}

	/**
	 * Posting to the UI thread lets worker-thread code, such as ReplaceFileOnGoogleDrive's failure
	 * path, show a toast.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), toast,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Showing Dialog
	 * */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 is handled; the activity keeps the dialog it gets back, so later showDialog
		// calls reuse the same pDialog.
		switch (id) {
		case progress_bar_type: // we set this to 0
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.sync_in_progress));
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	/**
	 * Check is file exists on google drive
	 * 
	 */

	private boolean isFileExistsinGoogleDrive() {

		try {

			// The title is URL-encoded before it goes into the query, so a name such as "my
			// bills.db" is searched as "my+bills.db".
			String query = "title contains '"
					+ URLEncoder.encode(GDriveSync.FileName)
					+ "' and mimeType = 'application/x-sqlite3' and trashed = false";
			
			FileList result = service.files().list().setQ(query).execute();
			Log.d(TAG, "Upload : Files Count : " + result.getItems().size());

			// With several matches, only the first returned item is used; its id is stored both in
			// Preferences and in fileID.
			if (result.getItems().size() > 0) {
				Preferences.saveGDriveFileId(getBaseContext(), result.getItems().get(0).getId());
				fileID = result.getItems().get(0).getId();
				GDriveSync.isfileexistondrive = true;
				Log.d(TAG, "Upload : File Id : " + result.getItems().get(0).getId());
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("An error occured: " + e);
			return false;
		}
		return true;
	}

	/**
	 * Replace file on Google Drive
	 * 
	 */

	class ReplaceFileOnGoogleDrive extends AsyncTask<String, String, String> {
		private String FileID = "";

		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is used before showDialog here, so this task relies on a progress dialog
			// created earlier by UploadFile.
			pDialog.setMessage(getString(R.string.sync_in_progress));
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... args) {
			// A separate private preferences file; the new id and account name are written into it
			// below under the keys FileID and accountname.
			SharedPreferences savedpreference = getApplicationContext()
					.getSharedPreferences("in.apps.gdrivecrud",
							Context.MODE_PRIVATE);

			// Reads the id that the existence check or an earlier insert saved through
			// Preferences.
			fileID = Preferences.getGDriveFileId(getBaseContext());
			try {
				Log.d(TAG, "Deleting File Id : " + fileID);
				// Delete errors are swallowed, so an id that is stale or already removed does not
				// stop the new insert.
				try {
					service.files().delete(fileID).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				java.io.File filePath = DBExportImport
						.getAppDataDirectoryDBFile(getBaseContext());

				FileContent mediaContent = new FileContent(
						"application/x-sqlite3", filePath);

				File body = new File();
				body.setTitle(filePath.getName());
				body.setMimeType("application/x-sqlite3");
				body.setTitle(filePath.getName());

				body.setParents(Arrays.asList(new ParentReference()
						.setId(GDriveSync.GoogleDriveFolderID)));

				File file = service.files().insert(body, mediaContent).execute();
				if (file != null) {

					SharedPreferences.Editor editor = savedpreference.edit();

					editor.putString("FileID", file.getId());

					editor.putString("accountname", accountName);

					editor.commit();
					fileID = file.getId();
				}

				long fileLength = filePath.length();

				pDialog.setMax((int) fileLength);
				for (int i = 1; i < fileLength; i++) {
					pDialog.setProgress(i * 10);
				}
			} catch (UserRecoverableAuthIOException e) {
				// As in UploadFile, the consent result restarts the flow through onActivityResult.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (IOException e1) {
				e1.printStackTrace();
				// The old file is deleted already, so its id must not report the sync as done.
				fileID = "";
				showToast(e1.getMessage());
			}
			// Always "done"; the real outcome is carried by fileID, which the IOException branch
			// clears.
			return "done";
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));

			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMessage(getString(R.string.sync_in_progress));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String status) {
			// dismiss the dialog after the file was updated
			if (fileID.length() > 1 && status.equals("done")) {
				// The dialog may already be gone, so the dismiss is guarded.
				try {
					dismissDialog(progress_bar_type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				showSyncFinishDialog();

			} else {
				try {
					dismissDialog(progress_bar_type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Show Upload File Completed Message
	 * 
	 */
	public void showSyncFinishDialog() {
		// Runs only after a successful upload: the last sync date becomes the stored sync start
		// date and the at-least-once flag is set.
		Preferences.setLastSyncDate(getBaseContext(), Preferences.getSyncStartDate(getBaseContext()));
		Preferences.setIsSyncAtLeastOnce(getBaseContext(), true);
		try {

			// Falls back to a toast if the dialog cannot be shown.
			ShowMessageDialog.showUploadAlertDialog(
					getString(R.string.synchronization),
					getString(R.string.completed), UploadonGoogleDrive.this);
		} catch (Exception e) {
			Toast.makeText(UploadonGoogleDrive.this, R.string.completed,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Build Confirmation Dialog before override existing file
	 * 
	 */
	private void ShowConfirmationDialog(Context context) {

		// make a builder
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UploadonGoogleDrive.this);
		// set the title
		builder.setTitle(getString(R.string.confirm_message));
		// set the message content
		builder.setMessage("File " + GDriveSync.FileName + " " + getString(R.string.file_exists_override));
		// set the listeners

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			// "Yes" overwrites the file: it closes the progress dialog, then starts the
			// delete-and-insert task.
			public void onClick(DialogInterface dialog, int id) {
				dismissDialog(progress_bar_type);
				dialog.dismiss();
				ReplaceFileOnGoogleDrive replace = new ReplaceFileOnGoogleDrive();
				replace.execute("");

			}
		});

		// "No" closes the activity without uploading anything.
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismissDialog(progress_bar_type);
				dialog.dismiss();
				finish();
			}
		});

		// The dialog is not cancellable, so the user has to answer yes or no.
		alert = builder.create();
		alert.setCancelable(false);
	}

}
