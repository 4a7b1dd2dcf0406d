// Stand-in for Google sign-in (sign-in services are not rebuilt): the account picker is the host's
// activity; its result intent names the chosen account (AccountManager's "authAccount" extra), and
// the account then holds an id token made for it.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The account is kept only in memory; Google sign-in keeps it across restarts.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static synchronized void signOut() {
        lastSignedInAccount = null;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (name == null) return Tasks.forException(new ApiException(12501, "Sign in cancelled"));
        lastSignedInAccount = new GoogleSignInAccount("google:" + name);
        return Tasks.forResult(lastSignedInAccount);
    }
}
