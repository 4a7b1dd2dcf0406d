/*
 * Named event held as a string-keyed map. The name is stored under the key "name", which put can
 * overwrite. asMap returns the live map.
 */
package br.com.draderex.tpnlibrary;

import android.support.annotation.NonNull;

import java.util.HashMap;

public class RuntimeEvent {
    private HashMap<String, Object> map;

    public RuntimeEvent(@NonNull String name) {
        map = new HashMap<>();
        map.put("name", name);
    }

    public void put(@NonNull String key, Object value) {
        map.put(key, value);
    }

    public HashMap<String, Object> asMap() {
        return map;
    }
}
