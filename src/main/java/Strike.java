/**
 * A pooled, placed object that waits 700 ms and then goes off when a kart comes within power of
 * its position, or when its lifetime ends. Going off spawns an effect chosen by kind; kind 19 also
 * hits every kart within tripled range. It then frees ModelPool slot slotData[0] and removes its
 * node from the stage.
 */
public final class Strike extends TimedEvent {
   private float power;
   private int slot;
   private long activeFrom;
   private float[] position;

   public Strike(SceneNode node, long lifetime, float[] position, float[] slotData, float power, int kind) {
      super(node, lifetime, kind);
      this.position = new float[3];
      System.arraycopy(position, 0, this.position, 0, 3);
      this.activeFrom = this.startTime + 700L;
      this.slot = (int)slotData[0];
      this.power = power;
   }

   public final boolean isExpired(long now) {
      if (now > this.deadline) {
         this.release();
         return true;
      } else if (now < this.activeFrom) {
         return false;
      } else if (!this.hitTarget(true)) {
         this.release();
         return true;
      } else {
         return false;
      }
   }

   // returns true when no kart is in range
   private boolean hitTarget(boolean dryRun) {
      boolean noneHit = true;

      for(int i = 0; i < GameView.kartCount; ++i) {
         Kart kart = (Kart)GameState.karts.elementAt(i);
         if (VecMath.withinRange(this.power, kart.frontEdge, this.position, kart.contactPoints[5])) {
            switch(this.kind) {
            case 19:
               if (dryRun) {
                  return false;
               }

               kart.setItem(this.kind);
               break;
            case 20:
               kart.setItem(this.kind);
               return false;
            case 21:
               kart.setItem(this.kind);
               return false;
            default:
            }

            noneHit = false;
         }
      }

      return noneHit;
   }

   private void release() {
      switch(this.kind) {
      case 19:
         // Tripling the range before the real pass means power 2 reaches karts within 6, and each
         // of them gets setItem(19).
         this.power *= 3.0F;
         GameState.spawnEffect(this.position, 27);
         MusicPlayer.playTrackAt(3, VecMath.toCell(this.position[2]), VecMath.toCell(this.position[0]));
         this.hitTarget(false);
         break;
      case 20:
         GameState.spawnEffect(this.position, 4);
         break;
      case 21:
         GameState.spawnEffect(this.position, 4);
         MusicPlayer.playTrackAt(3, VecMath.toCell(this.position[2]), VecMath.toCell(this.position[0]));
      }

      ModelPool.available[this.kind - 19][this.slot] = true;
      TimedEvent.stage.removeChild(this.node);
   }
}
