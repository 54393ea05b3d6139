// Stand-in for Firestore's QueryDocumentSnapshot (firebase-firestore, not served by any registry): a document that
// is part of a query result, so it always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}
