// Stand-in for the Firebase Realtime Database client: writes kept until FirebaseDatabase.goOffline().
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Unlike the SDK, no server holds these writes, and the tasks complete at once.
 */
public class OnDisconnect {

    private final FirebaseDatabase db;
    private final String[] path;

    OnDisconnect(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        db.addOnDisconnect(path, Values.toNode(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        db.addOnDisconnect(path, null);
        return Tasks.forResult(null);
    }
}
