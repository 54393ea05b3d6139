// Stand-in for the Realtime Database's ChildEventListener (firebase-database, not served by any registry): receives
// a query's child additions, changes and removals on the main thread (onChildMoved and onCancelled are never
// called by the stand-in).
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
