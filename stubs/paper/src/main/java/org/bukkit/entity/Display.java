// Stand-in for the Paper API interface org.bukkit.entity.Display.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    /**
     * Bukkit adds VERTICAL, HORIZONTAL, CENTER billboards.
     */
    enum Billboard { FIXED }

    Transformation getTransformation();
    void setTransformation(Transformation t);
    void setBillboard(Billboard b);
    void setDisplayWidth(float w);
    void setDisplayHeight(float h);
}
