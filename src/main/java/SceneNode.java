/**
 * The base scene-graph node: a parent link, a visibility flag and a transform to any ancestor.
 * getTransformTo walks up the parent chain recursively, combining the ancestor-relative matrix
 * with the local one at each level.
 */
public abstract class SceneNode extends MatrixTransform {
   public float[] relativeMatrix = new float[16];
   private float[] tmpMatrix = new float[16];
   public SceneNode parent;
   public boolean visible = true;

   public Renderable findById(int id) {
      return this.id == id ? this : null;
   }

   // computes this node's transform relative to the given ancestor
   public final boolean getTransformTo(SceneNode ancestor, float[] out) {
      if (ancestor.equals(this)) {
         VecMath.getIdentity(out);
         return true;
      } else if (this.parent.equals(ancestor)) {
         this.getCombined(out);
         return true;
      } else {
         // relativeMatrix receives the parent's transform to the ancestor, which is then
         // multiplied by this node's local matrix.
         if (!this.parent.getTransformTo(ancestor, this.relativeMatrix)) {
            return false;
         } else {
            this.getCombined(this.tmpMatrix);
            multiply(this.relativeMatrix, this.tmpMatrix);
            System.arraycopy(result, 0, out, 0, 16);
            return true;
         }
      }
   }
}
