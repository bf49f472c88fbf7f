/*
 * Decides whether a sync downloads the Drive backup or uploads the local one. onCreate strips
 * spaces from the file and folder names. intializeParameters then either opens the account picker
 * (no saved account) or builds the Drive service and runs GetFolderID. On a worker thread,
 * GetFolderID finds or creates the root-level folder, searches for the backup file, and saves ids
 * and the account name to Preferences. It returns the folder id or one of three sentinel strings.
 * onPostExecute maps each sentinel to the picker, waiting for authorization, or finishing.
 * Otherwise it records the sync start date, starts DownloadFromDrive or UploadonGoogleDrive, and
 * finishes.
 */
package com.selrivik.android.bills.gdrive.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.db.DBExportImport;
import com.selrivik.android.bills.db.DateSerializer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

public class GDriveSync extends Activity {
	/**
	 * Request codes matched in onActivityResult; they are the same values DownloadFromDrive uses.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;

	public static String TAG = "GDriveSync";

	public static String GoogleDriveFolderName = "BillsHandler";
	/**
	 * Static; onPostExecute fills it with the folder id whenever the lookup returns a non-empty
	 * id.
	 */
	public static String GoogleDriveFolderID = "";
	public static String MimeTypeOfFolder = "application/vnd.google-apps.folder";
	/**
	 * Sentinels that doInBackground returns in place of a folder id. onPostExecute compares them
	 * with equals, so they must never equal a real id.
	 */
	static String AUTHORIZATION = "authorization";
	static String ACCOUNT_PICKER = "account_picker";
	static String FOLDER_ID_ERROR = "folder_id_error";

	public String FolderID = "";
	private String fileID = "";

	private static Drive service;
	private ProgressDialog pDialog;
	/**
	 * Static and rewritten in onCreate, so every later use in the process sees the version without
	 * spaces.
	 */
	public static String FileName = "BillsHandler.bak";
	private static final int progress_bar_type = 0;

	private GoogleAccountCredential credential;

	/**
	 * Set by each run's search for the backup file, so a later run in the same process does not
	 * keep the result of an earlier one.
	 */
	public static boolean isfileexistondrive = false;

	private String accountName;

	private Button btndownloadfromogoogledrive,btnuploadintogoogledrive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removing spaces keeps URLEncoder from turning them into '+' in the Drive queries. The
		// call is idempotent, so repeating it on each onCreate does no harm.
		FileName = FileName.replaceAll(" ", "");
		GoogleDriveFolderName = GoogleDriveFolderName.replaceAll(" ", "");

