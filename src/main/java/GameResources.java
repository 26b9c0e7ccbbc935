/*
 * Loads and keeps every shared game asset in static fields: textures, 2D images, 3D models and
 * animation tables. It also builds the race scene and reads per-track data arrays into GameState
 * and PathPlanner. loadTextures must run before any method that builds a ModelNode, because those
 * methods pass the texture fields in directly. loadActionTables must run before takeObject hands
 * out animated effects, since takeObject resets their posture with those tables. The scene field
 * is assigned from outside and must be set before buildTrackScene, buildFence or placeKarts.
 * takeObject serves most effect and projectile models from fixed pools, using a round-robin index
 * per pool.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * All members are static, so this class holds one global copy of every asset and every pool
 * cursor, shared by all callers.
 */
public final class GameResources {

    /**
     * Has six entries, filled in the order set by loadImages; stays null until that method runs.
     */
    public static Image[] weaponImages;
    public static Image standardImage;
    public static Image[] mineImages;


    /**
     * One flag per car index (six), reset to all true by placeKarts; placeKart sets a flag false
     * when a slot other than 0 takes that car.
     */
    private static boolean[] carFree;
    /**
     * The track index is appended to each base path before the file is opened, so tileArrayPath
     * with track 3 opens "/tileArray3".
     */
    private static String tileMapPath = "/tileMap";
    private static String normalsArrayPath = "/normalsArray";
    private static String cenPointArrayPath = "/cenPointArray";
    private static String tileArrayPath = "/tileArray";

    public static Texture trackTexture;
    public static Texture carTexture;
    public static Texture objectTexture;

    /**
     * Shared scene root: buildTrackScene rotates it and adds the track, buildFence and placeKart
     * add to it, and several takeObject cases detach pooled nodes from it.
     */
    public static Scene scene;


    /**
     * Indexed [slot][weapon column]; loadWeaponModels fills rows 0 to slotCount-1 in all six
     * columns.
     */
    public static ModelNode[][] weaponModels = new ModelNode[6][6];
    public static ModelNode[] rocket1Models;
    public static ModelNode[] rocket2Models;
    public static SceneNode[] bullet2Models;
    public static SceneNode[] bullet1Models;
    public static SceneNode[] bullet3Models;
    /**
     * Each pool index is the next entry takeObject will hand out; it wraps to 0 after the last
     * entry of its pool.
     */
    private static int rocket1Index = 0;
    private static int rocket2Index = 0;
    private static int bullet2Index = 0;
    private static int bullet1Index = 0;
    private static int bullet3Index = 0;
    public static ModelNode[] iceModels;
    public static ModelNode[] shieldModels;
    public static ModelNode[] damageModels;
    public static ModelNode[] nitroModels;
    /**
     * Fixed at six entries here; takeObject wraps meteorIndex at 6 to match.
     */
    public static ModelNode[] meteorModels = new ModelNode[6];
    public static ModelNode[] wallBreakModels;
    public static ModelNode[] sparkleModels;
    public static ModelNode[] smokeModels;
    private static int iceIndex = 0;
    private static int shieldIndex = 0;
    private static int damageIndex = 0;
    private static int nitroIndex = 0;
    private static int meteorIndex = 0;
    private static int wallBreakIndex = 0;
    private static int sparkleIndex = 0;
    private static int smokeIndex = 0;

    public static ModelNode vulcanModel;
    public static ModelNode zeusModel;
    public static ModelNode tomahawkModel;
    public static ModelNode drotikModel;
    public static ModelNode smerchModel;
    public static ModelNode justiesModel;
    public static ModelNode mineFireModel;
    public static ModelNode mineImpactModel;
    public static ModelNode mineBlastModel;

    public static ModelNode armorModel;
    public static ModelNode shieldModel;
    public static ModelNode damageModel;
    public static ModelNode nitroModel;
    public static ModelNode meteorModel;

    private static ModelNode[] explode1Models;
    private static ModelNode[] explode2Models;
    private static ModelNode[] explode3Models;
    private static ModelNode[] explode4Models;

    public static ActionTable explode1Actions;
    public static ActionTable explode2Actions;
    public static ActionTable explode3Actions;
    public static ActionTable explode4Actions;
    public static ActionTable iceActions;
    public static ActionTable smokeActions;
    public static ActionTable sparkleActions;
    public static ActionTable wallBreakActions;
    /**
     * Set by loadActionTables as the table's raw frame value divided by 65536, so a raw value of
     * 655360 gives 10.
     */
    public static int explode1Frames;
    public static int explode2Frames;
    public static int explode3Frames;
    public static int explode4Frames;
    public static int iceFrames;
    public static int sparkleFrames;
    public static int smokeFrames;
    public static int wallBreakFrames;

