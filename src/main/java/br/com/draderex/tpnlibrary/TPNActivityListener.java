package br.com.draderex.tpnlibrary;

import android.content.Intent;

/**
 * Activity lifecycle and results, as TPNEnvironment relays them to plugins.
 */
public interface TPNActivityListener {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    /**
     * Every listener gets every result, so each one must check its own request code.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
