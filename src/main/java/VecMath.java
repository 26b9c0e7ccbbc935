/*
 * Static vector, matrix and grid helpers. Most vector operations write into the shared result
 * array instead of returning one, so a caller copies it out before the next call, as moveToward
 * does between steps; transformPoint writes rowResult instead. The grid helpers map world x and z
 * onto a 10 by 10 grid of cells 0.50797117 wide, centred on the origin, and hitDistance joins them
 * with GameState's per-cell heights and normals. A table links even indices to slope values, and
 * nextRandom draws bounded ints.
 */
import java.util.Random;

public final class VecMath {
	private static float[] tmpVec;
	private static float hitX;
	private static float hitY;
	private static float hitZ;
	private static float cellX;
	private static float cellZ;
	private static float dx;
	private static float dz;
	private static float slope;
	private static int side;
	private static int cellIndex;
	public static float[] normal;
	public static float[] scratchVec;
	public static float[] result;
	private static float[] identityMatrix;
	public static float[] rowResult;
	public static Random rng;

	public static float length(final float[] vector) {
		return (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
	}

	public static void normalize(final float[] vector) {
		final float length = length(vector);
		VecMath.result[0] = vector[0] / length;
		VecMath.result[1] = vector[1] / length;
		VecMath.result[2] = vector[2] / length;
	}

	public static void cross(final float[] left, final float[] right) {
		VecMath.result[0] = left[1] * right[2] - left[2] * right[1];
		VecMath.result[1] = left[2] * right[0] - left[0] * right[2];
		VecMath.result[2] = left[0] * right[1] - left[1] * right[0];
	}

	/**
	 * Computes only the y component of the cross product, stores it in result[1] and leaves
	 * result[0] and result[2] untouched.
	 */
	public static boolean isCrossYPositive(final float[] left, final float[] right) {
		if ((VecMath.result[1] = left[2] * right[0] - left[0] * right[2]) > 0.0f) {
			return true;
		}
		return false;
	}

	public static float dot(final float[] left, final float[] right) {
		return left[0] * right[0] + left[1] * right[1] + left[2] * right[2];
	}

	private static void negate(final float[] vector) {
		VecMath.result[0] = vector[0] * -1.0f;
		VecMath.result[1] = vector[1] * -1.0f;
		VecMath.result[2] = vector[2] * -1.0f;
	}

	public static void subtract(final float[] left, final float[] right) {
		VecMath.result[0] = left[0] - right[0];
		VecMath.result[1] = left[1] - right[1];
		VecMath.result[2] = left[2] - right[2];
	}

	public static void add(final float[] left, final float[] right) {
		VecMath.result[0] = left[0] + right[0];
		VecMath.result[1] = left[1] + right[1];
		VecMath.result[2] = left[2] + right[2];
	}

	public static void scale(final float factor, final float[] vector) {
		VecMath.result[0] = vector[0] * factor;
		VecMath.result[1] = vector[1] * factor;
		VecMath.result[2] = vector[2] * factor;
	}

	public static void getIdentity(final float[] dst) {
		System.arraycopy(VecMath.identityMatrix, 0, dst, 0, 16);
	}

	/**
	 * Treats the product of rise over run and the table value as radians. Example: index 30 with
	 * rise equal to run gives toDegrees(0.57735), about 33.08.
	 */
	public static float angleFromSlope(final int index, final float run, final float rise) {
		return (float)Math.toDegrees(rise / run * tableAngle(index));
	}

	public static boolean withinRange(final float radius, final float otherRadius, final float[] point, final float[] otherPoint) {
		subtract(point, otherPoint);
		// Compares squared distances strictly, so points exactly radius + otherRadius apart are
		// out of range. Example: radii 0.02 and 0.1 give a threshold of 0.0144.
		return VecMath.result[0] * VecMath.result[0] + VecMath.result[1] * VecMath.result[1] + VecMath.result[2] * VecMath.result[2] < (radius + otherRadius) * (radius + otherRadius);
	}

	public static void scaleOrNegate(final float factor, final float[] vector) {
		float amount;
		float[] source;
		// Both branches yield vector times factor; the other branch negates into scratchVec and
		// scales by the magnitude. Example: -2 on (1, 0, 0) gives (-1, 0, 0), then (-2, 0, 0).
		if (factor > 0.0f) {
			amount = factor;
			source = vector;
		}
		else {
			negate(vector);
			System.arraycopy(VecMath.result, 0, VecMath.scratchVec, 0, 3);
			amount = Math.abs(factor);
			source = VecMath.scratchVec;
		}
		scale(amount, source);
	}

	public static int toCell(final float coordinate) {
		// The cast truncates toward zero, so the offsets split the two central cells by sign.
		// Example: 0.3 gives 5, -0.3 and 0 give 4, and 1.2 gives 7.
		VecMath.cellIndex = (int)(coordinate / 0.50797117f);
		if (coordinate > 0.0f) {
			VecMath.cellIndex += 5;
		}
		else {
			VecMath.cellIndex += 4;
		}
		return VecMath.cellIndex;
	}

	// Height of the cell's surface plane below the point, or 100 outside the 10x10 grid.
	public static float hitDistance(final float[] point, final int row, final int col) {
		if (col <= 9 && row <= 9 && col >= 0 && row >= 0) {
			VecMath.hitY = GameState.cellHeight(row, col) * 0.02539856f;
			VecMath.cellX = cellCenter(col);
			VecMath.cellZ = cellCenter(row);
			VecMath.dx = point[0] - VecMath.cellX;
			VecMath.dz = point[2] - VecMath.cellZ;
			VecMath.slope = VecMath.dz / VecMath.dx;
			VecMath.side = sector(VecMath.dx, VecMath.dz, VecMath.slope);
			VecMath.normal = GameState.cellNormal(row, col, VecMath.side);
			VecMath.hitX = VecMath.normal[0] * VecMath.cellX + VecMath.normal[1] * VecMath.hitY + VecMath.normal[2] * VecMath.cellZ;
			VecMath.hitZ = VecMath.normal[0] * point[0] + VecMath.normal[2] * point[2];
			// hitX holds the normal dotted with the cell centre at surface height, the plane
			// constant, and hitZ the normal's horizontal part dotted with the point. Their
			// difference over the normal's y, which must be nonzero, is the plane's y at the
			// point's x and z.
			return (VecMath.hitX - VecMath.hitZ) / VecMath.normal[1];
		}
		return 100.0f;
	}

	public static float cellCenter(final int cell) {
		if (cell > 4) {
			// Inverse of toCell for indices 0 to 9. Example: cell 5 gives 0.25398558 and cell 2
			// gives -1.2699279.
			return (cell - 5) * 0.50797117f + 0.25398558f;
		}
		return (cell - 4) * 0.50797117f - 0.25398558f;
	}

	public static int sector(final float dx, final float dz, final float slope) {
		int quadrant;
		// Classifies a direction by its dominant axis: 0 for mostly +x, 1 for mostly +z, 2 for
		// mostly -x and 3 for mostly -z; slope must be dz / dx. Example: dx -1 and dz 3 give slope
		// -3 and sector 1.
		if (dx > 0.0f) {
			if (dz > 0.0f) {
				if (slope < 1.0f) {
					quadrant = 0;
				}
				else {
					quadrant = 1;
				}
			}
			else if (slope > -1.0f) {
				quadrant = 0;
			}
			else {
				quadrant = 3;
			}
		}
		else if (dz > 0.0f) {
			if (slope < -1.0f) {
				quadrant = 1;
			}
			else {
				quadrant = 2;
			}
		}
		else if (slope < 1.0f) {
			quadrant = 2;
		}
		else {
			quadrant = 3;
		}
		return quadrant;
	}

	public static void transformPoint(final float[] matrix, final float[] vector) {
		// Multiplies a row-major 4x4 matrix by a 4-element column vector; with w = 1, entries 3, 7
		// and 11 add translation.
		VecMath.rowResult[0] = matrix[0] * vector[0] + matrix[1] * vector[1] + matrix[2] * vector[2] + matrix[3] * vector[3];
		VecMath.rowResult[1] = matrix[4] * vector[0] + matrix[5] * vector[1] + matrix[6] * vector[2] + matrix[7] * vector[3];
		VecMath.rowResult[2] = matrix[8] * vector[0] + matrix[9] * vector[1] + matrix[10] * vector[2] + matrix[11] * vector[3];
		VecMath.rowResult[3] = matrix[12] * vector[0] + matrix[13] * vector[1] + matrix[14] * vector[2] + matrix[15] * vector[3];
	}

	public static float cosAngle(final float[] left, final float[] right) {
		return dot(left, right) / (length(left) * length(right));
	}

	private static float tableAngle(final int index) {
		float tangent = 0.0f;
		// Only even indices 0 to 34 have entries; odd or larger magnitudes give 0, and a negative
		// index negates the entry. Example: -10 gives -0.176327.
		switch (Math.abs(index)) {
			case 0: {
				tangent = 0.0f;
				break;
			}
			case 2: {
				tangent = 0.03492f;
				break;
			}
			case 4: {
				tangent = 0.0699268f;
				break;
			}
			case 6: {
				tangent = 0.1051042f;
				break;
			}
			case 8: {
				tangent = 0.14054f;
				break;
			}
			case 10: {
				tangent = 0.176327f;
				break;
			}
			case 12: {
				tangent = 0.212556f;
				break;
			}
			case 14: {
				tangent = 0.2493280f;
				break;
			}
			case 16: {
				tangent = 0.2867400f;
				break;
			}
			case 18: {
				tangent = 0.32492f;
				break;
			}
			case 20: {
				tangent = 0.3639700f;
				break;
			}
			case 22: {
				tangent = 0.404f;
				break;
			}
			case 24: {
				tangent = 0.4452300f;
				break;
			}
			case 26: {
				tangent = 0.4877f;
				break;
			}
			case 28: {
				tangent = 0.5317100f;
				break;
			}
			case 30: {
				tangent = 0.57735f;
				break;
			}
			case 32: {
				tangent = 0.6248f;
				break;
			}
			case 34: {
				tangent = 0.6745f;
				break;
			}
		}
		if (index >= 0) {
			return tangent;
		}
		return 0.0f - tangent;
	}

	public static int indexFromAngle(final float tangent) {
		// Rounds up to the smallest index whose table value exceeds the input; inputs below 0.01,
		// negatives included, and inputs at or above the entry for 28 return 0. Example: 0.15
		// gives 10.
		if (tangent < 0.01f) {
			return 0;
		}
		if (tangent < 0.03492f) {
			return 2;
		}
		if (tangent < 0.0699268f) {
			return 4;
		}
		if (tangent < 0.1051042f) {
			return 6;
		}
		if (tangent < 0.14054f) {
			return 8;
		}
		if (tangent < 0.176327f) {
			return 10;
		}
		if (tangent < 0.212556f) {
			return 12;
		}
		if (tangent < 0.2493280f) {
			return 14;
		}
		if (tangent < 0.2867400f) {
			return 16;
		}
		if (tangent < 0.32492f) {
			return 18;
		}
		if (tangent < 0.3639700f) {
			return 20;
		}
		if (tangent < 0.404f) {
			return 22;
		}
		if (tangent < 0.4452300f) {
			return 24;
		}
		if (tangent < 0.4877f) {
			return 26;
		}
		if (tangent < 0.5317100f) {
			return 28;
		}
		return 0;
	}

	public static int nextRandom(final int bound) {
		// Clearing the sign bit keeps the value non-negative, so the result is 0 to bound - 1;
		// bound must be positive and rng assigned before the first call.
		return (VecMath.rng.nextInt() & Integer.MAX_VALUE) % bound;
	}

	public static void moveToward(final float[] from, final float[] to, final float step) {
		// Leaves from + unit(to - from) * step in result, not clamped at to; equal points divide
		// by zero length. Example: (0, 0, 0) toward (3, 4, 0) with step 1 gives (0.6, 0.8, 0).
		subtract(to, from);
		System.arraycopy(VecMath.result, 0, VecMath.tmpVec, 0, 3);
		normalize(VecMath.tmpVec);
		System.arraycopy(VecMath.result, 0, VecMath.tmpVec, 0, 3);
		scale(step, VecMath.tmpVec);
		System.arraycopy(VecMath.result, 0, VecMath.tmpVec, 0, 3);
		add(from, VecMath.tmpVec);
	}

	public static boolean withinRadius(final float radius, final float[] point, final float[] other) {
		subtract(point, other);
		return VecMath.result[0] * VecMath.result[0] + VecMath.result[1] * VecMath.result[1] + VecMath.result[2] * VecMath.result[2] < radius * radius;
	}

	static {
		VecMath.tmpVec = new float[] { 0.0f, 0.0f, 0.0f };
		VecMath.cellIndex = 0;
		VecMath.normal = new float[3];
		VecMath.scratchVec = new float[3];
		VecMath.result = new float[3];
		VecMath.identityMatrix = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
		VecMath.rowResult = new float[4];
	}
}
