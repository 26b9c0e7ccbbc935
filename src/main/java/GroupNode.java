/*
 * An inner scene-graph node that holds an ordered list of children alongside a count. Rendering
 * combines the parent matrix with this node's own transform and passes the result to each child in
 * order. Id lookup searches depth-first, checking this node before its children.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Vector;

public class GroupNode extends SceneNode {
   public Vector children = new Vector();
   public int childCount = 0;
   public float[] worldMatrix = new float[16];

   public final void addChild(SceneNode child) {
      this.children.addElement(child);
      child.parent = this;
      ++this.childCount;
   }

   public final SceneNode getChild(int index) {
      return (SceneNode)this.children.elementAt(index);
   }

   public final void removeChild(SceneNode child) {
      // Removing a node that is not a child changes nothing, so childCount stays equal to the
      // vector's size.
      if (this.childCount > 0 && this.children.removeElement(child)) {
         child.parent = null;
         --this.childCount;
      }

   }

   public final Renderable findById(int id) {
      if (this.id == id) {
         return this;
      } else {
         for(int i = 0; i < this.childCount; ++i) {
            Renderable found;
            if ((found = this.getChild(i).findById(id)) != null) {
               return found;
            }
         }

         return null;
      }
   }

   public final void render(float[] parentMatrix, Graphics3D g3d) {
      this.getCombined(this.worldMatrix);
      multiply(parentMatrix, this.worldMatrix);
      System.arraycopy(result, 0, this.worldMatrix, 0, 16);

      for(int i = 0; i < this.childCount; ++i) {
         this.getChild(i).render(this.worldMatrix, g3d);
      }

   }
}
