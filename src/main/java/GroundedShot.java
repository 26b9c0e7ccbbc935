/**
 * A projectile that can home on a target kart, turning its heading and node a little on each
 * update. update reads the node's position into the shared currentPos and recomputes speed. While
 * homing is on, it turns toward the target. It then builds the shared velocity from the heading,
 * converts it to a step vector and walks the steps looking for a hit. Once the target falls behind
 * the heading, skipAlign is set and never cleared, so the shot flies straight from then on.
 */
public final class GroundedShot extends MovingObject {
   public Kart target;
   private float[] axis = new float[3];
   public float[] axisAngle;
   public Transform3D rotation;
   private boolean skipAlign = false;

   public GroundedShot(float[] direction, float[] origin, boolean fromPlayer, int type, int teamId, Kart target) {
      super(direction, origin, fromPlayer, type, teamId);
      this.target = target;
      this.axisAngle = new float[4];
      this.rotation = new Transform3D();
   }

   public final boolean update() {
      readPosition(this.node, MovingObject.currentPos);
      this.speed = GameState.speedScale * this.baseSpeed;
      if (this.target != null && !this.skipAlign) {
         this.alignToTarget();
      }

      velocity[0] = this.heading[0] * this.speed;
      velocity[1] = this.heading[1] * this.speed;
      velocity[2] = this.heading[2] * this.speed;
      applyVelocity();
      return this.moveSteps();
   }

   // turns the heading towards the target; stops homing once the target is behind
   private void alignToTarget() {
      // The direction is taken from the shot's current position to the target's contact point 5.
      VecMath.subtract(this.target.contactPoints[5], MovingObject.currentPos);
      System.arraycopy(VecMath.result, 0, this.axis, 0, 3);
      float cosine;
      if ((cosine = VecMath.cosAngle(this.axis, this.heading)) < 0.0F) {
         this.skipAlign = true;
      } else {
         float angle = cosine > 0.99999F ? 0.0F : 90.0F - GameState.cosToDegrees(cosine);
         if (angle != 0.0F) {
            // The rotation axis is heading × direction to the target. Both the node and the
            // heading then turn by the same angle about it, so they stay in step.
            VecMath.cross(this.heading, this.axis);
            System.arraycopy(VecMath.result, 0, this.axis, 0, 3);
            this.node.rotateLocal(angle, this.axis[0], this.axis[1], this.axis[2]);
            this.rotation.reset();
            this.rotation.rotate(angle, this.axis[0], this.axis[1], this.axis[2]);
            System.arraycopy(this.heading, 0, this.axisAngle, 0, 3);
            this.axisAngle[3] = 1.0F;
            this.rotation.transformVector(this.axisAngle);
            System.arraycopy(this.axisAngle, 0, this.heading, 0, 3);
         }

      }
   }
}
