// Stand-in for the content of a Facebook link share (the share screen, which shows it, is the
// host's).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    public static class Builder {
        /**
         * This drops the URL, which the SDK's content keeps.
         */
        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
