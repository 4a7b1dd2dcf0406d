// Stand-in for an AdZone error.
package com.fractionalmedia.sdk;

public class AdZoneError {
    private final String message;

    AdZoneError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdZoneError: " + message;
    }
}
