/* Stand-in for the UMP consent SDK (not the real one): no consent server is reachable here, so
 * the update fails, no form shows and ads may not be requested. Only the members the app calls. */
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
