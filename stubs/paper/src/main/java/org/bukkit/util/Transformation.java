// Stand-in for the Paper API class org.bukkit.util.Transformation: a display entity's transform.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {
    private final AxisAngle4f leftRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.leftRotation = leftRotation;
    }

    public AxisAngle4f getLeftRotation() { return leftRotation; }
}
