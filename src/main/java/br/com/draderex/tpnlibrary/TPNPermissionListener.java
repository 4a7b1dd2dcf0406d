package br.com.draderex.tpnlibrary;

/**
 * Permission request results, as TPNEnvironment relays them to plugins.
 */
public interface TPNPermissionListener {
    /**
     * Every listener gets every result; a listener may unregister itself from inside this call.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
