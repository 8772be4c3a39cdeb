// Stand-in for the host game's Kahlua table: not the game's code, only what the agents reach.
package se.krka.kahlua.vm;

import java.util.Comparator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class KahluaTable {
    /** Numbers first, in numeric order, then every other key by its text. */
    private static final Comparator<Object> KEY_ORDER = (a, b) -> {
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Number || b instanceof Number) {
            return a instanceof Number ? -1 : 1;
        }
        return a.toString().compareTo(b.toString());
    };

    private final Map<Object, Object> entries = new TreeMap<>(KEY_ORDER);

    public synchronized void rawset(Object key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public synchronized Object rawget(Object key) {
        return entries.get(key);
    }

    /** The values in key order, as {@code {nes, gb}}. */
    @Override
    public synchronized String toString() {
        StringJoiner out = new StringJoiner(", ", "{", "}");
        for (Object value : entries.values()) {
            out.add(String.valueOf(value));
        }
        return out.toString();
    }
}
