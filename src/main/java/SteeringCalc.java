/**
 * Turns a kart's cell path into steering. steerCar sets the kart's aimPoint, and computeSteerAngle
 * converts the angle between the kart's travel direction and that aim point into a signed steering
 * index. Results come through the shared VecMath.result buffer, so each is copied out before the
 * next VecMath call. The scratch vectors and car reference are static and shared between calls,
 * and computeSteerAngle reads whatever aimPoint steerCar last wrote.
 */
public final class SteeringCalc {
	private static float[] tempVecA = { 0.0f, 0.0f, 0.0f };
	private static float[] tempVecB = { 0.0f, 0.0f, 0.0f };
	private static float[] tempVecC = { 0.0f, 0.0f, 0.0f };
	private static float[] tempVecD = { 0.0f, 0.0f, 0.0f };
	private static float[] tempVecE = { 0.0f, 0.0f, 0.0f };
	private static float[] tempVecF = { 0.0f, 0.0f, 0.0f };
	private static Kart car;
	
	/**
	 * Writes the aim point into aimPoint. Cell index 1 maps to x and index 0 maps to z.
	 */
	public static void steerCar(Kart c)
	{
		car = c;
		// When current and target share a row or column, the aim is the next cell's centre;
		// otherwise it is the centroid of the three centres. For example, centres at x = 1, 3, 5
		// give an aim at 3. The y components of the scratch vectors stay 0.
		if (isAligned(car.currentCell[0], car.currentCell[1], car.targetCell[0], car.targetCell[1]))
		{
			car.aimPoint[0] = VecMath.cellCenter(car.nextCell[1]);
			car.aimPoint[1] = 0;
			car.aimPoint[2] = VecMath.cellCenter(car.nextCell[0]);
			return;
		}
		tempVecA[0] = VecMath.cellCenter(car.currentCell[1]);
		tempVecA[2] = VecMath.cellCenter(car.currentCell[0]);
		tempVecB[0] = VecMath.cellCenter(car.nextCell[1]);
		tempVecB[2] = VecMath.cellCenter(car.nextCell[0]);
		tempVecC[0] = VecMath.cellCenter(car.targetCell[1]);
		tempVecC[2] = VecMath.cellCenter(car.targetCell[0]);
		VecMath.add(tempVecA, tempVecB);
		System.arraycopy(VecMath.result, 0, tempVecF, 0, 3);
		VecMath.add(tempVecF, tempVecC);
		System.arraycopy(VecMath.result, 0, tempVecF, 0, 3);
		VecMath.scale(0.333333f, tempVecF);
		System.arraycopy(VecMath.result, 0, car.aimPoint, 0, 3);
	}
	
	public static int computeSteerAngle(Kart c)
	{
		car = c;
		
		tempVecF[0] = car.contactPoints[5][0];
		tempVecF[1] = 0.0F;
		tempVecF[2] = car.contactPoints[5][2];
		
		VecMath.subtract(car.aimPoint, tempVecF);
		System.arraycopy(VecMath.result, 0, tempVecD, 0, 3);
		
		float contactDirMagnitude = VecMath.length(tempVecD);
		// At zero speed tempVecE keeps the direction from the previous call.
		if (car.speed > 0) {
			tempVecE[0] = car.forwardDir[0]; tempVecE[1] = 0; tempVecE[2] = car.forwardDir[2];
		} else if (car.speed < 0) {
			tempVecE[0] = car.frontAxis[0]; tempVecE[1] = 0; tempVecE[2] = car.frontAxis[2];
		}

		float cosValue = VecMath.cosAngle(tempVecD, tempVecE);

		// A negative cosine means the aim point lies behind, which returns the fixed value 26.
		if (cosValue < 0f) {
			return 26;
		}
		
		// 90 minus the arcsine in degrees is the angle between the two directions, so a straight-ahead
		// aim gives 0 here.
		double steerRad = Math.toRadians(90f - GameState.cosToDegrees(cosValue));
		
		if (steerRad == 0) {
			return 0;
		}
		
		System.arraycopy(car.stepAlongPath, 0, tempVecF, 0, 3);
		tempVecF[1] = 0f;
		
		float speedMagnitude = VecMath.length(tempVecF) * car.speed;

		// (distance / speed) * speed reduces to the distance to the aim point, so the angle is
		// scaled by wheelBase over that distance.
		float steeringAngle = (float) steerRad * car.wheelBase / ((contactDirMagnitude / speedMagnitude) * speedMagnitude);
		
		int steerIndex = VecMath.indexFromAngle(steeringAngle);
		
		// The sign comes from the cross product and the direction of travel, and reversing flips
		// it. Beyond 0.25 units away, nonzero indices grow by a further 2.
		if (car.speed > 0) {
			if (VecMath.isCrossYPositive(tempVecE, tempVecD)) {
				if (contactDirMagnitude > 0.25f && steerIndex > 0) return steerIndex + 2;
				return steerIndex;
			}
			if (contactDirMagnitude > 0.25f && steerIndex > 0) return 0 - steerIndex - 2;
			return 0 - steerIndex;
		}
		
		if (car.speed < 0) {
			if (VecMath.isCrossYPositive(tempVecE, tempVecD)) {
				if (contactDirMagnitude > 0.25f && steerIndex > 0) return 0 - steerIndex - 2;
				return 0 - steerIndex;
			}
			if (contactDirMagnitude > 0.25f && steerIndex > 0) return steerIndex + 2;
			return steerIndex;
		}
		
		return 0;
	}
	
	public static boolean isAligned(int aX, int aY, int bX, int bY) {
		if (aX == bX || aY == bY) {
			return true;
		}
		return false;
	}
}
