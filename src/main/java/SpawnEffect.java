public final class SpawnEffect extends TimedEvent {

  public float[] position = new float[3];
  private float baseZ, baseX;
  public static float[] gravity = {0f, -.001f, 0f};
  private int debrisCount = 0;
  /**
   * Field initializers run after the TimedEvent constructor, so startTime is already set here.
   */
  private long spawnTimer = startTime + 5000L;  // start effect after five second lag
    
  public SpawnEffect(int row, int col) {
    super(null, 10000L, 0x20);  // timed event with time to live in milliseconds
    baseZ = VecMath.cellCenter(row);
    baseX = VecMath.cellCenter(col);
    position[1] = GameState.cellHeight(row, col) * .02539856f + .5f;
  }
  
  public final boolean isExpired(long now) {  // spawn debris within lifetime
    if (now > deadline) {
      stage.removeChild(node);
      return true;
    }
    // Spawns at most three objects, one per 500 ms after the lag.
    if ((debrisCount < 3) && (now > spawnTimer)) {
      position[0] = baseX + (VecMath.nextRandom(25) / 100f);  // initial x position
      position[2] = baseZ + (VecMath.nextRandom(25) / 100f);  // initial z position
      new MovingObject(gravity, position, false, 0x20, -1);
      spawnTimer = spawnTimer + 500L;
      ++debrisCount;
    }
    return false;
  }
}
