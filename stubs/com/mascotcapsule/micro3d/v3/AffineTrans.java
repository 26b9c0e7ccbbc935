// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves: it keeps
// only the members this game calls.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    /** Takes the upper 3x4 part of a row-major matrix, 4096 being 1.0. */
    public void set(int[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
    }
}
