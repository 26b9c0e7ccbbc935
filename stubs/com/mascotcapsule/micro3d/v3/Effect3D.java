// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves: it keeps
// only the members this game calls and shades nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public void setLight(Light light) {
    }

    public void setShadingType(int type) {
    }

    public void setSemiTransparentEnabled(boolean enabled) {
    }
}
