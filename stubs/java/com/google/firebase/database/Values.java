// Part of the stand-in for the Firebase Realtime Database client: how Java values become tree
// nodes and back (POJOs by their public fields), and the tree's key order.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the tree is null (nothing), a String, Long, Double or Boolean leaf, or a TreeMap of
 * child key to node that is never empty. Nodes are never changed once built: a write copies the
 * maps along its path, so a snapshot can keep the node it was given.
 */
final class Values {

    private Values() {
    }

    /** Keys that are 32-bit integers come first, by value; the others follow as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Integer intKey(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String[] split(String path) {
        java.util.ArrayList<String> segments = new java.util.ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments.toArray(new String[0]);
    }

    static String[] append(String[] path, String relative) {
        String[] more = split(relative);
        String[] result = new String[path.length + more.length];
        System.arraycopy(path, 0, result, 0, path.length);
        System.arraycopy(more, 0, result, path.length, more.length);
        return result;
    }

    static Object nodeAt(Object node, String[] path, int from) {
        for (int i = from; i < path.length && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path[i]) : null;
        }
        return node;
    }

    /** The node with value written at path, built from node without changing it. */
    static Object setAt(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> map = new TreeMap<String, Object>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                map.put((String) e.getKey(), e.getValue());
            }
        }
        Object child = setAt(map.get(path[i]), path, i + 1, value);
        if (child == null) {
            map.remove(path[i]);
        } else {
            map.put(path[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A Java value as a node: maps by entry, other objects by their public fields. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        TreeMap<String, Object> map = new TreeMap<String, Object>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toNode(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
        } else {
            try {
                for (Field f : value.getClass().getFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
                    f.setAccessible(true);
                    Object child = toNode(f.get(value));
                    if (child != null) map.put(f.getName(), child);
                }
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not serialize object of type "
                        + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** A node as plain Java: maps become LinkedHashMaps in key order, leaves stay. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), toPlain(e.getValue()));
        }
        return map;
    }

    /** A node as an instance of cls; throws DatabaseException when it does not convert. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> cls) {
        if (node == null) return null;
        if (cls == Object.class) return (T) toPlain(node);
        if (cls == String.class) {
            if (node instanceof String) return (T) node;
            throw failed(node, "String");
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (node instanceof Boolean) return (T) node;
            throw failed(node, "boolean");
        }
        if (cls == Integer.class || cls == int.class) {
            if (!(node instanceof Number)) throw failed(node, "int");
            double d = ((Number) node).doubleValue();
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + node);
            }
            return (T) Integer.valueOf(((Number) node).intValue());
        }
        if (cls == Long.class || cls == long.class) {
            if (!(node instanceof Number)) throw failed(node, "long");
            return (T) Long.valueOf(((Number) node).longValue());
        }
        if (cls == Double.class || cls == double.class) {
            if (!(node instanceof Number)) throw failed(node, "double");
            return (T) Double.valueOf(((Number) node).doubleValue());
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (node instanceof Map) return (T) toPlain(node);
            throw failed(node, cls.getName());
        }
        if (!(node instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + node.getClass().getName()
                    + " to type " + cls.getName());
        }
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                Field f;
                try {
                    f = cls.getField((String) e.getKey());
                } catch (NoSuchFieldException ex) {
                    continue;
                }
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                f.set(object, convert(e.getValue(), f.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of type " + cls.getName(), e);
        }
    }

    private static DatabaseException failed(Object node, String type) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + type);
    }
}
