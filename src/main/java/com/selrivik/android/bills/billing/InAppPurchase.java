/*
 * Shows the offer for the full version and runs a one-time in-app purchase through the Play
 * Billing client. A tap on the buy button connects the client, and only an OK setup launches the
 * purchase flow. The outcome arrives later in onPurchasesUpdated, which records the upgrade and
 * closes the screen, or shows the response code in a toast. The client is built in onCreate and
 * its connection is ended in onDestroy.
 */
package com.selrivik.android.bills.billing;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;

import java.util.List;

/**
 * Offers the full version and asks the billing service to buy it. The upgrade flag is set only
 * when the billing service answers with a purchased item; any other answer is shown to the user
 * and nothing changes.
 */
public class InAppPurchase extends AppCompatActivity implements PurchasesUpdatedListener {

    /** Product id of the full version. */
    static final String SKU_FULL_VERSION = "full_version";

    BillingClient billingClient;
    Button buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the views inflate with
        // the chosen theme.
        setTheme(Preferences.getTheme(getBaseContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_purchase);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);

        setTitle(R.string.download_pro);
        findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(getBaseContext()));

        // The activity is its own purchases listener, so every purchase answer comes back to
        // onPurchasesUpdated. A pending purchase also arrives there, but it is not PURCHASED and
        // so ends in the not-purchased toast.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        buy = (Button) findViewById(R.id.buy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new connection is started on every tap, and the flow is launched only from
                // inside the setup callback.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            launchPurchase();
                        } else {
                            showNotPurchased(billingResult.getResponseCode());
                        }
                    }

                    // Nothing is done on disconnect; the next tap on the button connects again.
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        });
    }

    void launchPurchase() {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(SKU_FULL_VERSION)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        BillingResult result = billingClient.launchBillingFlow(this, params);
        // This code only tells whether the flow could start; the purchase itself is reported later
        // to onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            showNotPurchased(result.getResponseCode());
        }
    }

    /**
     * The only place that sets the upgrade flag: a purchase answered as purchased.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On a cancel or an error the list may be null, and control falls to the toast with that
        // response code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Preferences.setIsUpgraded(getBaseContext(), true);
                    Toast.makeText(this, R.string.upgrade_done, Toast.LENGTH_LONG).show();
                    finish();
                    // The first purchased item is enough; returning here skips the not-purchased
                    // toast below.
                    return;
                }
            }
        }
        // This is also reached with code OK when no item is PURCHASED, so the toast can show the
        // OK code.
        showNotPurchased(billingResult.getResponseCode());
    }

    void showNotPurchased(int responseCode) {
        Toast.makeText(this, getString(R.string.upgrade_not_purchased, responseCode), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // This releases the billing connection that was opened by any tap on the buy button.
        billingClient.endConnection();
        super.onDestroy();
    }
}
