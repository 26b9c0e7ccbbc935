/*
 * Renders a scene tree by giving each top-level child, in order, an identity root matrix and the
 * shared Graphics3D.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The root of the 3D scene.
 */
public final class Scene extends GroupNode {
  public float[] rootMatrix = new float[16];
  
  public final void render(Graphics3D g3d) {
    // Reset on each call, so every render starts from an identity matrix.
    VecMath.getIdentity(rootMatrix);
    for (int i = 0; i < childCount; i++) {
      SceneNode child = getChild(i);
      child.render(rootMatrix, g3d);
    }
  }
}
