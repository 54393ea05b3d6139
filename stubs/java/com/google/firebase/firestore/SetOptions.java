// Stand-in for Firestore's SetOptions (firebase-firestore, not served by any registry): merge() makes
// DocumentReference.set overwrite only the fields it is given and keep the others.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
