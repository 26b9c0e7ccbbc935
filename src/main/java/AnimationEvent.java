/*
 * Runs a timed effect attached to a kart's car node and, for kinds 28 and 40, steps a figure
 * animation through an action table. The constructor picks the model, frame count, action table
 * and total length by kind, then derives a per-frame interval. isExpired is then polled with the
 * current time. Once the deadline passes, it detaches the node from the kart and resets kart flags
 * by kind before reporting expiry.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;

public final class AnimationEvent extends TimedEvent {
   private int frameCount;
   private long frameInterval;
   private long nextFrameTime;
   private int frameIndex = 0;
   private Kart unit;
   private ModelNode model;
   private ActionTable actionTable;

   /**
    * Other kinds return early. Their model, action table and timing fields stay unset, and only
    * their cleanup in isExpired applies.
    */
   public AnimationEvent(Kart unit, SceneNode node, long lifetime, int kind) {
      super(node, lifetime, kind);
      this.unit = unit;
      int animLength;
      switch(kind) {
      case 28:
         this.model = (ModelNode)node;
         this.frameCount = GameResources.iceFrames;
         this.actionTable = GameResources.iceActions;
         animLength = 800;
         break;
      case 40:
         this.model = (ModelNode)node;
         this.frameCount = GameResources.wallBreakFrames;
         this.actionTable = GameResources.wallBreakActions;
         animLength = 1000;
         break;
      default:
         return;
      }

      // Integer arithmetic: an 800 ms animation with 10 frames gives 800 / 10 + 10 = 90 ms per
      // frame.
      this.frameInterval = animLength / this.frameCount + this.frameCount;
      this.nextFrameTime = this.startTime + this.frameInterval;
   }

   public final boolean isExpired(long now) {
      if (now > this.deadline) {
         this.unit.carNode.removeChild(this.node);
         switch(this.kind) {
         case 28:
            this.unit.exploded = false;
            this.unit.boosted = false;
            this.unit.boostFactor = 0.0F;
            if (this.unit.speed > 0.0F) {
               this.unit.accelerating = true;
               this.unit.braking = false;
            }

            if (this.unit.speed < 0.0F) {
               this.unit.accelerating = false;
               this.unit.braking = true;
            }
            break;
         case 29:
            this.unit.hasShield = false;
            break;
         case 30:
            this.unit.hasMissile = false;
            break;
         case 31:
            if (!this.unit.exploded) {
               this.unit.boosted = false;
               this.unit.boostFactor = 0.0F;
            }
            break;
         case 40:
            this.unit.active = true;
         }

         return true;
      } else {
         switch(this.kind) {
         case 28:
            // Kind 28 only advances during the first 800 ms and never wraps frameIndex. At most
            // one frame is added per call, even if several intervals have passed.
            if (now < this.startTime + 800L && now > this.nextFrameTime) {
               ++this.frameIndex;
               this.nextFrameTime += this.frameInterval;
               // The frame index is scaled by 65536, so frame 3 is passed as 196608.
               this.model.figure.setPosture(this.actionTable, 0, this.frameIndex * 65536);
            }
            break;
         case 40:
            if (now > this.nextFrameTime) {
               ++this.frameIndex;
               this.nextFrameTime += this.frameInterval;
               this.model.figure.setPosture(this.actionTable, 0, this.frameIndex * 65536);
               // Wrapping after setPosture makes kind 40 loop: with 4 frames the posture index
               // runs 1, 2, 3, 4 and then starts again from 1.
               this.frameIndex %= this.frameCount;
            }
         }

         return false;
      }
   }
}
