// Stand-in for Cloud Storage's UploadTask (firebase-storage, not served by any registry): the already finished
// upload of StorageReference.putStream. addOnFailureListener answers the upload's Task (play-services-tasks), so
// success and failure listeners run on the main thread; its TaskSnapshot names the uploaded object's reference.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class UploadTask {

    public static class TaskSnapshot {
        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) {
            this.storage = storage;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }

    private final Task<TaskSnapshot> result;

    UploadTask(Task<TaskSnapshot> result) {
        this.result = result;
    }

    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return result.addOnFailureListener(listener);
    }
}