    private static int explode1Index = 0;
    private static int explode2Index = 0;
    private static int explode3Index = 0;
    private static int explode4Index = 0;


    private static ModelNode[] shoot1Models;
    private static ModelNode[] shoot2Models;
    private static ModelNode[] shoot3Models;
    private static ModelNode[] shoot4Models;

    private static int shoot1Index = 0;
    private static int shoot2Index = 0;
    private static int shoot3Index = 0;
    private static int shoot4Index = 0;

    /**
     * Sets the size of most effect pools (4). The shoot1 and shoot4 pools use twice this, the
     * smoke pool uses one less, and loadWeaponModels fills this many weapon rows. takeObject's
     * modulus for each pool must match the size used when the pool was built.
     */
    private static int slotCount = 4;



    /**
     * Must run before any model creation below, since every ModelNode constructor call here
     * receives one of these three fields.
     */
    public static void loadTextures() throws IOException {
        trackTexture = new Texture("/tracks.bmp", true);
        carTexture = new Texture("/cars.bmp", true);
        objectTexture = new Texture("/objects.bmp", true);

    }

    /**
     * On an IOException the rest of the method is skipped, so images after the failing one stay
     * null and an array may be only partly filled.
     */
    public static void loadImages() {
        try {
            standardImage = Image.createImage("/standart.png");
            weaponImages = new Image[6];
            weaponImages[0] = Image.createImage("/zeus.png");
            weaponImages[1] = Image.createImage("/volcano.png");
            weaponImages[2] = Image.createImage("/dart.png");
            weaponImages[3] = Image.createImage("/huricane.png");
            weaponImages[4] = Image.createImage("/tomahavk.png");
            weaponImages[5] = Image.createImage("/justicue.png");
            mineImages = new Image[3];
            mineImages[0] = Image.createImage("/mine_1.png");
            mineImages[1] = Image.createImage("/mine_2.png");
            mineImages[2] = Image.createImage("/mine_3.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires scene, trackTexture and GameView.light to be set. The tilt and turn are applied to
     * the shared scene rather than to the new track model.
     */
    public static void buildTrackScene(int trackIndex) {
        String path = GameState.trackPath(trackIndex);
        ModelNode model = new ModelNode(path, trackTexture);
        model.effect.setLight(GameView.light);
        scene.rotateLocal(20.0F, 1.0F, 0.0F, 0.0F);
        // The second argument to getAngle is 0 when nextScreen is 0 and 1 otherwise. The result is
        // negated after subtracting 90, giving 90 minus that angle: 30 becomes 60.
        float angle = (GameState.getAngle(trackIndex,
                ScreenDrawer.nextScreen == 0 ? 0 : 1) - 90.0F) * -1.0F;
        scene.rotateLocal(angle, 0.0F, 1.0F, 0.0F);
        scene.addChild(model);

    }

    /**
     * Chooses one of three fence models by type and adds it to the shared scene, lit like the
     * track.
     */
    public static void buildFence(int fenceType) {
        String path = "";

        switch (fenceType) {
            // Types outside 0 to 9 keep the initial path and still reach the ModelNode
            // constructor. For example, type 4 takes t_zabor1 and type 6 takes t_zabor2.
            default:
                break;
            case 3:
            case 6:
                path = "/t_zabor2.mbac";
                break;
            case 0:
            case 2:
            case 4:
            case 7:
            case 9:
                path = "/t_zabor1.mbac";
                break;
            case 1:
            case 5:
            case 8:
                path = "/t_zabor3.mbac";
        }

        ModelNode model = new ModelNode(path, objectTexture);
        model.effect.setLight(GameView.light);
        scene.addChild(model);

    }

    /**
     * Reallocating carFree here is what lets placeKart track which cars are taken in a new race,
     * so this must run before placeKart is called for any slot other than 0.
     */
    public static void placeKarts(int trackIndex) {
        carFree = new boolean[]{true, true, true, true, true, true};

        // Passing true makes each slot's own number its start variant, so slots 0 to 3 use
        // variants 0 to 3.
        for (int slot = 0; slot < 4; slot++) {
            placeKart(trackIndex, slot, true);
        }

    }

    /**
     * Slot 0 takes the player's chosen car and never touches carFree. Other slots draw a random
     * car index. useSlot picks whether the start variant is the slot number or a random one of 4.
     */
    public static void placeKart(int trackIndex, int slot, boolean useSlot) {
        int carIndex;
        if (slot == 0) {
            carIndex = ScreenDrawer.selectedCar;
        } else {
            // Only one redraw is made when the first pick is taken; the second pick is used and
            // marked taken without being checked. Slot 0 never marks carFree, so its car index can
            // still be drawn here.
            carIndex = VecMath.nextRandom(6);
            if (!carFree[carIndex]) {
                carIndex = VecMath.nextRandom(6);
            }
            carFree[carIndex] = false;
        }

        Kart kart = new Kart(scene, carIndex);
        // carVariant picks the start angle, the start offset and the path cells below, so all of
        // them come from the same start entry.
        int carVariant = useSlot ? slot : VecMath.nextRandom(4);

        // Set car angle
        float angle = GameState.getAngle(trackIndex, carVariant);
        // Stores the yaw in eulerAngles[1] as well as rotating the node, so the kept angle matches
        // the node's orientation.
        kart.eulerAngles[1] = angle;
        kart.carNode.rotateLocal(angle, 0.0F, 1.0F, 0.0F);

        // Set car position
        float offsetX = VecMath.toCell(GameState.getOffset(trackIndex, carVariant, 1));
        // Height is fixed at half a cell before scaling, whatever the track.
        float offsetY = 0.5F;
        float offsetZ = VecMath.toCell(GameState.getOffset(trackIndex, carVariant, 0));
        kart.carNode.translateBy(offsetX * GameState.SCALE,
                offsetY * GameState.SCALE, offsetZ * GameState.SCALE);

        // Set path cells for every racer except racer 0
        if (kart.racerIndex != 0) {
            GameState.placeCell(kart.targetCell, trackIndex, carVariant);
            GameState.placeCell(kart.nextCell, trackIndex, carVariant);
            GameState.placeCurrentCell(kart.currentCell, trackIndex, carVariant);
        }

    }

    /**
     * Reads four big-endian resource files for one track, in this order: normals, centre points,
     * tile bytes, wall flags. The cenPoints, tileData and walls arrays must already be allocated,
     * because their lengths decide how many values are read. Only normals is reallocated here.
     */
    public static void loadTrackData(int trackIndex) throws IOException {
        int vertexCount = 0;

        // Vertex counts are hard-coded per track. Any index outside 0 to 9 leaves the count 0, so
        // normals becomes empty and no floats are read from that file.
        switch (trackIndex) {
            case 0:
                vertexCount = 29;
                break;
            case 1:
                vertexCount = 20;
                break;
            case 2:
                vertexCount = 15;
                break;
            case 3:
                vertexCount = 33;
                break;
            case 4:
                vertexCount = 24;
                break;
            case 5:
                vertexCount = 21;
                break;
            case 6:
                vertexCount = 23;
                break;
            case 7:
                vertexCount = 13;
                break;
            case 8:
                vertexCount = 13;
                break;
            case 9:
                vertexCount = 25;
        }

        // Each vertex takes four entries of three floats: track 3 has 33 vertices, so 33 × 4 × 3 =
        // 396 floats.
        GameState.normals = new float[vertexCount * 4 * 3];

        String normalsFile = normalsArrayPath + trackIndex;
        DataInputStream floatStream =
                new DataInputStream(GameView.instance.getClass().getResourceAsStream(normalsFile));

        int idx;
        // readFloat consumes four bytes per value. If the file ends early it throws EOFException,
        // which propagates before close is reached.
        for (idx = 0; idx < GameState.normals.length; idx++) {
            GameState.normals[idx] = floatStream.readFloat();
        }

        floatStream.close();

        String cenPointFile = cenPointArrayPath + trackIndex;
        DataInputStream pointStream =
                new DataInputStream(GameView.instance.getClass().getResourceAsStream(cenPointFile));

        for (idx = 0; idx < GameState.cenPoints.length; idx++) {
            GameState.cenPoints[idx] = pointStream.readFloat();
        }

        pointStream.close();

        String tileFile = tileArrayPath + trackIndex;
        DataInputStream byteStream =
                new DataInputStream(GameView.instance.getClass().getResourceAsStream(tileFile));

        for (idx = 0; idx < GameState.tileData.length; idx++) {
            GameState.tileData[idx] = byteStream.readByte();
        }

        byteStream.close();

        String tileMapFile = tileMapPath + trackIndex;
        DataInputStream flagStream =
                new DataInputStream(GameView.instance.getClass().getResourceAsStream(tileMapFile));

        // Each wall flag is one byte read with readBoolean, where any non-zero byte becomes true.
        for (idx = 0; idx < PathPlanner.walls.length; idx++) {
            PathPlanner.walls[idx] = flagStream.readBoolean();
        }

        flagStream.close();

    }

    /**
     * Builds a lit car model with two textures, shifted by the car's own offset so its origin
     * lines up with its parent node.
     */
    public static ModelNode createCar(int carIndex) {
        String path = GameState.carPath(carIndex);
        ModelNode model = new ModelNode(path, new Texture[]{
                carTexture, objectTexture
        });
        float[] offset = GameState.carOffset(carIndex);
        model.translateBy(offset[0], offset[1], offset[2]);
        model.effect.setLight(GameView.light);
        return model;
    }

    /**
     * Uses the same per-car offset as createCar so the explosion sits where the car body was. No
     * light is set on this model.
     */
    public static ModelNode createCarExplosion(int carIndex) {
        ModelNode model = new ModelNode("/car_expl.mbac", carTexture);
        float[] offset = GameState.carOffset(carIndex);
        model.translateBy(offset[0], offset[1], offset[2]);
        return model;

    }

    /**
     * Builds an empty node placed at the offset GameState gives for this track and slot; callers
     * attach the visible models to it.
     */
    public static ModelNode createObject(int trackIndex, int slot) {
        ModelNode model = new ModelNode();
        float[] offset = GameState.offsetFor(trackIndex, slot);
        model.translateBy(offset[0], offset[1], offset[2]);
        return model;

    }

    /**
     * Each offset component is scaled by 1.6, so an offset of (1, 0, -2) places the node at (1.6,
     * 0, -3.2).
     */
    public static ModelNode createScaledModel(int carIndex) {
        ModelNode model = new ModelNode();
        float[] offset = GameState.scaledOffset(carIndex);
        model.translateBy(offset[0] * 1.6F, offset[1] * 1.6F, offset[2] * 1.6F);
        return model;

    }

    /**
     * Same 1.6 scaling as createScaledModel, but the offset is looked up per track.
     */
    public static ModelNode createScaledTrackModel(int trackIndex) {
        ModelNode node = new ModelNode();
        float[] offset = GameState.scaledTrackOffset(trackIndex);
        node.translateBy(offset[0] * 1.6F,
                offset[1] * 1.6F,
                offset[2] * 1.6F);
        return node;

    }


    /**
     * Builds one shared instance of each pickup model. Each uses shading type 0 with
     * semi-transparency and gets no light, unlike the weapon models. takeObject returns these same
     * instances without detaching them.
     */
    public static void loadPickupModels() {
        vulcanModel = new ModelNode("/b_vulcan.mbac", objectTexture);
        vulcanModel.effect.setShadingType(0);
        vulcanModel.effect.setSemiTransparentEnabled(true);

        zeusModel = new ModelNode("/b_zeus.mbac", objectTexture);
        zeusModel.effect.setShadingType(0);
        zeusModel.effect.setSemiTransparentEnabled(true);

        tomahawkModel = new ModelNode("/b_tomagavk.mbac", objectTexture);
        tomahawkModel.effect.setShadingType(0);
        tomahawkModel.effect.setSemiTransparentEnabled(true);

        drotikModel = new ModelNode("/b_drotic.mbac", objectTexture);
        drotikModel.effect.setShadingType(0);
        drotikModel.effect.setSemiTransparentEnabled(true);

        smerchModel = new ModelNode("/b_smerch.mbac", objectTexture);
        smerchModel.effect.setShadingType(0);
        smerchModel.effect.setSemiTransparentEnabled(true);

        justiesModel = new ModelNode("/b_justies.mbac", objectTexture);
        justiesModel.effect.setShadingType(0);
        justiesModel.effect.setSemiTransparentEnabled(true);

        mineFireModel = new ModelNode("/b_mineF.mbac", objectTexture);
        mineFireModel.effect.setShadingType(0);
        mineFireModel.effect.setSemiTransparentEnabled(true);

        mineImpactModel = new ModelNode("/b_mineI.mbac", objectTexture);
        mineImpactModel.effect.setShadingType(0);
        mineImpactModel.effect.setSemiTransparentEnabled(true);

        mineBlastModel = new ModelNode("/b_mineB.mbac", objectTexture);
        mineBlastModel.effect.setShadingType(0);
        mineBlastModel.effect.setSemiTransparentEnabled(true);

        armorModel = new ModelNode("/b_armor.mbac", objectTexture);
        armorModel.effect.setShadingType(0);
        armorModel.effect.setSemiTransparentEnabled(true);

        shieldModel = new ModelNode("/b_shield.mbac", objectTexture);
        shieldModel.effect.setShadingType(0);
        shieldModel.effect.setSemiTransparentEnabled(true);

        damageModel = new ModelNode("/b_damage.mbac", objectTexture);
        damageModel.effect.setShadingType(0);
        damageModel.effect.setSemiTransparentEnabled(true);

        nitroModel = new ModelNode("/b_nitro.mbac", objectTexture);
        nitroModel.effect.setShadingType(0);
        nitroModel.effect.setSemiTransparentEnabled(true);

        meteorModel = new ModelNode("/b_meteor.mbac", objectTexture);
        meteorModel.effect.setShadingType(0);
        meteorModel.effect.setSemiTransparentEnabled(true);

    }

    /**
     * Any missing table file throws IOException out of this method, leaving the tables after it
     * null and every frame count unset.
     */
    public static void loadActionTables() throws IOException {
        explode1Actions = new ActionTable("/e_explode1.mtra");
        explode2Actions = new ActionTable("/e_explode2.mtra");
        explode3Actions = new ActionTable("/e_explode3.mtra");
        explode4Actions = new ActionTable("/e_explode4.mtra");
        iceActions = new ActionTable("/a_ice.mtra");
        smokeActions = new ActionTable("/e_smoke.mtra");
        sparkleActions = new ActionTable("/e_sparkles.mtra");
        wallBreakActions = new ActionTable("/a_wbreak.mtra");
        // Each count reads action 0 only.
        explode1Frames = explode1Actions.getNumFrames(0) / 65536;
        explode2Frames = explode2Actions.getNumFrames(0) / 65536;
        explode3Frames = explode3Actions.getNumFrames(0) / 65536;
        explode4Frames = explode4Actions.getNumFrames(0) / 65536;
        iceFrames = iceActions.getNumFrames(0) / 65536;
        sparkleFrames = sparkleActions.getNumFrames(0) / 65536;
        smokeFrames = smokeActions.getNumFrames(0) / 65536;
        wallBreakFrames = wallBreakActions.getNumFrames(0) / 65536;

    }

    /**
     * Columns are filled in the order 2, 1, 0, 3, 4, 5, but each column always receives the same
     * model file, so the order does not change the result. Every weapon model gets the scene
     * light.
     */
    public static void loadWeaponModels() {
        for (int i = 0; i < slotCount; i++) {
            weaponModels[i][2] = new ModelNode("/w_tomagavk.mbac", objectTexture);
            weaponModels[i][2].effect.setLight(GameView.light);
        }
        for (int i = 0; i < slotCount; i++) {
            weaponModels[i][1] = new ModelNode("/w_vulcan.mbac", objectTexture);
            weaponModels[i][1].effect.setLight(GameView.light);
        }
        for (int i = 0; i < slotCount; i++) {
            weaponModels[i][0] = new ModelNode("/w_zeus.mbac", objectTexture);
            weaponModels[i][0].effect.setLight(GameView.light);
        }
        for (int i = 0; i < slotCount; i++) {
            weaponModels[i][3] = new ModelNode("/w_Smerch.mbac", objectTexture);
            weaponModels[i][3].effect.setLight(GameView.light);
        }
        for (int i = 0; i < slotCount; i++) {
            weaponModels[i][4] = new ModelNode("/w_drotik.mbac", objectTexture);
            weaponModels[i][4].effect.setLight(GameView.light);
        }
        for (int i = 0; i < slotCount; i++) {
            weaponModels[i][5] = new ModelNode("/w_justies.mbac", objectTexture);
            weaponModels[i][5].effect.setLight(GameView.light);
        }


        // ModelPool.pool must already hold at least three rows of six entries; rows 0, 1 and 2
        // each receive six copies of one mine model.
        int i;
        for (i = 0; i < 6; i++) {
            ModelPool.pool[0][i] = new ModelNode("/w_minaF.mbac", objectTexture);
            ModelPool.pool[0][i].effect.setLight(GameView.light);
        }

        for (i = 0; i < 6; i++) {
            ModelPool.pool[1][i] = new ModelNode("/w_minaI.mbac", objectTexture);
            ModelPool.pool[1][i].effect.setLight(GameView.light);
        }
        for (i = 0; i < 6; i++) {
            ModelPool.pool[2][i] = new ModelNode("/w_minaB.mbac", objectTexture);
            ModelPool.pool[2][i].effect.setLight(GameView.light);
        }

    }

    /**
     * Pool sizes set here: explosions, shoot2, shoot3, shields, damage, wall break, ice and nitro
     * get slotCount (4); shoot1 and shoot4 get 8; smoke gets 3; sparkles get 2; meteors get 6.
     * Every entry uses shading type 0 with semi-transparency.
     */
    public static void loadEffectModels() {
        explode1Models = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            explode1Models[i] = new ModelNode("/e_explode1.mbac", objectTexture);
            explode1Models[i].effect.setShadingType(0);
            explode1Models[i].effect.setSemiTransparentEnabled(true);
        }

        explode2Models = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            explode2Models[i] = new ModelNode("/e_explode2.mbac", objectTexture);
            explode2Models[i].effect.setShadingType(0);
            explode2Models[i].effect.setSemiTransparentEnabled(true);
        }

        explode3Models = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            explode3Models[i] = new ModelNode("/e_explode3.mbac", objectTexture);
            explode3Models[i].effect.setShadingType(0);
            explode3Models[i].effect.setSemiTransparentEnabled(true);
        }

        explode4Models = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            explode4Models[i] = new ModelNode("/e_explode4.mbac", objectTexture);
            explode4Models[i].effect.setShadingType(0);
            explode4Models[i].effect.setSemiTransparentEnabled(true);
        }

