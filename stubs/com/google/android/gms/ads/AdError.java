/* Stand-in for Google Mobile Ads (not the real SDK): no ad network is reachable here, so no ad
 * ever loads and the failure callbacks run. Only the members the app calls. */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
