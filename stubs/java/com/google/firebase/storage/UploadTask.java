// Stand-in for the Firebase Storage client: copies a local file into the storage folder on the
// main looper, in chunks, calling the progress listeners after each chunk, then succeeds with the
// stored file's Uri as download URL, or fails with the IOException.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** The stored file's metadata, with its download URL, once the upload succeeded. */
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    UploadTask(final File from, final File to, final StorageMetadata metadata) {
        // Posted, so that the listeners added right after putFile are there when it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upload(from, to, metadata);
            }
        });
    }

    private void upload(File from, File to, StorageMetadata metadata) {
        long total = from.length();
        long done = 0;
        try {
            to.getParentFile().mkdirs();
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        TaskSnapshot progress = new TaskSnapshot(done, total, null);
                        for (OnProgressListener<? super TaskSnapshot> l : progressListeners) {
                            l.onProgress(progress);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            source.setException(e);
            return;
        }
        StorageMetadata stored = new StorageMetadata();
        stored.contentType = metadata.contentType;
        stored.downloadUrl = Uri.fromFile(to);
        source.setResult(new TaskSnapshot(done, total, stored));
    }
}
