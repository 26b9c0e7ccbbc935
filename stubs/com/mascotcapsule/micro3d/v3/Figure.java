// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves: it checks
// that the model resource exists and keeps no mesh.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    public Figure(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
    }

    public void setTexture(Texture texture) {
    }

    public void setTexture(Texture[] textures) {
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
    }
}
