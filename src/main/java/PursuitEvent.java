/**
 * A timed pickup that, on each isExpired poll, either ends or checks the karts for contact. Past
 * its deadline it releases its spawn bookkeeping and expires. When a kart comes within range, it
 * releases, hands that kart its kind as an item and expires. Otherwise it stays alive and turns
 * its node according to the side of the item the camera lies on.
 */
public final class PursuitEvent extends TimedEvent {
	private float[] pos;
	private float range;
	private int[] cell;
	private int prevDir;

	public PursuitEvent(final SceneNode sceneNode, final long duration, final float[] position, final float[] cellCoords, final float range, final int kind) {
		super(sceneNode, duration, kind);
		this.prevDir = -1;
		this.cell = new int[2];
		this.pos = new float[3];
		System.arraycopy(position, 0, this.pos, 0, 3);
		this.cell[0] = (int)cellCoords[0];
		this.cell[1] = (int)cellCoords[1];
		this.range = range;
	}

	@Override
	public final boolean isExpired(final long now) {
		if (now > this.deadline) {
			this.release();
			return true;
		}
		final Kart target = this.findTarget();
		if (target == null) {
			final float dx = Kart.cameraPosition[0] - this.pos[0];
			final float dz = Kart.cameraPosition[2] - this.pos[2];
			final float slope = dz / dx;
			final int sector = VecMath.sector(dx, dz, slope);
			if (this.prevDir != sector) {
				switch (sector) {
					case 0:
					case 2: {
						// This is the matrix buildRotation yields for 90 degrees about (0, 1, 0),
						// used while the camera lies mostly along the x axis from the item;
						// sectors 1 and 3 reset to identity.
						this.node.setMatrix(new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f });
						break;
					}
					case 1:
					case 3: {
						this.node.setMatrix(new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f });
						break;
					}
					default:
						return false;
				}
			}
			return false;
		}
		this.release();
		target.setItem(this.kind);
		return true;
	}

	private Kart findTarget() {
		for (int i = 0; i < GameView.kartCount; ++i) {
			final Kart kart = (Kart)GameState.karts.elementAt(i);
			// A hit is a centre distance below range plus the kart's frontEdge, measured to
			// contactPoints[5]. Only the first GameView.kartCount karts are checked.
			if (VecMath.withinRange(this.range, kart.frontEdge, this.pos, kart.contactPoints[5])) {
				return kart;
			}
		}
		return null;
	}

	private void release() {
		SpawnManager.cellFree[this.cell[0]][this.cell[1]] = true;
		// slotFree is indexed by kind minus 5, so kinds 5 to 18 map to entries 0 to 13; the
		// counter ranges match the groups spawnAll fills.
		SpawnManager.slotFree[this.kind - 5] = true;
		TimedEvent.stage.removeChild(this.node);
		if (this.kind >= 5 && this.kind <= 10) {
			--SpawnManager.weaponCount;
		}
		else if (this.kind >= 11 && this.kind <= 13) {
			--SpawnManager.mineCount;
		}
		else if (this.kind >= 14 && this.kind <= 18) {
			--SpawnManager.bonusCount;
		}
	}
}
