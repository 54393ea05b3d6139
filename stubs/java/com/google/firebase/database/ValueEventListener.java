// Stand-in for the Realtime Database's ValueEventListener (firebase-database, not served by any registry): receives
// a query's value on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
