// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves: it keeps
// only the members this game calls.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affineTrans;

    public FigureLayout(AffineTrans affineTrans, int scaleX, int scaleY, int centerX, int centerY) {
        this.affineTrans = affineTrans;
    }

    public void setPerspective(int near, int far, int angle) {
    }

    public AffineTrans getAffineTrans() {
        return affineTrans;
    }

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }
}
