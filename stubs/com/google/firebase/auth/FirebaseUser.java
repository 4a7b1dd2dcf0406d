// Stand-in for a Firebase user: its uid, whether it is anonymous, and its id token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    boolean anonymous;

    FirebaseUser(FirebaseAuth auth, String uid, boolean anonymous) {
        this.auth = auth;
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }

    /** A token made for the uid. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // A plain string stands in for the signed token that Firebase returns.
        return Tasks.forResult(new GetTokenResult("idToken." + uid));
    }
}
