/*
 * Runs Google sign-in as an activity result and passes the outcome to a FirebaseAuthenticator. The
 * constructor builds a sign-in client that asks for an id token, and for the email when
 * keepGoogleEmail is set. It also registers the helper with TPNEnvironment and keeps the returned
 * number as its request code. signIn stores the callback, authenticator and link flag, then opens
 * the sign-in screen. onActivityResult reads those three back, calls afterLoginFailure,
 * linkWithGoogle or loginWithGoogle with the token, and clears the callback. The other lifecycle
 * callbacks do nothing.
 */
package plugin.firebase_auth;

import android.app.Activity;
import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import org.fenvedor.android.LuaCallback;

/**
 * Signs in with a Google account through Google's sign-in screen, then hands the account's id
 * token to the authenticator to log in or link.
 */
public class GoogleAuthHelper implements TPNActivityListener {
    private final Activity activity;
    private final GoogleSignInClient client;
    /**
     * The number TPNEnvironment hands back at registration; results carrying any other code are
     * ignored.
     */
    private final int signInRequestCode;

    private LuaCallback callback;
    private FirebaseAuthenticator authenticator;
    private boolean link;

    public GoogleAuthHelper(boolean keepGoogleEmail, Activity activity) {
        this.activity = activity;
        // The id token is issued for the app's web client id.
        int webClientId = activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName());
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(webClientId));
        if (keepGoogleEmail) {
            options.requestEmail();
        }
        client = GoogleSignIn.getClient(activity, options.build());
        signInRequestCode = TPNEnvironment.registerActivityListeners(this);
    }

    /**
     * Only the last call's callback, authenticator and link flag are kept, so a second signIn
     * before the result replaces the first.
     */
    public void signIn(LuaCallback callback, Activity activity, FirebaseAuthenticator authenticator, boolean link) {
        this.callback = callback;
        this.authenticator = authenticator;
        this.link = link;
        // Started from the activity passed here, while isConnected asks the activity given at
        // construction.
        activity.startActivityForResult(client.getSignInIntent(), signInRequestCode);
    }

    public boolean isConnected() {
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    public void signOut() {
        client.signOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null callback means no sign-in is waiting, so a repeated or stray result is dropped.
        if (requestCode != signInRequestCode || callback == null) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (!task.isSuccessful()) {
            authenticator.afterLoginFailure(callback, task.getException().getLocalizedMessage());
        } else if (link) {
            authenticator.linkWithGoogle(task.getResult().getIdToken(), callback);
        } else {
            authenticator.loginWithGoogle(task.getResult().getIdToken(), callback);
        }
        // Cleared after every outcome, so one request is answered once.
        callback = null;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}
}
