/* Stand-in for the UMP consent SDK (not the real one): no consent server is reachable here, so
 * the update fails, no form shows and ads may not be requested. Only the members the app calls. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(new FormError(1, "No consent server is reachable"));
    }
}
