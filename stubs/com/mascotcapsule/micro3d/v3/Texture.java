// Stand-in for the MascotCapsule Micro3D v3 renderer, which no package registry serves: it checks
// that the texture resource exists and keeps no image.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    public Texture(String name, boolean isForModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
    }
}
