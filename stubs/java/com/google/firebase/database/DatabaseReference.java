// Stand-in for the Realtime Database's DatabaseReference (firebase-database, not served by any registry): a path in
// the in-memory tree. setValue stores a bean, map or plain value there (null fields left out), removeValue deletes
// it; both notify listeners and give an already completed Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, FirebaseDatabase.toValue(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        FirebaseDatabase.write(path, null);
        return Tasks.forResult(null);
    }
}
