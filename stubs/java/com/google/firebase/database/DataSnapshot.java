// Stand-in for the Firebase Realtime Database DataSnapshot: the value at one path, read by
// DatabaseReference from the stub server's JSON tree. A missing node holds null.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The children in Firebase key order: integer keys first, by number, then the rest by name. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            TreeMap<String, Object> sorted = new TreeMap<>((a, b) -> {
                Long x = intKey(a), y = intKey(b);
                if (x != null && y != null) return x.compareTo(y);
                if (x != null || y != null) return x != null ? -1 : 1;
                return a.compareTo(b);
            });
            sorted.putAll((Map<String, Object>) value);
            for (Map.Entry<String, Object> child : sorted.entrySet()) {
                children.add(new DataSnapshot(child.getKey(), child.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    children.add(new DataSnapshot(Integer.toString(i), list.get(i)));
                }
            }
        }
        return children;
    }

    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) value;
    }

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }
}
