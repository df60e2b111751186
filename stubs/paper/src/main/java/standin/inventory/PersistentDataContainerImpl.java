// Stand-in server: a persistent data container, a map from keys to primitive values.
package standin.inventory;

import java.io.Serializable;
import java.util.HashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PersistentDataContainerImpl implements PersistentDataContainer, Serializable {
    private final HashMap<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is kept as if absent here; Paper rejects it with IllegalArgumentException.
        values.put(key, type.toPrimitive(value));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) throw new IllegalArgumentException("Wrong data type for " + key);
        return type.fromPrimitive(type.getPrimitiveType().cast(v));
    }

    public boolean has(NamespacedKey key, PersistentDataType<?, ?> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    PersistentDataContainerImpl copy() {
        PersistentDataContainerImpl c = new PersistentDataContainerImpl();
        c.values.putAll(values);
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainerImpl p && p.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
