/*
 * Hosts the app's main screen: a navigation drawer whose ten entries swap fragments into one
 * content frame, plus the ad banner, permission prompts and widget refresh. The fragment on screen
 * is kept in mContent, and the storage permission result, the export file picker result and the
 * sync or export actions are all routed to it by type checks. Startup runs in order: theme, then
 * language, then layout and the first fragment, then consent and ads, then the notification
 * prompt. Theme and language values are captured at creation and compared again in onResume, which
 * recreates the activity when either has changed.
 */
package com.selrivik.android.bills;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.selrivik.android.bills.reminder.AlarmScheduler;
import com.selrivik.android.bills.widgets.WidgetProviderCalendar;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Home extends AppCompatActivity {
    /**
     * Set to this activity in loadContent and used as the Context for preferences, dialogs and
     * intents throughout.
     */
    Context context;
    /**
     * Theme value captured in loadContent; onResume compares it with the current preference to
     * decide whether to restart.
     */
    int themeVal = 1;
    Cursor cursor;
    private ListView mDrawerList;
    private LinearLayout mDrawerListLayout;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private String mActivityTitle;
    MenuListAdapter menuAdapter;
    /**
     * Drawer index of the current fragment, 0 by default; it matches the order of menuArray and
     * the cases of loadFragment.
     */
    int fragmentPosition = 0;
    /**
     * Language code captured in onCreate; onResume restarts the activity when the saved code no
     * longer matches, ignoring case.
     */
    String langCode = "";


    /**
     * Request codes for permission requests and activity results; each value differs so that
     * onActivityResult and onRequestPermissionsResult can tell which flow a callback belongs to.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    private static final int NOTIFICATION_PERMISSION_CONSTANT = 200;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private static final int REQUEST_PERMISSION_SETTING_1 = 1011;
    private static final int REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE = 2296;
    AdView mAdView;

    /**
     * Guards initializeMobileAdsSdk, which may be reached both from the consent callback and from
     * the direct check in requestConsentForm.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Fragment now shown in content_frame; permission, file picker and save-state code all act on
     * whatever this refers to.
     */
    private Fragment mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and before any view is inflated, or the
        // layout would be drawn with the manifest theme.
        setTheme(Preferences.getTheme(getBaseContext()));
        super.onCreate(savedInstanceState);
        langCode = Preferences.getLanguageCode(getBaseContext());
        // Language is set before loadContent inflates the layout and builds the drawer labels, so
        // they are drawn with the chosen locale.
        Utils.setLanguage(getBaseContext());
        loadContent(savedInstanceState);
        CheckNotificationPermissions();
    }

    /**
     * Builds the layout, the drawer and the action bar, restores or picks the first fragment, and
     * starts the consent and ads flow for users who have not upgraded.
     */
    private void loadContent(Bundle savedInstanceState){
        context=this;
        setContentView(R.layout.main);
        themeVal = Preferences.getThemeVal(context);

        mDrawerList = findViewById(R.id.navList);
        mDrawerListLayout = findViewById(R.id.navList_layout);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The drawer list must be filled before setupDrawer, whose open callback refreshes
        // menuAdapter.
        addDrawerItems();
        mActivityTitle = getTitle().toString();
        setupDrawer();
        ActionBar ab = getSupportActionBar();
        // Shows the up arrow that the drawer toggle turns into the drawer indicator.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

            ab.setElevation(0);

        // After a recreation the fragment saved under "mContent" is restored, so the user stays on
        // the screen they had open instead of the home-screen preference.
        if (savedInstanceState != null) {
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (mContent == null) {
            // Home-screen preference: 2 opens Overdue at drawer index 1, 3 opens CalendarStyle at
            // index 2, and any other value opens Upcoming, leaving fragmentPosition at 0.
            int val=Preferences.getHomeScreenVal(context);
            if(val==2){
                mContent = new Overdue();
                fragmentPosition = 1;
            }else if(val== 3){
                fragmentPosition= 2;
                mContent= new CalendarStyle();
            }else{
                mContent = new Upcoming();
            }

        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment the frame already holds, so a restored fragment is not
        // stacked on top of a new one.
        fragmentTransaction.replace(R.id.content_frame, mContent);
        fragmentTransaction.commit();


        mAdView= findViewById(R.id.adView);
        // The banner stays hidden until an ad actually loads, so upgraded users and failed loads
        // leave no empty space.
        mAdView.setVisibility(View.GONE);
        if(!Preferences.getIsUpgraded(context)){//checking ads
            requestConsentForm();
        }

    }

    /**
     * Limits the consent request to once per activity instance; a restart for theme or language
     * creates a new instance that asks again.
     */
    boolean isConsentFormShown =false;
    private ConsentInformation consentInformation;
    /**
     * Asks the consent SDK for an update and shows the consent form when one is required, then
     * starts ads once canRequestAds allows it.
     */
    private void requestConsentForm(){
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        if (!isConsentFormShown){
            isConsentFormShown = true;
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();


            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        // Runs after the consent info update succeeds; the form is only shown if
                        // the SDK reports one is required, and the callback runs whether or not a
                        // form appeared.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                            if (formError != null) {
                                Log.w("TAG", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                            }
                            // Ads start only when consent permits; a form error is logged but
                            // still falls through to this check.
                            if (consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                        });
                        },
                    requestConsentError -> {
                        // A failed consent update is only logged; the direct check below may still
                        // start ads from consent saved earlier.
                        Log.w("TAG", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                    });
        }
        // This check runs at once, without waiting for the update, so ads can start on consent
        // already stored from an earlier session.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }

    }

    /**
     * Starts the Mobile Ads SDK and loads one banner, the first time it is called for this
     * activity instance.
     */
    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value, so only the first caller sees false and goes on; every
        // later call returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        try {
            mAdView= findViewById(R.id.adView);//For the time of loading
            mAdView.setVisibility(View.GONE);
            // Upgrade status is checked again because this can run from an async callback after
            // the earlier check.
            if(!Preferences.getIsUpgraded(context)){//checking ads
                MobileAds.initialize(context);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The banner is revealed only on a successful load, keeping the hidden
                        // state from loadContent until then.
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Code to be executed when an ad request fails.
                        mAdView.setVisibility(View.GONE);
                    }
                });
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } catch(Exception e) {
            // Any exception while setting up ads is printed and ignored, leaving the banner
            // hidden.
            e.printStackTrace();

        }
    }
    /**
     * Fills the drawer with ten label and icon pairs and makes each row call loadFragment with its
     * index.
     */
    private void addDrawerItems() {
        Utils.setLanguage(context);
        ArrayList<Integer> menuArray = new ArrayList<>();
        ArrayList<Integer> drawableArray = new ArrayList<>();
        // menuArray and drawableArray are parallel lists: the label and icon at index i belong to
        // the same row, and i is also the case number in loadFragment, so all three must be
        // changed together.
        menuArray.add(R.string.upcoming);
        menuArray.add(R.string.overdue);
        menuArray.add(R.string.calendar);
        menuArray.add(R.string.statistics);
        menuArray.add(R.string.recurrent_bill);
        menuArray.add(R.string.templates);
        menuArray.add(R.string.categories);
        menuArray.add(R.string.paid_bills);
        menuArray.add(R.string.export);
        menuArray.add(R.string.settings);
        drawableArray.add(R.drawable.upcoming);
        drawableArray.add(R.drawable.past_bills);
        drawableArray.add(R.drawable.calendar);
        drawableArray.add(R.drawable.pie_chart);
        drawableArray.add(R.drawable.ic_action_repeat);
        drawableArray.add(R.drawable.template);
        drawableArray.add(R.drawable.ic_action_labels);
        drawableArray.add(R.drawable.paid_bills);
        drawableArray.add(R.drawable.ic_action_storage);
        drawableArray.add(R.drawable.ic_action_settings);

        ColorDrawable color = new ColorDrawable(Color.parseColor("#163c52"));
        mDrawerList.setDivider(color);
        int deviderHeight=0;
        // A height of 0 means the divider colour set above is not drawn between rows.
        mDrawerList.setDividerHeight(deviderHeight);
        menuAdapter =new MenuListAdapter(this, menuArray, drawableArray);
        mDrawerList.setAdapter(menuAdapter);
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadFragment(position);
            }
        });
    }

    /**
     * Switches the content frame to the screen for a drawer index and records that index; settings
     * is the one index that opens another activity instead.
     */
    void loadFragment(int position){
        fragmentPosition =position;

        switch (position) {
            // Index mapping: 0 Upcoming, 1 Overdue, 2 CalendarStyle, 3 Statistics, 4
            // RecursiveList, 5 Templates, 6 CategoryList, 7 PaidBills, 8 Export, 9 the Preferences
            // activity.
            case 0:
                mContent = new Upcoming();
                break;
            case 1:
                mContent = new Overdue();
                break;
            case 2:
                mContent = new CalendarStyle();
                break;
            case 3:
                mContent = new Statistics();
                break;
            case 4:
                mContent = new RecursiveList();
                break;
            case 5:
                mContent = new Templates();
                break;
            case 6:
                mContent = new CategoryList();
                break;

            case 7:
                mContent = new PaidBills();
                break;

            case 8:
                mContent = new Export();
                break;
            case 9:
                // Index 9 starts Preferences and returns early, leaving mContent unchanged;
                // onResume later restarts Home if the theme or language changed there.
                Intent intent1 = new Intent(context, Preferences.class);
                startActivity(intent1);
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(mDrawerListLayout);
                return;
            default:
                // Any index outside 0 to 9 falls back to Overview.
                mContent= new Overview();
                break;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, mContent);
        fragmentTransaction.commit();
        // The row is marked checked and the drawer closed only after the transaction is committed.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerListLayout);
    }

    protected void onPause(){
        super.onPause();
        try{
            // The cursor is closed only when it is set, and any error while closing is printed
            // rather than allowed to stop onPause.
            if (cursor != null) {
                cursor.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Closing the drawer on pause means the user comes back to the content, not an open menu.
        mDrawerLayout.closeDrawer(mDrawerListLayout);
    }
    /**
     * Creates the toggle that links the action bar button to the drawer and switches the title
     * while the drawer is open.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(Home.this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The app name replaces the title only when the language code is "en" in any case;
                // other languages keep the current title.
                if(langCode.equalsIgnoreCase("en")){
                    getSupportActionBar().setTitle(getString(R.string.app_name));
                }

                // Refreshes the menu rows each time the drawer opens so they reflect current
                // adapter state.
                menuAdapter.notifyDataSetChanged();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the title that setActionBarTitle last stored, so titles set by
                // fragments survive opening and closing the drawer.
                getSupportActionBar().setTitle(mActivityTitle);
            }
        };
        mDrawerListLayout.setBackgroundResource(Preferences.getThemeSideMenuBg(getBaseContext()));
        // A transparent scrim leaves the content undimmed behind the open drawer.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer state after restoration so the icon matches whether
        // the drawer is open.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try{
            // Saves the current fragment so loadContent can restore it; any exception from
            // putFragment is ignored, and the saved state then lacks the key, so loadContent falls
            // back to the home-screen preference.
            getSupportFragmentManager().putFragment(outState, "mContent", mContent);
        }catch (Exception e){

        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps, opening or closing the drawer; other items go to
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Schedules reminders at the saved hour and minute by calling AlarmScheduler.SetAlarm twice
     * with the same time, once with false and once with true.
     */
    protected void setAlarm(){
        int hours = Preferences.getAlarmHours(context);
        int min = Preferences.getAlarmMinutes(context);

            AlarmScheduler.SetAlarm(context, false, hours, min);
            AlarmScheduler.SetAlarm(context, true, hours, min);

    }

    /**
     * Both overloads update mActivityTitle as well as the bar, so onDrawerClosed restores the
     * title the fragment set.
     */
    public void setActionBarTitle(String title){
        mActivityTitle = title;
        getSupportActionBar().setTitle(title);
    }
    public void setActionBarTitle(int res){
        mActivityTitle = getString(res);
        getSupportActionBar().setTitle(res);
    }

    /**
     * Shows the Help fragment without changing fragmentPosition or the checked drawer row.
     */
    public void showHelp(){
        mContent= new Help();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, mContent);
        fragmentTransaction.commit();
        mDrawerLayout.closeDrawer(mDrawerListLayout);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A theme or language change made elsewhere, such as in Preferences, is applied by
        // finishing and restarting Home with no animation, which runs onCreate again with the new
        // values; for example, a captured themeVal of 1 against a saved value of 2 triggers the
        // restart.
        if(themeVal!=Preferences.getThemeVal(context)){
            Intent i=new Intent(context, Home.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(i);
            overridePendingTransition(0, 0);
        }else if(!langCode.equalsIgnoreCase(Preferences.getLanguageCode(context))){
            Intent i=new Intent(context, Home.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(i);
            overridePendingTransition(0, 0);
        }

    }



    /**
     * Sends an update broadcast to each of four widget providers, each carrying the ids of its own
     * placed widgets; a provider with no placed widgets receives an empty id array.
     */
    void updateWidget(){
        Intent intent = new Intent(this, com.selrivik.android.bills.widgets.WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), com.selrivik.android.bills.widgets.WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        sendBroadcast(intent);
        Intent intent1 = new Intent(this, com.selrivik.android.bills.widgets.WidgetProviderPayable.class);
        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids1=  AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), com.selrivik.android.bills.widgets.WidgetProviderPayable.class));
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids1);
        sendBroadcast(intent1);

        Intent intent4 = new Intent(this, com.selrivik.android.bills.widgets.WidgetProviderReceivable.class);
        intent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids2=  AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), com.selrivik.android.bills.widgets.WidgetProviderReceivable.class));
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids2);
        sendBroadcast(intent4);

        Intent intent5 = new Intent(this, WidgetProviderCalendar.class);
        intent5.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids3=  AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderCalendar.class));
        intent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids3);
        sendBroadcast(intent5);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, users who have not upgraded are sent to AdActivity.
        if(!Preferences.getIsUpgraded(getBaseContext())){//checking ads
            Intent i=new Intent(getBaseContext(), AdActivity.class);
            startActivity(i);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2296 carries the document picker result from SaveToFile_API30; the chosen Uri goes to
        // createFile only when the user confirmed and a Uri came back.
        if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                createFile(data.getData());
            }
        }else if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            }
        }
    }



    /**
     * Runs the current fragment's pending storage action: on Android R and above it proceeds with
     * no runtime request, and below that only when write access is granted or after requesting it.
     */
    void CheckPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            proceedAfterPermission();
        }else{

            if (isPermissionGranted()) {
                proceedAfterPermission();
            } else {
                requestPermission();
            }
        }
    }


    private boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    private void requestPermission() {
        CheckPermissionsForOldVersions();
    }

    /**
     * Chooses how to ask for write access. Below M it proceeds, since no runtime grant is needed
     * there. On M and above with no grant: if the system suggests a rationale, the in-app dialog
     * re-requests; if not, and the saved flag shows an earlier request, the dialog sends the user
     * to settings; otherwise the system prompt appears. Example: first call has rationale false
     * and flag false, so the system prompt shows and the flag becomes true; after a permanent
     * denial, rationale is false and flag true, so settings opens.
     */
    void CheckPermissionsForOldVersions(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Context context = this;
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionsDialog(true);
                    } else {
                        if (Preferences.getWritePermission(context)) {
                            showPermissionsDialog(false);
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                        }
                    }
                    // Recorded after any branch, so later calls can tell a first request from a
                    // permanent denial.
                    Preferences.saveWritePermission(context, true);
                } else {
                    proceedAfterPermission();
                }
            }else {
                proceedAfterPermission();
            }
        }catch (Exception e){
            // Any exception during the check is shown to the user as a toast of its message.
            Toast.makeText(getBaseContext(),e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows the storage prompt; with true the Allow button repeats the system request, with false
     * it opens this app's details page in Settings, and on return onActivityResult checks the
     * grant again.
     */
    void showPermissionsDialog(boolean showPermisisionDialog){
        Context context = this.context;
        Dialog dialog = new Dialog(context,Preferences.getThemeDialogTheme(context));
        dialog.setContentView(R.layout.dialog);

        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.tvmessagedialogtext);
        Button bmesageYes = dialog.findViewById(R.id.bmessageDialogYes);
        Button bmessageCancel = dialog.findViewById(R.id.bmessageDialogNo);
        View titleLayout = dialog.findViewById(R.id.title_layout);
        titleLayout.setBackgroundResource(Preferences.getThemeColorRes(context));
        View parentLayout = dialog.findViewById(R.id.parent_layout);
        parentLayout.setBackgroundResource(Preferences.getThemeBgRes(this.context));
        title.setText(R.string.permission_storage_title);
        message.setText(R.string.allow_permission);
        bmesageYes.setText(R.string.allow);
        bmessageCancel.setText(R.string.cancel);

        bmesageYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if(showPermisisionDialog){
                    ActivityCompat.requestPermissions(Home.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                }else{
                    Intent intents = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intents.setData(uri);
                    // Started for a result so onActivityResult can re-check the permission when
                    // the user returns from Settings.
                    startActivityForResult(intents, REQUEST_PERMISSION_SETTING);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
                }
            }
        });
        bmessageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
    /**
     * Sends the granted action to the fragment on screen: Export starts its export, and Upcoming,
     * Overdue and CalendarStyle start their sync; any other fragment does nothing.
     */
    private void proceedAfterPermission() {
        if(mContent instanceof Export){
            ((Export)mContent).startExportAction();
        }
        else if(mContent instanceof Upcoming){
            ((Upcoming)mContent).startSync();
        }else if(mContent instanceof Overdue){
            ((Overdue)mContent).startSync();
        }else if(mContent instanceof CalendarStyle){
            ((CalendarStyle)mContent).startSync();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage result: a grant runs the pending action; a denial with a rationale shows the
        // prompt again, and a denial without one only shows a toast.
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionsDialog(true);

                } else {
                    Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(requestCode == NOTIFICATION_PERMISSION_CONSTANT){
            // Notification result: only a grant is recorded, and that saved flag makes
            // CheckNotificationPermissions return early from then on.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Preferences.saveNotificationPermission(getBaseContext(), true);
            }
        }
    }

    /**
     * Opens the system picker to create a document of the given MIME type with a suggested name;
     * the chosen Uri arrives in onActivityResult under REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE.
     */
    void SaveToFile_API30(String fileName, String type) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // The initial location extra is only accepted from Android O on, so it is added only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE);


    }
    /**
     * Hands the picked Uri to the Export fragment to write into; if the user has left Export by
     * the time the picker returns, nothing is written.
     */
    void createFile(Uri pickerInitialUri){
        if(mContent instanceof Export){
            ((Export) mContent).writeExportFile(pickerInitialUri);
        }
    }

    /**
     * Makes the notification prompt run at most once per activity instance.
     */
    boolean isNotificationPermissionCheck =false;
    /**
     * On Android 13 and above, offers the notification prompt unless the user chose Never, a grant
     * is already saved, or the permission is already held.
     */
    private void CheckNotificationPermissions(){
        if(!isNotificationPermissionCheck){
            isNotificationPermissionCheck=true;
        }else{
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!Preferences.getIsAskNotificationPermission(context)){
                return;
            }

            if(Preferences.getNotificationPermission(context)){
                return;
            }
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
                // With a rationale suggested, the dialog is shown with false, so Allow opens
                // Settings; otherwise it is shown with true, so Allow calls the system request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationPermissionDialog(false);
                }else{
                    showNotificationPermissionDialog(true);
                }
            }
        }
    }
    /**
     * Shows the notification prompt with three buttons: Allow requests the permission or opens
     * Settings depending on isPermission, Later only dismisses so the prompt can return on the
     * next creation of Home, and Never saves a flag that stops future prompts.
     */
    void showNotificationPermissionDialog(boolean isPermission){
        Context context = this.context;
        Dialog dialog = new Dialog(context,Preferences.getThemeDialogTheme(context));
        dialog.setContentView(R.layout.dialog);
        View titleLayout = dialog.findViewById(R.id.title_layout);
        titleLayout.setBackgroundResource(Preferences.getThemeColorRes(this.context));
        View parentLayout = dialog.findViewById(R.id.parent_layout);
        parentLayout.setBackgroundResource(Preferences.getThemeBgRes(this.context));
        dialog.setCancelable(true);
        Resources res= context.getResources();
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.tvmessagedialogtext);
        Button bmesageYes = dialog.findViewById(R.id.bmessageDialogYes);
        Button bmessageCancel = dialog.findViewById(R.id.bmessageDialogNo);
        Button snooze=dialog.findViewById(R.id.snooze);
        // The snooze button is hidden in the shared dialog layout unless made visible, and only
        // this prompt offers Later.
        snooze.setVisibility(View.VISIBLE);

        title.setText(R.string.permission_notification_title);
        message.setText(res.getString(R.string.permission_alert_notification));
        bmesageYes.setText(res.getString(R.string.allow));
        snooze.setText(res.getString(R.string.later));
        bmessageCancel.setText(res.getString(R.string.never));
        bmesageYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(isPermission){
                    ActivityCompat.requestPermissions(Home.this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_CONSTANT);
                }else{
                    Intent intents = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intents.setData(uri);
                    startActivityForResult(intents, REQUEST_PERMISSION_SETTING_1);
                    Toast.makeText(getBaseContext(), "Allow Notifications", Toast.LENGTH_LONG).show();
                }
            }
        });
        snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        bmessageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Saving false makes CheckNotificationPermissions return before any prompt on
                // every later launch.
                Preferences.saveIsAskNotificationPermission(context, false);
            }
        });

        dialog.show();
    }
}
