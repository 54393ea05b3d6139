// Stand-in for the Realtime Database's Query (firebase-database, not served by any registry): the children of a
// path, optionally only those whose child orderByChild(name) equals equalTo(value), in key order. A single value
// event gets them once; a child listener gets onChildAdded for each at registration and afterwards
// onChildAdded/onChildChanged/onChildRemoved as writes change them (a child that stops matching is removed).
// removeEventListener stops a child listener. Callbacks arrive on the main thread.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class Query {

    final String path;
    private final String orderChild;
    private final Object equalValue;

    Query(String path, String orderChild, Object equalValue) {
        this.path = path;
        this.orderChild = orderChild;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(path, orderChild, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Map<String, Object> children = run();
        DataSnapshot snapshot = new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), children.isEmpty() ? null : children);
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.watch(new Watch(listener));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unwatch(listener);
    }

    private Map<String, Object> run() {
        Map<String, Object> children = new LinkedHashMap<>();
        Object node = FirebaseDatabase.read(path);
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                Object value = child.getValue();
                if (equalValue == null || (value instanceof Map && equalValue.equals(((Map<?, ?>) value).get(orderChild)))) {
                    children.put(child.getKey(), value);
                }
            }
        }
        return children;
    }

    /** One child listener and the children it was last told about. */
    class Watch {
        final ChildEventListener listener;
        private Map<String, Object> last = new LinkedHashMap<>();

        Watch(ChildEventListener listener) {
            this.listener = listener;
        }

        void refresh() {
            Map<String, Object> now = run();
            for (Map.Entry<String, Object> old : last.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(old.getKey(), old.getValue());
                    FirebaseDatabase.post(() -> listener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                Object before = last.get(child.getKey());
                String previousKey = previous;
                if (before == null) {
                    FirebaseDatabase.post(() -> listener.onChildAdded(snapshot, previousKey));
                } else if (!before.equals(child.getValue())) {
                    FirebaseDatabase.post(() -> listener.onChildChanged(snapshot, previousKey));
                }
                previous = child.getKey();
            }
            last = now;
        }
    }
}
