/**
 * currentPos, probe, velocity and stepVector are static and shared, so objects must be updated one
 * at a time.
 */
public class MovingObject {
   /**
    * Every moving object's node is added to and removed from this shared scene, so it must be set
    * before the first constructor call.
    */
   public static Scene stage;
   public SceneNode node;
   public float speed;
   public float baseSpeed;
   public static float[] currentPos = new float[3];
   public static float[] probe = new float[3];
   public static float[] velocity = new float[3];
   public static float[] stepVector = new float[3];
   /**
    * Unit direction of travel; the constructor normalizes it.
    */
   public float[] heading = new float[3];
   private static float[] tmpMatrix = new float[16];
   public float verticalOffset = 0.0F;
   private int teamId;
   public boolean fromPlayer;
   private int type;

   public MovingObject() {
   }

   public MovingObject(float[] direction, float[] origin, boolean fromPlayer, int type, int teamId) {
      // Normalizing the heading means speed alone sets the distance per update. The object is then
      // registered in GameState.movingObjects for per-frame updates.
      System.arraycopy(direction, 0, this.heading, 0, 3);
      VecMath.normalize(this.heading);
      System.arraycopy(VecMath.result, 0, this.heading, 0, 3);
      this.baseSpeed = GameState.speedForType(type);
      this.teamId = teamId;
      this.node = GameResources.takeObject(type);
      stage.addChild(this.node);
      // Positions are scaled by GameState.SCALE into scene units; readPosition divides by it.
      this.node.setTranslation(origin[0] * GameState.SCALE, origin[1] * GameState.SCALE, origin[2] * GameState.SCALE);
      this.fromPlayer = fromPlayer;
      this.type = type;
      GameState.movingObjects.addElement(this);
      // stepVector is the unit heading times stepLength. It is static and shared, so update sets it
      // again for each object.
      VecMath.scale(GameState.stepLength, this.heading);
      System.arraycopy(VecMath.result, 0, stepVector, 0, 3);
   }

   public boolean update() {
      readPosition(this.node, currentPos);
      this.speed = GameState.speedScale * this.baseSpeed;
      // Only types 38 and 32 fall. verticalOffset grows by gravityStep on every update and is
      // added to the vertical velocity. The others step along their own heading.
      if (this.type == 38 || this.type == 32) {
         this.verticalOffset += GameState.gravityStep;
         velocity[0] = this.heading[0] * this.speed;
         velocity[1] = this.heading[1] * this.speed + this.verticalOffset;
         velocity[2] = this.heading[2] * this.speed;
         applyVelocity();
      } else {
         // For these types, velocity is not written here, and their step count comes from speed.
         VecMath.scale(GameState.stepLength, this.heading);
         System.arraycopy(VecMath.result, 0, stepVector, 0, 3);
      }

      return this.moveSteps();
   }

   /**
    * Makes stepVector the unit velocity times stepLength. Velocity (3, 4, 0) with stepLength 2
    * gives (1.2, 1.6, 0).
    */
   public static void applyVelocity() {
      VecMath.normalize(velocity);
      System.arraycopy(VecMath.result, 0, stepVector, 0, 3);
      VecMath.scale(GameState.stepLength, stepVector);
      System.arraycopy(VecMath.result, 0, stepVector, 0, 3);
   }

   public final boolean moveSteps() {
      if (this.type == 38 || this.type == 32) {
         // Falling types take speed from the velocity length, which includes the accumulated
         // vertical offset.
         this.speed = VecMath.length(velocity);
      }

      // The step count is truncated: speed 5 with stepLength 2 gives 2 steps of length 2. A speed
      // below stepLength gives zero steps and no collision check at all.
      int steps = (int)(this.speed / GameState.stepLength);
      // The probe starts at currentPos and moves by stepVector on each step.
      System.arraycopy(currentPos, 0, probe, 0, 3);

      for(int i = 1; i <= steps; ++i) {
         // Stops at the first step that hits, leaving probe at the hit point.
         if (this.checkHit()) {
            return true;
         }
      }

      return false;
   }

