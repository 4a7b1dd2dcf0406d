/*
 * Signs players in through two Firebase Auth instances: mAuthGame on the default app and mAuth on
 * a named dev or prod app chosen at construction. Each public login or link method reports once
 * through LuaCallback, either asynchronously or immediately, with a success flag and a string. The
 * game login returns the game user's UID, the cross-app logins return an ID token fetched after
 * sign-in, and the link calls return the UID. Guards send a failure message without contacting
 * Firebase when e-mail or password is empty, or when a user is already, or not yet, signed in.
 */
package plugin.firebase_auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import org.fenvedor.android.LuaCallback;

public class FirebaseAuthenticator {
    /**
     * Cross-app auth on the named server app, which backs the Facebook, Google and e-mail methods
     * and their ID tokens.
     */
    private FirebaseAuth mAuth;
    /**
     * Auth on the default app, used for the game-server custom token, anonymous login and the game
     * user ID.
     */
    private FirebaseAuth mAuthGame;

    private FirebaseApp serverFirebaseApp = null;

    public FirebaseAuthenticator(boolean isDev)
    {
        // Initialize FirebaseAuth
        mAuthGame = FirebaseAuth.getInstance();

        if (serverFirebaseApp == null)
        {
            // isDev picks which named FirebaseApp backs mAuth, and FirebaseApp.getInstance throws
            // if no app was initialized under that name.
            if (isDev)
                serverFirebaseApp = FirebaseApp.getInstance("devAuthServer");
            else
                serverFirebaseApp = FirebaseApp.getInstance("prodAuthServer");
        }
        mAuth = FirebaseAuth.getInstance(serverFirebaseApp);
    }

    /**
     * Passes exactly two arguments, the flag and then the string, so Lua handlers receive
     * (success, result).
     */
    private void luaCallback(LuaCallback callback, boolean success, String result) {
        callback.invokeWith(success, result);
    }

