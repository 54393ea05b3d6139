// Stand-in for FirebaseFirestoreException (firebase-firestore, not served by any registry): the error type of
// EventListener; the in-memory store raises none.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
