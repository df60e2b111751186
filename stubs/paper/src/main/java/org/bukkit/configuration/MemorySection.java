// Stand-in for the Paper API class org.bukkit.configuration.MemorySection: a section backed by nested maps.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected Map<String, Object> map;
    protected MemorySection defaults;

    public MemorySection(Map<String, Object> map, MemorySection defaults) { this.map = map; this.defaults = defaults; }

    /** The value at the path, else the defaults' value. */
    @Override public Object get(String path) {
        Object o = get(path, null);
        return o == null && defaults != null ? defaults.get(path) : o;
    }

    /** The value at the path, else def (defaults are not consulted). */
    @Override public Object get(String path, Object def) {
        Object o = map;
        for (String k : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(k) : null;
        return o != null ? o : def;
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && getConfigurationSection(e.getKey()) instanceof MemorySection s)
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
        }
        return keys;
    }

    @Override public String getString(String path, String def) { Object o = get(path, def); return o != null ? o.toString() : def; }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Bukkit keeps only strings and primitive wrappers; here any non-null item that is not a
        // map, nested lists included, is added by toString.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) out.add(o.toString());
        return out;
    }

    @SuppressWarnings("unchecked")
    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m
            ? new MemorySection((Map<String, Object>) m, defaults == null ? null : (MemorySection) defaults.getConfigurationSection(path))
            : null;
    }
}
