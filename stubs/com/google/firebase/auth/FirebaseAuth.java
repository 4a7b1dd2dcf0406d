// Stand-in for Firebase Authentication (sign-in services are not rebuilt): one state for each
// app, in memory, answering with completed tasks. Email accounts are those created here; a custom
// token or a Google id token names the user it signs in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> instances = new HashMap<>();

    /** Email to its password and uid. */
    private final Map<String, String[]> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app);
        if (auth == null) instances.put(app, auth = new FirebaseAuth());
        return auth;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private synchronized Task<AuthResult> signIn(String uid, boolean anonymous) {
        currentUser = new FirebaseUser(this, uid, anonymous);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    private static Task<AuthResult> failure(String message) {
        return Tasks.forException(new Exception(message));
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(newUid(), true);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token.isEmpty()) return failure("The custom token format is incorrect.");
        // The token itself becomes the uid; Firebase verifies a signed token and takes the uid
        // from its claims.
        return signIn(token, false);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null) return signInWithEmailAndPassword(credential.email, credential.password);
        if (credential.idToken.isEmpty()) return failure("Invalid Google id token.");
        // The id token itself becomes the uid, with no check; Firebase verifies the token and
        // assigns its own uid.
        return signIn(credential.idToken, false);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null) return failure("There is no user record corresponding to this identifier.");
        if (!account[0].equals(password)) return failure("The password is invalid or the user does not have a password.");
        return signIn(account[1], false);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) return failure("The email address is already in use by another account.");
        String uid = newUid();
        // Any password is kept as given; Firebase rejects passwords under six characters.
        accounts.put(email, new String[]{password, uid});
        return signIn(uid, false);
    }

    /** Links the credential to the user: its uid stays and it is no longer anonymous. */
    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (credential.idToken == null) {
            if (accounts.containsKey(credential.email)) return failure("This credential is already associated with a different user account.");
            accounts.put(credential.email, new String[]{credential.password, user.getUid()});
        }
        user.anonymous = false;
        return Tasks.forResult(new AuthResult(user));
    }
}
