/*
 * Upgrade gate tests. Sync from Upcoming and the password preference show the upgrade dialog
 * instead of starting a screen, and the dialog's yes button opens InAppPurchase. The static flag
 * BillingClient.answerPurchasedForTests decides whether buying there succeeds. A failed buy leaves
 * the app not upgraded, with the purchase screen still open. A successful buy sets the upgrade,
 * closes that screen, disables the upgrade preference and lets the password preference open
 * AddPassword.
 */
package com.selrivik.android.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.selrivik.android.bills.add.AddPassword;
import com.selrivik.android.bills.billing.InAppPurchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The upgrade dialog, InAppPurchase over the billing stand-in, and what the upgrade unlocks. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @After
    public void unpaidAgain() {
        // The flag is static, so it is reset after every test to stop a paid answer from carrying
        // into the next one.
        BillingClient.answerPurchasedForTests = false;
    }

    @Test
    public void syncWithoutUpgradeOffersPurchaseThatStaysUnpaid() {
        TestBills.addCategory("Rent");
        Home home = TestBills.start(Home.class, new Intent());
        Upcoming upcoming = (Upcoming) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Sync is an Upcoming menu item; without the upgrade it must open the dialog.
        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
        InAppPurchase purchase = (InAppPurchase) acceptUpgradeDialog(home);

        purchase.findViewById(R.id.buy).performClick();
        // With the flag false, the toast carries the BILLING_UNAVAILABLE code. The upgrade stays
        // unset and the purchase screen stays open so the user can try again.
        assertEquals(purchase.getString(R.string.upgrade_not_purchased, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
                ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.getIsUpgraded(TestBills.context()));
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void paidPurchaseSetsUpgradeAndOpensPasswordScreen() {
        // The flag is set before any screen is built, so the buy click reports a purchase.
        BillingClient.answerPurchasedForTests = true;
        Preferences prefs = TestBills.start(Preferences.class, new Intent());
        TestBills.clickPreference(prefs, R.string.preference_password);
        InAppPurchase purchase = (InAppPurchase) acceptUpgradeDialog(prefs);

        purchase.findViewById(R.id.buy).performClick();
        assertTrue(Preferences.getIsUpgraded(TestBills.context()));
        assertEquals(purchase.getString(R.string.upgrade_done), ShadowToast.getTextOfLatestToast());
        assertTrue(purchase.isFinishing());

        // A fresh Preferences screen is built so that it reads the upgraded state, as a new launch
        // would.
        prefs = TestBills.start(Preferences.class, new Intent());
        assertFalse(prefs.findPreference(prefs.getString(R.string.preference_upgrade)).isEnabled());
        TestBills.clickPreference(prefs, R.string.preference_password);
        assertTrue(TestBills.next(prefs) instanceof AddPassword);
    }

    /** The gate showed the upgrade dialog and started nothing; its button opens InAppPurchase. */
    private static Activity acceptUpgradeDialog(Activity from) {
        // peek leaves the recorded intent in place. This check before the click proves the gate
        // itself started nothing, and TestBills.next later takes the InAppPurchase intent that the
        // button records.
        assertNull(shadowOf(from).peekNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.bmessageDialogYes).performClick();
        return TestBills.next(from);
    }
}
