// Stand-in for Google sign-in (Play services auth): only what GoogleAccountCredential calls.
// Hands out a bearer token for a Google account present on this device; the stand-in Drive
// server accepts any bearer token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // Like the real one, an empty or null name throws IllegalArgumentException.
        Account account = new Account(accountName, "com.google");
        for (Account a : AccountManager.get(context).getAccountsByType(account.type)) {
            if (a.equals(account)) {
                return "standin." + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        // Tokens are derived, not cached: nothing to clear.
    }
}
