// Stand-in for AdZone's start listener.
package com.fractionalmedia.sdk;

public interface InitializationListener {
    void onSuccess();

    void onFailure(AdZoneError adZoneError);
}
