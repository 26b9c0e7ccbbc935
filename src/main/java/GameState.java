import java.util.Vector;

/**
 * The game's shared state: the race lists and flags, the physics values, the per-car and per-track
 * data, and the spawning of effects, pickups and mines. Positions are in track units; scene nodes
 * are placed in node units, which are track units times SCALE, the factor that Kart.captureNode
 * and MovingObject.readPosition divide by.
 */
public final class GameState {
	public static final float SCALE = 0.0961238f;

	public static Vector karts = new Vector();
	public static Vector timedEvents = new Vector();
	public static Vector movingObjects = new Vector();
	public static Scene scene;

	/**
	 * The sound choice of the title screen, toggled on the options screen; players are loaded only
	 * while it is set. pauseApp and hideNotify clear it and showNotify restores it.
	 */
	public static boolean musicEnabled;
	/**
	 * Vibration, on until the options screen turns it off.
	 */
	public static boolean soundEnabled = true;
	public static boolean gameMusic;
	public static boolean menuMusic;
	public static boolean bonusRound;
	public static boolean raceWon;
	public static boolean countdownActive;
	public static long timerDeadline;
	public static int animCount;
	public static int score;
	public static int kills;
	public static int difficulty;
	public static boolean enabled;
	/**
	 * 3 until a difficulty is chosen, which makes the single-race menu offer only "new game" and
	 * "back".
	 */
	public static int singleSetting = 3;
	public static int championshipSetting = 3;

	public static float stepLength = 0.1f;
	/**
	 * The measured frame time over 80 ms, set by GameView every ten frames.
	 */
	public static float speedScale = 1.0f;
	public static float gravity = -0.01f;
	public static float gravityStep = -0.01f;
	public static float brakeScale = 5.0f;
	// fire delays in ms: the default gun, then the weapons of items 5 to 10
	public static long delayA = 300L;
	public static long delayB = 600L;
	public static long delayC = 100L;
	public static long delayD = 1000L;
	public static long delayE = 500L;
	public static long delayF = 700L;
	public static long delayG = 1000L;
	// blast radii of the projectile types 32, 33, 35, 37 and 38
	public static float unitDamage = 0.3f;
	public static float bounceDamage = 0.2f;
	public static float mineDamage = 0.3f;
	public static float bombDamage = 0.3f;
	public static float jumpDamage = 0.4f;

	// per car, 0 to 5
	private static final float[] baseSpeeds = { 0.3f, 0.35f, 0.4f, 0.35f, 0.3f, 0.4f };
	private static final int[] maxHitPoints = { 250, 350, 300, 300, 400, 200 };
	private static final int[] damageScales = { 4, 6, 5, 5, 7, 3 };
	private static final int[] maxSteers = { 26, 22, 28, 24, 20, 28 };
	// shots per pickup of the weapons of items 5 to 10
	private static final int[] itemCounts = { 10, 30, 5, 10, 8, 5 };
	// projectile speeds of types 32 to 38 per 80 ms frame; 34 is a hit on the spot
	private static final float[] typeSpeeds = { 1.0f, 2.0f, 0.0f, 1.5f, 2.0f, 1.5f, 1.0f };
	// wheel points 0 to 3 in track units: front left, rear left, rear right, front right
	private static final float[][] wheelPoints = { { 0.1f, 0.0f, -0.07f }, { -0.1f, 0.0f, -0.07f },
			{ -0.1f, 0.0f, 0.07f }, { 0.1f, 0.0f, 0.07f } };

	/**
	 * The four starts, x and z in whole track units, and their headings. Track t gives variant v
	 * start (t + v) % 4. A heading of a degrees faces (cos a, -sin a) in x and z.
	 */
	private static final int[][] starts = { { 0, 1 }, { 1, 0 }, { 0, 0 }, { 1, 1 } };
	private static final float[] startAngles = { 180.0f, 0.0f, 90.0f, 270.0f };

	/**
	 * Track data of the loaded track: normals holds four side normals per tile, cenPoints the
	 * height of each cell and tileData the tile of each cell, both row by row. Outside the 10x10
	 * cells VecMath.hitDistance reports a wall.
	 */
	public static float[] normals;
	public static float[] cenPoints = new float[100];
	public static byte[] tileData = new byte[100];
	private static float[] normal = new float[3];

	public static float speedForType(int type) {
		return typeSpeeds[type - 32];
	}

