/*
 * Shows a sixteen-page help text that the previous and next buttons step through, wrapping around
 * at both ends. The current page lives in index. The button listeners change index and then call
 * loadContent, which maps it to a numbered heading and an HTML body and scrolls back to the top.
 * The fragment expects Home as its host activity and sets Home's action bar title once the
 * activity is created.
 */
package com.selrivik.android.bills;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class Help extends Fragment {
    Button previous, next;
    TextView title, moduleName, content;
    ScrollView scrollbar;
    /**
     * Zero-based page number, which the button listeners keep within 0 to 15; page n is labelled
     * n+1 of 16. It is not saved in savedInstanceState, so a recreated fragment opens again at
     * page 1.
     */
    int index = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Declares that the fragment takes part in the options menu. The layout is inflated
        // without attaching it, because the fragment manager adds the returned view to container
        // itself.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.help, container, false);
    }

    /**
     * Views are looked up here rather than in onCreateView, because getView only returns the
     * layout after onCreateView has returned it.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((Home) getActivity()).setActionBarTitle(R.string.help_title);
        View view = getView();

        // The background follows the theme preference, which is read again each time the host
        // activity is created.
        view.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(getActivity()));

        previous = (Button) view.findViewById(R.id.previous);
        next = (Button) view.findViewById(R.id.next);
        scrollbar = (ScrollView) view.findViewById(R.id.ScrollView);
        // The heading is written into the layout's monthYear text view.
        moduleName = (TextView) view.findViewById(R.id.monthYear);
        content = (TextView) view.findViewById(R.id.content);

        // Must run after the views above are assigned, since loadContent writes into moduleName,
        // content and scrollbar. On first display it shows page 0, labelled 1/16.
        loadContent();

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back from the first page wraps to the last: index 0 becomes -1, is
                // reset to 15 and shows 16/16.
                index--;
                if (index < 0) {
                    index = 15;
                }
                loadContent();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping forward from the last page wraps to the first: index 15 becomes 16, is
                // reset to 0 and shows 1/16. Changing the page count means changing both limits,
                // the "/16" labels and the cases together.
                index++;
                if (index > 15) {
                    index = 0;
                }
                loadContent();
            }
        });
    }

    /**
     * Each case sets the heading to the one-based page number over 16, followed by a localized
     * title string. It then parses the body with Html.fromHtml, so tags like b, u, strong and br
     * become bold, underlined text and line breaks. An index outside 0 to 15 matches no case,
     * leaves the previous page's text in place and only resets the scroll.
     */
    void loadContent() {
        switch (index) {
            case 0:
                // Page 1 introduces the app under its name resource, with a body of two plain
                // paragraphs.
                moduleName.setText("1/16. " + getString(R.string.app_name));
                // spanned is declared in this case and reused by all later cases. That works
                // because the cases share the switch block's scope, and each case assigns spanned
                // before reading it.
                Spanned spanned = Html.fromHtml("If you are looking for a efficient, smart, full-featured and easy to use App to manage your bills, Bills Handler is the one. Use this app to ensure that never late to pay bills.<br/><br/>Bills Handler is a complete bills reminder application that is control your money flow efficiently.It manages your money more effectively and helps you to SAVE.<br/><br/>Bills Handler & Reminder is designed to manage all kinds of your bills. " +
                        "Log your bills in this app, you can track or check them from time to time visually and conveniently, also it will remind you to pay your bill after setting its reminding days. The design and UI face is clear and tidy, which makes you manage the bills very easy and comfortable.");
                // setText replaces the whole body, so no text from the previous page remains.
                content.setText(spanned);
                break;
            case 1:
                // Page 2 covers adding, editing, deleting, marking as paid and sharing single
                // bills, each under a bold lead-in separated by double line breaks.
                moduleName.setText("2/16. " + getString(R.string.bills));
                spanned = Html.fromHtml("<b>Add a Bill:</b> To create a new bill, click on add icon in Upcoming/Pastdue/Calendar Screen. Enter all details and click save icon. You can add extra fileds by clickin gon \"Show Extra Fields\" button. You can use \"Bill Templates\" option to use template. " +
                        "<br/><br/><b>Edit Bill:</b> To edit a bill, click on the bill and modify the necessary change and click save icon. You can add partial payments by clicking on \"Partial Payment\" button." +
                        "<br/><br/><b>Delete Bill:</b> Click on Bill, you will get option to delete the bill. Click on delete and the bill will be deleted." +
                        "<br/><br/><b>Mark Bill As Paid:</b> Click on the button \"Mark as Paid\" button provided on the bill. Select Paid Date and click on set button." +
                        "<br/><br/><b>Share:</b> To share a bill, Click on bill and click on edit. In menu list of edit screen, you will get share option." +
                        "<br/>");
                content.setText(spanned);
                break;
            case 2:
                // Page 3 first lists the repeat intervals and then explains how recurrent bills
                // are created, edited and deleted.
                moduleName.setText("3/16. " + getString(R.string.recurrent_bill));
                spanned = Html.fromHtml("Bill can be recurrent : Weekly, 2 Weeks, 3 Weeks, 4 Weeks, 5 Weeks,  " +
                        "6 Weeks, 7 Weeks, 8 Weeks, 30days , Monthly, 2 Months, 3 Months, 6 Months, Yearly<br/><br/>" +
                        "Click on the repeat bills icon in Upcoming/Pastdue/Calendar Screen. All recurrent bills list will be available in recurrent bills screen. " +
                        "<br/><br/><b>Create Recurrent Bill:</b> To create a recurrent bill, click on \"Add Bill\" button. Enter all the details and click \"Save\" icon." +
                        " End date is the last date of recurrent bill. You can use \"Bill Templates\" button to use template." +
                        "<br/><br/><b>Edit Recurrent Bill:</b> Click on the recurrent bill you want to edit in recurrent bill list. Modify details and click on \"Save\" icon. " +
                        "<br/><br/><b>Delete Recurrent Bill:</b> Click on recurrent bill in recurrent bills screen. You will get option to delete the recurrent bill. Click on delete and the recurrent bill  will be deleted.");
                content.setText(spanned);
                break;
            case 3:
                // Pages 4 to 6 are short single-topic bodies on splitting, upcoming and past due
                // bills.
                moduleName.setText("4/16. " + getString(R.string.split_bill));
                spanned = Html.fromHtml("Split Bills helps you to split the bills between persons and can add that amount to bill.");
                content.setText(spanned);
                break;
            case 4:
                moduleName.setText("5/16. " + getString(R.string.upcoming));
                spanned = Html.fromHtml("Upcoming displays today and upcoming unpaid bills along with sum of income bills and expense bills separately.<br/><br/>" +
                        " Upcoming days can be changed in settings.");
                content.setText(spanned);
                break;
            case 5:
                moduleName.setText("6/16. " + getString(R.string.overdue));
                spanned = Html.fromHtml("Past Due displays past due bills i.e unpaid bills with date less than todays date, along with sum of income bills and expense bills separately.");
                content.setText(spanned);
                break;
            case 6:
                // Page 7 describes the calendar screen, its month arrows and its menu options.
                moduleName.setText("7/16. " + getString(R.string.calendar));
                spanned = Html.fromHtml(" Calendar helps you to see the bills on a particular day. By default, today date is selected. To change the date click on the date." +
                        "<br/><br/> To change month to previous month or next month click left side arrow or right side arrow respectively. " +
                        "<br/><br/>Today and Change Date options are provided in options menu.");
                content.setText(spanned);
                break;
            case 7:
                // Page 8 gives one bold-labelled paragraph per report type. The closing paragraph
                // explains the checkbox that adds unpaid bills to the totals.
                moduleName.setText("8/16. " + getString(R.string.statistics));
                spanned = Html.fromHtml("Reports generate pie chart of the selected content.<br/><br/>" +
                        "<b>Start date and End date:</b> Calculates bills amount between selected dates.<br/><br/>" +
                        "<b>Expense by category:</b> Displays graph by calculating expense bills\tof each category<br/><br/>" +
                        "<b>Income by category:</b> Displays graph by calculating income bills\tof each category<br/><br/>" +
                        "<b>Expense vs Receivable:</b> Displays graph by calculating expense bills and income bills<br/><br/>" +
                        "<b>Monthly Expense:</b> Display graph of monthly expense of selected year<br/><br/>" +
                        "<b>Monthly Income:</b> Display graph of monthly income of selected year<br/><br/>" +
                        "By default only paid bills are used, if you want to include unpaid bills also click on the checkbox provided to include unpaid bills.");
                content.setText(spanned);
                break;
            case 8:
                // Pages 9 and 10 follow the same bold create, edit and delete pattern for
                // templates and then for categories.
                moduleName.setText("9/16. " + getString(R.string.templates));
                spanned = Html.fromHtml(" Templates helps you not to enter same details again and again. " +
                        "Create a template and use it again and again while adding bills.<br/><br/>" +
                        "<b>Create Template:</b> To create template click on add icon provided in Templates screen. Enter necessary details and click on \"Save\" icon to save.<br/><br/>" +
                        "<b>Edit Template:</b> To edit a template, click on the template you want to edit in templates list. Modify details and click on \"Save\" icon to save. " +
                        "<br/><br/><b>Delete Template:</b> To delete a template, click on template. You will get option to delete the template. Click on delete and the template will be deleted.");
                content.setText(spanned);
                break;
            case 9:
                moduleName.setText("10/16. " + getString(R.string.categories));
                spanned = Html.fromHtml("Categories helps you to organize your bills. Create a category and use it again and again while adding bill.<br/><br/>" +
                        "<b>Create Category:</b> To create category click on add icon provided in Categories screen. Enter details and click on \"Save\" icon to save category.<br/><br/>" +
                        "<b>Edit Category:</b> To edit a category, click on the category you want to edit in categories list. Modify details and click on \"Save\" icon to save category.<br/><br/>" +
                        "<b>Delete Category:</b> To delete a category click on catagory, you will get option to delete the category. Click on delete and the category will be deleted. " +
                        "<br/><br/><b>View Category Bills:</b> Click on category, you will get \"View Bills\". Click on \"View Bills\". <br/>");
                content.setText(spanned);
                break;
            case 10:
                // Pages 11 and 12 describe paid bills and export in one or two sentences each.
                moduleName.setText("11/16. " + getString(R.string.paid_bills));
                spanned = Html.fromHtml("Paid Bills screen is used to view paid bills between selected dates");
                content.setText(spanned);
                break;
            case 11:
                moduleName.setText("12/16. " + getString(R.string.export));
                spanned = Html.fromHtml("You can save all the bills to a file in \"BillsHandler\" folder on sd card . " +
                        "You can export in two different file formats : HTML and CSV <br/><br/>Export Screen displays bills between selected date with sum of income and expense bills separately");
                content.setText(spanned);
                break;
            case 12:
                // Page 13 has the longest body, with one bold heading per setting. The password
                // steps are set off by underlined labels inside the same paragraph.
                moduleName.setText("13/16. " + getString(R.string.settings));
                spanned = Html.fromHtml("<b>Sync:</b> Click on the sync to sync bills with google drive. Subtitle displays last sync date." +
                        "<br/><br/><b>App Color:</b> Different colors are provided to make UI customizable. Click on App Color and select the color you want." +
                        "<br/><br/><b>Currency:</b> 150+ currency symbols are provided. Click on currency and select the currency you want." +
                        "<br/><br/><b>Currency Format:</b> You can change currency format using this. App provides two currenct formats : Millions & Crores" +
                        "<br/><br/><b>Date Format:</b> You can change date format using this. 8 Different Formats are provided" +
                        "<br/><br/><b>Upcoming Days:</b> You can change number of days bills should be shown in upcoming screen " +
                        "<br/><br/><b>Password Protection:</b> " +
                        " <br/><u>Add Password:</u> Click on \"Password Protection\" in settings. Enter New Passsword and Confirm Password. Enter hint if you want and click on \"Set Password\" button. Hint will be displayed when you enter wrong password. " +
                        "<br/><u>Update Password:</u> " +
                        " Click on \"Password Protection\" in settings. Enter present Password, New Passsword and Confirm Password. Enter hint if you want and click on \"Change Password\" button. Hint will be displayed when you enter wrong password. " +
                        "<br/><u>Remove Password:</u> Click on \"Password Protection\" in settings. Enter present Password and click on \"Remove Password\" button. " +
                        "<br/><br/><b>Reminder:</b> Check it to run reminder, uncheck to disable reminder.  " +
                        "<br/><br/><b>Reminder Overdue Bills Daily:</b> Reminders you about past due bills daily.  " +
                        "<br/><br/><b>Reminder Profile:</b> You can set whether reminder should play reminder sound or not" +
                        "<br/><br/><b>Reminder Time:</b> Set the daily reminder time using this option. Show popup reminder if you have any unpaid bills at reminder time. " +
                        "<br/><br/><b>Reminder Sound:</b> Set Custom Reminder Sound" +
                        "<br/><br/><b>Home Screen:</b> Helps you to set the screen you want to see when app is opened." +
                        "<br/><br/><b>Always Show Decimal:</b> Check this option if you want to see amount with decimal" +
                        "<br/><br/><b>Show Bill Paid Date in List:</b> Check this option if you want to see paid date of bill in list." +
                        "<br/><br/><b>Show Bill Note in List:</b> Check this option if you want to see notes of bill in list." +
                        "<br/><br/><b>Backup:</b> Creates a backup file will be created in app folder on SD Card" +
                        "<br/><br/><b>Restore:</b> Restores data, if a backup file exists in app folder on SD Card" +
                        "<br/><br/><b>Tell A Friend:</b> You can send the app link to your friends to download." +
                        "<br/><br/><b>Feedback:</b> You can send us feedback or ask queries by clicking on this." +
                        "<br/><br/><b>Rate:</b> Click on this to rate the app. " +
                        "<br/>");
                content.setText(spanned);

                break;
            case 13:
                // Page 14 numbers the widget types by hand with br breaks rather than an HTML
                // list.
                moduleName.setText("14/16. " + getString(R.string.widget));
                spanned = Html.fromHtml("App provides 3 Widgets<br/>" +
                        "1. Bills Handler : Widget displays count and amount of past due, today and upcoming bills.<br/> " +
                        "2. Bills Handler - Expense : Widget displays count and amount of past due, today and upcoming expense bills.<br/> " +
                        "3. Bills Handler - Income : Widget displays count and amount of past due, today and upcoming income bills.<br/> " +
                        "4.  Bills Handler - Quick Add : Helps you to add bill quickly<br/> " +
                        "");
                content.setText(spanned);
                break;
            case 14:
                // Page 15 explains the order in which two devices must sync, and that the newer
                // last-modified date decides which data is kept.
                moduleName.setText("15/16. " + getString(R.string.synchronization));
                spanned = Html.fromHtml("Bills Handler supports Drive sync<br/><br/>If you want to transfer data from Device A to Device B. " +
                        "First you need to sync Device A and then sync Device B.<br/><br/>Last Modified Date plays major role in sync. " +
                        "Data will be updated only if last modifed date is greater.<br/><br/>You need to select same google account in both devices. " +
                        "You can't change once account is selected");
                content.setText(spanned);
                break;
            case 15:
                // Page 16 is reached at index 15, the highest index the listeners allow. It lists
                // numbered steps for moving data between app versions through backup and restore.
                moduleName.setText("16/16. " + getString(R.string.faq_title));
                spanned = Html.fromHtml("<strong>Steps transfer the data from free version app to full version app</strong><br/>" +
                        "1. Open \"Bills Handler Lite\"<br/>2. Go to \"Settings\"<br/>3. Click on Backup, a backup file is created in " +
                        " \"Bills Handler Lite\" Folder in SD Card<br/>4. Open \"Bills Handler\"<br/>5. Go to \"Settings\"<br/>6. " +
                        "Click on Restore<br/>7. Read the message and click yes<br/>8. Now all the data is transferred to Bills Handler<br/>");
                content.setText(spanned);
                break;
        }
        // Both the enclosing ScrollView and the TextView are reset, so each new page opens at its
        // top rather than at the previous page's scroll position.
        scrollbar.scrollTo(0, 0);
        content.scrollTo(0, 0);
    }
}
