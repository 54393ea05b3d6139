// Stand-in for the Realtime Database's DatabaseError (firebase-database, not served by any registry): the error type
// of onCancelled; the in-memory tree raises none.
package com.google.firebase.database;

public class DatabaseError {
}