    public void loginToGameServer(String token, final LuaCallback callback)
    {
        mAuthGame.signInWithCustomToken(token)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // On success the result is the UID read back from mAuthGame, not a
                            // token.
                            luaCallback(callback, true, getGameUserId());
                        } else {
                            // A failed task reports the exception's localized message as the
                            // result string.
                            luaCallback(callback, false, task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    protected void afterLoginFailure(LuaCallback callback, String message)
    {
        luaCallback(callback, false, message);
    }

    /**
     * Returns false when no game user is signed in.
     */
    public boolean isAnonymous()
    {
        FirebaseUser user = mAuthGame.getCurrentUser();
        boolean anon = false;
        if (user != null)
            anon = user.isAnonymous();

        return anon;
    }

    public void loginAnonymously(final LuaCallback callback)
    {
        FirebaseUser user = mAuthGame.getCurrentUser();
        // Anonymous sign-in runs only when no game user exists, so it never replaces an existing
        // session.
        if (user == null)
        {
            mAuthGame.signInAnonymously()
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            luaCallback(callback, true, authResult.getUser().getUid());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            afterLoginFailure(callback, e.getLocalizedMessage());
                        }
                    });
        }
        else
        {
            String errorMessage = "Log in Anonymously failed. User is already logged in.";
            luaCallback(callback, false, errorMessage);
        }
    }

    public void loginWithFacebook(String token, final LuaCallback callback)
    {
        // The token is used as a custom token on the server app. Success continues into
        // OnSuccessLoginListener, so the callback gets an ID token rather than the UID.
        mAuth.signInWithCustomToken(token)
                .addOnSuccessListener(
                        new OnSuccessLoginListener(callback))
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                afterLoginFailure(callback, e.getLocalizedMessage());
                            }
                        });
    }

    public void loginWithGoogle(String idToken, final LuaCallback callback)
    {
        // The credential is built from the Google ID token alone, and the access token is left
        // null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null)
        {
            mAuth.signInWithCredential(credential)
                    .addOnSuccessListener(
                            new OnSuccessLoginListener(callback))
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    afterLoginFailure(callback, e.getLocalizedMessage());
                                }
                            });
        }
        else
        {
            luaCallback(callback, false, "Log in with Google failed. User is already logged in.");
        }
    }

    public void loginWithEmailAndPassword(String email, String password, final LuaCallback callback)
    {
        // Empty strings fail at once without reaching Firebase.
        if (email.equals("") || password.equals(""))
        {
            String error = "Log in with E-mail failed: No username and/or password.";
            luaCallback(callback, false, error);
            return;
        }

        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnSuccessListener(
                            new OnSuccessLoginListener(callback))
                    .addOnFailureListener(
                            new OnFailureListener() {
                                // Any sign-in failure, a wrong password included, falls through to
                                // creating an account with the same credentials. The callback then
                                // reports the outcome of that creation, so the original sign-in
                                // error never reaches Lua.
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    createUserWithEmailAndPassword(email, password, callback);
                                }
                            });
        } else {
            luaCallback(callback, false, "Log in with E-mail failed. User is already logged in.");
        }
    }

    private void createUserWithEmailAndPassword(String email, String password, final LuaCallback callback) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(
                        new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // A newly created account also yields an ID token, which
                                    // matches the successful sign-in path.
                                    FirebaseUser user = task.getResult().getUser();
                                    getIdToken(user, callback);
                                } else {
                                    afterLoginFailure(callback, task.getException().getLocalizedMessage());
                                }
                            }
                        });
    }

    public void linkWithFacebook(String token, final LuaCallback callback) {
        // Signs in with the custom token on mAuth rather than attaching a credential to the
        // current user, and the callback receives the UID of the signed-in user.
        mAuth.signInWithCustomToken(token)
                .addOnCompleteListener(
                        new OnCompleteLinkListener(callback));
    }

    public void linkWithGoogle(String idToken, final LuaCallback callback) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        FirebaseUser mUser = mAuth.getCurrentUser();
        // Linking needs a signed-in cross-app user, and the credential is attached to that
        // account.
        if (mUser != null) {
            mUser.linkWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteLinkListener(callback));
        } else {
            luaCallback(callback, false, "Link with Google failed. No account to link with.");
        }
    }

    public void linkWithEmailAndPassword(String email, String password, final LuaCallback callback)
    {
        // Runs the same empty-field check as the login path, before any current-user lookup.
        if (email.equals("") || password.equals("")) {
            String error = "Log in with e-mail failed: No username and/or password.";
            luaCallback(callback, false, error);
            return;
        }

        FirebaseUser mUser = mAuth.getCurrentUser();
        if (mUser != null) {
            mUser.linkWithCredential(EmailAuthProvider.getCredential(email, password))
                    .addOnCompleteListener(new OnCompleteLinkListener(callback));
        } else {
            luaCallback(callback, false, "Link with Email failed. No account to link with.");
        }
    }

    /**
     * Returns the UID of the current cross-app user, or null when nobody is signed in on mAuth.
     */
    public String getCrossAppUserId() {
        String uid = null;
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null)
            uid = user.getUid();
        return uid;
    }

    public String getGameUserId() {
        String uid = null;
        FirebaseUser user = mAuthGame.getCurrentUser();
        if (user != null)
            uid = user.getUid();
        return uid;
    }

    /**
     * getIdToken(false) lets Firebase return a cached token unless it has expired. A null user
     * reports failure at once instead of being dereferenced.
     */
    private void getIdToken(FirebaseUser user, final LuaCallback callback) {
        if (user != null)
        {
            user.getIdToken(false).addOnCompleteListener(
                new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            luaCallback(callback, true, idToken);
                        } else {
                            luaCallback(callback, false, task.getException().getLocalizedMessage());
                        }
                    }
                });
        }
        else
        {
            luaCallback(callback, false, "Failed to get idToken: User not logged in.");
        }
    }

    public void getCrossAppUserIdToken(LuaCallback callback) {
        FirebaseUser user = mAuth.getCurrentUser();
        getIdToken(user, callback);
    }

    /**
     * Does the same token fetch as getCrossAppUserIdToken, but for the game user on mAuthGame.
     */
    public void getGameUserIdToken(LuaCallback callback) {
        FirebaseUser user = mAuthGame.getCurrentUser();
        getIdToken(user, callback);
    }

    /**
     * Signing out of one instance leaves the other instance's session intact.
     */
    public void signOutAuth()
    {
        mAuth.signOut();
    }

    public void signOutGame() { mAuthGame.signOut(); }

    /**
     * Completion handler for the link and custom-token calls. It reports the UID on success or the
     * exception's message on failure.
     */
    private class OnCompleteLinkListener implements OnCompleteListener<AuthResult> {
        LuaCallback callback;

        OnCompleteLinkListener(LuaCallback callback) {
            this.callback = callback;
        }

        public void onComplete(@NonNull Task<AuthResult> task) {
            if (task.isSuccessful()) {
                luaCallback(callback, true, task.getResult().getUser().getUid());
            } else {
                luaCallback(callback, false, task.getException().getLocalizedMessage());
            }
        }
    }

    /**
     * Success-only handler that chains into getIdToken, so the Lua callback fires after the token
     * fetch rather than at sign-in. Failures are handled by a separate listener.
     */
    private class OnSuccessLoginListener implements OnSuccessListener<AuthResult> {
        LuaCallback callback;

        OnSuccessLoginListener(LuaCallback callback) {
            this.callback = callback;
        }

        public void onSuccess(AuthResult authResult) {
            FirebaseUser user = authResult.getUser();
            getIdToken(user, callback);
        }
    }
}