   public final boolean checkHit() {
      boolean hitUnit = false;
      VecMath.add(probe, stepVector);
      System.arraycopy(VecMath.result, 0, probe, 0, 3);
      // Ground is checked first; units are tested only when the ground test fails.
      boolean hitGround = isAboveSurface();
      if (!hitGround) {
         hitUnit = this.collidesWithUnit();
      }

      boolean hit = hitGround || hitUnit;
      if (hit) {
         // Track 3 is played at the probe's cell for every hit, with the row taken from z and the
         // column from x.
         MusicPlayer.playTrackAt(3, VecMath.toCell(probe[2]), VecMath.toCell(probe[0]));
         switch(this.type) {
         case 32:
            GameState.spawnEffect(probe, 44);
            this.hitUnits(GameState.unitDamage);
            break;
         case 33:
            GameState.spawnEffect(probe, 22);
            this.hitUnits(GameState.bounceDamage);
            break;
         case 35:
            GameState.spawnEffect(probe, 26);
            this.hitUnits(GameState.mineDamage);
            break;
         case 36:
            GameState.spawnEffect(probe, 22);
            break;
         case 37:
            GameState.spawnEffect(probe, 26);
            this.hitUnits(GameState.bombDamage);
            break;
         case 38:
            GameState.spawnEffect(probe, 44);
            this.hitUnits(GameState.jumpDamage);
            break;
         // Other types report the hit without spawning an effect, damaging karts or removing their
         // node.
         default:
            return hit;
         }

         stage.removeChild(this.node);
      }

      return hit;
   }

   private static boolean isAboveSurface() {
      int row = VecMath.toCell(probe[2]);
      int column = VecMath.toCell(probe[0]);
      // Compares the probe's height with the value hitDistance gives for its cell. Equality counts
      // as reaching the ground.
      if (VecMath.hitDistance(probe, row, column) >= probe[1]) {
         return true;
      } else {
         return false;
      }
   }

   private boolean collidesWithUnit() {
      boolean collided = false;

      for(int i = 0; i < GameView.kartCount; ++i) {
         Kart kart = (Kart)GameState.karts.elementAt(i);
         // Karts whose racerIndex equals this object's teamId are never counted here.
         if (kart.racerIndex != this.teamId && VecMath.withinRadius(kart.frontEdge, probe, kart.contactPoints[5])) {
            // Type 36 applies its hit to the first matching kart at once and stops. Other types
            // only report contact and leave the damage to hitUnits.
            if (this.type == 36) {
               kart.applyHit(this.type, this.fromPlayer);
               return true;
            }

            collided = true;
         }
      }

      return collided;
   }

   private void hitUnits(float radius) {
      for(int i = 0; i < GameView.kartCount; ++i) {
         Kart kart = (Kart)GameState.karts.elementAt(i);
         // Every kart in range of the probe is hit, with no team check, so the object's own team
         // is included.
         if (VecMath.withinRange(kart.frontEdge, radius, probe, kart.contactPoints[5])) {
            kart.applyHit(this.type, this.fromPlayer);
         }
      }

   }

   public final void syncNode() {
      float dx;
      float dy;
      float dz;
      // Types 38, 32 and 35 move by the shared velocity; the rest move by speed along their
      // heading. All three offsets end up scaled by SCALE.
      if (this.type != 38 && this.type != 32 && this.type != 35) {
         dx = this.heading[0] * this.speed * GameState.SCALE;
         dy = this.heading[1] * this.speed * GameState.SCALE;
         dz = this.heading[2] * this.speed;
      } else {
         dx = velocity[0] * GameState.SCALE;
         dy = velocity[1] * GameState.SCALE;
         dz = velocity[2];
      }

      this.node.translateBy(dx, dy, dz * GameState.SCALE);
   }

   // reads the node's world position, converted back from scene units
   public static void readPosition(SceneNode node, float[] out) {
      node.getTransformTo(stage, tmpMatrix);
      // The matrix is row-major, so the translation sits at indices 3, 7 and 11.
      out[0] = tmpMatrix[3] / GameState.SCALE;
      out[1] = tmpMatrix[7] / GameState.SCALE;
      out[2] = tmpMatrix[11] / GameState.SCALE;
   }
}
