// Stand-in for Facebook login (sign-in services are not rebuilt): the login screen is the host's
// activity, started for a result. An OK result makes a current token holding the asked permissions
// (with those granted before); a cancelled one cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    private Collection<String> askedPermissions = Collections.emptyList();
    private String applicationId;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any result other than OK cancels, so onError is never called, unlike the real
                // SDK, which reports login failures through onError.
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                AccessToken current = AccessToken.getCurrentAccessToken();
                Set<String> granted = new HashSet<>(askedPermissions);
                if (current != null) granted.addAll(current.getPermissions());
                // Each login makes a new random token string with no expiry, and a first login
                // also gets a random user id rather than a real account's.
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), applicationId,
                        current != null ? current.getUserId() : String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits())),
                        granted, Collections.<String>emptySet());
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    private void logIn(Activity activity, Collection<String> permissions, String kind) {
        askedPermissions = new ArrayList<>(permissions);
        try {
            applicationId = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putExtra("permissions", permissions.toArray(new String[0]))
                .putExtra("kind", kind), LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "read");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "publish");
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
