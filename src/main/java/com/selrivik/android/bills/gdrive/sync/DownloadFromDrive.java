/*
 * Downloads the Drive backup database over the app's local database file, then checks it and
 * starts a database sync. onCreate reads the saved account name: when it is empty the account
 * picker is opened, otherwise the Drive service is built and DownloadFile runs at once.
 * onActivityResult resumes the same path after an account is picked or after the user grants
 * authorization. DownloadFile shows the horizontal progress dialog and streams the file whose id
 * is stored in Preferences. On success it checks storage, the file's presence and its validity
 * before running SyncDatabases. updateWidgetsAndFinish asks the four widget providers to refresh
 * and closes the activity.
 */
package com.selrivik.android.bills.gdrive.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;
import com.selrivik.android.bills.Utils;
import com.selrivik.android.bills.db.DBExportImport;
import com.selrivik.android.bills.widgets.WidgetProvider;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;
import com.selrivik.android.bills.widgets.WidgetProviderPayable;
import com.selrivik.android.bills.widgets.WidgetProviderReceivable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DownloadFromDrive extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the account picker result from the
     * authorization consent result.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1;
    static final int REQUEST_AUTHORIZATION = 2;
    /**
     * Static, so it is shared by every instance of this activity in the process. doInBackground
     * reads it, so it must be built from the credential before a DownloadFile is executed.
     */
    private static Drive service;
    /**
     * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog
     * for it.
     */
    public static final int progress_bar_type = 0;
    /**
     * Assigned in onCreateDialog and written by onProgressUpdate; it only exists once showDialog
     * has run in onPreExecute.
     */
    private ProgressDialog pDialog;
    /**
     * Base context captured in onCreate; the background task and onPostExecute use it to find the
     * local database file path.
     */
    Context context;
    private GoogleAccountCredential credential;
    private String accountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(getBaseContext());

        context = getBaseContext();

        // An empty name means no account has been saved yet, which sends the user to the account
        // picker below.
        accountName = Preferences.getGDriveAccountName(getBaseContext());
        Log.d(this.getClass().getName(), "accountName: " + accountName);

        // The credential is limited to the DRIVE_FILE and DRIVE_APPDATA scopes; its account is set
        // later, either from the saved name or from the picker result.
        credential = GoogleAccountCredential.usingOAuth2(
                DownloadFromDrive.this, Arrays.asList(DriveScopes.DRIVE_FILE,
                        DriveScopes.DRIVE_APPDATA));

        // The picker is opened only when online; offline, only a warning is shown and nothing is
        // downloaded.
        if(accountName.equals("")) {
            if (new ConnectionDetector(DownloadFromDrive.this)
                    .isConnectingToInternet()) {
                startActivityForResult(credential.newChooseAccountIntent(),REQUEST_ACCOUNT_PICKER);

            } else {
                // Falls back to a Toast if showing the dialog throws.
                try{
                    ShowMessageDialog.showAlertDialog(getString(R.string.warning), getString(R.string.no_internet_connection), DownloadFromDrive.this);
                }catch (Exception e){
                    Toast.makeText(DownloadFromDrive.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                }

            }
        } else {


            // A saved account skips the picker: the credential gets the name, the service is
            // built, and the download starts right away when online.
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                service = getDriveService(credential);

                if (new ConnectionDetector(DownloadFromDrive.this)
                        .isConnectingToInternet()) {
                    // The selected account is passed in, but doInBackground does not read its
                    // argument; it uses the static service.
                    new DownloadFile().execute(credential.getSelectedAccount());
                } else {
                    try{
                        ShowMessageDialog.showAlertDialog(getString(R.string.warning), getString(R.string.no_internet_connection), this);
                    }catch (Exception e){
                        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    }

                }

            }
        }

    }

    /**
     * Called through showDialog(progress_bar_type) from onPreExecute. The dialog cannot be
     * cancelled and uses a horizontal bar whose default maximum of 100 matches the percentages
     * that onProgressUpdate sets.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.reading_gdrive));
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        switch (requestCode) {

            case REQUEST_ACCOUNT_PICKER:
                // receiving a result from the AccountPicker
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getExtras() != null) {

                    // The picked name is used only for this credential; it is not written to
                    // Preferences here.
                    String accountNameTemp = data

                            .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // A null name ends the flow quietly, and the activity stays open.
                    if (accountNameTemp != null) {
                        // Authorize the google account
                        credential.setSelectedAccountName(accountNameTemp);
                        service = getDriveService(credential);

                        // start to download in background
                        if (service != null) {

                            new DownloadFile().execute(credential.getSelectedAccount());


                        }

                    }
                }
                break;
            // If authorization is refused, the account picker is shown again. A successful
            // authorization starts the download again.
            case REQUEST_AUTHORIZATION:
                if (resultCode != Activity.RESULT_OK) {
                    startActivityForResult(credential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                } else {
                    new DownloadFile().execute(credential.getSelectedAccount());
                }

        }

    }

    /**
     * Returns "true" on success and null after an IOException. onPostExecute uses null to skip the
     * sync. Progress is published in percent of the file's size.
     */
    class DownloadFile extends AsyncTask<Account, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(Account... accounts) {
            try {
                Log.d(this.getClass().getName(), "Started doInbackground");

                getApplicationContext()
                        .getSharedPreferences(getPackageName(),
                                Context.MODE_PRIVATE);
                // The file id was stored by GDriveSync when its search found the backup file.
                String fileId = Preferences.getGDriveFileId(getBaseContext());
                // The file's metadata supplies both the download URL and the file size used for
                // the progress percentage.
                com.google.api.services.drive.model.File mFile = service.files()
                        .get(fileId).execute();
                // The request is built from the service's request factory, so the same credential
                // authorizes the download.
                GenericUrl url = new GenericUrl(mFile.getDownloadUrl());
                com.google.api.client.http.HttpResponse httpResponse = service.getRequestFactory()
                        .buildGetRequest(url).execute();

                // Try-with-resources closes both streams even when a read or write fails. The
                // output overwrites the local database file in place.
                try (InputStream inputStream = httpResponse.getContent();
                     OutputStream outputStream = new FileOutputStream(DBExportImport.getAppDataDirectoryDBFile(context))) {
                    int read = 0;
                    long done = 0;
                    byte[] bytes = new byte[1024];
                    // InputStream.read returns -1 at the end of the stream, which ends the loop.
                    while ((read = inputStream.read(bytes)) > 0) {
                        outputStream.write(bytes, 0, read);
                        done += read;
                        // For example, after 512000 of 2048000 bytes: 512000 * 100 / 2048000 = 25.
                        // Because done is a long, done * 100 does not overflow for large files.
                        // The value is sent as a String, matching the task's Progress type, and
                        // onProgressUpdate parses it back.
                        publishProgress("" + (int) (done * 100 / mFile.getFileSize()));
                    }
                }


            } catch (UserRecoverableAuthIOException e) {
                // The consent result comes back as REQUEST_AUTHORIZATION, which downloads again.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                // A null result makes onPostExecute only dismiss the progress dialog.
                return null;
            } catch (final IOException e) {
                e.printStackTrace();
                // Dialog and Toast need the UI thread; this runs on the task's worker thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            ShowMessageDialog.showAlertDialog(getString(R.string.warning), e.getMessage(), DownloadFromDrive.this);
                        }catch (Exception ex){
                            Toast.makeText(DownloadFromDrive.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // After the error is shown, null stops onPostExecute before any sync.
                return null;
            }
            // Reached only after the whole stream has been written to the local file.
            return "true";
        }

        protected void onProgressUpdate(String... progress) {
            {

                // The string is parsed back to an int percent between 0 and 100 for the bar.
                pDialog.setProgress(Integer.parseInt(progress[0]));
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first, so the dialog closes on every outcome, including the null result.
            dismissDialog(progress_bar_type);

            if (result == null) {
                return;
            } else {

                Log.d(this.getClass().getName(), "Started Sync..");
                // Without storage the downloaded file is not synced; only a warning is shown.
                if (!DBExportImport.SdIsPresent()) {

                    try{
                        ShowMessageDialog.showAlertDialog(getString(R.string.warning), getString(R.string.no_sdcard_detected), DownloadFromDrive.this);
                    }catch (Exception ex){
                        Toast.makeText(DownloadFromDrive.this, getString(R.string.no_sdcard_detected), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // This is the same path the download just wrote to.
                    File oldDBFile = DBExportImport.getAppDataDirectoryDBFile(context);

                    if (!oldDBFile.exists()) {
                        try{
                            ShowMessageDialog.showAlertDialog(getString(R.string.warning), getString(R.string.no_backup_files_were_found), DownloadFromDrive.this);
                        }catch (Exception e){
                            Toast.makeText(DownloadFromDrive.this, getString(R.string.no_backup_files_were_found), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // An invalid database is only logged: nothing is synced, and the activity
                        // is not finished here.
                        if (!DBExportImport.checkDbIsValid(oldDBFile, getBaseContext())) {
                            Log.i(this.getClass().getName(), "Invalid DB");
                        } else {
                            // Runs the merge in its own task, with this activity as its context.
                            new SyncDatabases(DownloadFromDrive.this).execute();
                        }

                    }


                }

            }

        }


    }

    /**
     * The root URL can be overridden through the system property bills.drive.rootUrl; otherwise
     * the Drive default is used. Unlike the GDriveSync version, no application name is set.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(), credential)
                .setRootUrl(System.getProperty("bills.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * The widgets are refreshed before the activity closes.
     */
    public void updateWidgetsAndFinish() {
        updateWidget();
        finish();
    }

    /**
     * Repeats one pattern for the home, payable, receivable and calendar widget providers. For
     * each provider it fetches the ids of its placed widgets and broadcasts
     * ACTION_APPWIDGET_UPDATE with those ids to that provider. When no widget of a kind is placed,
     * the array is empty and the broadcast is still sent.
     */
    void updateWidget(){
        //Update all widgets
        Intent intent_home = new Intent(DownloadFromDrive.this,
                WidgetProvider.class);
        intent_home
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int app_ids[] = AppWidgetManager.getInstance(
                getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(),
                        WidgetProvider.class));
        intent_home.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                app_ids);
        sendBroadcast(intent_home);

        Intent intent_payable = new Intent(DownloadFromDrive.this,
                WidgetProviderPayable.class);
        intent_payable
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int app_ids_pay[] = AppWidgetManager.getInstance(
                getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(),
                        WidgetProviderPayable.class));
        intent_payable.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                app_ids_pay);
        sendBroadcast(intent_payable);

        Intent intent_recievable = new Intent(DownloadFromDrive.this,
                WidgetProviderReceivable.class);
        intent_recievable
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int app_ids_rece[] = AppWidgetManager.getInstance(
                getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(),
                        WidgetProviderReceivable.class));
        intent_recievable.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                app_ids_rece);
        sendBroadcast(intent_recievable);

        Intent intent_calendar = new Intent(DownloadFromDrive.this,
                WidgetProviderCalendar.class);
        intent_calendar
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int app_ids_cal[] = AppWidgetManager.getInstance(
                getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(),
                        WidgetProviderCalendar.class));
        intent_calendar.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                app_ids_cal);
        sendBroadcast(intent_calendar);
    }

}