	/**
	 * The angle in whole even degrees whose tangent first exceeds slope; slopes under 0.01 give 0.
	 */
	public static float frictionFor(float slope) {
		return VecMath.indexFromAngle(slope);
	}

	/**
	 * The angle in degrees whose sine is c, so 90 minus it is the angle between two directions
	 * whose cosine is c.
	 */
	public static float cosToDegrees(float c) {
		return (float) Math.toDegrees(Math.asin(c));
	}

	public static float baseSpeedFor(int car) {
		return baseSpeeds[car];
	}

	public static String carPath(int car) {
		return "/car" + car + ".mbac";
	}

	public static float[] carOffset(int car) {
		return new float[] { 0.0f, 0.0f, 0.0f };
	}

	public static float[] offsetFor(int car, int wheel) {
		return new float[] { wheelPoints[wheel][0] * SCALE, wheelPoints[wheel][1] * SCALE, wheelPoints[wheel][2] * SCALE };
	}

	// the front and rear collision points, before GameResources scales them by 1.6
	public static float[] scaledOffset(int car) {
		return new float[] { 0.07f * SCALE, 0.0f, 0.0f };
	}

	public static float[] scaledTrackOffset(int car) {
		return new float[] { -0.07f * SCALE, 0.0f, 0.0f };
	}

	public static float getMaxSpeed(int car) {
		return speedScale * baseSpeeds[car];
	}

	public static float getWheelBase(int car) {
		return 0.1f;
	}

	public static float getSuspension(int car) {
		return 0.14f;
	}

	public static float getFrontEdge(int car) {
		return 0.12f;
	}

	public static float getLeftEdge(int car) {
		return 0.05f;
	}

	public static float getRightEdge(int car) {
		return 0.07f;
	}

	public static float getCenterEdge(int car) {
		return 0.05f;
	}

	public static float getGroundOffset(int car) {
		return 0.05f;
	}

	public static int getDamageScale(int car) {
		return damageScales[car];
	}

	public static int getMaxHitPoints(int car) {
		return maxHitPoints[car];
	}

	public static float getFrontLimit(int car) {
		return 0.2f;
	}

	public static float getBackLimit(int car) {
		return 0.1f;
	}

	public static float getSideLimit(int car) {
		return 0.02f;
	}

	public static float getLength(int car) {
		return 0.2f;
	}

	public static float getWidth(int car) {
		return 0.14f;
	}

	public static float getHeight(int car) {
		return 0.1f;
	}

	// where a picked-up weapon sits on the roof, in node units
	public static float getItemOffset(int car, int axis) {
		return axis == 0 ? 0.0f : 0.06f * SCALE;
	}

	// the default gun's muzzle, in node units
	public static float getSpawnPosition(int car, int axis) {
		return (axis == 0 ? 0.15f : 0.08f) * SCALE;
	}

	public static float[] getEffectPosition(int car) {
		return new float[] { 0.0f, 0.0f, 0.0f };
	}

	/**
	 * The first value of a racer's ten-frame planning cycle: its first steer comes on the tenth
	 * frame, once it has driven into the cell placeCell named and planned from there.
	 */
	public static int getPlanFrame(int car) {
		return 0;
	}

	public static float getFrontReach(int car) {
		return 0.1f;
	}

	public static float getBackReach(int car) {
		return 0.1f;
	}

	public static int getMaxSteer(int car) {
		return maxSteers[car];
	}

	// the muzzle of a carried weapon, in node units
	public static float getItemTarget(int car, int weapon, int axis) {
		return (axis == 0 ? 0.15f : 0.14f) * SCALE;
	}

	public static int getItemCount(int weapon) {
		return itemCounts[weapon];
	}

	// the car screen's bars: speed, power, armour (getMaxHitPoints) and handling
	public static float getFuel(int car) {
		return baseSpeeds[car] / 8.0f;
	}

	public static int getDamage(int car) {
		return damageScales[car] * 8;
	}

	public static int getCredits(int car) {
		return maxSteers[car] * 8;
	}

	public static String trackPath(int track) {
		return "/t_track" + track + ".mbac";
	}

	public static float getAngle(int track, int variant) {
		return startAngles[(track + variant) % 4];
	}

	/**
	 * Axis 0 is z and 1 is x. placeKart turns the offset into a position with VecMath.toCell, so
	 * this is the centre of the cell whose index is the start in track units.
	 */
	public static float getOffset(int track, int variant, int axis) {
		return VecMath.cellCenter(starts[(track + variant) % 4][1 - axis]);
	}

