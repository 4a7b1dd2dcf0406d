// Stand-in for a Firebase Performance trace: logs its start and stop with the time between them.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        Log.i("FirebasePerformance", "trace " + name + " started");
    }

    public void stop() {
        Log.i("FirebasePerformance", "trace " + name + " stopped after " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
