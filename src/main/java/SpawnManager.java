/**
 * Keeps the item population topped up on a 10 by 10 grid: spawnAll adds weapons until two exist,
 * then one mine and one bonus. Each spawn picks a free kind within its group, claims a random free
 * cell, fills the shared spawnPos and spawnCell buffers and hands them to GameState.spawnObject.
 * The cell and slot flags and the three counters are shared with PursuitEvent, whose release sets
 * them free and decrements the counter again.
 */
public final class SpawnManager {
	public static boolean[][] cellFree;
	public static boolean[] slotFree;
	public static int retries;
	
	public static float[] spawnPos;
	private static int[] cellPos;
	public static float[] spawnCell;
	
	public static int weaponCount;
	public static int mineCount;
	public static int bonusCount;

	public static void spawnAll() {
		// A failed cell search stops the loop, leaving the group short until the next call.
		while (SpawnManager.weaponCount < 2) {
			if (!spawnAt(pickSlot(5, 6))) {
				break;
			}
			SpawnManager.weaponCount++;
		}
		while (SpawnManager.mineCount < 1) {
			if (!spawnAt(pickSlot(11, 3))) {
				break;
			}
			SpawnManager.mineCount++;
		}
		while (SpawnManager.bonusCount < 1) {
			if (!spawnAt(pickSlot(14, 5))) {
				break;
			}
			SpawnManager.bonusCount++;
		}
	}

	/**
	 * Claims the kind's slot only once a cell is found, so a failed search leaves the slot free.
	 */
	private static boolean spawnAt(final int kind) {
		if (pickFreeCell()) {
			SpawnManager.slotFree[kind - 5] = false;
			// Row selects the z position and column the x position; y is the scaled cell height
			// raised by 0.11.
			SpawnManager.spawnPos[1] = GameState.cellHeight(SpawnManager.cellPos[0], SpawnManager.cellPos[1]) * 0.02539856f + 0.11f;
			SpawnManager.spawnPos[0] = VecMath.cellCenter(SpawnManager.cellPos[1]);
			SpawnManager.spawnPos[2] = VecMath.cellCenter(SpawnManager.cellPos[0]);
			SpawnManager.spawnCell[0] = SpawnManager.cellPos[0];
			SpawnManager.spawnCell[1] = SpawnManager.cellPos[1];
			GameState.spawnObject(SpawnManager.spawnPos, SpawnManager.spawnCell, 0.02f, kind);
			return true;
		}
		return false;
	}

	/**
	 * Draws a kind in [first, first + count) and redraws recursively until its slotFree entry, at
	 * kind minus 5, is true, so the group needs a free slot. Example: pickSlot(11, 3) draws 11, 12
	 * or 13 and checks entries 6, 7 or 8. The default branches return 5 only for values outside
	 * the group.
	 */
	private static int pickSlot(final int first, final int count) {
		final int slot = first + VecMath.nextRandom(count);
		switch (first) {
			case 5: {
				switch (slot) {
					case 5: {
						if (SpawnManager.slotFree[0]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 6: {
						if (SpawnManager.slotFree[1]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 7: {
						if (SpawnManager.slotFree[2]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 8: {
						if (SpawnManager.slotFree[3]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 9: {
						if (SpawnManager.slotFree[4]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 10: {
						if (SpawnManager.slotFree[5]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					default: {
						return 5;
					}
				}
			}
			case 11: {
				switch (slot) {
					case 11: {
						if (SpawnManager.slotFree[6]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 12: {
						if (SpawnManager.slotFree[7]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 13: {
						if (SpawnManager.slotFree[8]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					default: {
						return 5;
					}
				}
			}
			case 14: {
				switch (slot) {
					case 14: {
						if (SpawnManager.slotFree[9]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 15: {
						if (SpawnManager.slotFree[10]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 16: {
						if (SpawnManager.slotFree[11]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 17: {
						if (SpawnManager.slotFree[12]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					case 18: {
						if (SpawnManager.slotFree[13]) {
							return slot;
						}
						return pickSlot(first, count);
					}
					default: {
						return 5;
					}
				}
			}
			default: {
				return 5;
			}
		}
	}

	private static boolean isCellFree(final int row, final int col) {
		return SpawnManager.cellFree[row][col];
	}

	/**
	 * Draws random cells while retries is below 20, so a call starting at zero tries at most 21
	 * cells; success claims the cell, stores it in cellPos and zeroes retries.
	 */
	private static boolean pickFreeCell() {
		final int row = VecMath.nextRandom(10);
		final int col = VecMath.nextRandom(10);
		if (isCellFree(row, col)) {
			SpawnManager.cellFree[row][col] = false;
			SpawnManager.cellPos[0] = row;
			SpawnManager.cellPos[1] = col;
			SpawnManager.retries = 0;
			return true;
		}
		if (SpawnManager.retries >= 20) {
			return false;
		}
		++SpawnManager.retries;
		return pickFreeCell();
	}

	static {
		SpawnManager.slotFree = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true };
		SpawnManager.cellPos = new int[2];
		// A new boolean grid is all false, so a cell can be picked only after something marks it
		// true, as PursuitEvent.release does.
		SpawnManager.cellFree = new boolean[10][10];
		SpawnManager.spawnPos = new float[3];
		SpawnManager.spawnCell = new float[3];
		SpawnManager.weaponCount = 0;
		SpawnManager.mineCount = 0;
		SpawnManager.bonusCount = 0;
		SpawnManager.retries = 0;
	}
}
