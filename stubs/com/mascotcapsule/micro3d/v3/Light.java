// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves: it keeps
// only the members this game calls and lights nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light(Vector3D direction, int dirIntensity, int ambientIntensity) {
    }

    public void setDirIntensity(int dirIntensity) {
    }
}
