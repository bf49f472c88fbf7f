// Stand-in for Google sign-in (Play services auth): only what GoogleAccountCredential calls.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
