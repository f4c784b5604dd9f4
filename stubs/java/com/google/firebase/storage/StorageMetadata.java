// Stand-in for the Firebase Storage client: a stored file's metadata.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageMetadata {

    String contentType;
    Uri downloadUrl;

    public StorageMetadata() {
    }

    /** The stored file's file:// Uri, once uploaded. */
    public Uri getDownloadUrl() {
        return downloadUrl;
    }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            StorageMetadata metadata = new StorageMetadata();
            metadata.contentType = contentType;
            return metadata;
        }
    }
}
