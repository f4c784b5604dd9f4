// Stand-in for the Firebase Realtime Database client: the value a transaction reads and changes.
package com.google.firebase.database;

public class MutableData {

    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    /** A String, Long, Double, Boolean, a Map of children, or null when there is nothing. */
    public Object getValue() {
        return Values.toPlain(node);
    }

    /** Same values as DatabaseReference.setValue. */
    public void setValue(Object value) {
        node = Values.toNode(value);
    }
}
