// Stand-in for Firebase Performance's OkHttp hook (not served here): it enqueues the call and logs
// how long it took.
package com.google.firebase.perf.network;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    private static void log(Call call, long start, String outcome) {
        // Timing goes only to the log here; Firebase records it as a network request metric.
        Log.i("FirebasePerformance", call.request().method() + " " + call.request().url() + " " + outcome
                + " after " + (SystemClock.elapsedRealtime() - start) + " ms");
    }

    public static void enqueue(Call call, final Callback callback) {
        final long start = SystemClock.elapsedRealtime();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log(call, start, "failed");
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                log(call, start, "answered " + response.code());
                callback.onResponse(call, response);
            }
        });
    }
}
