/* Stand-in for Google Mobile Ads (not the real SDK): no ad network is reachable here, so no ad
 * ever loads and the failure callbacks run. Only the members the app calls. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
