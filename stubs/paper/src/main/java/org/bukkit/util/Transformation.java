// Stand-in for the Paper API class org.bukkit.util.Transformation: a display entity's transform.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation, scale;
    private final AxisAngle4f leftRotation, rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = translation; this.leftRotation = leftRotation; this.scale = scale; this.rightRotation = rightRotation;
    }

    public Vector3f getTranslation() { return translation; }
    public AxisAngle4f getLeftRotation() { return leftRotation; }
    public Vector3f getScale() { return scale; }
    public AxisAngle4f getRightRotation() { return rightRotation; }
}
