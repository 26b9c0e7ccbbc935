/**
 * Keeps one 4x4 row-major float matrix that can be reset to identity, post-multiplied by
 * axis-angle rotations, and applied to 4-component vectors. The scratch arrays for the rotation,
 * the product and the vector are static and shared by every instance, so calls must not interleave
 * across threads.
 */
public final class Transform3D {
   private float[] matrix = new float[16];
   private static float[] identity = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
   private static float[] rotationMatrix = new float[16];
   private static float[] resultMatrix = new float[16];
   private static float[] vector = new float[4];

   public final void reset() {
      System.arraycopy(identity, 0, this.matrix, 0, 16);
   }

   /**
    * Post-multiplies, so matrix = matrix × R. For a column vector, the new rotation therefore acts
    * before the rotations already applied.
    */
   public final void rotate(float degrees, float x, float y, float z) {
      buildRotation(degrees, x, y, z);
      multiplyMatrix(this.matrix, rotationMatrix);
      System.arraycopy(resultMatrix, 0, this.matrix, 0, 16);
   }

   /**
    * Writes matrix × v back into v. With w = 1 the translation column is added; with w = 0 it has
    * no effect.
    */
   public final void transformVector(float[] v) {
      multiplyVec4(this.matrix, v);
      System.arraycopy(vector, 0, v, 0, 4);
   }

   // rotation of the given angle in degrees about an arbitrary axis
   private static void buildRotation(float degrees, float x, float y, float z) {
      vector[0] = x;
      vector[1] = y;
      vector[2] = z;
      // The axis is normalized first, so (0, 0, 5) rotates exactly like (0, 0, 1).
      VecMath.normalize(vector);
      System.arraycopy(VecMath.result, 0, vector, 0, 3);
      float cos = (float)Math.cos(Math.toRadians(degrees));
      float sin = (float)Math.sin(Math.toRadians(degrees));
      float oneMinusCos = 1.0F - cos;
      // Axis-angle rotation laid out row-major. Each diagonal entry is cos plus the squared axis
      // component times (1 − cos). Each off-diagonal pair shares a product term and differs by the
      // sign of the third component times sin.
      rotationMatrix[0] = cos + vector[0] * vector[0] * oneMinusCos;
      rotationMatrix[5] = cos + vector[1] * vector[1] * oneMinusCos;
      rotationMatrix[10] = cos + vector[2] * vector[2] * oneMinusCos;
      float xy = vector[0] * vector[1] * oneMinusCos;
      float zSin = vector[2] * sin;
      // Example: 90 degrees about z gives cos 0 and sin 1, so m[4] = 1 and m[1] = −1. As a result,
      // (1, 0, 0) maps to (0, 1, 0).
      rotationMatrix[4] = xy + zSin;
      rotationMatrix[1] = xy - zSin;
      float xz = vector[0] * vector[2] * oneMinusCos;
      float ySin = vector[1] * sin;
      rotationMatrix[8] = xz - ySin;
      rotationMatrix[2] = xz + ySin;
      float yz = vector[1] * vector[2] * oneMinusCos;
      float xSin = vector[0] * sin;
      rotationMatrix[9] = yz + xSin;
      rotationMatrix[6] = yz - xSin;
      // The bottom row and translation column match the identity, so the rotation adds no
      // translation.
      rotationMatrix[12] = 0.0F;
      rotationMatrix[13] = 0.0F;
      rotationMatrix[14] = 0.0F;
      rotationMatrix[15] = 1.0F;
      rotationMatrix[3] = 0.0F;
      rotationMatrix[7] = 0.0F;
      rotationMatrix[11] = 0.0F;
   }

   private static void multiplyVec4(float[] m, float[] v) {
      // Each row of m is dotted with v into the shared vector, which transformVector then copies
      // out.
      vector[0] = m[0] * v[0] + m[1] * v[1] + m[2] * v[2] + m[3] * v[3];
      vector[1] = m[4] * v[0] + m[5] * v[1] + m[6] * v[2] + m[7] * v[3];
      vector[2] = m[8] * v[0] + m[9] * v[1] + m[10] * v[2] + m[11] * v[3];
      vector[3] = m[12] * v[0] + m[13] * v[1] + m[14] * v[2] + m[15] * v[3];
   }

   private static void multiplyMatrix(float[] a, float[] b) {
      // The row-major product a × b goes into the shared resultMatrix, and callers copy it out
      // before the next call overwrites it.
      resultMatrix[0] = a[0] * b[0] + a[1] * b[4] + a[2] * b[8] + a[3] * b[12];
      resultMatrix[1] = a[0] * b[1] + a[1] * b[5] + a[2] * b[9] + a[3] * b[13];
      resultMatrix[2] = a[0] * b[2] + a[1] * b[6] + a[2] * b[10] + a[3] * b[14];
      resultMatrix[3] = a[0] * b[3] + a[1] * b[7] + a[2] * b[11] + a[3] * b[15];
      resultMatrix[4] = a[4] * b[0] + a[5] * b[4] + a[6] * b[8] + a[7] * b[12];
      resultMatrix[5] = a[4] * b[1] + a[5] * b[5] + a[6] * b[9] + a[7] * b[13];
      resultMatrix[6] = a[4] * b[2] + a[5] * b[6] + a[6] * b[10] + a[7] * b[14];
      resultMatrix[7] = a[4] * b[3] + a[5] * b[7] + a[6] * b[11] + a[7] * b[15];
      resultMatrix[8] = a[8] * b[0] + a[9] * b[4] + a[10] * b[8] + a[11] * b[12];
      resultMatrix[9] = a[8] * b[1] + a[9] * b[5] + a[10] * b[9] + a[11] * b[13];
      resultMatrix[10] = a[8] * b[2] + a[9] * b[6] + a[10] * b[10] + a[11] * b[14];
      resultMatrix[11] = a[8] * b[3] + a[9] * b[7] + a[10] * b[11] + a[11] * b[15];
      resultMatrix[12] = a[12] * b[0] + a[13] * b[4] + a[14] * b[8] + a[15] * b[12];
      resultMatrix[13] = a[12] * b[1] + a[13] * b[5] + a[14] * b[9] + a[15] * b[13];
      resultMatrix[14] = a[12] * b[2] + a[13] * b[6] + a[14] * b[10] + a[15] * b[14];
      resultMatrix[15] = a[12] * b[3] + a[13] * b[7] + a[14] * b[11] + a[15] * b[15];
   }
}
