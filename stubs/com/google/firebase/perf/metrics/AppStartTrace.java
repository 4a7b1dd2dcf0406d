// Stand-in for Firebase Performance's app start trace: logs each launcher step it is told of.
package com.google.firebase.perf.metrics;

import android.util.Log;

public class AppStartTrace {
    private static void log(String step, String activity) {
        Log.d("AppStartTrace", activity + " " + step);
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
        log("onCreate", activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        log("onStart", activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        log("onResume", activity);
    }
}
