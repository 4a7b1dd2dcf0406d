// Stand-in for Facebook's app invite dialog: it can always be shown, and a completed invite
// answers didComplete.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    public static final class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    public AppInviteDialog(Activity activity) {
        super(activity, 0xface + 7, "com.facebook.platform.APP_INVITE");
    }

    public static boolean canShow() {
        // Always true here, whereas the real dialog checks whether invites can be shown on this
        // device.
        return true;
    }

    @Override
    Result resultFor(AppInviteContent content) {
        Bundle data = new Bundle();
        data.putBoolean("didComplete", true);
        return new Result(data);
    }
}
