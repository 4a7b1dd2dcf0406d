// Stand-in for the content of a Facebook app invite (the invite screen, which shows it, is the
// host's).
package com.facebook.share.model;

public final class AppInviteContent {
    public static class Builder {
        /**
         * This drops the value, which the SDK's builder keeps.
         */
        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
