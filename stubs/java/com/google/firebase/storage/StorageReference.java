// Stand-in for Cloud Storage's StorageReference (firebase-storage, not served by any registry): an object path in
// the in-memory bucket. putStream reads the stream into the bucket; getDownloadUrl writes the object's bytes to
// <java.io.tmpdir>/firebase-storage/<path> and answers that file's file: URI, which Picasso and Glide can load.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public UploadTask putStream(InputStream stream) {
        try (InputStream in = stream) {
            byte[] bytes = in.readAllBytes();
            synchronized (FirebaseStorage.objects) {
                FirebaseStorage.objects.put(path, bytes);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(this)));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        byte[] bytes;
        synchronized (FirebaseStorage.objects) {
            bytes = FirebaseStorage.objects.get(path);
        }
        if (bytes == null) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        try {
            File file = new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return Tasks.forResult(Uri.fromFile(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
