/* Stand-in for the UMP consent SDK (not the real one): no consent server is reachable here, so
 * the update fails, no form shows and ads may not be requested. Only the members the app calls. */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        failure.onConsentInfoUpdateFailure(new FormError(1, "No consent server is reachable"));
    }

    /** No consent was ever stored, so ads may not be requested. */
    public boolean canRequestAds() {
        return false;
    }
}
