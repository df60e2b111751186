// Stand-in for the Paper API class org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() { super(new LinkedHashMap<>(), null); }

    /**
     * Accepts null here, where Bukkit's setDefaults throws.
     */
    public void setDefaults(MemorySection defaults) { this.defaults = defaults; }
}
