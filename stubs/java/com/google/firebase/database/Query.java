// Stand-in for the Firebase Realtime Database client: a query on the in-process tree (children in
// key order, optionally the last n of them); listeners are called on the main looper.
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase db;
    final String[] path;
    final int limit;

    Query(FirebaseDatabase db, String[] path, int limit) {
        this.db = db;
        this.path = path;
        this.limit = limit;
    }

    /** Children are always in key order here, so this is the same query. */
    public Query orderByKey() {
        return new Query(db, path, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(db, path, limit);
    }

    /** Called at once with the current value, then after every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(new FirebaseDatabase.Registration(path, limit, listener, false));
        return listener;
    }

    /** Called once, with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(new FirebaseDatabase.Registration(path, limit, listener, true));
    }

    /** onChildAdded at once for each current child, then an event for every child change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(new FirebaseDatabase.Registration(path, limit, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, limit, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(path, limit, listener);
    }
}
