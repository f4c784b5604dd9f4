// Stand-in for the Firebase Storage client: a path in the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** path may hold several parts separated by '/'. */
    public StorageReference child(String path) {
        String joined = this.path + "/" + path;
        return new StorageReference(storage, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Copies the local file into the storage folder; see UploadTask. */
    public UploadTask putFile(Uri uri) {
        return putFile(uri, new StorageMetadata());
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(new File(uri.getPath()), new File(storage.folder, path), metadata);
    }
}
