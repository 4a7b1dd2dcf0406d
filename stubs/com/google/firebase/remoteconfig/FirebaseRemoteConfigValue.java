// Stand-in for a Firebase Remote Config value: its text and where it came from.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public boolean asBoolean() {
        // Only "true" and "1" count as true here; Firebase also accepts values such as "yes" and
        // "on", ignoring case.
        return value.equals("true") || value.equals("1");
    }

    public double asDouble() {
        return Double.parseDouble(value);
    }

    public String asString() {
        return value;
    }
}
