// Stand-in for the Paper API class org.bukkit.NamespacedKey: only what SteadfastVillagers calls.
package org.bukkit;

import java.io.Serializable;

public final class NamespacedKey implements Serializable {
    private final String namespace, key;

    /**
     * No checks; Bukkit's constructor rejects invalid namespace or key text.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
