// Stand-in for the Firebase Realtime Database client: one in-process tree per process, with
// listeners called on the main looper, transactions, onDisconnect and .info/connected.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Unlike the SDK, which syncs with a server, this keeps the whole database as one tree in this
 * process: nothing is persisted, no security rules apply, and onCancelled is never called on any
 * listener.
 */
public class FirebaseDatabase {

    private static final String[] CONNECTED = {".info", "connected"};

    private static FirebaseDatabase instance;

    /** One listener added to a path, with the query's limit (0: all children). */
    static class Registration {
        final String[] path;
        final int limit;
        final Object listener;
        final boolean once;
        volatile boolean active = true;

        Registration(String[] path, int limit, Object listener, boolean once) {
            this.path = path;
            this.limit = limit;
            this.listener = listener;
            this.once = once;
        }
    }

    private Object root;
    private boolean connected;
    private final List<Registration> registrations = new ArrayList<Registration>();
    private final List<Object[]> onDisconnectWrites = new ArrayList<Object[]>();

    private FirebaseDatabase() {
        clear();
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * For tests only: empties the tree, drops every listener and onDisconnect write, and sets
     * .info/connected back to true (the database lives as long as the process, tests share it).
     */
    public static synchronized void resetForTests() {
        getInstance().clear();
    }

    private synchronized void clear() {
        for (Registration r : registrations) {
            r.active = false;
        }
        registrations.clear();
        onDisconnectWrites.clear();
        // Here .info/connected starts as true, while in the SDK it reads false until the client
        // has reached the server.
        connected = true;
        root = Values.setAt(null, CONNECTED, 0, Boolean.TRUE);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.split(path));
    }

    /** Sets .info/connected to true. */
    public synchronized void goOnline() {
        if (!connected) {
            connected = true;
            write(CONNECTED, Boolean.TRUE);
        }
    }

    /** Sets .info/connected to false and runs the pending onDisconnect writes, in order. */
    public synchronized void goOffline() {
        // Unlike the SDK, where the server applies onDisconnect writes after the connection drops,
        // this applies them in process as soon as goOffline is called.
        if (connected) {
            connected = false;
            write(CONNECTED, Boolean.FALSE);
            List<Object[]> writes = new ArrayList<Object[]>(onDisconnectWrites);
            onDisconnectWrites.clear();
            for (Object[] w : writes) {
                write((String[]) w[0], w[1]);
            }
        }
    }

    /** For a server that shares this process (the web service stand-in): the node at path, read at once. */
    public DataSnapshot readNow(String path) {
        String[] parts = Values.split(path);
        return new DataSnapshot(lastKey(parts), read(parts));
    }

    synchronized Object read(String[] path) {
        return Values.nodeAt(root, path, 0);
    }

    synchronized void addOnDisconnect(String[] path, Object node) {
        onDisconnectWrites.add(new Object[]{path, node});
    }

    /** Writes node (null removes) at path, then queues the events of every listener it changes. */
    synchronized void write(String[] path, Object node) {
        Object oldRoot = root;
        root = Values.setAt(root, path, 0, node);
        for (Registration r : new ArrayList<Registration>(registrations)) {
            if (r.active && related(r.path, path)) {
                queueChanges(r, view(oldRoot, r), view(root, r));
            }
        }
    }

    /**
     * Unlike the SDK, which may call doTransaction several times as the stored value changes, this
     * calls it exactly once, on the caller's thread.
     */
    synchronized void runTransaction(String[] path, Transaction.Handler handler) {
        MutableData data = new MutableData(read(path));
        Transaction.Result result;
        try {
            result = handler.doTransaction(data);
        } catch (RuntimeException e) {
            queueComplete(handler, DatabaseError.fromException(e), false, null);
            return;
        }
        if (result != null && result.success) {
            write(path, result.data.node);
        }
        queueComplete(handler, null, result != null && result.success,
                new DataSnapshot(lastKey(path), read(path)));
    }

    synchronized void addListener(final Registration r) {
        registrations.add(r);
        final Object current = view(root, r);
        if (r.listener instanceof ValueEventListener) {
            queueValue(r, current);
        } else {
            queueChanges(r, null, current);
        }
    }

    synchronized void removeListener(String[] path, int limit, Object listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            // A reference removes the listener from every query at its path, a query from its own.
            if (r.listener == listener && java.util.Arrays.equals(r.path, path)
                    && (limit == 0 || r.limit == limit)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private static boolean related(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (!a[i].equals(b[i])) return false;
        }
        return true;
    }

    static String lastKey(String[] path) {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** What a registration sees: the node at its path, cut to the last limit children. */
    private static Object view(Object root, Registration r) {
        Object node = Values.nodeAt(root, r.path, 0);
        if (r.limit > 0 && node instanceof TreeMap && ((TreeMap<?, ?>) node).size() > r.limit) {
            @SuppressWarnings("unchecked")
            TreeMap<String, Object> map = (TreeMap<String, Object>) node;
            TreeMap<String, Object> last = new TreeMap<String, Object>(Values.KEY_ORDER);
            for (String key : map.descendingKeySet()) {
                if (last.size() == r.limit) break;
                last.put(key, map.get(key));
            }
            return last;
        }
        return node;
    }

    private void queueChanges(Registration r, Object before, Object after) {
        if (r.listener instanceof ValueEventListener) {
            if (!Objects.equals(before, after)) queueValue(r, after);
            return;
        }
        final ChildEventListener listener = (ChildEventListener) r.listener;
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new TreeMap<String, Object>();
        Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : new TreeMap<String, Object>();
        for (Map.Entry<?, ?> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                final DataSnapshot s = new DataSnapshot((String) e.getKey(), e.getValue());
                queue(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(s);
                    }
                });
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> e : now.entrySet()) {
            final DataSnapshot s = new DataSnapshot((String) e.getKey(), e.getValue());
            final String previousKey = previous;
            if (!old.containsKey(e.getKey())) {
                queue(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(s, previousKey);
                    }
                });
            } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                queue(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(s, previousKey);
                    }
                });
            }
            previous = (String) e.getKey();
        }
    }

    private void queueValue(final Registration r, Object node) {
        final DataSnapshot s = new DataSnapshot(lastKey(r.path), node);
        queue(r, new Runnable() {
            @Override
            public void run() {
                ((ValueEventListener) r.listener).onDataChange(s);
            }
        });
    }

    /** Runs the event on the main looper, unless the listener has been removed by then. */
    private void queue(final Registration r, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.active) return;
                if (r.once) {
                    synchronized (FirebaseDatabase.this) {
                        r.active = false;
                        registrations.remove(r);
                    }
                }
                event.run();
            }
        });
    }

    private void queueComplete(final Transaction.Handler handler, final DatabaseError error,
                               final boolean committed, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(error, committed, snapshot);
            }
        });
    }
}
