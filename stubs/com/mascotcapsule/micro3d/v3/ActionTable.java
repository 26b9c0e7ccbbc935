// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves: it keeps
// only the members this game calls and animates nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {
    public ActionTable(String name) throws IOException {
        InputStream in = ActionTable.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
    }

    /** One frame, in the renderer's 1/65536 units; the game divides by the frame count. */
    public int getNumFrames(int action) {
        return 65536;
    }
}
