// Stand-in for Facebook's deferred app links: the link Facebook's servers hold for this install,
// which only a test's own call sets.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    /** The deferred link of this install on Facebook's servers, or null. */
    public static Uri serverTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /**
     * This answers synchronously, unlike the SDK's background fetch.
     */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Uri target = serverTargetUri;
        handler.onDeferredAppLinkDataFetched(target != null ? new AppLinkData(target) : null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
