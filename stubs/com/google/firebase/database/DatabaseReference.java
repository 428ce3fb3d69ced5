/*
 * Stand-in for the realtime database's reference (com.google.firebase.database): reads and
 * writes one node of the in-process tree that FirebaseDatabase keeps. Values are stored as the
 * real database gives them back: maps of children, strings, booleans, whole numbers as Long,
 * other numbers as Double, and other objects as maps of their properties.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> keys = new ArrayList<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
    }

    public DatabaseReference child(String path) {
        // Path segments are not checked here; the real database throws on an invalid path, such as
        // one containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(database, String.join("/", keys) + "/" + path);
    }

    /**
     * Returns nothing here, while the real call returns a Task that completes once the write is
     * committed.
     */
    public void setValue(Object value) {
        synchronized (database) {
            write(keys, normalize(value));
        }
    }

    /** Merges the given children into this node; other children stay. */
    public void updateChildren(Map<String, Object> children) {
        synchronized (database) {
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                List<String> path = new ArrayList<>(keys);
                for (String key : entry.getKey().split("/")) {
                    if (!key.isEmpty()) {
                        path.add(key);
                    }
                }
                write(path, normalize(entry.getValue()));
            }
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value;
        synchronized (database) {
            value = copy(read());
        }
        // The listener runs at once on the calling thread, while the real database calls it later
        // on the main thread.
        listener.onDataChange(new DataSnapshot(value));
    }

    private Object read() {
        Object node = database.root;
        for (String key : keys) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private void write(List<String> path, Object value) {
        Map<String, Object> node = database.root;
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        if (path.isEmpty()) {
            database.root.clear();
            if (value instanceof Map) {
                database.root.putAll((Map<String, Object>) value);
            }
        } else if (value == null) {
            node.remove(path.get(path.size() - 1));
        } else {
            node.put(path.get(path.size() - 1), value);
        }
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return copy;
        }
        return value;
    }

    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.2e18) {
                return ((Number) value).longValue();
            }
            return d;
        }
        // Lists and arrays get no special case here, while the real database stores them as
        // children keyed by index.
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putIfPresent(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            // Annotations such as @Exclude and @PropertyName are ignored here, unlike the real
            // database's object mapping.
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                        try {
                            putIfPresent(map, field.getName(), field.get(value));
                        } catch (IllegalAccessException ignored) {
                        }
                    }
                }
            }
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                        || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String property = name.startsWith("get") ? name.substring(3)
                        : name.startsWith("is") ? name.substring(2) : "";
                if (!property.isEmpty() && !map.containsKey(decapitalize(property))) {
                    try {
                        putIfPresent(map, decapitalize(property), method.invoke(value));
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        Object normalized = normalize(value);
        if (normalized != null) {
            map.put(key, normalized);
        }
    }

    private static String decapitalize(String property) {
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }
}
