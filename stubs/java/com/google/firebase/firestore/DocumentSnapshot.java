// Stand-in for Firestore's DocumentSnapshot (firebase-firestore, not served by any registry): a document's id and
// fields as read at one moment; toObject maps the fields onto a bean's fields through Gson.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public DocumentReference getReference() {
        return new DocumentReference(path);
    }

    public <T> T toObject(Class<T> type) {
        return data == null ? null : FirebaseFirestore.toObject(data, type);
    }
}
