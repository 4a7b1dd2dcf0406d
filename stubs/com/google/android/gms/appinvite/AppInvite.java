// Stand-in for Play services app invites: the invitation is the activity's launching intent, when
// that intent carries a deep link (its data).
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api API = new Api();

    public static final class AppInviteApi {
        /**
         * autoLaunch is ignored; Play services would start the deep link.
         */
        public static PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunch) {
            Intent intent = activity.getIntent();
            boolean found = client.isConnected() && intent != null && intent.getData() != null;
            // 8 is Play services' INTERNAL_ERROR status.
            return new PendingResult<>(new AppInviteInvitationResult(new Status(found ? 0 : 8), found ? intent : null));
        }
    }
}
