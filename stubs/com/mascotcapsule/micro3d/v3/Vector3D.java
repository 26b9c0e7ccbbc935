// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
}
