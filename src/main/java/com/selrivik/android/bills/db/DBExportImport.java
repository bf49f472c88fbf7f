/*
 * Backs up and restores the app's SQLite database by copying the raw file between its private
 * database path and a .bak file on external storage. There are two pairs of routes: exportDb and
 * restoreDb use fixed paths under the external storage root, while exportDbToAppDataDirectory and
 * restoreDBFromAppDataDirectory use the context's database path and its app-specific external
 * files directory. Each route first checks that storage is mounted or that the backup opens as a
 * database, then calls copyFile. The restore routes open a themed yes/no dialog and copy only when
 * yes is tapped, reporting the outcome by toast rather than by return value.
 */
package com.selrivik.android.bills.db;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBExportImport {

	/**
	 * The fully qualified class name, used as the Log tag in checkDbIsValid.
	 */
	public static final String	TAG					= DBExportImport.class.getName();
	public static final String	PACKAGE_NAME	   = "com.selrivik.android.bills";
	public static final String	APP_NAME	        = "BillsHandler";
	/**
	 * checkDbIsValid queries this table, so a candidate backup is accepted only if it contains it.
	 */
	public static final String	DATABASE_TABLE	   = "events";
	public static final String	DATABASE_NAME	   = "bills_nsquare.db";
	/**
	 * With APP_NAME as set, this gives "BillsHandler.bak", the same name getAppDataDirectoryDBFile
	 * builds on its own.
	 */
	public static final String	DB_FILE_NAME_ON_SD	= APP_NAME + ".bak";
	/**
	 * Static finals are resolved once when the class loads, so these paths keep the external
	 * storage root seen at that moment.
	 */
	public static final File	DATABASE_DIRECTORY	= new File(
	                                                        Environment.getExternalStorageDirectory(),
	                                                        APP_NAME);
	/**
	 * The backup that exportDb writes and restoreDb reads.
	 */
	public static final File	DB_FILE_ON_SD	   = new File(
	                                                        DATABASE_DIRECTORY,
	                                                        DB_FILE_NAME_ON_SD);
	/**
	 * The path is built by hand. With a data directory of /data it gives
	 * /data/data/com.selrivik.android.bills/databases/bills_nsquare.db.
	 */
	public static final File	DATA_DIRECTORY_DATABASE	= new File(
	                                                        Environment.getDataDirectory()
		                                                        + "/data/"
		                                                        + PACKAGE_NAME
		                                                        + "/databases/"
		                                                        + DATABASE_NAME);

	/**
	 * Returns true only after the copy finishes without an IOException; displayConfirmationToast
	 * gates only the success toast, while the no-storage and failure toasts always show.
	 */
	public static boolean exportDb(final Context context,
											 boolean displayConfirmationToast) {
		if (!SdIsPresent()) {
			Toast.makeText(context, R.string.no_sdcard_detected,
					Toast.LENGTH_LONG).show();
			return false;
		}

		final File dbFile = DATA_DIRECTORY_DATABASE;
		final File exportDir = DATABASE_DIRECTORY;
		final File file = DB_FILE_ON_SD;
		// The folder is created first, because createNewFile inside a missing directory throws
		// IOException.
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}

		try {
			// createNewFile returns false without error when the backup already exists; copyFile
			// then opens it with FileOutputStream, which truncates it, so the old backup is
			// replaced.
			file.createNewFile();
			copyFile(dbFile, file);
			if (displayConfirmationToast)
				Toast.makeText(context, R.string.LBackupSucc,
						Toast.LENGTH_LONG).show();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.LBackupFailed,
					Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Returns true as soon as the dialog is shown, before the user answers; the copy outcome is
	 * reported only by toast. False means no storage, no backup file, or a backup rejected by
	 * checkDbIsValid.
	 */
	public static boolean restoreDb(final Context context) {
		if (!SdIsPresent()) {

			Toast.makeText(context, R.string.no_sdcard_detected,
					Toast.LENGTH_LONG).show();
			return false;
		}

		final File exportDb = DATA_DIRECTORY_DATABASE;
		final File importDb = DB_FILE_ON_SD;

		if (!importDb.exists()) {
			Toast.makeText(context, R.string.no_backup_files_were_found,
					Toast.LENGTH_LONG).show();
			return false;
		}

		// Validation runs before the dialog so an unusable file is rejected without asking;
		// checkDbIsValid shows its own toast.
		if (!checkDbIsValid(importDb, context))
			return false;

		// Create custom confirmation dialog
		final Dialog dialog = new Dialog(context,Preferences.getThemeDialogTheme(context));
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		final Resources resource = context.getResources();

		// Set up label button and listeners
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView tvMessage = (TextView) dialog
				.findViewById(R.id.tvmessagedialogtext);
		Button okButton = (Button) dialog
				.findViewById(R.id.bmessageDialogYes);
		Button cancelButton = (Button) dialog
				.findViewById(R.id.bmessageDialogNo);

		// Title and body backgrounds come from the Preferences theme resources so the dialog
		// matches the selected theme.
		dialog.findViewById(R.id.title_layout).setBackgroundResource(
				Preferences.getThemeColorRes(context));
		dialog.findViewById(R.id.parent_layout).setBackgroundResource(
				Preferences.getThemeBgRes(context));

		title.setText(R.string.restore);
		tvMessage.setText(resource.getString(R.string.restormessage_title)
				+ " " + resource.getString(R.string.confirm_message));

		okButton.setText(resource.getString(R.string.yes));

		cancelButton.setText(resource.getString(R.string.no));

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses before copying, so the dialog closes even if the copy throws.
				dialog.dismiss();
				try {
					exportDb.createNewFile();
					// Overwrites the live database file in place with the backup bytes, inside the
					// click handler on the UI thread.
					copyFile(importDb, exportDb);
					Toast.makeText(context, R.string.LRestoreSucc,
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(context, R.string.LRestoreFailed,
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

		return true;
	}

	/**
	 * Opens the file read-only and queries DATABASE_TABLE, returning true only if both succeed.
	 * Every failure path logs, shows the no-backup toast and returns false, and the finally block
	 * closes the handle on success and failure alike.
	 */
	public static boolean checkDbIsValid(File importDb, Context context) {
		SQLiteDatabase checkDB = null;
		try {
			// Let's check to see if the given Database file is of the right
			// type
			checkDB = SQLiteDatabase.openDatabase(importDb.getPath(), null,
					SQLiteDatabase.OPEN_READONLY);

			// If the database file is invalid, a SQLiteException is raised
			// and we won't reach the next line.
			Cursor c = checkDB.query(true, DATABASE_TABLE, null, null, null,
					null, null, null, null);
			c.close();
			return true;
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Database valid but not the right type");
			Toast.makeText(context, R.string.no_backup_files_were_found,Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} catch (SQLiteException e) {
			Log.d(TAG, "Database file is invalid.");
			Toast.makeText(context, R.string.no_backup_files_were_found,Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			Log.d(TAG, "checkDbIsValid encountered an exception");
			Toast.makeText(context, R.string.no_backup_files_were_found,Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} finally {
			if (checkDB != null) {
				checkDB.close();
			}
		}
	}

	/**
	 * Copies src's full size from offset 0 into dst after FileOutputStream has truncated dst. Any
	 * IOException reaches the caller after whichever channels were opened are closed.
	 */
	public static void copyFile(final File src, final File dst)
			throws IOException {
		// Opened before the try, so if src cannot be opened the FileNotFoundException escapes
		// before anything needs closing.
		final FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			throw e;
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	
	// Check if sdcard is present or not
	public static boolean SdIsPresent() {
		// Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
	
	
	/**
	 * Builds the path app external files directory/BillsHandler.bak, which the app-data export
	 * writes to.
	 */
	public static File getAppDataDirectoryDBFile(Context context)
	{
		File externalFiles = context.getExternalFilesDir(null);
		String dbFile = externalFiles.getPath()+File.separator+APP_NAME+".bak";		
		return new File(dbFile);
	}
	
	
	/**
	 * displayConfirmationToast gates only the success toast; the failure toast always shows.
	 * Returns false if storage is not mounted or the copy throws.
	 */
	public static boolean exportDbToAppDataDirectory(final Context context,boolean displayConfirmationToast) 
	{		
		if (!SdIsPresent()) {
			Toast.makeText(context, R.string.no_sdcard_detected,Toast.LENGTH_LONG).show();
			return false;
		}		
		// Resolves the database location from the context instead of the hand-built
		// DATA_DIRECTORY_DATABASE path.
		final File currentDBFile = context.getDatabasePath(DATABASE_NAME);
		
		File newBackUpFile = getAppDataDirectoryDBFile(context);
		try {
			
			// The file is created only when absent; copyFile truncates an existing one, so a prior
			// backup is overwritten.
			if(!newBackUpFile.exists())
			{
				newBackUpFile.createNewFile();
			}			
			copyFile(currentDBFile, newBackUpFile);
			if(displayConfirmationToast)
			Toast.makeText(context, R.string.LBackupSucc,Toast.LENGTH_LONG).show();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.LBackupFailed, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	
	//Restore db
		public static void restoreDBFromAppDataDirectory(final File backupDBFile,final Context context)
		{
		if (!checkDbIsValid(backupDBFile,context))
		{				
			return;
		}
		final File currentDB = context.getDatabasePath(DATABASE_NAME);
		// Create custom confirmation dialog
		final Dialog dialog = new Dialog(context,Preferences.getThemeDialogTheme(context));
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		final Resources resource=context.getResources();
		
		//Set up label button and listeners
		TextView title=(TextView)dialog.findViewById(R.id.title);
		TextView tvMessage=(TextView)dialog.findViewById(R.id.tvmessagedialogtext);
		Button  okButton=(Button)dialog.findViewById(R.id.bmessageDialogYes);
		Button  cancelButton=(Button)dialog.findViewById(R.id.bmessageDialogNo);		
		
		dialog.findViewById(R.id.title_layout).setBackgroundResource(Preferences.getThemeColorRes(context));
		dialog.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));
		
		title.setText(R.string.restore); 
		tvMessage.setText(resource.getString(R.string.restormessage_title)+ " "+resource.getString(R.string.confirm_message));
		
	
		okButton.setText(resource.getString(R.string.yes));
		
		
		cancelButton.setText(resource.getString(R.string.no));
		
		
		okButton.setOnClickListener(new View.OnClickListener() {		
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					
					// Makes sure the target exists before copyFile; on an existing file it returns
					// false and the copy still runs.
					currentDB.createNewFile();
					
					copyFile(backupDBFile, currentDB);
					Toast.makeText(context, R.string.LRestoreSucc,Toast.LENGTH_LONG).show();
					
				} catch (IOException e) {
					Toast.makeText(context, R.string.LRestoreFailed, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		
		
		cancelButton.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
}

}
