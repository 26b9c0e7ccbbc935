/**
 * Holds a 4x4 linear part, stored row by row, and a separate translation, and composes them on
 * demand. Mutators edit one or the other and mark the state dirty; getCombined then premultiplies
 * the matrix by a translation matrix and caches the product until the next edit. Rotations come
 * from buildRotation, which turns an angle in degrees about an axis into the rotation scratch
 * array, and every product goes through multiply into the public result array. render stays
 * abstract for subclasses.
 */
public abstract class MatrixTransform extends Renderable {
    private float[] translation;
    /**
     * Output of multiply, overwritten by each multiply or getCombined, so copy it out before the
     * next call.
     */
    public float[] result;
    private float[] matrix;
    /**
     * Scratch space: buildRotation fills it and getCombined reuses it for the translation matrix,
     * so its contents never outlive one method.
     */
    private float[] rotation;
    private float[] cached;
    private float[] axis;
    /**
     * Every mutator sets this and getCombined clears it. While it is false, getCombined returns
     * the product it cached instead of recomputing.
     */
    private boolean dirty = false;

    public MatrixTransform() {
        this.translation = new float[3];
        this.translation[0] = 0.0F;
        this.translation[1] = 0.0F;
        this.translation[2] = 0.0F;
        this.rotation = new float[16];
        this.axis = new float[3];
        this.result = new float[16];
        this.matrix = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
        // Identity with dirty false agrees with an identity matrix and zero translation, so an
        // early getCombined copies out the right result.
        this.cached = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    }

	public final void setMatrix(final float[] matrix) {
		System.arraycopy(matrix, 0, this.matrix, 0, 16);
		this.dirty = true;
	}

	public final void setRotation(final float angle, final float x, final float y, final float z) {
		this.buildRotation(angle, x, y, z);
		// Replaces the whole matrix, discarding earlier rotations or a setMatrix value; the
		// translation is kept.
		System.arraycopy(this.rotation, 0, this.matrix, 0, 16);
		this.dirty = true;
	}

