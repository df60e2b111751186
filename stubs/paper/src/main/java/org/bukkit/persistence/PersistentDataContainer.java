// Stand-in for the Paper API interface org.bukkit.persistence.PersistentDataContainer: only what SteadfastVillagers calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key, PersistentDataType<?, ?> type);
}
