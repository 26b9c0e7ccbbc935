/*
 * A scene-graph leaf that draws one Figure with the Mascot Capsule renderer. The constructors load
 * the figure from a resource path, attach one or several textures, and set up the affine
 * transform, layout and effect; only they mark the node ready. On render, the float world matrix
 * is built from the parent and local transforms and flipped. It is then stored, converted to fixed
 * point and loaded into the affine transform before the figure is drawn.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;

public final class ModelNode extends SceneNode {
   public float[] worldMatrix = new float[16];
   /**
    * Identity with the Y and Z rows negated. Left-multiplying by it negates the second and third
    * rows of the composed matrix.
    */
   private float[] axisFlip = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
   private float[] tempMatrix = new float[16];
   public Figure figure;
   public AffineTrans affineTrans;
   public FigureLayout layout;
   public Effect3D effect;
   public int[] fixedMatrix = new int[12];
   private boolean ready;
   private boolean isIce;

   public ModelNode() {
      // This node has no figure and stays not ready, so render draws nothing.
      this.ready = false;
   }

   public ModelNode(String path, Texture texture) {
      try {
         this.figure = new Figure(path);
         // The ice flag is set only for this exact resource path, and it makes render double the
         // diagonal scale.
         this.isIce = path.equals("/a_ice.mbac");
      } catch (IOException e) {
         e.printStackTrace();
      }

      if (texture != null) {
         this.figure.setTexture(texture);
      }

      this.ready = true;
      this.affineTrans = new AffineTrans();
      this.layout = new FigureLayout(this.affineTrans, 4096, 4096, 0, 0);
      this.layout.setPerspective(1, 20480, 682);
      this.effect = new Effect3D();
   }

   public ModelNode(String path, Texture[] textures) {
      try {
         this.figure = new Figure(path);
      } catch (IOException e) {
         e.printStackTrace();
      }

      if (textures != null) {
         this.figure.setTexture(textures);
      }

      this.ready = true;
      this.affineTrans = new AffineTrans();
      this.layout = new FigureLayout(this.affineTrans, 4096, 4096, 0, 0);
      this.layout.setPerspective(1, 20480, 682);
      this.effect = new Effect3D();
   }

   public final Renderable findById(int id) {
      // A model has no children, so only its own id can match.
      return this.id == id ? this : null;
   }

   public final void render(float[] parentMatrix, Graphics3D g3d) {
      if (this.visible && this.ready) {
         this.getCombined(this.tempMatrix);
         // A null parent matrix is allowed; the local transform is then used on its own.
         if (parentMatrix != null) {
            multiply(parentMatrix, this.tempMatrix);
            System.arraycopy(result, 0, this.tempMatrix, 0, 16);
         }

         multiply(this.axisFlip, this.tempMatrix);
         System.arraycopy(result, 0, this.tempMatrix, 0, 16);
         // worldMatrix keeps the flipped float result of the last render, while tempMatrix is
         // reused on the next one.
         System.arraycopy(this.tempMatrix, 0, this.worldMatrix, 0, 16);
         toFixedPoint(this.tempMatrix, this.fixedMatrix);
         this.affineTrans.set(this.fixedMatrix);
         if (this.isIce) {
            // the ice model is drawn at double scale
            AffineTrans trans = this.layout.getAffineTrans();
            trans.m00 *= 2;
            trans.m11 *= 2;
            trans.m22 *= 2;
            this.layout.setAffineTrans(trans);
         }

         g3d.renderFigure(this.figure, 64, 80, this.layout, this.effect);
      }
   }

   // converts the upper 3x4 part of the matrix to 4096-based fixed point
   private static void toFixedPoint(float[] src, int[] dst) {
      for(int i = 0; i < 12; ++i) {
         // The cast truncates: 0.5 becomes 2048 and -0.25 becomes -1024.
         dst[i] = (int)(src[i] * 4096.0F);
      }

   }
}
