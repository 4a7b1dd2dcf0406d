// Stand-in for reading an invitation: its deep link is the intent's data.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {
    public static String getDeepLink(Intent intent) {
        return intent.getDataString();
    }
}