		intializeParameters();

	}

	/**
	 * Returns true only when the local database file exists. Any exception while resolving the
	 * path counts as absent.
	 */
	static boolean FileExistInSDCard(Context con) {
		boolean FileExist = false;
		try {

			java.io.File oldDBFile = DBExportImport.getAppDataDirectoryDBFile(con);
			if (oldDBFile.exists()) {
				FileExist = true;
			}

		} catch (Exception e) {

		}

		return FileExist;
	}

	private void intializeParameters() {
		Log.d(this.getClass().getName(), "InitializeParameters");

		accountName = Preferences.getGDriveAccountName(getBaseContext());
		FolderID = Preferences.getGDriveFolderId(getBaseContext());

		Log.d(this.getClass().getName(), "accountName: " + accountName);

		credential = GoogleAccountCredential.usingOAuth2(GDriveSync.this,
				Arrays.asList(DriveScopes.DRIVE_FILE,
						DriveScopes.DRIVE_APPDATA));

		// An empty saved name means first use: the picker opens when online, and only a warning is
		// shown offline.
		if (accountName.equals("")) {
			Log.d(this.getClass().getName(), "account name is null");
			if (new ConnectionDetector(GDriveSync.this)
					.isConnectingToInternet()) {
				try {
					startActivityForResult(credential.newChooseAccountIntent(),
							REQUEST_ACCOUNT_PICKER);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "No Google Services",
							Toast.LENGTH_LONG).show();
					finish();
				}

			} else {
				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning),
							getString(R.string.no_internet_connection),
							GDriveSync.this);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_internet_connection,
							Toast.LENGTH_LONG).show();
				}

			}
		} else if (accountName != null) {

			Log.d(this.getClass().getName(), "account name is not null");

			credential.setSelectedAccountName(accountName);
			service = getDriveService(credential);

			if (new ConnectionDetector(GDriveSync.this)
					.isConnectingToInternet()) {
				// With a saved account the picker is skipped and the folder lookup starts
				// directly.
				new GetFolderID("").execute("");
			} else {
				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning),
							getString(R.string.no_internet_connection),
							GDriveSync.this);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_internet_connection,
							Toast.LENGTH_LONG).show();
				}

			}

		}

	}

	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		switch (requestCode) {

		case REQUEST_ACCOUNT_PICKER:
			// receiving a result from the AccountPicker
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {

				// Kept in the field, so doInBackground saves this name to Preferences once both
				// lookups succeed.
				accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					// Authorize the google account
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);

					// get File ID

					if (new ConnectionDetector(GDriveSync.this)
							.isConnectingToInternet()) {
						new GetFolderID("").execute("");
					} else {
						try {
							ShowMessageDialog.showAlertDialog(
									getString(R.string.warning),
									getString(R.string.no_internet_connection),
									GDriveSync.this);
						} catch (Exception e) {
							Toast.makeText(this, R.string.no_internet_connection,
									Toast.LENGTH_LONG).show();
						}

					}

				} else {
					Toast.makeText(getBaseContext(), "Account Name is null",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {

				// After consent is granted, the whole lookup runs again from the start.
				new GetFolderID("").execute("");

			} else {

				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}

		}

	}

	/**
	 * Returns the folder id or one of the sentinel strings.
	 */
	class GetFolderID extends AsyncTask<String, String, String> {

		private String MessageString = "";
		private String fromWhere = "";

		/**
		 * A non-empty message replaces the dialog's default text in onPreExecute.
		 */
		public GetFolderID(String calledFromWhere, String message) {
			fromWhere = calledFromWhere;
			MessageString = message;
		}

		public GetFolderID(String calledFromWhere) {
			fromWhere = calledFromWhere;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
			// pDialog exists here because the showDialog call just above created it through
			// onCreateDialog.
			if (MessageString.length() > 0) {
				pDialog.setMessage(MessageString);
			}
		}

		@Override
		protected String doInBackground(String... arg) {
			String val = "";

			try {

				// get folder id

				Files.List request = service.files().list().setMaxResults(200)
						.setQ("'root' in parents "
								+ "and mimeType='application/vnd.google-apps.folder' "
								+ "and trashed=false " + "and title='" +

								URLEncoder.encode(GoogleDriveFolderName) + "' ");

				FileList fileList = request.execute();

				Log.d(TAG, "Folder Count : " + fileList.getItems().size());

				// If several folders share the title, each id is saved in turn, so the last one
				// listed is the one that remains.
				if (fileList.getItems().size() > 0) {
					for (File file : fileList.getItems()) {
						Log.d(this.getClass().getName(),
								"folder id:" + file.getId());

						val = file.getId();

						// Save Folder Id into Preferences
						Preferences.saveGDriveFolderId(
								getApplicationContext(), val);

					}
				} else {
					Log.d(TAG, "Folder not found ");
					// Create folder
					File file = new File();
					file.setTitle(GoogleDriveFolderName);
					file.setMimeType("application/vnd.google-apps.folder");
					File mFolder = service.files().insert(file).execute();
					val = mFolder.getId();

					// Save Folder Id into Preferences
					Preferences.saveGDriveFolderId(getApplicationContext(), val);
				}

				// Check File is exist on Drive
				isfileexistondrive = false;
				// This search is not limited to the folder: it matches any non-trashed SQLite file
				// whose title contains FileName.
				String searchQuery = "title contains '"
						+ URLEncoder.encode(FileName) + "' "
						+ "and mimeType = 'application/x-sqlite3' "
						+ "and trashed = false";

				Files.List searchRequest = service.files().list()
						.setQ(searchQuery);
				FileList searchListResult = searchRequest.execute();

				Log.d(TAG, "Files Count : " + searchListResult.getItems().size());

				// The first hit's id is what DownloadFromDrive later downloads.
				if (searchListResult.getItems().size() > 0) {

					isfileexistondrive = true;

					// Save File ID into Preferences

					Preferences.saveGDriveFileId(getBaseContext(),
							searchListResult.getItems().get(0).getId());

					Log.d(TAG,
							"File Id : "
									+ searchListResult.getItems().get(0).getId());

				}

				// Saved only after both lookups succeed. From then on, either activity's onCreate
				// skips the picker.
				Preferences.saveGDriveAccountName(getBaseContext(), accountName);

			} catch (UserRecoverableAuthIOException e) {
				// onPostExecute then just returns, and the consent result arrives as
				// REQUEST_AUTHORIZATION.
				val = AUTHORIZATION;
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);

			} catch (IllegalArgumentException e) {
				// Mapped to ACCOUNT_PICKER, so onPostExecute opens the account picker again.
				val = ACCOUNT_PICKER;

			} catch (IOException e) {
				val = FOLDER_ID_ERROR;

				// showToast posts to the UI thread, because this runs on the worker thread.
				showToast(e.getMessage());

			} catch (Exception e) {
				val = FOLDER_ID_ERROR;

				showToast(e.getMessage());

				e.printStackTrace();
			}
			return val;
		}

		@Override
		protected void onPostExecute(String folderId) {
			super.onPostExecute(folderId);
			try {
				// Guarded because dismissDialog throws if no dialog with this id was ever shown.
				dismissDialog(progress_bar_type);

			} catch (Exception e) {
			}

			Log.i(this.getClass().getName(), "PostExecute: : " + folderId);

			if (folderId.equals(ACCOUNT_PICKER)) {

				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
				return;

			}

			if (folderId.equals(AUTHORIZATION)) {
				return;
			}

			// The lookup failed and its error was shown: neither download nor upload is started.
			if (folderId.equals(FOLDER_ID_ERROR)) {
				finish();
				return;
			}

			// An empty id leaves the previous static GoogleDriveFolderID in place.
			if (!folderId.equals(FOLDER_ID_ERROR)
					&& !folderId.trim().equals("")) {

				GoogleDriveFolderID = folderId;
			}

			Log.d(this.getClass().getName(), "isFileExistsOnDrive: " + isfileexistondrive);

			// The sync start date is stored before either transfer begins.
			DateSerializer serializer = new DateSerializer();
			Preferences.setSyncStartDate(getBaseContext(),
					serializer.getSerializedDate());

			if (isfileexistondrive) {
				// Download Database
				Log.d(this.getClass().getName(), "Started Download");
				Intent in = new Intent(GDriveSync.this,
						DownloadFromDrive.class);
				startActivity(in);

			} else {
				Log.d(this.getClass().getName(), "Started Upload");
				// The local database is exported first. The upload starts only if the export left
				// a file at the expected path.
				DBExportImport.exportDbToAppDataDirectory(
						getBaseContext(), false);
				
				if (FileExistInSDCard(getBaseContext())) {
					Intent in = new Intent(GDriveSync.this,
							UploadonGoogleDrive.class);
					startActivity(in);

				}else{
					Toast.makeText(GDriveSync.this, R.string.attachment_upload_error_file_not_found, Toast.LENGTH_LONG).show();
				}
			}
			// This activity finishes on both branches; the activity it started carries on the
			// transfer.
			finish();

		}
	}

	/**
	 * Same construction as in DownloadFromDrive, plus the app name as the application name.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setApplicationName(
				this.getString(R.string.app_name))
				.setRootUrl(System.getProperty("bills.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Can be called from doInBackground: the Toast is posted to the UI thread and uses the
	 * application context.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * An indeterminate spinner is used, because the folder and file lookups report no progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(this.getString(R.string.validando_usuario));
			pDialog.setIndeterminate(true);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	

}
