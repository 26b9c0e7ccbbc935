/*
 * Base for drawable objects that render with a supplied transform through Graphics3D.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public abstract class Renderable {
	public int id;

	public abstract void render(final float[] transform, final Graphics3D graphics3D);
}
