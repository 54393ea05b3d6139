// Stand-in for Firestore's ListenerRegistration (firebase-firestore, not served by any registry): remove() stops a
// snapshot listener, including events already posted but not yet delivered.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
