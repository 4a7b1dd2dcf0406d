// Stand-in for Facebook's dialogs (sharing is not rebuilt): the dialog screen is the host's
// activity, started for a result; an OK result answers success, a cancelled one cancels.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.UUID;

abstract class FacebookDialogBase<CONTENT, RESULT> {
    private final Activity activity;
    private final int requestCode;
    private final String action;
    private CONTENT shown;

    FacebookDialogBase(Activity activity, int requestCode, String action) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.action = action;
    }

    static String newId() {
        return String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
    }

    abstract RESULT resultFor(CONTENT content);

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(requestCode, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any result but OK cancels, so onError is never called, whereas the real dialogs
                // report failures through onError.
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(resultFor(shown));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(CONTENT content) {
        shown = content;
        activity.startActivityForResult(new Intent(action), requestCode);
    }
}
