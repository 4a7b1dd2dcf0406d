// Stand-in for the Remote Config server: the values a fetch gets. Only a test's own call puts
// values here.
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteConfigServer {
    public static final Map<String, String> values = new ConcurrentHashMap<>();
}
