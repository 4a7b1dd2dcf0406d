// Stand-in for FirebaseApp (the Firebase SDK is not served here): the named apps of the process
// and their options.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps.values());
    }

    /** The default app, with the options in the app's resources. */
    public static FirebaseApp initializeApp(Context context) {
        int bucket = context.getResources().getIdentifier("google_storage_bucket", "string", context.getPackageName());
        FirebaseOptions.Builder options = new FirebaseOptions.Builder();
        if (bucket != 0) options.setStorageBucket(context.getString(bucket));
        // Only the storage bucket is read here, and a second call throws at the name check;
        // Firebase returns the existing default app and gives null when resources lack options.
        return initializeApp(context, options.build(), DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        FirebaseApp app = new FirebaseApp(options);
        apps.put(name, app);
        return app;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null) throw new IllegalStateException("FirebaseApp " + name + " doesn't exist.");
        return app;
    }
}
