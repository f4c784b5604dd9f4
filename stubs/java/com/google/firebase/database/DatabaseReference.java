// Stand-in for the Firebase Realtime Database client: a path in the in-process tree, with writes,
// push keys, transactions and onDisconnect.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path, 0);
    }

    /** The last part of the path, null at the root. */
    public String getKey() {
        return FirebaseDatabase.lastKey(path);
    }

    /** path may hold several parts separated by '/'. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(db, Values.append(this.path, path));
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            // Same millisecond: the random part counts up, so the order still holds.
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            if (i >= 0) lastRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    /** Strings, numbers, booleans, maps or objects (by their public fields); null removes. */
    public Task<Void> setValue(Object value) {
        db.write(path, Values.toNode(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        db.write(path, null);
        return Tasks.forResult(null);
    }

    /** doTransaction runs at once on the current value; onComplete is called on the main looper. */
    public void runTransaction(Transaction.Handler handler) {
        db.runTransaction(path, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }
}
