/* Stand-in for Google Mobile Ads (not the real SDK): no ad network is reachable here, so no ad
 * ever loads and the failure callbacks run. Only the members the app calls. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The error every load gets: no network can fetch an ad. */
    public static final LoadAdError NETWORK_ERROR = new LoadAdError(2, "No ad network is reachable");

    public LoadAdError(int code, String message) {
        super(code, message, "com.google.android.gms.ads");
    }
}
