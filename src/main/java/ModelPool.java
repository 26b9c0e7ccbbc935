/**
 * A fixed pool of six models for each of kinds 19, 20 and 21, indexed by kind minus 19. acquire
 * hands out the first free slot, records it in lastIndex, and returns null when all six are taken.
 */
public final class ModelPool {
   public static ModelNode[][] pool = new ModelNode[3][6];
   public static boolean[][] available = new boolean[][]{{true, true, true, true, true, true}, {true, true, true, true, true, true}, {true, true, true, true, true, true}};
   public static int lastIndex;

   public static SceneNode acquire(int kind) {
      for(int i = 0; i < available[kind - 19].length; ++i) {
         if (available[kind - 19][i]) {
            available[kind - 19][i] = false;
            lastIndex = i;
            return pool[kind - 19][i];
         }
      }

      return null;
   }
}
