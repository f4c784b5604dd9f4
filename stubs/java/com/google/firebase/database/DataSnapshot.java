// Stand-in for the Firebase Realtime Database client: the value of one path of the in-process tree
// at the time of an event.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** A String, Long, Double, Boolean, a Map of children, or null when there is nothing. */
    public Object getValue() {
        return Values.toPlain(node);
    }

    /**
     * The value as valueType; an object is filled by its public fields from the children of the
     * same names. Throws DatabaseException when the stored value does not convert.
     */
    public <T> T getValue(Class<T> valueType) {
        return Values.convert(node, valueType);
    }

    /** path may hold several parts separated by '/'. */
    public DataSnapshot child(String path) {
        String[] parts = Values.split(path);
        return new DataSnapshot(parts.length == 0 ? key : parts[parts.length - 1],
                Values.nodeAt(node, parts, 0));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