	public final void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
        dirty = true;
    }

	public final void translateBy(final float dx, final float dy, final float dz) {
		// Offsets add in world axes; the current rotation does not turn them.
		this.translation[0] += dx;
		this.translation[1] += dy;
		this.translation[2] += dz;
		this.dirty = true;
	}

	public final void rotateGlobal(final float angle, final float x, final float y, final float z) {
		this.buildRotation(angle, x, y, z);
		// Premultiplying applies the new rotation after the existing one, about a fixed world
		// axis; rotateLocal multiplies the other way and turns about the object's own axis.
		this.multiply(this.rotation, this.matrix);
		System.arraycopy(this.result, 0, this.matrix, 0, 16);
		this.dirty = true;
	}

	public final void rotateLocal(final float angle, final float x, final float y, final float z) {
		this.buildRotation(angle, x, y, z);
		this.multiply(this.matrix, this.rotation);
		System.arraycopy(this.result, 0, this.matrix, 0, 16);
		this.dirty = true;
	}

	public final void multiply(final float[] left, final float[] right) {
		// Neither argument may be result itself, since entries are written while later ones are
		// still read; callers pass matrix and rotation and copy result back.
		this.result[0] = left[0] * right[0] + left[1] * right[4] + left[2] * right[8] + left[3] * right[12];
		this.result[1] = left[0] * right[1] + left[1] * right[5] + left[2] * right[9] + left[3] * right[13];
		this.result[2] = left[0] * right[2] + left[1] * right[6] + left[2] * right[10] + left[3] * right[14];
		this.result[3] = left[0] * right[3] + left[1] * right[7] + left[2] * right[11] + left[3] * right[15];
		this.result[4] = left[4] * right[0] + left[5] * right[4] + left[6] * right[8] + left[7] * right[12];
		this.result[5] = left[4] * right[1] + left[5] * right[5] + left[6] * right[9] + left[7] * right[13];
		this.result[6] = left[4] * right[2] + left[5] * right[6] + left[6] * right[10] + left[7] * right[14];
		this.result[7] = left[4] * right[3] + left[5] * right[7] + left[6] * right[11] + left[7] * right[15];
		this.result[8] = left[8] * right[0] + left[9] * right[4] + left[10] * right[8] + left[11] * right[12];
		this.result[9] = left[8] * right[1] + left[9] * right[5] + left[10] * right[9] + left[11] * right[13];
		this.result[10] = left[8] * right[2] + left[9] * right[6] + left[10] * right[10] + left[11] * right[14];
		this.result[11] = left[8] * right[3] + left[9] * right[7] + left[10] * right[11] + left[11] * right[15];
		this.result[12] = left[12] * right[0] + left[13] * right[4] + left[14] * right[8] + left[15] * right[12];
		this.result[13] = left[12] * right[1] + left[13] * right[5] + left[14] * right[9] + left[15] * right[13];
		this.result[14] = left[12] * right[2] + left[13] * right[6] + left[14] * right[10] + left[15] * right[14];
		this.result[15] = left[12] * right[3] + left[13] * right[7] + left[14] * right[11] + left[15] * right[15];
	}

	private void buildRotation(final float angle, final float x, final float y, final float z) {
		this.axis[0] = x;
		this.axis[1] = y;
		this.axis[2] = z;
		VecMath.normalize(this.axis);
		// normalize writes to VecMath.result, so the unit axis is copied back; a zero axis divides
		// by zero length.
		System.arraycopy(VecMath.result, 0, this.axis, 0, 3);
		final float cos = (float)Math.cos(Math.toRadians(angle));
		final float sin = (float)Math.sin(Math.toRadians(angle));
		final float oneMinusCos = 1.0f - cos;
		// Example: 90 degrees about (0, 0, 1) gives cos about 0 and sin 1, so rotation[1] = -1 and
		// rotation[4] = 1, turning (1, 0, 0) into (0, 1, 0).
		this.rotation[0] = cos + this.axis[0] * this.axis[0] * oneMinusCos;
		this.rotation[5] = cos + this.axis[1] * this.axis[1] * oneMinusCos;
		this.rotation[10] = cos + this.axis[2] * this.axis[2] * oneMinusCos;
		this.rotation[4] = this.axis[0] * this.axis[1] * oneMinusCos + this.axis[2] * sin;
		this.rotation[1] = this.axis[0] * this.axis[1] * oneMinusCos - this.axis[2] * sin;
		this.rotation[8] = this.axis[0] * this.axis[2] * oneMinusCos - this.axis[1] * sin;
		this.rotation[2] = this.axis[0] * this.axis[2] * oneMinusCos + this.axis[1] * sin;
		this.rotation[9] = this.axis[1] * this.axis[2] * oneMinusCos + this.axis[0] * sin;
		this.rotation[6] = this.axis[1] * this.axis[2] * oneMinusCos - this.axis[0] * sin;
		this.rotation[12] = 0.0f;
		this.rotation[13] = 0.0f;
		this.rotation[14] = 0.0f;
		this.rotation[15] = 1.0f;
		this.rotation[3] = 0.0f;
		this.rotation[7] = 0.0f;
		this.rotation[11] = 0.0f;
	}

	public final void getMatrix(final float[] dst) {
		System.arraycopy(this.matrix, 0, dst, 0, 16);
	}

	public final void getCombined(final float[] dst) {
		if (!this.dirty) {
			System.arraycopy(this.cached, 0, dst, 0, 16);
			return;
		}
		VecMath.getIdentity(this.rotation);
		// The offset sits in entries 3, 7 and 11, so it is added after matrix acts. Example:
		// translation (1, 2, 3) over an identity matrix yields those entries as 1, 2 and 3.
		this.rotation[3] = this.translation[0];
		this.rotation[7] = this.translation[1];
		this.rotation[11] = this.translation[2];
		this.multiply(this.rotation, this.matrix);
		// Caches the product so the next call without changes can return it directly.
		System.arraycopy(this.result, 0, this.cached, 0, 16);
		System.arraycopy(this.result, 0, dst, 0, 16);
		this.dirty = false;
	}
}
