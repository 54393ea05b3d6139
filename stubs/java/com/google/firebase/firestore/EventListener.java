// Stand-in for Firestore's EventListener (firebase-firestore, not served by any registry): receives snapshots on the
// main thread. The in-memory store never fails, so the error is always null.
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