	// the cell the kart starts in, row (z) then column (x)
	public static void placeCurrentCell(int[] cell, int track, int variant) {
		int[] start = starts[(track + variant) % 4];
		cell[0] = VecMath.toCell(start[1]);
		cell[1] = VecMath.toCell(start[0]);
	}

	// the cell the kart faces at its start, where it plans its first step
	public static void placeCell(int[] cell, int track, int variant) {
		placeCurrentCell(cell, track, variant);
		double angle = Math.toRadians(getAngle(track, variant));
		cell[0] -= (int) Math.round(Math.sin(angle));
		cell[1] += (int) Math.round(Math.cos(angle));
	}

	public static float cellHeight(int row, int col) {
		return cenPoints[row * 10 + col];
	}

	/**
	 * Side is the VecMath.sector of the point around the cell centre. The answer is shared, so it
	 * holds until the next call.
	 */
	public static float[] cellNormal(int row, int col, int side) {
		System.arraycopy(normals, (tileData[row * 10 + col] * 4 + side) * 3, normal, 0, 3);
		return normal;
	}

	// cells of tile 0 are road; the other tiles are barriers that paths and items keep off
	public static void setPassable(boolean[][] passable) {
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 10; col++) {
				passable[row][col] = tileData[row * 10 + col] == 0;
			}
		}
	}

	// SpawnManager may place an item on a cell while its entry is true
	public static void setCellFree(boolean[][] cellFree) {
		setPassable(cellFree);
	}

	public static void setSlotFree(boolean[] slotFree) {
		for (int i = 0; i < slotFree.length; i++) {
			slotFree[i] = true;
		}
	}

	/**
	 * An explosion, smoke or sparkles at a point of the stage, animated by StageAnimationEvent. The
	 * light flares until the last one ends.
	 */
	public static void spawnEffect(float[] point, int kind) {
		SceneNode node = place(GameResources.takeObject(kind), point);
		GameView.light.setDirIntensity(4000);
		new StageAnimationEvent(node, kind == 45 ? 10000L : 1000L, kind);
	}

	/**
	 * A muzzle flash or a state effect (ice 28, shield 29, damage 30, nitro 31, wall 40) carried
	 * by the kart at offset, in node units; AnimationEvent ends the state with the effect.
	 */
	public static SceneNode spawnEffect(Kart kart, float[] offset, int kind) {
		SceneNode node = GameResources.takeObject(kind);
		node.setTranslation(offset[0], offset[1], offset[2]);
		kart.carNode.addChild(node);
		long lifetime;
		switch (kind) {
			case 29:
			case 30:
				lifetime = 10000L;
				break;
			case 28:
			case 31:
			case 40:
				lifetime = 3000L;
				break;
			default:
				lifetime = 150L;
		}
		new AnimationEvent(kart, node, lifetime, kind);
		return node;
	}

	// a short hit mark at a point of the stage
	public static void spawnHitMark(float[] point, int kind) {
		new TimedEvent(place(GameResources.takeObject(kind), point), 150L, kind);
	}

	// the effect of kind at the point reach along the way from one contact point to the other
	public static void spawnEffectToward(float[] from, float[] to, float reach, int kind) {
		VecMath.moveToward(from, to, reach);
		spawnEffect(VecMath.result, kind);
	}

	// a pickup that a kart takes by driving within range of it
	public static void spawnObject(float[] position, float[] cell, float range, int kind) {
		new PursuitEvent(place(GameResources.takeObject(kind), position), 30000L, position, cell, range, kind);
	}

	/**
	 * A mine of kind 19 to 21 from ModelPool; none is dropped while all six of its kind lie on the
	 * track. The slot handed to Strike is the one ModelPool.acquire took.
	 */
	public static void dropHazard(float[] position, float[] slot, float power, int kind) {
		SceneNode node = ModelPool.acquire(kind);
		if (node == null) {
			return;
		}
		new Strike(place(node, position), 30000L, position, new float[] { ModelPool.lastIndex }, power, kind);
	}

	// puts the node into the stage at a point given in track units
	private static SceneNode place(SceneNode node, float[] point) {
		node.setTranslation(point[0] * SCALE, point[1] * SCALE, point[2] * SCALE);
		scene.addChild(node);
		return node;
	}
}
