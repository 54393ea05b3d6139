// Stand-in for Firestore's DocumentReference (firebase-firestore, not served by any registry): a document path in
// the in-memory store; get() reads it, set() replaces it or (SetOptions.merge()) overwrites only the given fields,
// collection() names a subcollection. Tasks complete at once; their listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path, FirebaseFirestore.read(path)));
    }

    public Task<Void> set(Object data) {
        FirebaseFirestore.write(path, (Map<String, Object>) FirebaseFirestore.toValue(data));
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        synchronized (FirebaseFirestore.class) {
            Map<String, Object> merged = new LinkedHashMap<>();
            Map<String, Object> old = FirebaseFirestore.read(path);
            if (old != null) {
                merged.putAll(old);
            }
            merged.putAll((Map<String, Object>) FirebaseFirestore.toValue(data));
            FirebaseFirestore.write(path, merged);
        }
        return Tasks.forResult(null);
    }
}
