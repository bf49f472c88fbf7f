/* Stand-in for the UMP consent SDK (not the real one): no consent server is reachable here, so
 * the update fails, no form shows and ads may not be requested. Only the members the app calls. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
