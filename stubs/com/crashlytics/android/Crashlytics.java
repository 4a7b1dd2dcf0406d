// Stand-in for Crashlytics (crash reporting is not rebuilt): what it gets goes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public void crash() {
        throw new RuntimeException("Crashlytics forced crash");
    }

    public static void logException(Throwable throwable) {
        // Only writes to logcat, whereas the real Crashlytics also records the throwable as a
        // non-fatal event sent with its crash reports.
        Log.e(TAG, "logException", throwable);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, TAG, tag + ": " + message);
    }

    private static void setKey(String key, Object value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        setKey("userIdentifier", identifier);
    }

    public static void setUserName(String name) {
        setKey("userName", name);
    }

    public static void setUserEmail(String email) {
        setKey("userEmail", email);
    }
}
