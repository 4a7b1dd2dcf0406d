// Stand-in for the Firebase Realtime Database (not served here), a small working replacement in
// memory: a tree of values whose listeners hear at once what is at their node, then every change
// at or under it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** Never changed in place: a write copies the maps on its path. */
    private Object root;
    private final List<Watch> watches = new ArrayList<>();

    private static class Watch {
        final List<String> path;
        final Object listener;
        Object seen;

        Watch(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    private Object valueAt(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = with(map.get(path.get(depth)), path, depth + 1, value);
        if (child == null) map.remove(path.get(depth));
        else map.put(path.get(depth), child);
        return map.isEmpty() ? null : map;
    }

    /** Maps become sorted maps with string keys; empty ones are no value. */
    private static Object normalize(Object value) {
        // Other values are stored as given; Firebase turns objects into maps and numbers into Long
        // or Double, and rejects unsupported types.
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) map.put(String.valueOf(e.getKey()), child);
        }
        return map.isEmpty() ? null : map;
    }

    synchronized void setValue(List<String> path, Object value) {
        root = with(root, path, 0, normalize(value));
        // Listeners run at once on the writing thread while the lock is held; Firebase delivers
        // events on the main thread.
        for (Watch watch : new ArrayList<>(watches)) notify(watch, valueAt(watch.path));
    }

    synchronized void addListener(List<String> path, Object listener) {
        Watch watch = new Watch(path, listener);
        watches.add(watch);
        if (listener instanceof ValueEventListener) watch.seen = this;
        notify(watch, valueAt(path));
    }

    synchronized void removeListener(Object listener) {
        for (Watch watch : new ArrayList<>(watches)) {
            if (watch.listener == listener) watches.remove(watch);
        }
    }

    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
    }

    private void notify(Watch watch, Object now) {
        if (Objects.equals(watch.seen, now)) return;
        Object before = watch.seen;
        watch.seen = now;
        String key = watch.path.isEmpty() ? null : watch.path.get(watch.path.size() - 1);
        if (watch.listener instanceof ValueEventListener) {
            ((ValueEventListener) watch.listener).onDataChange(new DataSnapshot(key, now));
            return;
        }
        ChildEventListener listener = (ChildEventListener) watch.listener;
        Map<String, Object> old = children(before);
        String previous = null;
        // Children come in plain string key order and onChildMoved is never called; Firebase puts
        // integer-like keys first, in numeric order.
        for (Map.Entry<String, Object> child : children(now).entrySet()) {
            if (!old.containsKey(child.getKey())) {
                listener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), previous);
            } else if (!old.get(child.getKey()).equals(child.getValue())) {
                listener.onChildChanged(new DataSnapshot(child.getKey(), child.getValue()), previous);
            }
            previous = child.getKey();
        }
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (!children(now).containsKey(child.getKey())) {
                listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
    }
}
