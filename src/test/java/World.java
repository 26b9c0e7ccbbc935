/*
 * Points every shared static stage at a new empty Scene, clears the clock, counters and event,
 * kart and shot lists, and loads the models and tables the rules need. It then lays flat ground:
 * eight upward normals and zeroed tile bytes and centre heights for the 10 by 10 grid. setUp must
 * run before player, which builds on GameState.scene.
 */
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

/** A flat, open track with the game's models loaded, for the rule tests that need no host. */
final class World {
    static void setUp() throws Exception {
        Scene scene = new Scene();
        GameState.scene = scene;
        GameResources.scene = scene;
        TimedEvent.stage = scene;
        MovingObject.stage = scene;
        GameView.light = new Light(new Vector3D(), 2000, 2500);
        GameView.gameTime = 0;
        GameView.kartCount = 0;
        GameState.animCount = 0;
        GameState.karts.removeAllElements();
        GameState.timedEvents.removeAllElements();
        GameState.movingObjects.removeAllElements();
        GameResources.loadPickupModels();
        GameResources.loadWeaponModels();
        GameResources.loadEffectModels();
        GameResources.loadProjectileModels();
        GameResources.loadActionTables();
        GameState.normals = new float[24];
        // Only the y of each of the eight triples is set, making each normal (0, 1, 0).
        for (int i = 1; i < 24; i += 3) {
            GameState.normals[i] = 1.0f;
        }
        GameState.tileData = new byte[100];
        GameState.cenPoints = new float[100];
    }

    /** The key-driven kart, standing at x, z. */
    static Kart player(float x, float z) {
        Kart kart = new Kart(GameState.scene, 0);
        // The node takes game coordinates times 0.0961238. The two contact points keep them
        // unscaled, at height 0.05.
        kart.carNode.setTranslation(x * 0.0961238f, 0.05f * 0.0961238f, z * 0.0961238f);
        kart.contactPoints[5] = new float[] {x, 0.05f, z};
        kart.contactPoints[4] = new float[] {x, 0.05f, z};
        GameView.kartCount = GameState.karts.size();
        return kart;
    }
}
