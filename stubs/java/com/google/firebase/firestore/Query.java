// Stand-in for Firestore's Query (firebase-firestore, not served by any registry): equality filters and one
// ordering over the documents of a collection, with snapshot listeners. A listener gets the full result at
// registration (all ADDED) and afterwards, whenever a write changes the result, the documents that were ADDED,
// MODIFIED or REMOVED (a document stops matching, e.g. archived=true, is REMOVED). Events arrive on the main thread.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final String path;
    private final List<Object[]> filters;
    private final String orderField;
    private final boolean descending;

    Query(String path, List<Object[]> filters, String orderField, boolean descending) {
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
        this.descending = descending;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.toValue(value)});
        return new Query(path, more, orderField, descending);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(path, filters, field, direction == Direction.DESCENDING);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(listener);
        FirebaseFirestore.watch(watch, true);
        return () -> {
            watch.active = false;
            FirebaseFirestore.watch(watch, false);
        };
    }

    /** The matching documents, keyed by path, in query order. */
    private Map<String, Map<String, Object>> run() {
        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : FirebaseFirestore.list(path).entrySet()) {
            boolean match = orderField == null || doc.getValue().get(orderField) != null;
            for (Object[] filter : filters) {
                // Equality here is Java equality, so a stored Long 1 does not match a filter value
                // Double 1.0, whereas Firestore compares numbers by value across integer and
                // double.
                match = match && Objects.equals(doc.getValue().get((String) filter[0]), filter[1]);
            }
            if (match) {
                matches.add(doc);
            }
        }
        if (orderField != null) {
            Comparator<Map.Entry<String, Map<String, Object>>> order = (a, b) -> compare(a.getValue().get(orderField), b.getValue().get(orderField));
            Collections.sort(matches, descending ? order.reversed() : order);
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> doc : matches) {
            result.put(doc.getKey(), doc.getValue());
        }
        return result;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        // Values of different non-numeric types are ordered here by Java class name, whereas
        // Firestore ranks value types in its own fixed order.
        return a.getClass().getName().compareTo(b.getClass().getName());
    }

    /** One snapshot listener and the result it was last told about. */
    class Watch {
        private final EventListener<QuerySnapshot> listener;
        private Map<String, Map<String, Object>> last = new LinkedHashMap<>();
        volatile boolean active = true;

        Watch(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        void refresh(boolean initial) {
            Map<String, Map<String, Object>> now = run();
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> old : last.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(old.getKey(), old.getValue())));
                }
            }
            List<QueryDocumentSnapshot> docs = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> doc : now.entrySet()) {
                QueryDocumentSnapshot snapshot = new QueryDocumentSnapshot(doc.getKey(), doc.getValue());
                docs.add(snapshot);
                Map<String, Object> before = last.get(doc.getKey());
                if (before == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, snapshot));
                } else if (!before.equals(doc.getValue())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, snapshot));
                }
            }
            last = now;
            if (initial || !changes.isEmpty()) {
                QuerySnapshot snapshot = new QuerySnapshot(docs, changes);
                FirebaseFirestore.post(() -> {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                });
            }
        }
    }
}