        shoot1Models = new ModelNode[slotCount * 2];

        for (int i = 0; i < slotCount * 2; i++) {
            shoot1Models[i] = new ModelNode("/m_shoot1.mbac", objectTexture);
            shoot1Models[i].effect.setShadingType(0);
            shoot1Models[i].effect.setSemiTransparentEnabled(true);
        }

        shoot2Models = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            shoot2Models[i] = new ModelNode("/m_shoot2.mbac", objectTexture);
            shoot2Models[i].effect.setShadingType(0);
            shoot2Models[i].effect.setSemiTransparentEnabled(true);
        }

        shoot3Models = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            shoot3Models[i] = new ModelNode("/m_shoot3.mbac", objectTexture);
            shoot3Models[i].effect.setShadingType(0);
            shoot3Models[i].effect.setSemiTransparentEnabled(true);
        }

        shoot4Models = new ModelNode[slotCount * 2];

        for (int i = 0; i < slotCount * 2; i++) {
            shoot4Models[i] = new ModelNode("/m_shoot4.mbac", objectTexture);
            shoot4Models[i].effect.setShadingType(0);
            shoot4Models[i].effect.setSemiTransparentEnabled(true);
        }

        // meteorModels was sized at declaration, so this loop fills its existing six entries
        // instead of allocating a new array.
        for (int i = 0; i < meteorModels.length; i++) {
            meteorModels[i] = new ModelNode("/a_meteor.mbac", objectTexture);
            meteorModels[i].effect.setShadingType(0);
            meteorModels[i].effect.setSemiTransparentEnabled(true);
        }
        shieldModels = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            shieldModels[i] = new ModelNode("/a_shield.mbac", objectTexture);
            shieldModels[i].effect.setShadingType(0);
            shieldModels[i].effect.setSemiTransparentEnabled(true);
        }

        damageModels = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            damageModels[i] = new ModelNode("/a_damage.mbac", objectTexture);
            damageModels[i].effect.setShadingType(0);
            damageModels[i].effect.setSemiTransparentEnabled(true);
        }

        wallBreakModels = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            wallBreakModels[i] = new ModelNode("/a_wbreak.mbac", objectTexture);
            wallBreakModels[i].effect.setShadingType(0);
            wallBreakModels[i].effect.setSemiTransparentEnabled(true);
        }

        iceModels = new ModelNode[slotCount];

        for (int i = 0; i < slotCount; i++) {
            iceModels[i] = new ModelNode("/a_ice.mbac", objectTexture);
            iceModels[i].effect.setShadingType(0);
            iceModels[i].effect.setSemiTransparentEnabled(true);
        }

        // The sparkle pool size is the literal 2, matching the modulus used for sparkleIndex in
        // takeObject.
        sparkleModels = new ModelNode[2];

        for (int i = 0; i < 2; i++) {
            sparkleModels[i] = new ModelNode("/e_sparkles.mbac", objectTexture);
            sparkleModels[i].effect.setShadingType(0);
            sparkleModels[i].effect.setSemiTransparentEnabled(true);
        }

        // One smaller than slotCount, matching the modulus used for smokeIndex in takeObject.
        smokeModels = new ModelNode[slotCount - 1];

        for (int i = 0; i < slotCount - 1; i++) {
            smokeModels[i] = new ModelNode("/e_smoke.mbac", objectTexture);
            smokeModels[i].effect.setShadingType(0);
            smokeModels[i].effect.setSemiTransparentEnabled(true);
        }

        nitroModels = new ModelNode[slotCount];
        for (int i = 0; i < slotCount; i++) {
            nitroModels[i] = new ModelNode("/a_nitro.mbac", objectTexture);
            nitroModels[i].effect.setShadingType(0);
            nitroModels[i].effect.setSemiTransparentEnabled(true);
        }

    }

    /**
     * Five copies of each rocket and bullet model; takeObject wraps each of these indices at 5.
     * Rockets get shading type 0 and semi-transparency, while bullets keep their default effect.
     * The bullet arrays are typed SceneNode but hold ModelNodes.
     */
    public static void loadProjectileModels() {

        rocket1Models = new ModelNode[5];

        for (int i = 0; i < 5; i++) {
            rocket1Models[i] = new ModelNode("/w_rocket1.mbac", objectTexture);
            rocket1Models[i].effect.setShadingType(0);
            rocket1Models[i].effect.setSemiTransparentEnabled(true);
        }

        rocket2Models = new ModelNode[5];

        for (int i = 0; i < 5; i++) {
            rocket2Models[i] = new ModelNode("/w_rocket2.mbac", objectTexture);
            rocket2Models[i].effect.setShadingType(0);
            rocket2Models[i].effect.setSemiTransparentEnabled(true);
        }

        bullet2Models = new SceneNode[5];

        for (int i = 0; i < 5; i++) {
            bullet2Models[i] = new ModelNode("/w_bullet2.mbac", objectTexture);
        }

        bullet1Models = new SceneNode[5];

        for (int i = 0; i < 5; i++) {
            bullet1Models[i] = new ModelNode("/w_bullet1.mbac", objectTexture);
        }

        bullet3Models = new SceneNode[5];

        for (int i = 0; i < 5; i++) {
            bullet3Models[i] = new ModelNode("/w_bullet3.mbac", objectTexture);
        }

    }

    /**
     * Maps a type code to a model. Pooled types return the entry at the pool's current index after
     * detaching it from where it was shown, then advance the index. So once a pool of four has
     * been used four times, the next request takes back the oldest node even if it is still on
     * screen. Single-instance types return the same shared node every time. Unknown codes return
     * null, and so does a NullPointerException, such as one from a pool that has not been loaded
     * yet.
     */
    public static SceneNode takeObject(int type) {
        try {
            ModelNode model;
            SceneNode node;
            GroupNode parent;
            switch (type) {
                case 29:
                    // Example: with shieldIndex at 3 this returns shieldModels[3] and the index
                    // becomes (3 + 1) % 4 = 0.
                    model = shieldModels[shieldIndex];
                    parent = (GroupNode) model.parent;
                    if (parent != null) {
                        parent.removeChild(model);
                    }
                    shieldIndex++;
                    shieldIndex %= slotCount;
                    return model;
                case 31:
                    model = nitroModels[nitroIndex];
                    parent = (GroupNode) model.parent;
                    if (parent != null) {
                        parent.removeChild(model);
                    }
                    nitroIndex++;
                    nitroIndex %= slotCount;
                    return model;
                case 30:
                    model = damageModels[damageIndex];
                    parent = (GroupNode) model.parent;
                    if (parent != null) {
                        parent.removeChild(model);
                    }
                    damageIndex++;
                    damageIndex %= slotCount;
                    return model;
                // Mine, meteor, weapon and armor pickups come from loadPickupModels as single
                // instances. They are returned as they are, with no detaching.
                case 11:
                    return mineFireModel;
                case 12:
                    return mineImpactModel;
                case 13:
                    return mineBlastModel;
                case 18:
                    return meteorModel;
                case 5:
                    return zeusModel;
                case 9:
                    return drotikModel;
                case 10:
                    return justiesModel;
                case 8:
                    return smerchModel;
                case 7:
                    return tomahawkModel;
                case 6:
                    return vulcanModel;

                case 14:
                    return armorModel;

                case 17:
                    return nitroModel;

                case 33:
                    // The bullet, rocket, sparkle, explosion and meteor pool cases detach through
                    // scene.removeChild, not through the node's own parent as the shield, nitro,
                    // shoot, ice and smoke cases do.
                    node = bullet2Models[bullet2Index];
                    if (node.parent != null) {
                        scene.removeChild(node);
                    }

                    bullet2Index++;
                    bullet2Index %= 5;
                    return node;
                case 35:
                    model = rocket2Models[rocket2Index];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }

                    rocket2Index++;
                    rocket2Index %= 5;
                    return model;
                case 36:
                    node = bullet1Models[bullet1Index];
                    if (node.parent != null) {
                        scene.removeChild(node);
                    }

                    bullet1Index++;
                    bullet1Index %= 5;
                    return node;
                case 37:
                    model = rocket1Models[rocket1Index];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }

                    rocket1Index++;
                    rocket1Index %= 5;
                    return model;
                case 38:
                    node = bullet3Models[bullet3Index];
                    if (node.parent != null) {
                        scene.removeChild(node);
                    }

                    bullet3Index++;
                    bullet3Index %= 5;
                    return node;

                // The shoot1 pool holds slotCount * 2 entries (8), so its modulus is doubled to
                // cover the whole pool.
                case 25:
                    model = shoot1Models[shoot1Index];
                    if (model.parent != null) {
                        parent = (GroupNode) model.parent;
                        parent.removeChild(model);
                    }

                    shoot1Index++;
                    shoot1Index %= slotCount * 2;
                    return model;
                case 41:
                    model = shoot2Models[shoot2Index];
                    if (model.parent != null) {
                        parent = (GroupNode) model.parent;
                        parent.removeChild(model);
                    }

                    shoot2Index++;
                    shoot2Index %= slotCount;
                    return model;
                case 42:
                    model = shoot3Models[shoot3Index];
                    if (model.parent != null) {
                        parent = (GroupNode) model.parent;
                        parent.removeChild(model);
                    }

                    shoot3Index++;
                    shoot3Index %= slotCount;
                    return model;
                case 43:
                    model = shoot4Models[shoot4Index];
                    if (model.parent != null) {
                        parent = (GroupNode) model.parent;
                        parent.removeChild(model);
                    }

                    shoot4Index++;
                    shoot4Index %= slotCount * 2;
                    return model;
                case 40:
                    model = wallBreakModels[wallBreakIndex];
                    parent = (GroupNode) model.parent;
                    if (parent != null) {
                        parent.removeChild(model);
                    }
                    wallBreakIndex++;
                    wallBreakIndex %= slotCount;
                    return model;
                case 28:
                    model = iceModels[iceIndex];
                    parent = (GroupNode) model.parent;
                    if (parent != null) {
                        parent.removeChild(model);
                    }
                    iceIndex++;
                    iceIndex %= slotCount;
                    return model;

                case 16:
                    return damageModel;

                case 15:
                    return shieldModel;

                case 4:
                    model = sparkleModels[sparkleIndex];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }
                    // Animated effects are reset to action 0, frame 0 each time they are handed
                    // out, so a reused node restarts its animation. sparkleActions must therefore
                    // already be loaded.
                    model.figure.setPosture(sparkleActions, 0, 0);
                    sparkleIndex++;
                    sparkleIndex %= 2;
                    return model;

                case 22:
                    model = explode1Models[explode1Index];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }
                    model.figure.setPosture(explode1Actions, 0, 0);

                    explode1Index++;
                    explode1Index %= slotCount;
                    return model;

                case 26:
                    model = explode2Models[explode2Index];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }
                    model.figure.setPosture(explode2Actions, 0, 0);
                    explode2Index++;
                    explode2Index %= slotCount;
                    return model;
                case 27:
                    model = explode3Models[explode3Index];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }
                    model.figure.setPosture(explode3Actions, 0, 0);

                    explode3Index++;
                    explode3Index %= slotCount;
                    return model;
                // Uses the six-entry meteorModels pool, which is separate from the single
                // meteorModel returned for type 18. No posture is reset here.
                case 32:
                    model = meteorModels[meteorIndex];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }

                    meteorIndex++;
                    meteorIndex %= 6;
                    return model;
                case 44:
                    model = explode4Models[explode4Index];
                    if (model.parent != null) {
                        scene.removeChild(model);
                    }
                    model.figure.setPosture(explode4Actions, 0, 0);

                    explode4Index++;
                    explode4Index %= slotCount;
                    return model;
                case 45:
                    model = smokeModels[smokeIndex];
                    parent = (GroupNode) model.parent;
                    if (parent != null) {
                        parent.removeChild(model);
                    }
                    model.figure.setPosture(smokeActions, 0, 0);
                    smokeIndex++;
                    // Wraps at slotCount - 1 (3), the size of the smoke pool.
                    smokeIndex %= slotCount - 1;
                    return model;
                default:
                    return null;
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces GameView.scene and GameView.graphics3D with new objects on every call, dropping
     * whatever the previous preview held. The track is tilted 60 degrees about X before being
     * placed.
     */
    public static void showTrackPreview(int trackIndex) {
        GameView.scene = new Scene();
        GameView.graphics3D = new Graphics3D();
        String path = GameState.trackPath(trackIndex);
        ModelNode model = new ModelNode(path, trackTexture);
        GameView.scene.addChild(model);
        model.rotateLocal(60.0F, 1.0F, 0.0F, 0.0F);
        model.setTranslation(0.0F, 0.1922476F, -0.8651142F);


    }

    /**
     * Same reset as the track preview. The car is tilted 20 degrees about X, then turned -33
     * degrees about its own y axis, then placed.
     */
    public static void showCarPreview(int carIndex) {
        GameView.scene = new Scene();
        GameView.graphics3D = new Graphics3D();
        String path = GameState.carPath(carIndex);
        // Only carTexture is passed here, while createCar passes both car and object textures. No
        // light is set on this preview model.
        ModelNode model = new ModelNode(path, carTexture);
        GameView.scene.addChild(model);
        model.rotateLocal(20.0F, 1.0F, 0.0F, 0.0F);
        model.rotateLocal(-33.0F, 0.0F, 1.0F, 0.0F);
        model.setTranslation(0.0F, 0.001922476F, -0.0278759F);
    }
}
