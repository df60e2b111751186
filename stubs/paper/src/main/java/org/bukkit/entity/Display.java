// Stand-in for the Paper API interface org.bukkit.entity.Display.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    Transformation getTransformation();
    void setTransformation(Transformation t);
    Billboard getBillboard();
    void setBillboard(Billboard b);
    float getDisplayWidth();
    void setDisplayWidth(float w);
    float getDisplayHeight();
    void setDisplayHeight(float h);
}
