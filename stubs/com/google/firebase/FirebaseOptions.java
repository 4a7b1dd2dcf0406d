// Stand-in for FirebaseOptions (the Firebase SDK is not served here): what an app is set up with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String storageBucket;

    private FirebaseOptions(String applicationId, String apiKey, String storageBucket) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.storageBucket = storageBucket;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String storageBucket;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        /**
         * Builds even without an application id; Firebase's builder rejects an empty one.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, apiKey, storageBucket);
        }
    }
}
