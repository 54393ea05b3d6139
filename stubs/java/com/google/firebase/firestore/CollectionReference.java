// Stand-in for Firestore's CollectionReference (firebase-firestore, not served by any registry): a collection path
// in the in-memory store; document(id) names a document in it, add(bean) stores a new one under a generated id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path, new ArrayList<>(), null, false);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(path + "/" + id);
    }

    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        DocumentReference ref = document(id.toString());
        ref.set(data);
        return Tasks.forResult(ref);
    }
}
