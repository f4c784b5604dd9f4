// Stand-in for the Firebase Realtime Database client: transactions on the in-process tree.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    /** Commits the value set on resultData. */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }
}
