/*
 * Simulates one kart per instance: a scene-graph group holding a body, four wheel meshes and two
 * side meshes, a per-frame driving and terrain-following model, kart-to-kart collision, grid route
 * following for computer karts, and weapons and pickups. Each update reads keys or plans a route,
 * adjusts speed and steering, samples its child nodes' positions into contactPoints and probes
 * ground height through VecMath. It gathers rollDelta, pitchDelta, verticalSpeed and
 * positionDelta, which applyTransforms then applies to carNode and uses to place the camera. The
 * kart at racerIndex 0 follows GameView.keyStates, alone checks kart and wall collisions, and
 * publishes its cell in the static lastCell, which the other karts feed to PathPlanner as a chase
 * target. Items change currentItem, shot counts and flags, and updateTimers ends the cooldown that
 * useItem starts.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * racerIndex is this kart's position in GameState.karts right after it is added, and the kart at
 * index 0 is the key-driven one everywhere below; every other kart takes karts.elementAt(0) as its
 * rival at construction, so that kart must already be in the list.
 */
public final class Kart {
    public Image carImage;
    public GroupNode carNode;
    public ModelNode bodyMesh, leftWheel, rightWheel;
    public ModelNode[] wheelMeshes;
    public int playerIndex;
    public static GameView view;
    /**
     * Shared copy of the key-driven kart's carNode position (contactPoints[4]), rewritten by
     * updateWheelMeshes on every update of that kart.
     */
    public static float[] cameraPosition = new float[3];
    public long timestamp;
    private int segmentCount;
    /**
     * Reach of this kart's touching part (leftEdge, rightEdge or centerEdge) in the current
     * collision, handed to spawnEffectToward with the two contact points.
     */
    private float contactReach;
    /**
     * World position, in track units, of the last node read by captureRoot; useItem launches
     * projectiles from this point.
     */
    private float[] anchorPoint = new float[3];
    /**
     * Yaw step added to eulerAngles[1] and to carNode each turning frame; it is recomputed only
     * when steerInput or speed differ from lastWheelAngle and lastSpeed.
     */
    private float steerAmount;
    /**
     * Rotation increments gathered during update and applied, possibly clamped to zero, by
     * applyTransforms: rollDelta goes to eulerAngles[2] and pitchDelta to eulerAngles[0]. update
     * clears both at its start.
     */
    private float rollDelta;
    private float pitchDelta;
    public int planFrame = 0;
    /**
     * Horizontal move for this frame: updateGroundPoints sets it to the speed step along the
     * heading, and the stuck, side and clamp corrections add to or replace it. applyTransforms
     * reads only [0] and [2]; the vertical move comes from verticalSpeed.
     */
    private float[] positionDelta = new float[]{0.0F, 0.0F, 0.0F};
    /**
     * Scratch for a single sideways push before its x and z are added into positionDelta.
     */
    private float[] displacement = new float[]{0.0F, 0.0F, 0.0F};
    private float prevVerticalSpeed = 0.0F;
    /**
     * Vertical move for this frame in track units; applyTransforms multiplies it by
     * GameState.SCALE. It is reset at the start of every update.
     */
    private float verticalSpeed = 0.0F;
    public float speed = 0.0F;
    /**
     * Speed term given to VecMath.angleFromSlope: the signed speed normally, four times its
     * absolute value while wallHit holds.
     */
    private float engineLoad = 0.0F;
    /**
     * Together with lastWheelAngle, the inputs at the last steerAmount computation; updateSteering
     * compares against them to skip recomputing an unchanged angle.
     */
    private float lastSpeed;
    public boolean boosted = false;
    public float maxSpeed;
    public float currentAccel = 0.0F;
    /**
     * Share of maxSpeed added to the speed cap while boosted: item 17 sets 0.35 for the key-driven
     * kart and 0.2 for the others, and item 20 sets -1, which makes the cap 0.
     */
    public float boostFactor = 0.0F;
    public int racerIndex;
    /**
     * Signed steering command that becomes wheelTurn when no wall was hit; keys change it for kart
     * 0, and SteeringCalc sets it for the other karts.
     */
    public int steerInput = 0;
    /**
     * Turn actually fed to the steering math: steerInput normally, or a fixed 34 or -34 while a
     * wall is being hit.
     */
    private int wheelTurn = 0;
    private int lastWheelAngle;
    /**
     * Static, so it is set only when the key-driven kart is built and is shared by every instance.
     */
    private static int maxSteer;
    public boolean accelerating = true;
    public boolean braking;
    public float wheelBase;
    public float[] eulerAngles; // pitch, yaw, roll
    public float[] matrixBuffer;
    /**
     * World positions in track units of child nodes, by slot: 0 to 3 the wheel meshes, 4 carNode,
     * 5 bodyMesh, 6 leftWheel, 7 rightWheel. Slots 0 to 5 refresh in updateWheelMeshes on each
     * update; 6 and 7 are written only by the collision checks.
     */
    public float[][] contactPoints;
    /**
     * Collision reaches, each 1.6 times its GameState value. frontEdge gates the body-to-body
     * pretest in checkCollisions; rightEdge, leftEdge and centerEdge pair with the body, leftWheel
     * and rightWheel points in findContact.
     */
    public float frontEdge;
    public float leftEdge;
    public float rightEdge;
    public float centerEdge;
    /**
     * True after a frame in which checkCollisions found a contact. collideWith deals damage only
     * while it is still false, so a lasting contact hurts once until a frame passes with no
     * contact at all.
     */
    public boolean collided;
    /**
     * forwardDir is the difference of wheel points 0 and 1 and frontAxis the same pair in reverse
     * order; sideAxis is rebuilt from points 1 and 2 whenever a sideways push is needed.
     */
    public float[] frontAxis;
    private float[] sideAxis;
    public float[] forwardDir;
    /**
     * Heading taken from the normalized forwardDir by updateGroundPoints; used for movement steps,
     * wall probes, camera placement and gun tracing.
     */
    public float[] stepAlongPath;
    public float[] tempForce;
    public float[] flatStep;
    /**
     * Slots 0 to 4 of contactPoints shifted by this frame's horizontal move, so the ground is
     * sampled where the kart is about to be rather than where it is.
     */
    public float[][] groundPoints;
    private float suspensionLength;
    private float[] groundHeights;
    /**
     * Cells are stored as [cell of z, cell of x] from VecMath.toCell. Computer karts also keep the
     * cell before previousCell in altCell.
     */
    public int[] currentCell;
    public int[] previousCell;
    /**
     * The key-driven kart's current cell, written in moveToCell; computer karts plan toward or
     * around it.
     */
    public static int[] lastCell = new int[2];
    /**
     * Height of wheel points 0 to 3 and of the carNode point above the ground under their next
     * position; a negative value means the point is below the ground.
     */
    private float clearanceFL;
    private float clearanceFR;
    private float clearanceRL;
    private float clearanceRR;
    private float clearanceMid;
    /**
     * Each is true when its clearance is at least groundOffset + 0.001. midLifted differs: it is
     * true when the centre sits under 1.0E-4 or more than 0.05 above the ground.
     */
    private boolean frontLeftLifted;
    private boolean frontRightLifted;
    private boolean rearLeftLifted;
    private boolean rearRightLifted;
    private boolean midLifted;
    public float groundOffset;
    /**
     * Extra probe distance added to the speed step in checkWalls; set only for the key-driven
     * kart.
     */
    private float frontReach;
    private float backReach;
    private float[] tempPoint;
    /**
     * Wall probe positions and the ground heights found under them, filled by checkWalls.
     */
    public float[][] probePoints;
    private float[] probeHeights;
    private boolean wallHit;
    /**
     * Which wall probe fired: front and back come from probes ahead of wheel points 0 and 3 while
     * moving forward, left and right from probes behind points 1 and 2 while reversing.
     * updateSteering and applyStuckCorrection read them.
     */
    private boolean climbingFront;
    private boolean climbingBack;
    private boolean climbingRight;
    private boolean climbingLeft;
    /**
     * Can fall below 0. A computer kart is set to -1 when any ground sample leaves cells 0 to 9.
     */
    public int hitPoints;
    public int damageScale;
    private boolean stuckLeft;
    private boolean stuckRight;
    /**
     * Set by updateFlags when all four wheel points clear the ground by at least groundOffset +
     * 0.001; update then runs its falling and snap-down branch instead of the tilt corrections.
     */
    public boolean fullyGrounded;
    /**
     * Derived from the lifted flags in updateFlags; each skip flag is false only when both wheel
     * points it covers are clear of the ground.
     */
    private boolean skipPitchCorrection;
    private boolean skipRollCorrection;
    private boolean hasTraction;
    private boolean driftSteer;
    private boolean skipYawCorrection;
    /**
     * Pairwise minima from computeMinClearances: front pairs points 0 and 3, side pairs 1 and 2,
     * left pairs 0 and 1, right pairs 2 and 3.
     */
    public float minFrontClearance;
    public float minSideClearance;
    public float minLeftClearance;
    public float minRightClearance;
    /**
     * Tilt step in degrees used by applyDamping and updateSideHeights. No code in this class
     * assigns it, so it is 0 unless set from outside.
     */
    public float groundDamping;
    /**
     * Thresholds precomputed in the constructor as groundOffset plus the matching GameState
     * measure plus 0.001; applyDamping and updateSideHeights grade their corrections by them.
     */
    private float frontLimit;
    private float backLimit;
    private float sideLimit;
    private float widthThreshold;
    private float lengthThreshold;
    private float frontThreshold;
    private float backThreshold;
    /**
     * Half the GameState length, width and height; updateSideHeights subtracts them from
     * verticalSpeed as graded drops.
     */
    public float halfLength;
    private float halfWidthSide;
    private float halfHeight;
    public float[] aimPoint;
    /**
     * For computer karts always kart 0. For kart 0 it is reassigned by findNearestRival and stays
     * null until that finds another kart with a positive cosine to forwardDir.
     */
    public Kart rival;
    /**
     * Cells copied into PathPlanner.moves before each searchPath; entries are arrays of pathCells,
     * a ring of four slots indexed by pathIndex, so a fifth entry reuses the first slot.
     */
    public Vector pathHistory;
    public int pathIndex = 0;
    /**
     * collideWith clears the one matching the direction a computer kart was moving; update's
     * restart of a stopped kart in that direction needs it true.
     */
    public boolean canTurnRight;
    public boolean canTurnLeft;
    /**
     * Signed speed remembered when a kart stops. On planning frames update restarts a stopped kart
     * forward when it is positive and backward when negative; tiny values such as 1.0E-5 carry
     * only the sign.
     */
    public float lastTurnSpeed;
    /**
     * Backups of targetCell, nextCell and previousCell (savedTarget backs previousCell) taken
     * before a reversal attempt and copied back when searchPath finds nothing.
     */
    private int[] savedCell;
    /**
     * targetCell is taken from PathPlanner.chosen and nextCell from PathPlanner.anchor; entering
     * either cell makes moveToCell plan again.
     */
    public int[] targetCell;
    public int[] nextCell;
    private int[] savedNext;
    public int[] altCell;
    public int[] savedTarget;
    /**
     * Two candidate targets; updateHintCells takes the nearer one when no closer rule applies.
     */
    public static int[][] trackPoints = new int[2][2];
    public static int[] hintCells;
    public static int[] altHintCells;
    public static int raceMode;
    /**
     * Set by isAimedAtRival from the cosine toward kart 0: preferRight above 0.866, preferLeft
     * below -0.866. While kart 0 is within four cells, updateHintCells then targets lastCell with
     * reverseScore false or true.
     */
    public boolean preferRight;
    public boolean preferLeft;
    public int[][] pathCells;
    // items and effects
    public boolean hasShield;
    /**
     * Passed as the strong flag to applyHit and to every projectile, so this kart's hits deal half
     * as much again.
     */
    public boolean hasMissile;
    /**
     * Set once by item 20; nothing in this class clears it, so that hit applies only once per
     * kart.
     */
    public boolean exploded;
    /**
     * Cleared by item 21; both firing paths require it, so the kart can no longer fire afterwards.
     */
    public boolean active;
    /**
     * Drops left for dropMine; item 11 to 13 sets it to 3, replacing any remainder.
     */
    public int minesLeft;
    public int mineType;
    /**
     * currentItem 0 is the default weapon, with gunShots uses. 5 to 10 is a carried weapon
     * with weaponShots shots and a mesh at itemMeshes[currentItem - 5]. -1 leaves nothing to
     * fire, since handleInput and update both require a value of 0 or more before calling useItem.
     */
    public int currentItem;
    /**
     * Cooldown window opened by useItem; updateTimers restores canAct once a time after
     * itemEndTime is passed in.
     */
    public long itemStartTime;
    public long itemEndTime;
    /**
     * Effect position for the default weapon; the carried weapons use itemTarget instead.
     */
    private float[] spawnPosition;
    public int gunShots = 150;
    /**
     * Effect position for the carried weapon, loaded by setItem from GameState.getItemTarget.
     */
    private float[] itemTarget;
    public int weaponShots = 0;
    public boolean nearAhead;
    /**
     * Replaced in the constructor by GameResources.weaponModels[racerIndex]; slot k holds the mesh
     * for currentItem k + 5.
     */
    public ModelNode[] itemMeshes;
    private float[] itemOffset;
    private float[] effectPosition;
    public boolean canAct = true;
    /**
     * Number of steps last marched by canStepAhead or canStepToward; useItem's hit chance falls as
     * it grows.
     */
    public int stepCount;
    /**
     * Homogeneous point with w set to 1, shared by all karts for the camera calculation in
     * applyTransforms.
     */
    private static float[] cameraPoint;
    public float[] lookDir;
    /**
     * During line-of-sight marches scratchA is the moving probe and scratchB the step; collideWith
     * reuses them for the two contact points.
     */
    private float[] scratchA;
    private float[] scratchB;

    static {
        hintCells = new int[2];
        altHintCells = new int[2];
        cameraPoint = new float[4];
    }

    public Kart(Scene parentScene, int index) {
        // The kart starts facing yaw 90 with no pitch or roll.
        eulerAngles = new float[]{0.0F, 90.0F, 0.0F};
        matrixBuffer = new float[16];
        contactPoints = new float[8][3];
        groundPoints = new float[5][3];
        probePoints = new float[2][3];
        savedTarget = new int[2];
        lookDir = new float[3];
        scratchA = new float[3];
        scratchB = new float[3];
        frontAxis = new float[3];
        sideAxis = new float[3];
        forwardDir = new float[3];
        stepAlongPath = new float[3];
        tempForce = new float[3];
        flatStep = new float[3];
        groundHeights = new float[5];
        currentCell = new int[2];
        previousCell = new int[2];
        frontLeftLifted = false;
        frontRightLifted = false;
        rearLeftLifted = false;
        rearRightLifted = false;
        midLifted = false;
        tempPoint = new float[3];
        probeHeights = new float[2];
        wallHit = false;
        climbingFront = false;
        climbingBack = false;
        climbingRight = false;
        climbingLeft = false;
        stuckLeft = false;
        stuckRight = false;
        hasShield = false;
        hasMissile = false;
        exploded = false;
        active = true;
        minesLeft = 0;
        mineType = 0;
        currentItem = 0;
        spawnPosition = new float[3];
        gunShots = 150;
        itemTarget = new float[3];
        weaponShots = 0;
        // Placeholder only; it is replaced below once racerIndex is known.
        itemMeshes = new ModelNode[6];
        itemOffset = new float[3];
        effectPosition = new float[3];
        playerIndex = index;
        carNode = new GroupNode();
        bodyMesh = GameResources.createCar(playerIndex);
        carNode.addChild(bodyMesh);
        parentScene.addChild(carNode);
        wheelMeshes = new ModelNode[4];
        for (int i = 0; i < 4; i++) {
            wheelMeshes[i] = GameResources.createObject(playerIndex, i);
            carNode.addChild(wheelMeshes[i]);
        }
        leftWheel = GameResources.createScaledModel(playerIndex);
        carNode.addChild(leftWheel);
        rightWheel = GameResources.createScaledTrackModel(playerIndex);
        carNode.addChild(rightWheel);
        // racerIndex comes from this position, and rival for later karts reads index 0, so the
        // key-driven kart must be in the list first.
        GameState.karts.addElement(this);
        racerIndex = GameState.karts.indexOf(this);
        maxSpeed = GameState.getMaxSpeed(playerIndex);
        wheelBase = GameState.getWheelBase(playerIndex);
        suspensionLength = GameState.getSuspension(playerIndex);
        frontEdge = GameState.getFrontEdge(playerIndex) * 1.6F;
        leftEdge = GameState.getLeftEdge(playerIndex) * 1.6F;
        rightEdge = GameState.getRightEdge(playerIndex) * 1.6F;
        centerEdge = GameState.getCenterEdge(playerIndex) * 1.6F;
        groundOffset = GameState.getGroundOffset(playerIndex);
        damageScale = GameState.getDamageScale(playerIndex);
        hitPoints = GameState.getMaxHitPoints(playerIndex);
        frontLimit = GameState.getFrontLimit(playerIndex);
        backLimit = GameState.getBackLimit(playerIndex);
        sideLimit = GameState.getSideLimit(playerIndex);
        // Example: with groundOffset 0.02 and frontLimit 0.05 the front threshold is 0.071; the
        // 0.001 matches the margin used by the lifted tests.
        frontThreshold = groundOffset + frontLimit + 0.001F;
        backThreshold = groundOffset + backLimit + 0.001F;
        lengthThreshold = GameState.getLength(playerIndex) + groundOffset + 0.001F;
        widthThreshold = GameState.getWidth(playerIndex) + groundOffset + 0.001F;
        halfLength = GameState.getLength(playerIndex) / 2.0F;
        halfWidthSide = GameState.getWidth(playerIndex) / 2.0F;
        halfHeight = GameState.getHeight(playerIndex) / 2.0F;
        itemMeshes = GameResources.weaponModels[racerIndex];
        itemOffset[0] = GameState.getItemOffset(playerIndex, 0);
        itemOffset[1] = GameState.getItemOffset(playerIndex, 1);
        itemOffset[2] = 0.0F;
        spawnPosition[0] = GameState.getSpawnPosition(playerIndex, 0);
        spawnPosition[1] = GameState.getSpawnPosition(playerIndex, 1);
        spawnPosition[2] = 0.0F;
        effectPosition = GameState.getEffectPosition(playerIndex);
        if (racerIndex != 0) {
            try {
                // Only computer karts load an image, from /c followed by playerIndex and .png; on
                // failure the trace is printed and carImage stays null.
                carImage = Image.createImage("/c" + playerIndex + ".png");
            } catch (IOException err) {
                err.printStackTrace();
            }
            aimPoint = new float[3];
            planFrame = GameState.getPlanFrame(playerIndex);
            // Computer karts always target the key-driven kart; the route fields allocated here
            // exist only for them, so code that uses them must run on computer karts.
            rival = (Kart) GameState.karts.elementAt(0);
            pathHistory = new Vector();
            savedCell = new int[2];
            targetCell = new int[2];
            nextCell = new int[2];
            savedNext = new int[2];
            altCell = new int[2];
            pathCells = new int[4][2];
        } else {
            // Only the key-driven kart needs the wall probes of checkWalls and the steering
            // bound. It starts idle, while the other karts start with accelerating true.
            frontReach = GameState.getFrontReach(playerIndex) * 1.6F;
            backReach = GameState.getBackReach(playerIndex) * 1.6F;
            maxSteer = GameState.getMaxSteer(playerIndex);
            accelerating = false;
        }
    }

    /**
     * Reads GameView.keyStates for the racerIndex 0 kart. Keys 3 and 4 move steerInput, which
     * updateSteering reads, in steps of 2 within plus or minus maxSteer. With
     * neither key held it moves back toward 0 by 2 per frame; starting from 0 it stays even, so it
     * settles on exactly 0.
     */
    private void handleInput() {
        if (GameView.keyStates[3] && this.steerInput < maxSteer) {
            this.steerInput += 2;
        }
        if (GameView.keyStates[4] && this.steerInput > maxSteer * -1) {
            this.steerInput -= 2;
        }
        if (!GameView.keyStates[3] && !GameView.keyStates[4]) {
            if (this.steerInput < 0) {
                this.steerInput += 2;
            } else if (this.steerInput > 0) {
                this.steerInput -= 2;
            }
        }
        // Holding key 0 fires once, then useItem clears canAct, so the next shot waits until
        // updateTimers passes itemEndTime.
        if (GameView.keyStates[0] && canAct && currentItem >= 0 && active) {
            useItem();
        }
        // The mine and display keys are cleared after use, so each press acts once even if the key
        // stays down.
        if (GameView.keyStates[5] || GameView.keyStates[8]) {
            dropMine();
            GameView.keyStates[5] = false;
            GameView.keyStates[8] = false;
        }
        if (GameView.keyStates[9]) {
            ScreenDrawer.drawEnabled = !ScreenDrawer.drawEnabled;
            GameView.keyStates[9] = false;
        }
        // Throttle keys act only while hasTraction holds, and key 1 wins when both are down; the
        // chosen flag stays set after release until accelerate or brake clears it.
        if (hasTraction) {
            if (GameView.keyStates[1]) {
                this.braking = false;
                this.accelerating = true;
                return;
            }
            if (GameView.keyStates[2]) {
                this.accelerating = false;
                this.braking = true;
                return;
            }
        }
    }

    public final void update() {
        // Keeps planFrame within 0 to 9. Non-key karts add one per frame below, so they replan on
        // value 9 and consider firing on value 8, each once every ten frames.
        this.planFrame %= 10;
        // Per-frame deltas start from zero; the y of positionDelta is left alone because
        // applyTransforms never reads it.
        this.rollDelta = 0.0F;
        this.pitchDelta = 0.0F;
        this.verticalSpeed = 0.0F;
        this.positionDelta[0] = 0.0F;
        this.positionDelta[2] = 0.0F;
        this.displacement[0] = 0.0F;
        this.displacement[2] = 0.0F;
        if (racerIndex == 0) {
            handleInput();
        }
        if (this.accelerating) {
            accelerate();
        }
        if (this.braking) {
            brake();
        }
        // Steering runs before this frame's wall probe, so wallHit and the climbing flags it reads
        // are those from the previous update.
        updateSteering();
        // Samples node positions before this frame's move, so contactPoints describe where the
        // last applyTransforms left the kart.
        updateWheelMeshes();
        if (racerIndex == 0) {
            checkCollisions();
        }
        // forwardDir must be rebuilt from the fresh wheel positions before updateGroundPoints
        // normalizes it.
        computeAxis(0, 1, 1);
        computeAxis(1, 0, 2);
        updateGroundPoints();
        updateGroundHeights();
        if (racerIndex != 0) {
            if (planFrame == 9) {
                // A stopped kart with a remembered direction restarts that way at a tiny speed,
                // with pathHistory emptied, and forces moveToCell to plan from its current cell;
                // nothing happens when the matching turn flag is false.
                if (speed == 0.0F) {
                    pathHistory.removeAllElements();
                    this.pathIndex = 0;
                    if (lastTurnSpeed > 0.0F && canTurnRight) {
                        speed = 1.0E-5f;
                        accelerating = true;
                        braking = false;
                        moveToCell(currentCell[0], currentCell[1], true);
                    } else if (lastTurnSpeed < 0.0F && canTurnLeft) {
                        speed = -1.0E-5f;
                        accelerating = false;
                        braking = true;
                        moveToCell(currentCell[0], currentCell[1], true);
                    }
                }
                if (Math.abs(speed) > 0.0F) {
                    int steerAngle;

                    // An angle above 25 counts as too sharp: the kart stops and keeps only its
                    // direction in lastTurnSpeed, so the block above restarts it on a later
                    // planning frame; otherwise the angle becomes steerInput.
                    if ((steerAngle = SteeringCalc.computeSteerAngle(this)) > 25) {
                        if (speed > 0.0F) {
                            speed = 0.0F;
                            lastTurnSpeed = 1.0E-5f;
                        } else {
                            speed = 0.0F;
                            lastTurnSpeed = -1.0E-5f;
                        }
                    } else {
                        this.steerInput = steerAngle;
                    }
                }
            }

            // The condition runs left to right: isAimedAtRival writes lookDir and nearAhead, and
            // canStepAhead, checked last, sets stepCount, which useItem's hit chance reads.
            if (planFrame == 8 && isAimedAtRival() && canAct && active && currentItem >= 0 && canStepAhead()) {
                useItem();
            }

            ++this.planFrame;
        }

        updateClearances();
        // Wall probing runs before the stuck push, because applyStuckCorrection also reacts to the
        // climbing flags set by checkWalls.
        if (racerIndex == 0) {
            checkWalls();
            applyStuckCorrection();
        }
        updateFlags();
        // When some wheel point touches, four tilt passes run in this order; computeMinClearances
        // must come first because the other three read its minima.
        if (!fullyGrounded) {
            computeMinClearances();
            applyDamping();
            settleOnGround();
            updateSideHeights();
        } else {
            float minClearance;
            // Falling: above 0.1 the fall speed grows by gravity each frame; between groundOffset
            // + 0.05 and 0.1 it drops 0.05; otherwise it snaps down by the gap. With groundOffset
            // 0.02: 0.08 gives -0.05, 0.06 gives -0.04, and exactly 0.1 takes the snap branch.
            if ((minClearance = Math.min(clearanceFL, clearanceRL)) > 0.1) {
                this.verticalSpeed = this.prevVerticalSpeed + GameState.gravity;
            } else if (minClearance < 0.1F && minClearance > groundOffset + 0.05F) {
                this.verticalSpeed = -0.05F;
            } else {
                this.verticalSpeed = -(minClearance - groundOffset);
            }
        }

        // The start of update clears verticalSpeed but not this copy, which carries the fall into
        // the next frame.
        this.prevVerticalSpeed = this.verticalSpeed;
    }


    /**
     * Chooses wheelTurn and engineLoad, then turns carNode about the world vertical by the
     * resulting steerAmount and adds it to the stored yaw.
     */
    private void updateSteering() {
        if (wallHit) {
            engineLoad = Math.abs(speed) * 4.0F;
            if (climbingFront) {
                wheelTurn = 34;
            } else if (climbingBack) {
                wheelTurn = -34;
            } else if (climbingLeft) {
                wheelTurn = -34;
            } else {
                wheelTurn = 34;
            }
        } else {
            engineLoad = speed;
            wheelTurn = steerInput;
        }

        // driftSteer is always true for computer karts and false for kart 0 while clearanceFL
        // exceeds groundOffset + 0.03, so that kart cannot turn with its front-left wheel in the
        // air.
        if (driftSteer && Math.abs(wheelTurn) > 0) {
            // The cache key is steerInput, not wheelTurn, so a change between wall and normal
            // turning with the same inputs reuses the previous angle.
            if (steerInput != lastWheelAngle || speed != lastSpeed) {
                lastWheelAngle = steerInput;
                lastSpeed = speed;
                steerAmount = VecMath.angleFromSlope(
                        wheelTurn, wheelBase, engineLoad
                );
            }

            carNode.rotateGlobal(steerAmount, 0.0F, 1.0F, 0.0F);
            // The camera follows racerIndex 0 when ScreenDrawer.inRace is set and racerIndex 1
            // otherwise. The world is turned the other way by the same angle, so the view turns
            // with that kart.
            if ((ScreenDrawer.inRace ? 0 : 1) == racerIndex) {
                GameView.scene.rotateLocal(
                        steerAmount * -1.0F, 0.0F, 1.0F, 0.0F
                );
            }

            eulerAngles[1] += steerAmount;
        }
    }

    /**
     * Refreshes slots 0 to 5 of contactPoints; the carNode slot is read before the body slot so
     * the camera copy uses the group position.
     */
    private void updateWheelMeshes() {
        captureNode(wheelMeshes[0], 0);
        captureNode(wheelMeshes[1], 1);
        captureNode(wheelMeshes[2], 2);
        captureNode(wheelMeshes[3], 3);
        captureNode(carNode, 4);
        if (racerIndex == 0) {
            System.arraycopy(
                    contactPoints[4], 0, cameraPosition, 0, 3
            );
        }

        captureNode(bodyMesh, 5);
    }

    /**
     * Runs for the key-driven kart only, against karts 1 up to GameView.kartCount - 1. Contact
     * codes are 1 for the leftWheel point with leftEdge, 2 for the body point with rightEdge, 3
     * for the rightWheel point with centerEdge, and 0 for no contact. At most one contact is
     * handled per frame.
     */
    private void checkCollisions() {
        for (int i = 1; i < GameView.kartCount; i++) {
            Kart other = (Kart) GameState.karts.elementAt(i);
            if (VecMath.withinRange(
                    frontEdge, other.frontEdge, contactPoints[5], other.contactPoints[5]
            )) {
                other.captureNode(other.leftWheel, 6);
                other.captureNode(other.rightWheel, 7);
                int hit;
                if ((hit = findContact(rightEdge, contactPoints[5], other)) > 0) {
                    collideWith(2, hit, other);
                    speed = speed >= 0.0F ? 0.001F : -0.001F;
                    prevVerticalSpeed = 0.0F;
                    collided = true;
                    return;
                }
                int hitLeft;
                captureNode(leftWheel, 6);
                if ((hitLeft = findContact(leftEdge, contactPoints[6], other)) > 0) {
                    collideWith(1, hitLeft, other);
                    speed = -0.001F;
                    prevVerticalSpeed = 0.0F;
                    collided = true;
                    return;
                }
                int hitRight;
                captureNode(rightWheel, 7);
                if ((hitRight = findContact(centerEdge, contactPoints[7], other)) > 0) {
                    collideWith(3, hitRight, other);
                    speed = 0.001F;
                    prevVerticalSpeed = 0.0F;
                    collided = true;
                    return;
                }
            }
        }
        collided = false;
    }

    /**
     * Tests one of this kart's points, with reach edge, against the other kart's body, leftWheel
     * and rightWheel points in that order, and returns the first matching code, so the body wins
     * when two overlap.
     */
    private static int findContact(
            float edge, float[] points, Kart other
    ) {
        if (VecMath.withinRange(edge, other.rightEdge, points, other.contactPoints[5])) {
            return 2;
        } else if (VecMath.withinRange(edge, other.leftEdge, points, other.contactPoints[6])) {
            return 1;
        } else {
            return VecMath.withinRange(edge, other.centerEdge, points, other.contactPoints[7])
                    ? 3 : 0;
        }
    }

    /**
     * other is always a computer kart here, because checkCollisions scans from index 1, and this
     * method uses the route fields only those karts get.
     */
    private void collideWith(int side, int otherSide, Kart other) {
        if (!collided) {
            int myScale = GameState.getDamageScale(playerIndex);
            int otherScale = GameState.getDamageScale(other.playerIndex);
            // Damage uses the summed signed speeds: speeds 0.1 and 0.05 with the other's damage
            // scale 20 give (int)(0.15 × 3.3 × 20) = 9.
            int myDamage = (int) (Math.abs(speed + other.speed) * 3.3F * otherScale);
            int otherDamage = (int) (Math.abs(speed + other.speed) * 3.3F * myScale);
            hitPoints -= myDamage;
            other.hitPoints -= otherDamage;
            // Each first-contact hit that leaves the other kart below 0 adds to the score, not
            // only the hit that crosses 0.
            if (other.hitPoints < 0) {
                GameState.score += 100;
            }
            MusicPlayer.vibrate(myDamage * 16);
            switch (side) {
                case 1:
                    System.arraycopy(contactPoints[6], 0, scratchB, 0, 3);
                    this.contactReach = leftEdge;
                    break;
                case 2:
                    System.arraycopy(contactPoints[5], 0, scratchB, 0, 3);
                    this.contactReach = rightEdge;
                    break;
                case 3:
                    System.arraycopy(contactPoints[7], 0, scratchB, 0, 3);
                    this.contactReach = centerEdge;
            }

            switch (otherSide) {
                case 1:
                    System.arraycopy(other.contactPoints[6], 0, scratchA, 0, 3);
                    break;
                case 2:
                    System.arraycopy(other.contactPoints[5], 0, scratchA, 0, 3);
                    break;
                case 3:
                    System.arraycopy(other.contactPoints[7], 0, scratchA, 0, 3);
            }

            GameState.spawnEffectToward(scratchB, scratchA, contactReach, 4);
            MusicPlayer.playTrackAt(4, currentCell[0], currentCell[1]);
        }

        // A moving partner's cells are backed up so a failed reversal below can restore them;
        // lastTurnSpeed is updated only when this kart also moves.
        if (other.speed != 0.0F) {
            System.arraycopy(other.targetCell, 0, other.savedCell, 0, 2);
            System.arraycopy(other.nextCell, 0, other.savedNext, 0, 2);
            System.arraycopy(other.previousCell, 0, other.savedTarget, 0, 2);
            if (speed != 0.0F) {
                other.lastTurnSpeed = other.speed;
            }
        }

        // The alignment of the backed-up previous and next cells picks between the plain and the
        // extended search in searchPath.
        boolean aligned = SteeringCalc.isAligned(
                other.savedTarget[0], other.savedTarget[1],
                other.savedNext[0], other.savedNext[1]
        );

        // Only a hit on the other's leftWheel while it moves forward, or on its rightWheel while
        // it reverses, turns it around; a body hit, code 2, never does.
        if (otherSide != 2 && (otherSide == 1 && other.speed > 0.0F || otherSide == 3 && other.speed < 0.0F)) {
            if (other.speed > 0.0F) {
                other.canTurnRight = false;
                other.accelerating = false;
                other.braking = true;
                other.speed = -1.0E-5f;
                other.pathHistory.removeAllElements();
                other.pathIndex = 0;
                // With a route in the new direction the kart follows it at once; otherwise it
                // stops with its saved cells restored and lastTurnSpeed keeping its former
                // direction.
                if (other.searchPath(true, aligned)) {
                    System.arraycopy(PathPlanner.chosen, 0, other.targetCell, 0, 2);
                    System.arraycopy(PathPlanner.anchor, 0, other.nextCell, 0, 2);
                    other.speed = -1.0E-5f;
                    other.verticalSpeed = 0.0F;
                    other.prevVerticalSpeed = 0.0F;
                    other.accelerating = false;
                    other.braking = true;
                    other.pathHistory.removeAllElements();
                    other.pathIndex = 0;
                    SteeringCalc.steerCar(other);
                    other.steerInput = SteeringCalc.computeSteerAngle(other);
                } else {
                    other.accelerating = false;
                    other.braking = false;
                    System.arraycopy(other.savedCell, 0, other.targetCell, 0, 2);
                    System.arraycopy(other.savedNext, 0, other.nextCell, 0, 2);
                    System.arraycopy(other.savedTarget, 0, other.previousCell, 0, 2);
                    other.speed = 0.0F;
                    other.lastTurnSpeed = 1.0E-5f;
                    other.verticalSpeed = 0.0F;
                }
            } else if (other.speed < 0.0F) {
                other.canTurnLeft = false;
                other.accelerating = true;
                other.braking = false;
                other.speed = 1.0E-5f;
                other.verticalSpeed = 0.0F;
                other.prevVerticalSpeed = 0.0F;
                other.pathHistory.removeAllElements();
                other.pathIndex = 0;
                if (other.searchPath(true, aligned)) {
                    System.arraycopy(PathPlanner.chosen, 0, other.targetCell, 0, 2);
                    System.arraycopy(PathPlanner.anchor, 0, other.nextCell, 0, 2);
                    other.speed = 1.0E-5f;
                    other.verticalSpeed = 0.0F;
                    other.accelerating = true;
                    other.braking = false;
                    other.pathHistory.removeAllElements();
                    other.pathIndex = 0;
                    SteeringCalc.steerCar(other);
                    other.steerInput = SteeringCalc.computeSteerAngle(other);
                } else {
                    other.accelerating = false;
                    other.braking = false;
                    System.arraycopy(other.savedCell, 0, other.targetCell, 0, 2);
                    System.arraycopy(other.savedNext, 0, other.nextCell, 0, 2);
                    System.arraycopy(other.savedTarget, 0, other.previousCell, 0, 2);
                    other.speed = 0.0F;
                    other.lastTurnSpeed = -1.0E-5f;
                    other.verticalSpeed = 0.0F;
                    other.prevVerticalSpeed = 0.0F;
                }
            }
        }
    }

    // GameState.SCALE converts between node units and track units
    private void captureNode(SceneNode node, int index) {
        // Elements 3, 7 and 11 of the matrix are its translation entries; dividing by SCALE gives
        // track units.
        node.getTransformTo(GameView.scene, matrixBuffer);
        contactPoints[index][0] = matrixBuffer[3] / GameState.SCALE;
        contactPoints[index][1] = matrixBuffer[7] / GameState.SCALE;
        contactPoints[index][2] = matrixBuffer[11] / GameState.SCALE;
    }

    /**
     * Same reading as captureNode, but into anchorPoint for use as a launch point.
     */
    private void captureRoot(SceneNode node) {
        node.getTransformTo(GameView.scene, matrixBuffer);
        anchorPoint[0] = matrixBuffer[3] / GameState.SCALE;
        anchorPoint[1] = matrixBuffer[7] / GameState.SCALE;
        anchorPoint[2] = matrixBuffer[11] / GameState.SCALE;
    }

    /**
     * Writes the difference of two contact points, through VecMath.result, into forwardDir for
     * code 1, frontAxis for 2 or sideAxis for 3; other codes change nothing.
     */
    private void computeAxis(int from, int to, int axis) {
        VecMath.subtract(contactPoints[from], contactPoints[to]);
        switch (axis) {
            case 1:
                System.arraycopy(VecMath.result, 0, forwardDir, 0, 3);
                break;
            case 2:
                System.arraycopy(VecMath.result, 0, frontAxis, 0, 3);
                break;
            case 3:
                System.arraycopy(VecMath.result, 0, sideAxis, 0, 3);
        }
    }

    private void updateGroundPoints() {
        VecMath.normalize(forwardDir);
        System.arraycopy(VecMath.result, 0, stepAlongPath, 0, 3);
        // Moving karts sample the ground one horizontal step ahead; y is zeroed so slope does not
        // shift the sample height. A stopped kart samples where it stands.
        if (Math.abs(speed) > 0.0F) {
            VecMath.scaleOrNegate(speed, stepAlongPath);
            System.arraycopy(VecMath.result, 0, positionDelta, 0, 3);
            flatStep[0] = positionDelta[0];
            flatStep[1] = 0.0F;
            flatStep[2] = positionDelta[2];

            for (int i = 0; i < 5; i++) {
                VecMath.add(contactPoints[i], flatStep);
                System.arraycopy(VecMath.result, 0, groundPoints[i], 0, 3);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                System.arraycopy(contactPoints[i], 0, groundPoints[i], 0, 3);
            }
        }
    }

    /**
     * Converts each ground point to a cell and asks VecMath.hitDistance for the ground height
     * there, then tracks the body's cell for routing.
     */
    private void updateGroundHeights() {
        for (int i = 0; i < groundHeights.length; i++) {
            int cellA = VecMath.toCell(groundPoints[i][2]);
            int cellB = VecMath.toCell(groundPoints[i][0]);
            // Computer karts outside cells 0 to 9 are marked destroyed by setting hitPoints to -1.
            if (racerIndex != 0 && (cellA > 9 || cellB > 9 || cellA < 0 || cellB < 0)) {
                hitPoints = -1;
            }
            groundHeights[i] = VecMath.hitDistance(groundPoints[i], cellA, cellB);
        }
        // Cell tracking runs only while moving; an index error from the occupancy grid stops the
        // kart instead of propagating.
        if (speed != 0.0F) {
            int cellA = VecMath.toCell(contactPoints[5][2]);
            int cellB = VecMath.toCell(contactPoints[5][0]);
            try {
                moveToCell(cellA, cellB, false);
            } catch (ArrayIndexOutOfBoundsException e) {
                speed = 0.0F;
            }
        }
    }

    /**
     * Computer karts update occupancy and replan on reaching targetCell or nextCell; for kart 0 it
     * only records previous, current and lastCell. force replans from the current cell even
     * without a cell change.
     */
    private void moveToCell(int cellA, int cellB, boolean force) throws ArrayIndexOutOfBoundsException {
        if (racerIndex != 0) {
            int diff = cellA == currentCell[0] && cellB == currentCell[1] ? 0 : 1;
            if (diff != 0 || force) {
                if (diff != 0) {
                    System.arraycopy(previousCell, 0, altCell, 0, 2);
                    previousCell[0] = currentCell[0];
                    previousCell[1] = currentCell[1];
                    currentCell[0] = cellA;
                    currentCell[1] = cellB;
                    // passable records which cells computer karts occupy: the entered cell is
                    // marked false and the cell left is marked true again.
                    PathPlanner.passable[currentCell[0]][currentCell[1]] = false;
                    PathPlanner.passable[previousCell[0]][previousCell[1]] = true;
                }

                updateHintCells();
                if (currentCell[0] == targetCell[0] && currentCell[1] == targetCell[1]) {
                    PathPlanner.moves.removeAllElements();
                    PathPlanner.pathCount = 0;
                    // Reached the target: PathPlanner is cleared and asked for a next step from
                    // the current cell, with previousCell giving the direction of arrival.
                    if (PathPlanner.moveStep(currentCell[0], currentCell[1], previousCell[0], previousCell[1], true)) {
                        System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                        System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                        if (speed != 0.0F) {
                            lastTurnSpeed = speed;
                        }

                        // Arriving in reverse: the previous cell is pushed into pathHistory and a
                        // forward route is sought. On success the kart drives forward at 0.001;
                        // otherwise the saved cells return and speed is set back to lastTurnSpeed,
                        // the negative speed just stored.
                        if (speed < 0.0F) {
                            System.arraycopy(targetCell, 0, savedCell, 0, 2);
                            System.arraycopy(nextCell, 0, savedNext, 0, 2);
                            System.arraycopy(previousCell, 0, savedTarget, 0, 2);
                            pathHistory.removeAllElements();
                            pathIndex = 0;
                            System.arraycopy(savedTarget, 0, pathCells[pathIndex], 0, 2);
                            pathHistory.addElement(pathCells[pathIndex]);
                            ++pathIndex;
                            pathIndex %= 4;
                            speed = 1.0E-4f;
                            if (searchPath(true, true)) {
                                System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                                System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                                speed = 0.001F;
                                accelerating = true;
                                braking = false;
                                pathHistory.removeAllElements();
                                pathIndex = 0;
                                SteeringCalc.steerCar(this);
                                steerInput = SteeringCalc.computeSteerAngle(this);
                                if (steerInput > 0) {
                                    steerInput += 2;
                                }
                                if (steerInput < 0) {
                                    steerInput -= 2;
                                }

                                return;
                            }

                            System.arraycopy(savedCell, 0, targetCell, 0, 2);
                            System.arraycopy(savedNext, 0, nextCell, 0, 2);
                            System.arraycopy(savedTarget, 0, previousCell, 0, 2);
                            speed = lastTurnSpeed;
                        }

                        // Widens a nonzero angle by 2 away from zero: 10 becomes 12, -6 becomes
                        // -8, and 0 stays 0.
                        SteeringCalc.steerCar(this);
                        steerInput = SteeringCalc.computeSteerAngle(this);
                        if (steerInput > 0) {
                            steerInput += 2;
                        }
                        if (steerInput < 0) {
                            steerInput -= 2;
                        }

                        return;
                    }

                    // No next step: the cells are backed up and the kart tries to reverse its
                    // direction, with nextCell taken from PathPlanner.currentCell.
                    System.arraycopy(targetCell, 0, savedCell, 0, 2);
                    System.arraycopy(nextCell, 0, savedNext, 0, 2);
                    System.arraycopy(previousCell, 0, savedTarget, 0, 2);
                    if (speed != 0.0F) {
                        lastTurnSpeed = speed;
                    }

                    System.arraycopy(PathPlanner.currentCell, 0, nextCell, 0, 2);
                    if (speed > 0.0F) {
                        accelerating = false;
                        braking = true;
                        speed = -1.0E-5f;
                        pathHistory.removeAllElements();
                        pathIndex = 0;
                        if (searchPath(true, true)) {
                            System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                            System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                            speed = -1.0E-5f;
                            accelerating = false;
                            braking = true;
                            pathHistory.removeAllElements();
                            pathIndex = 0;
                            SteeringCalc.steerCar(this);
                            steerInput = SteeringCalc.computeSteerAngle(this);
                            if (steerInput > 0) {
                                steerInput += 2;
                            }

                            if (steerInput < 0) {
                                steerInput -= 2;
                            }

                            return;
                        }

                        accelerating = false;
                        braking = false;
                        System.arraycopy(savedCell, 0, targetCell, 0, 2);
                        System.arraycopy(savedNext, 0, nextCell, 0, 2);
                        System.arraycopy(savedTarget, 0, previousCell, 0, 2);
                        speed = 0.0F;
                        // Both directions failed, so the kart stops and only the sign of
                        // lastTurnSpeed remains for update's restart.
                        lastTurnSpeed = 1.0E-5f;
                        return;
                    }

                    if (speed < 0.0F) {
                        accelerating = true;
                        braking = false;
                        speed = 1.0E-5f;
                        pathHistory.removeAllElements();
                        pathIndex = 0;
                        if (searchPath(true, true)) {
                            System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                            System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                            speed = 1.0E-5f;
                            accelerating = true;
                            braking = false;
                            pathHistory.removeAllElements();
                            pathIndex = 0;
                            SteeringCalc.steerCar(this);
                            steerInput = SteeringCalc.computeSteerAngle(this);
                            if (steerInput > 0) {
                                steerInput += 2;
                            }

                            if (steerInput < 0) {
                                steerInput -= 2;
                            }

                            return;
                        }

                        accelerating = false;
                        braking = false;
                        System.arraycopy(savedCell, 0, targetCell, 0, 2);
                        System.arraycopy(savedNext, 0, nextCell, 0, 2);
                        System.arraycopy(savedTarget, 0, previousCell, 0, 2);
                        speed = 0.0F;
                        lastTurnSpeed = -1.0E-5f;
                    }
                } else if (currentCell[0] == nextCell[0] && currentCell[1] == nextCell[1]) {
                    PathPlanner.moves.removeAllElements();
                    PathPlanner.pathCount = 0;
                    if (!PathPlanner.moveStepExtended(currentCell[0], currentCell[1], previousCell[0], previousCell[1], targetCell[0], targetCell[1], true)) {
                        System.arraycopy(targetCell, 0, savedCell, 0, 2);
                        System.arraycopy(nextCell, 0, savedNext, 0, 2);
                        System.arraycopy(previousCell, 0, savedTarget, 0, 2);
                        if (speed != 0.0F) {
                            lastTurnSpeed = speed;
                        }

                        System.arraycopy(PathPlanner.currentCell, 0, nextCell, 0, 2);
                        if (speed > 0.0F) {
                            accelerating = false;
                            braking = true;
                            speed = -1.0E-5f;
                            pathHistory.removeAllElements();
                            pathIndex = 0;
                            if (searchPath(true, false)) {
                                System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                                System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                                speed = -1.0E-5f;
                                accelerating = false;
                                braking = true;
                                pathHistory.removeAllElements();
                                pathIndex = 0;
                                SteeringCalc.steerCar(this);
                                steerInput = SteeringCalc.computeSteerAngle(this);
                                if (steerInput > 0) {
                                    steerInput += 2;
                                }

                                if (steerInput < 0) {
                                    steerInput -= 2;
                                }

                                return;
                            }

                            accelerating = false;
                            braking = false;
                            System.arraycopy(savedCell, 0, targetCell, 0, 2);
                            System.arraycopy(savedNext, 0, nextCell, 0, 2);
                            System.arraycopy(savedTarget, 0, previousCell, 0, 2);
                            speed = 0.0F;
                            lastTurnSpeed = 1.0E-6f;
                            return;
                        }

                        if (speed < 0.0F) {
                            accelerating = true;
                            braking = false;
                            speed = 1.0E-5f;
                            pathHistory.removeAllElements();
                            pathIndex = 0;
                            if (searchPath(true, false)) {
                                System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                                System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                                speed = 0.001F;
                                accelerating = true;
                                braking = false;
                                pathHistory.removeAllElements();
                                pathIndex = 0;
                                SteeringCalc.steerCar(this);
                                steerInput = SteeringCalc.computeSteerAngle(this);
                                if (steerInput > 0) {
                                    steerInput += 2;
                                }

                                if (steerInput < 0) {
                                    steerInput -= 2;
                                }

                                return;
                            }

                            accelerating = false;
                            braking = false;
                            System.arraycopy(savedCell, 0, targetCell, 0, 2);
                            System.arraycopy(savedNext, 0, nextCell, 0, 2);
                            System.arraycopy(savedTarget, 0, previousCell, 0, 2);
                            speed = 0.0F;
                            lastTurnSpeed = -1.0E-5f;
                            return;
                        }
                    } else {
                        // The extended search succeeded; a reversing kart still tries to turn
                        // forward below.
                        System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                        System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                        if (speed != 0.0F) {
                            lastTurnSpeed = speed;
                        }

                        if (speed < 0.0F) {
                            System.arraycopy(targetCell, 0, savedCell, 0, 2);
                            System.arraycopy(nextCell, 0, savedNext, 0, 2);
                            System.arraycopy(previousCell, 0, savedTarget, 0, 2);
                            pathHistory.removeAllElements();
                            pathIndex = 0;
                            // The cell pushed into pathHistory is previousCell when
                            // SteeringCalc.isAligned holds for the current cell and altCell, and
                            // altCell otherwise.
                            System.arraycopy(SteeringCalc.isAligned(currentCell[0], currentCell[1], altCell[0], altCell[1]) ? savedTarget : altCell, 0, pathCells[pathIndex], 0, 2);
                            pathHistory.addElement(pathCells[pathIndex]);
                            ++pathIndex;
                            pathIndex %= 4;
                            speed = 1.0E-5f;
                            if (searchPath(true, false)) {
                                System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
                                System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
                                speed = 1.0E-4f;
                                accelerating = true;
                                braking = false;
                                pathHistory.removeAllElements();
                                pathIndex = 0;
                                SteeringCalc.steerCar(this);
                                steerInput = SteeringCalc.computeSteerAngle(this);
                                if (steerInput > 0) {
                                    steerInput += 2;
                                }

                                if (steerInput < 0) {
                                    steerInput -= 2;
                                }

                                return;
                            }

                            System.arraycopy(savedCell, 0, targetCell, 0, 2);
                            System.arraycopy(savedNext, 0, nextCell, 0, 2);
                            System.arraycopy(savedTarget, 0, previousCell, 0, 2);
                            if (speed != 0.0F) {
                                speed = lastTurnSpeed;
                            }
                        }

                        SteeringCalc.steerCar(this);
                        steerInput = SteeringCalc.computeSteerAngle(this);
                        if (steerInput > 0) {
                            steerInput += 2;
                        }

                        if (steerInput < 0) {
                            steerInput -= 2;
                        }
                    }
                }

            }
        } else {
            // The key-driven kart only records its cell history and publishes it in lastCell.
            if (cellA != currentCell[0] || cellB != currentCell[1]) {
                previousCell[0] = currentCell[0];
                previousCell[1] = currentCell[1];
                currentCell[0] = cellA;
                currentCell[1] = cellB;
                lastCell[0] = cellA;
                lastCell[1] = cellB;
            }

        }
    }

    /**
     * Sets PathPlanner.target and reverseScore before each search. Distances are Manhattan cell
     * counts times 10, so under 50 means kart 0 is at most four cells away: cells two apart on one
     * axis and one on the other give 30.
     */
    private void updateHintCells() {
        int distance;
        if ((distance = Math.abs((currentCell[0] - lastCell[0]) * 10) + Math.abs(
                (currentCell[1] - lastCell[1]) * 10
        )) < 50) {
            if (preferRight) {
                System.arraycopy(lastCell, 0, PathPlanner.target, 0, 2);
                PathPlanner.reverseScore = false;
                return;
            }

            if (preferLeft) {
                System.arraycopy(lastCell, 0, PathPlanner.target, 0, 2);
                PathPlanner.reverseScore = true;
                return;
            }

            // Near kart 0 but with neither preference, distance is raised to 50 so the general
            // choice below runs.
            distance = 50;
        }

        if (distance >= 50) {
            PathPlanner.reverseScore = false;
            // The choice runs in this order. raceMode 14 with hitPoints at 0 or under about a third
            // of the maximum (integer ratio above 3, e.g. 300 / 70 = 4) picks altHintCells. Holding a
            // weapon with at least about a third of its shots left picks hintCells if minesLeft is
            // 0 and it lies within 3 cells, else altHintCells if within 3 cells, else lastCell.
            // Otherwise the nearer of the two trackPoints is picked, and a tie goes to
            // trackPoints[0].
            System.arraycopy(raceMode == 14 && (hitPoints == 0 || GameState.getMaxHitPoints(playerIndex) / hitPoints > 3) ? altHintCells
                    : currentItem >= 5 && GameState.getItemCount(currentItem - 5) / weaponShots <= 3
                    ? minesLeft == 0 && Math.abs((currentCell[0] - hintCells[0]) * 10) + Math.abs((currentCell[1] - hintCells[1]) * 10) < 40 ? hintCells
                    : Math.abs((currentCell[0] - altHintCells[0]) * 10) + Math.abs((currentCell[1] - altHintCells[1]) * 10) < 40 ? altHintCells : lastCell
                    : Math.abs((currentCell[0] - trackPoints[0][0]) * 10) + Math.abs((currentCell[1] - trackPoints[0][1]) * 10)
                    <= Math.abs((currentCell[0] - trackPoints[1][0]) * 10) + Math.abs((currentCell[1] - trackPoints[1][1]) * 10) ? trackPoints[0] : trackPoints[1], 0, PathPlanner.target, 0,
                    2);
        }
    }

    /**
     * Plans from the current cell, seeding PathPlanner.moves with pathHistory. straight uses
     * moveStep; otherwise targetCell is reset from savedTarget and moveStepExtended aims at it. On
     * success targetCell and nextCell take the planner's result and the kart is steered toward it.
     */
    private boolean searchPath(boolean copyNext, boolean straight) {
        updateHintCells();
        PathPlanner.moves.removeAllElements();
        PathPlanner.pathCount = 0;
        this.segmentCount = pathHistory.size();

        for (int i = 0; i < segmentCount; i++) {
            PathPlanner.moves.addElement(pathHistory.elementAt(i));
        }

        // copyNext makes nextCell the arrival cell, so the search starts as if coming from there;
        // recursive calls pass false to keep it.
        if (copyNext) {
            System.arraycopy(nextCell, 0, previousCell, 0, 2);
        }

        boolean found;
        if (straight) {
            found = PathPlanner.moveStep(currentCell[0], currentCell[1], previousCell[0], previousCell[1], true);
        } else {
            System.arraycopy(savedTarget, 0, targetCell, 0, 2);
            found = PathPlanner.moveStepExtended(currentCell[0], currentCell[1], previousCell[0], previousCell[1], targetCell[0], targetCell[1], true);
        }

        if (found) {
            System.arraycopy(PathPlanner.chosen, 0, targetCell, 0, 2);
            System.arraycopy(PathPlanner.anchor, 0, nextCell, 0, 2);
            SteeringCalc.steerCar(this);
            // A route needing a turn above 25 is stored in the pathCells ring and pathHistory and
            // the search repeats; recursion ends when nothing is found or a route is gentle
            // enough.
            if (SteeringCalc.computeSteerAngle(this) > 25) {
                System.arraycopy(targetCell, 0, pathCells[pathIndex], 0, 2);
                pathHistory.addElement(pathCells[pathIndex]);
                pathIndex++;
                pathIndex %= 4;
                return this.searchPath(false, straight);
            }
        }

        return found;
    }


    /**
     * Compares each sampled point's current height with the ground under its next position; the
     * lifted flags use a 0.001 margin over groundOffset.
     */
    private void updateClearances() {
        clearanceFL = contactPoints[0][1] - groundHeights[0];
        clearanceFR = contactPoints[1][1] - groundHeights[1];
        clearanceRL = contactPoints[2][1] - groundHeights[2];
        clearanceRR = contactPoints[3][1] - groundHeights[3];
        clearanceMid = contactPoints[4][1] - groundHeights[4];
        frontLeftLifted = !(clearanceFL < groundOffset + 0.001F);
        frontRightLifted = !(clearanceFR < groundOffset + 0.001F);
        rearLeftLifted = !(clearanceRL < groundOffset + 0.001F);
        rearRightLifted = !(clearanceRR < groundOffset + 0.001F);
        midLifted = clearanceMid < 1.0E-4F || clearanceMid > 0.05;
    }

    /**
     * Key-driven kart only. Forward, it samples ground a speed step plus frontReach ahead of wheel
     * points 0 and 3; reversing, a step of speed minus backReach, e.g. -0.05 - 0.3 = -0.35, from
     * points 1 and 2.
     */
    private boolean checkWalls() {
        if (speed > 0.0F) {
            VecMath.scaleOrNegate(speed + frontReach, stepAlongPath);
            System.arraycopy(VecMath.result, 0, tempPoint, 0, 3);
            flatStep[0] = tempPoint[0];
            flatStep[1] = 0.0F;
            flatStep[2] = tempPoint[2];
            VecMath.add(contactPoints[0], flatStep);
            System.arraycopy(VecMath.result, 0, probePoints[0], 0, 3);
            VecMath.add(contactPoints[3], flatStep);
            System.arraycopy(VecMath.result, 0, probePoints[1], 0, 3);

            for (int i = 0; i < probeHeights.length; i++) {
                int cellA = VecMath.toCell(probePoints[i][2]);
                int cellB = VecMath.toCell(probePoints[i][0]);
                probeHeights[i] = VecMath.hitDistance(probePoints[i], cellA, cellB);
            }

            // A probe counts as a wall when its ground rises more than groundOffset + 0.02 above
            // the wheel point's current height.
            climbingFront = probeHeights[0] - contactPoints[0][1] > groundOffset + 0.02F;
            climbingBack = probeHeights[1] - contactPoints[3][1] > groundOffset + 0.02F;
            if (!climbingFront && !climbingBack) {
                wallHit = false;
                climbingFront = false;
                climbingBack = false;
                climbingLeft = false;
                climbingRight = false;
            } else {
                wallHit = true;
                applyCollisionDamage();
                // Hitting near top speed bounces the kart back at a tenth of maxSpeed in reverse;
                // slower hits just stop it. Damage is taken first, while speed still holds the
                // impact value.
                if (speed >= maxSpeed - 0.01F * GameState.brakeScale) {
                    speed = maxSpeed * -0.1F;
                } else {
                    speed = 0.0F;
                }
            }
        } else {
            if (speed < 0.0F) {
                VecMath.scaleOrNegate(speed - backReach, stepAlongPath);
                System.arraycopy(VecMath.result, 0, tempPoint, 0, 3);
                flatStep[0] = tempPoint[0];
                flatStep[1] = 0.0F;
                flatStep[2] = tempPoint[2];
                VecMath.add(contactPoints[1], flatStep);
                System.arraycopy(VecMath.result, 0, probePoints[0], 0, 3);
                VecMath.add(contactPoints[2], flatStep);
                System.arraycopy(VecMath.result, 0, probePoints[1], 0, 3);

                for (int i = 0; i < probeHeights.length; i++) {
                    int cellA = VecMath.toCell(probePoints[i][2]);
                    int cellB = VecMath.toCell(probePoints[i][0]);
                    probeHeights[i] = VecMath.hitDistance(probePoints[i], cellA, cellB);
                }

                climbingLeft = probeHeights[0] - contactPoints[1][1] > groundOffset + 0.02F;
                climbingRight = probeHeights[1] - contactPoints[2][1] > groundOffset + 0.02F;
                if (climbingLeft || climbingRight) {
                    wallHit = true;
                    applyCollisionDamage();
                    // Backing into a wall gives a small forward speed and returns at once, leaving
                    // the flags set for the next frame.
                    speed = 0.002F;
                    return wallHit;
                }
            }

            wallHit = false;
            climbingLeft = false;
            climbingRight = false;
            climbingFront = false;
            climbingBack = false;
        }

        return wallHit;
    }

    /**
     * stuckLeft covers wheel points 0 and 1 and stuckRight points 2 and 3, each true when sunk
     * more than 0.02 + groundOffset below ground. Each side pushes the kart 0.002 along an
     * opposite side axis, takes damage and stops it.
     */
    private void applyStuckCorrection() {
        stuckLeft = clearanceFL < -0.02F - groundOffset || clearanceFR < -0.02F - groundOffset;
        stuckRight = clearanceRL < -0.02F - groundOffset || clearanceRR < -0.02F - groundOffset;
        if (stuckRight || climbingRight) {
            computeAxis(1, 2, 3);
            VecMath.normalize(sideAxis);
            System.arraycopy(VecMath.result, 0, tempForce, 0, 3);
            VecMath.scaleOrNegate(0.002F, tempForce);
            System.arraycopy(VecMath.result, 0, displacement, 0, 3);
            positionDelta[0] += displacement[0];
            positionDelta[2] += displacement[2];
            // Damage is taken before speed is zeroed because it scales with speed; when both sides
            // fire, the second deals nothing but still vibrates.
            applyCollisionDamage();
            speed = 0.0F;
        }

        if (stuckLeft || climbingLeft) {
            computeAxis(2, 1, 3);
            VecMath.normalize(sideAxis);
            System.arraycopy(VecMath.result, 0, tempForce, 0, 3);
            VecMath.scaleOrNegate(0.002F, tempForce);
            System.arraycopy(VecMath.result, 0, displacement, 0, 3);
            positionDelta[0] += displacement[0];
            positionDelta[2] += displacement[2];
            applyCollisionDamage();
            speed = 0.0F;
        }

    }

    /**
     * Derives the driving flags from this frame's lifted flags; it must run after
     * updateClearances.
     */
    private void updateFlags() {
        fullyGrounded = frontLeftLifted && frontRightLifted && rearLeftLifted && rearRightLifted;
        hasTraction = !(rearLeftLifted && frontRightLifted);
        // Computer karts always keep driftSteer true.
        driftSteer = !(clearanceFL > groundOffset + 0.03F && racerIndex == 0);
        skipYawCorrection = !(rearRightLifted && frontLeftLifted);
        skipPitchCorrection = !(frontLeftLifted && frontRightLifted);
        skipRollCorrection = !(rearLeftLifted && rearRightLifted);
    }

    private void computeMinClearances() {
        minFrontClearance = Math.min(clearanceFL, clearanceRR);
        minSideClearance = Math.min(clearanceFR, clearanceRL);
        minLeftClearance = Math.min(clearanceFL, clearanceFR);
        minRightClearance = Math.min(clearanceRL, clearanceRR);
    }

    /**
     * 2 × wheelBase × sin(groundDamping / 2) is the chord a point at distance wheelBase sweeps
     * when turned by groundDamping degrees; a larger gap gets the full step, smaller gaps 3, 1 or
     * 0.5 degrees. With groundDamping 0 the first test is gap above groundOffset + 0.001 and it
     * changes nothing.
     */
    private void applyDamping() {
        if (!skipYawCorrection) {
            if (minFrontClearance > groundOffset + 0.001F + Math.sin(
                    Math.toRadians(groundDamping / 2.0F)) * wheelBase * 2.0) {
                rollDelta -= groundDamping;
            } else if (minFrontClearance > frontThreshold) {
                rollDelta -= 3.0F;
            } else if (minFrontClearance > backThreshold) {
                rollDelta -= 1.0F;
            } else {
                rollDelta -= 0.5F;
            }
        }

        // The second pass raises rollDelta and also lowers the kart through verticalSpeed, graded
        // the same way.
        if (!hasTraction) {
            if (minSideClearance > groundOffset + 0.001F + Math.sin(Math.toRadians(groundDamping / 2.0F)) * wheelBase * 2.0) {
                rollDelta += groundDamping;
                verticalSpeed = (float) (verticalSpeed - Math.sin(Math.toRadians(groundDamping / 2.0F)) * wheelBase * 2.0);
            } else if (minSideClearance > frontThreshold) {
                rollDelta += 3.0F;
                verticalSpeed -= frontLimit;
            } else if (minSideClearance > backThreshold) {
                rollDelta += 1.0F;
                verticalSpeed -= backLimit;
            } else {
                rollDelta += 0.125F;
                verticalSpeed -= sideLimit;
            }
        }

    }

    /**
     * Lifts the kart out of the ground and tips it back. Example: groundOffset 0.02 and
     * minSideClearance 0.015 give sink 0.005, added to verticalSpeed unless a stuck flag is set;
     * the 1.5E-5 floor ignores tiny gaps.
     */
    private void settleOnGround() {
        float sink;
        if ((sink = (minSideClearance - groundOffset) * -1.0F) > 1.5E-5F && !stuckRight && !stuckLeft) {
            verticalSpeed += sink;
        }

        float tilt = (minFrontClearance - groundOffset) * -1.0F;
        // Any sink already corrected is taken off the tilt, so the same penetration is not fixed
        // twice.
        if (sink > 1.5E-5F) {
            tilt -= sink;
        }

        float correction;
        if (tilt > 1.5E-5F && (correction = GameState.frictionFor(tilt / wheelBase)) > 0.0F) {
            rollDelta += correction;
        }

    }

    /**
     * Pitch counterpart of applyDamping, using suspensionLength for the chord; for kart 0 a centre
     * out of range also pushes the kart sideways 0.02.
     */
    private void updateSideHeights() {
        if (!skipPitchCorrection) {
            if (minLeftClearance > groundOffset + 0.001F + Math.sin(
                    Math.toRadians(groundDamping / 2.0F)) * suspensionLength * 2.0) {
                pitchDelta += groundDamping;
                verticalSpeed = (float) (verticalSpeed - Math.sin(
                        Math.toRadians(groundDamping / 2.0F)) * suspensionLength);
            } else if (minLeftClearance > lengthThreshold) {
                pitchDelta += 3.0F;
                verticalSpeed -= this.halfLength;
            } else if (minLeftClearance > widthThreshold) {
                pitchDelta += 1.0F;
                verticalSpeed -= halfWidthSide;
            } else {
                pitchDelta += 0.5F;
                verticalSpeed -= halfHeight;
            }

            if (midLifted && racerIndex == 0) {
                computeAxis(1, 2, 3);
                VecMath.normalize(sideAxis);
                System.arraycopy(VecMath.result, 0, tempForce, 0, 3);
                VecMath.scaleOrNegate(0.02F, tempForce);
                System.arraycopy(VecMath.result, 0, displacement, 0, 3);
                positionDelta[0] += displacement[0];
                positionDelta[2] += displacement[2];
            }
        }

        if (!skipRollCorrection) {
            if (minRightClearance > groundOffset + 0.001F + Math.sin(Math.toRadians(groundDamping / 2.0F)) * suspensionLength * 2.0) {
                pitchDelta -= groundDamping;
                verticalSpeed = (float) (verticalSpeed - Math.sin(Math.toRadians(groundDamping / 2.0F)) * suspensionLength);
            } else if (minRightClearance > lengthThreshold) {
                pitchDelta -= 3.0F;
                verticalSpeed -= this.halfLength;
            } else if (minRightClearance > widthThreshold) {
                pitchDelta -= 1.0F;
                verticalSpeed -= halfWidthSide;
            } else {
                pitchDelta -= 0.5F;
                verticalSpeed -= halfHeight;
            }

            if (midLifted && racerIndex == 0) {
                computeAxis(2, 1, 3);
                VecMath.normalize(sideAxis);
                System.arraycopy(VecMath.result, 0, tempForce, 0, 3);
                VecMath.scaleOrNegate(0.02F, tempForce);
                System.arraycopy(VecMath.result, 0, displacement, 0, 3);
                positionDelta[0] += displacement[0];
                positionDelta[2] += displacement[2];
            }
        }

    }

    /**
     * Example: speed 0.1 and damageScale 20 give 6.6; 100 - 6.6 = 93.4 truncates to 93, so 7
     * points are lost.
     */
    private void applyCollisionDamage() {
        // hit points on collision
        hitPoints = (int) (hitPoints - Math.abs(speed * damageScale * 3.3F));
        MusicPlayer.vibrate(320);
    }


    /**
     * Adds a twentieth of the cap per frame until speed reaches it, then clears accelerating.
     * Example: maxSpeed 0.2 unboosted steps by 0.01 and reaches 0.2 after 20 frames; the last step
     * may overshoot.
     */
    private void accelerate() {
        if (boosted) {
            currentAccel = maxSpeed + maxSpeed * boostFactor;
        } else {
            currentAccel = maxSpeed;
        }

        if (speed < currentAccel) {
            speed += currentAccel / 20.0F;
            return;
        }
        accelerating = false;
    }

    /**
     * Kart 0 moving forward slows by a twentieth of the cap and stops at 0, clearing braking. At
     * speed 0 or below, and always for computer karts, it reverses down to half the cap: maxSpeed
     * 0.2 gives -0.1 in steps of 0.01.
     */
    private void brake() {
        if (boosted) {
            currentAccel = maxSpeed + maxSpeed * boostFactor;
        } else {
            currentAccel = maxSpeed;
        }

        if (racerIndex == 0 && speed > 0.0F) {
            speed -= currentAccel / 20.0F;
            if (!(speed < 0.0F)) {
                return;
            }
            speed = 0.0F;
        } else if (speed > -(currentAccel / 2.0F)) {
            speed -= currentAccel / 20.0F;
            return;
        }
        braking = false;
    }

    /**
     * Applies the deltas update gathered to carNode, with roll clamped to plus or minus 45 degrees
     * and pitch to plus or minus 30, then moves the world so the camera follows the chosen kart.
     */
    public final void applyTransforms() {
        // Java's remainder keeps the sign, so -370 becomes -10, not 350.
        for (int i = 0; i < this.eulerAngles.length; i++) {
            float angle = this.eulerAngles[i];
            this.eulerAngles[i] = angle % 360.0F;
        }

        if (rollDelta != 0.0F) {
            if (eulerAngles[2] + rollDelta < -45.0F) {
                rollDelta = 0.0F;
                if (racerIndex == 0) {
                    // At the roll limit kart 0's move is replaced, not added to, by a step of 0.02
                    // along the heading.
                    VecMath.scaleOrNegate(0.02F, stepAlongPath);
                    System.arraycopy(VecMath.result, 0, positionDelta, 0, 3);
                }
            }

            if (eulerAngles[2] + rollDelta > 45.0F) {
                rollDelta = 0.0F;
                if (racerIndex == 0) {
                    VecMath.scaleOrNegate(-0.02F, stepAlongPath);
                    System.arraycopy(VecMath.result, 0, positionDelta, 0, 3);
                }
            }

            if (rollDelta != 0.0F) {
                eulerAngles[2] += rollDelta;
                // Roll rebuilds the whole rotation from yaw, roll and pitch in that order; pitch
                // alone is applied incrementally below.
                carNode.setRotation(eulerAngles[1], 0.0F, 1.0F, 0.0F);
                carNode.rotateLocal(eulerAngles[2], 0.0F, 0.0F, 1.0F);
                carNode.rotateLocal(eulerAngles[0], 1.0F, 0.0F, 0.0F);
            }
        }

        if (pitchDelta != 0.0F) {
            if (eulerAngles[0] + pitchDelta < -30.0F) {
                pitchDelta = 0.0F;
                if (racerIndex == 0) {
                    computeAxis(2, 1, 3);
                    VecMath.normalize(sideAxis);
                    System.arraycopy(VecMath.result, 0, tempForce, 0, 3);
                    VecMath.scaleOrNegate(0.02F, tempForce);
                    System.arraycopy(VecMath.result, 0, displacement, 0, 3);
                    positionDelta[0] += displacement[0];
                    positionDelta[2] += displacement[2];
                }
            }

            if (eulerAngles[0] + pitchDelta > 30.0F) {
                pitchDelta = 0.0F;
                if (racerIndex == 0) {
                    computeAxis(1, 2, 3);
                    VecMath.normalize(sideAxis);
                    System.arraycopy(VecMath.result, 0, tempForce, 0, 3);
                    VecMath.scaleOrNegate(0.02F, tempForce);
                    System.arraycopy(VecMath.result, 0, displacement, 0, 3);
                    positionDelta[0] += displacement[0];
                    positionDelta[2] += displacement[2];
                }
            }

            if (pitchDelta != 0.0F) {
                carNode.rotateLocal(pitchDelta, 1.0F, 0.0F, 0.0F);
                eulerAngles[0] += pitchDelta;
            }
        }

        // A failing translate is printed and the frame continues without the move.
        try {
            carNode.translateBy(positionDelta[0] * GameState.SCALE, verticalSpeed * GameState.SCALE, positionDelta[2] * GameState.SCALE);
        } catch (Exception err) {
            err.printStackTrace();
        }

        // keep the world camera behind the followed kart
        if ((ScreenDrawer.inRace ? 0 : 1) == racerIndex) {
            // Normally the camera sits 0.3 behind and 0.4 above carNode. Reversing faster than a
            // tenth of maxSpeed pulls it further back: maxSpeed 1 and speed -0.5 give 0.3 - (-0.4
            // × 0.1) = 0.34.
            if (speed >= maxSpeed * -0.1F) {
                cameraPoint[0] = (contactPoints[4][0] - stepAlongPath[0] * 0.3F) * GameState.SCALE;
                cameraPoint[1] = (contactPoints[4][1] + 0.4F) * GameState.SCALE;
                cameraPoint[2] = (contactPoints[4][2] - stepAlongPath[2] * 0.3F) * GameState.SCALE;
            } else {
                cameraPoint[0] = (contactPoints[4][0] - stepAlongPath[0] * (0.3F - (speed + maxSpeed * 0.1F) / maxSpeed * 0.1F)) * GameState.SCALE;
                cameraPoint[1] = (contactPoints[4][1] + 0.4F) * GameState.SCALE;
                cameraPoint[2] = (contactPoints[4][2] - stepAlongPath[2] * (0.3F - (speed + maxSpeed * 0.1F) / maxSpeed * 0.1F)) * GameState.SCALE;
            }

            cameraPoint[3] = 1.0F;
            // The point is moved by the scene's own matrix and the scene is translated by its
            // negative, so the followed kart stays at the view origin.
            GameView.scene.getMatrix(matrixBuffer);
            VecMath.transformPoint(matrixBuffer, cameraPoint);
            System.arraycopy(VecMath.rowResult, 0, cameraPoint, 0, 3);
            GameView.scene.setTranslation(-cameraPoint[0], -cameraPoint[1], -cameraPoint[2]);
        }
    }

    /**
     * Fires currentItem, opens a cooldown, plays effect and sound, and lowers the shot count. Gun
     * and item 6 resolve hits at once; items 5 and 7 to 10 launch projectiles carrying hit codes
     * 33 to 38.
     */
    private void useItem() {
        boolean aimed = true;
        // Kart 0 aims at the best kart ahead; with none close enough in angle it fires along
        // forwardDir.
        if (this.racerIndex == 0 && !(aimed = this.findNearestRival())) {
            System.arraycopy(this.forwardDir, 0, this.lookDir, 0, 3);
        }
        SceneNode effectNode;
        switch (this.currentItem) {
            case 0:
                this.canAct = false;
                this.itemStartTime = GameView.gameTime;
                this.itemEndTime = this.itemStartTime + GameState.delayA;
                GameState.spawnEffect(this, this.spawnPosition, 41);
                MusicPlayer.playTrackAt(0, this.currentCell[0], this.currentCell[1]);
                if (this.racerIndex == 0) {
                    // A blocked or missing target makes kart 0 trace straight ahead; a ground hit
                    // along that line leaves a mark where the trace stopped.
                    if (!aimed || !this.canStepAhead()) {
                        System.arraycopy(this.forwardDir, 0, this.lookDir, 0, 3);
                        if (!this.canStepToward()) {
                            GameState.spawnHitMark(this.scratchA, 43);
                        }
                    } else if (VecMath.nextRandom(100) > 0.4 * this.stepCount) {
                        this.rival.applyHit(39, this.hasMissile);
                        GameState.spawnHitMark(this.scratchA, 43);
                    }
                } else if (VecMath.nextRandom(100) > 0.4 * this.stepCount) {
                    this.rival.applyHit(39, this.hasMissile);
                    GameState.spawnHitMark(this.scratchA, 43);
                }

                --this.gunShots;
                break;
            case 5:
                this.canAct = false;
                this.itemStartTime = GameView.gameTime;
                this.itemEndTime = this.itemStartTime + GameState.delayB;
                effectNode = GameState.spawnEffect(this, this.itemTarget, 42);
                MusicPlayer.playTrackAt(1, this.currentCell[0], this.currentCell[1]);
                // The spawned effect node's world position becomes the launch point in
                // anchorPoint.
                this.captureRoot(effectNode);
                new MovingObject(this.lookDir, this.anchorPoint, this.hasMissile, 33, this.racerIndex);
                --this.weaponShots;
                break;
            case 6:
                this.canAct = false;
                this.itemStartTime = GameView.gameTime;
                this.itemEndTime = this.itemStartTime + GameState.delayC;
                GameState.spawnEffect(this, this.itemTarget, 41);
                MusicPlayer.playTrackAt(0, this.currentCell[0], this.currentCell[1]);
                if (this.racerIndex == 0) {
                    if (!aimed || !this.canStepAhead()) {
                        System.arraycopy(this.forwardDir, 0, this.lookDir, 0, 3);
                        if (!this.canStepToward()) {
                            GameState.spawnHitMark(this.scratchA, 25);
                        }
                    } else if (VecMath.nextRandom(100) > 0.4 * this.stepCount) {
                        this.rival.applyHit(34, this.hasMissile);
                        GameState.spawnHitMark(this.scratchA, 25);
                    }
                } else if (VecMath.nextRandom(100) > 0.4 * this.stepCount) {
                    this.rival.applyHit(34, this.hasMissile);
                    GameState.spawnHitMark(this.scratchA, 25);
                }

                --this.weaponShots;
                break;
            case 7:
                this.canAct = false;
                this.itemStartTime = GameView.gameTime;
                this.itemEndTime = this.itemStartTime + GameState.delayD;
                effectNode = GameState.spawnEffect(this, this.itemTarget, 41);
                MusicPlayer.playTrackAt(2, this.currentCell[0], this.currentCell[1]);
                this.captureRoot(effectNode);
                // Kart 0 hands its rival to the shot only when aimed with a clear line; computer
                // karts always pass kart 0.
                MovingObject shot = this.racerIndex == 0 ? (aimed && this.canStepAhead() ? new GroundedShot(this.lookDir,
                        this.anchorPoint, this.hasMissile, 35, this.racerIndex, this.rival) : new GroundedShot(
                        this.lookDir, this.anchorPoint, this.hasMissile, 35, this.racerIndex, null)) : new GroundedShot(
                        this.lookDir, this.anchorPoint, this.hasMissile, 35, this.racerIndex, this.rival);
                // The projectile takes the kart's orientation in the same yaw, roll, pitch order
                // as applyTransforms.
                shot.node.setRotation(this.eulerAngles[1], 0.0F, 1.0F, 0.0F);
                shot.node.rotateLocal(this.eulerAngles[2], 0.0F, 0.0F, 1.0F);
                shot.node.rotateLocal(this.eulerAngles[0], 1.0F, 0.0F, 0.0F);
                --this.weaponShots;
                break;
            case 8:
                this.canAct = false;
                this.itemStartTime = GameView.gameTime;
                this.itemEndTime = this.itemStartTime + GameState.delayE;
                effectNode = GameState.spawnEffect(this, this.itemTarget, 43);
                MusicPlayer.playTrackAt(1, this.currentCell[0], this.currentCell[1]);
                this.captureRoot(effectNode);
                MovingObject launched = new MovingObject(this.lookDir, this.anchorPoint, this.hasMissile, 36, this.racerIndex);
                launched.node.setRotation(this.eulerAngles[1], 0.0F, 1.0F, 0.0F);
                launched.node.rotateLocal(this.eulerAngles[2], 0.0F, 0.0F, 1.0F);
                launched.node.rotateLocal(this.eulerAngles[0], 1.0F, 0.0F, 0.0F);
                --this.weaponShots;
                break;
            case 9:
                this.canAct = false;
                this.itemStartTime = GameView.gameTime;
                this.itemEndTime = this.itemStartTime + GameState.delayF;
                effectNode = GameState.spawnEffect(this, this.itemTarget, 25);
                MusicPlayer.playTrackAt(2, this.currentCell[0], this.currentCell[1]);
                this.captureRoot(effectNode);
                MovingObject projectile = new MovingObject(this.lookDir, this.anchorPoint, this.hasMissile, 37, this.racerIndex);
                projectile.node.setRotation(this.eulerAngles[1], 0.0F, 1.0F, 0.0F);
                projectile.node.rotateLocal(this.eulerAngles[2], 0.0F, 0.0F, 1.0F);
                projectile.node.rotateLocal(this.eulerAngles[0], 1.0F, 0.0F, 0.0F);
                --this.weaponShots;
                break;
            case 10:
                this.canAct = false;
                this.itemStartTime = GameView.gameTime;
                this.itemEndTime = this.itemStartTime + GameState.delayG;
                effectNode = GameState.spawnEffect(this, this.itemTarget, 25);
                MusicPlayer.playTrackAt(1, this.currentCell[0], this.currentCell[1]);
                this.captureRoot(effectNode);
                // This shot flies along the line from the kart's centre through the launch point.
                VecMath.subtract(this.anchorPoint, this.contactPoints[4]);
                new MovingObject(VecMath.result, this.anchorPoint, this.hasMissile, 38, this.racerIndex);
                --this.weaponShots;
                break;
            default:
                break;
        }

        // Once a weapon from 5 to 10 runs out of shots, its mesh is removed. The default weapon
        // comes back while gunShots is above 0; otherwise nothing is left (-1). The default
        // weapon itself ends at -1 when gunShots reaches 0.
        if (this.currentItem != 0) {
            if (this.weaponShots != 0) {
                return;
            }

            this.carNode.removeChild(this.itemMeshes[this.currentItem - 5]);
            if (this.gunShots > 0) {
                this.currentItem = 0;
            } else {
                this.currentItem = -1;
            }
        } else {
            if (this.gunShots != 0) {
                return;
            }

            this.currentItem = -1;
        }

    }

    /**
     * Traces 100 steps of stepLength along the heading from the body point; returns false at the
     * first step that meets ground, leaving scratchA there for the hit mark.
     */
    private boolean canStepToward() {
        VecMath.scale(GameState.stepLength, this.stepAlongPath);
        System.arraycopy(VecMath.result, 0, this.scratchB, 0, 3);
        this.stepCount = 100;
        System.arraycopy(this.contactPoints[5], 0, this.scratchA, 0, 3);

        for (int i = 1; i <= this.stepCount; i++) {
            if (this.stepToward()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Among karts 1 onward, picks the one whose direction from this kart's centre has the largest
     * positive cosine with forwardDir, pointing lookDir at it. Returns true only above 0.99,
     * within about 8 degrees.
     */
    private boolean findNearestRival() {
        float best = 0.0F;

        for (int i = 1; i < GameView.kartCount; i++) {
            Kart other = (Kart) GameState.karts.elementAt(i);
            VecMath.subtract(other.contactPoints[5], this.contactPoints[4]);
            System.arraycopy(VecMath.result, 0, this.scratchB, 0, 3);
            float cosine;
            if ((cosine = VecMath.cosAngle(this.forwardDir, this.scratchB)) > best) {
                best = cosine;
                System.arraycopy(this.scratchB, 0, this.lookDir, 0, 3);
                this.rival = other;
            }
        }

        this.nearAhead = best > 0.99F;
        return this.nearAhead;
    }

    /**
     * Applies damage and slowdown for a hit code. Example: code 33 strong against a shield on
     * difficulty 0 gives 40, then 60, then 30, then 30 - 25 = 5.
     */
    public final void applyHit(int hitType, boolean strong) {
        int damage = 0;
        switch (hitType) {
            case 32:
                damage = 50;
                this.speed += this.speed / -2.0F;
                break;
            case 33:
                damage = 40;
                this.speed += this.speed / -4.0F;
                break;
            case 34:
                damage = 10;
                break;
            case 35:
                damage = 40;
                this.speed += this.speed / -3.0F;
                break;
            case 36:
                damage = 20;
                break;
            case 37:
                damage = 30;
                this.speed += this.speed / -4.0F;
                break;
            case 38:
                damage = 50;
                // Code 38 removes 0.4 of the speed, keeping 0.6; 32 halves it, 35 keeps two
                // thirds, 33 and 37 keep three quarters.
                this.speed += this.speed / -5.0F * 2.0F;
                break;
            case 39:
                damage = 6;
                break;
            default:
                break;
        }
        // Computer karts resume driving in their current direction after the slowdown.
        if ((!this.accelerating || !this.braking) && this.racerIndex != 0) {
            if (this.speed > 0.0F) {
                this.accelerating = true;
            }
            if (this.speed < 0.0F) {
                this.braking = true;
            }
        }
        // Integer halves: strong turns 6 into 9, and a shield turns 9 into 4.
        if (strong) {
            damage += damage / 2;
        }
        if (this.hasShield) {
            damage /= 2;
        }
        // Difficulty shrinks kart 0's damage: on 0, 40 becomes 40 - 240 / 7 = 6; on 1, 40 becomes
        // 20; other levels leave it.
        if (this.racerIndex == 0) {
            switch (GameState.difficulty) {
                case 0:
                    damage = damage - damage * 6 / 7;
                    break;
                case 1:
                    damage = damage - damage / 2;
                    break;
                default:
                    break;
            }
            MusicPlayer.vibrate(damage * 16);
        }
        this.hitPoints -= damage;
    }

    /**
     * Each call drops one hazard of mineType at the carNode point while minesLeft lasts, and
     * setItem grants 3 drops. mineType ranges from 19 to 21, the same codes setItem handles in its
     * last branch.
     */
    private void dropMine() {
        if (this.minesLeft > 0) {
            GameState.dropHazard(this.contactPoints[4], null, 0.015F, this.mineType);
            this.minesLeft--;
        }
    }

    /**
     * Points lookDir from this kart's centre to kart 0's body and sets nearAhead when within about
     * 15 degrees (cosine 0.966). When kart 0 is almost straight behind and closer than 1, a random
     * draw above 3 drops a mine.
     */
    private boolean isAimedAtRival() {
        VecMath.subtract(this.rival.contactPoints[5], this.contactPoints[4]);
        System.arraycopy(VecMath.result, 0, this.lookDir, 0, 3);
        float cosine;
        if ((cosine = VecMath.cosAngle(this.forwardDir, this.lookDir)) > 0.966F) {
            this.nearAhead = true;
        } else {
            if (cosine < -0.98F && VecMath.length(this.lookDir) < 1.0F && VecMath.nextRandom(5) > 3) {
                dropMine();
            }
            this.nearAhead = false;
        }
        if (cosine > 0.866) {
            this.preferRight = true;
            this.preferLeft = false;
        } else if (cosine < -0.866F) {
            this.preferLeft = true;
            this.preferRight = false;
        } else {
            this.preferRight = false;
            this.preferLeft = false;
        }
        return this.nearAhead;
    }

    /**
     * Marches from the body point toward lookDir in steps of stepLength; a distance of 2.5 with
     * stepLength 0.1 gives 25 steps. Closer than one step means no steps, so it returns true.
     */
    private boolean canStepAhead() {
        VecMath.normalize(this.lookDir);
        System.arraycopy(VecMath.result, 0, this.scratchB, 0, 3);
        VecMath.scale(GameState.stepLength, this.scratchB);
        System.arraycopy(VecMath.result, 0, this.scratchB, 0, 3);
        this.stepCount = (int) (VecMath.length(this.lookDir) / GameState.stepLength);
        System.arraycopy(this.contactPoints[5], 0, this.scratchA, 0, 3);

        for (int i = 1; i <= this.stepCount; i++) {
            if (this.stepToward()) {
                return false;
            }
        }

        return true;
    }

    // advances the probe one step and reports whether it hit the ground
    private boolean stepToward() {
        VecMath.add(this.scratchA, this.scratchB);
        System.arraycopy(VecMath.result, 0, this.scratchA, 0, 3);
        int cellA = VecMath.toCell(this.scratchA[2]);
        int cellB = VecMath.toCell(this.scratchA[0]);
        if (VecMath.hitDistance(this.scratchA, cellA, cellB) >= this.scratchA[1]) {
            return true;
        }
        return false;
    }

    /**
     * Grants a pickup by code: 5 to 10 a weapon, 11 to 13 mines, 14 to 18 power-ups, 19 to 21
     * hazard hits; other codes do nothing. Grants to kart 0 add 10 points.
     */
    public final void setItem(int item) {
        try {
            if (item >= 5 && item <= 10) {
                // Only a carried weapon, 5 or more, has a mesh to remove; the gun at 0 and the
                // empty state at -1 have none.
                if (this.currentItem > 0) {
                    this.carNode.removeChild(this.itemMeshes[this.currentItem - 5]);
                }

                this.carNode.addChild(this.itemMeshes[item - 5]);
                this.itemMeshes[item - 5].setTranslation(this.itemOffset[0], this.itemOffset[1], this.itemOffset[2]);
                this.currentItem = item;
                this.itemTarget[0] = GameState.getItemTarget(this.playerIndex, this.currentItem - 5, 0);
                this.itemTarget[1] = GameState.getItemTarget(this.playerIndex, this.currentItem - 5, 1);
                this.itemTarget[2] = 0.0F;
                this.canAct = true;
                switch (item) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        this.weaponShots = GameState.getItemCount(item - 5);
                        break;
                    default:
                        break;
                }
                if (this.racerIndex != 0) {
                    return;
                }

                GameState.score += 10;
                MusicPlayer.vibrate(320);
            } else if (item >= 11 && item <= 13) {
                // Codes 11 to 13 become mine types 19 to 21.
                this.mineType = item + 8;
                this.minesLeft = 3;
                if (this.racerIndex != 0) {
                    return;
                }

                GameState.score += 10;
                MusicPlayer.vibrate(320);
            } else if (item >= 14 && item <= 18) {
                switch (item) {
                    case 14:
                        this.hitPoints += 100;
                        // Healing adds 100 but never passes the model's maximum.
                        this.hitPoints = Math.min(GameState.getMaxHitPoints(this.playerIndex), this.hitPoints);
                        break;
                    case 15:
                        if (!this.hasShield) {
                            this.hasShield = true;
                            GameState.spawnEffect(this, this.effectPosition, 29);
                        }
                        break;
                    case 16:
                        if (!this.hasMissile) {
                            this.hasMissile = true;
                            GameState.spawnEffect(this, this.effectPosition, 30);
                        }
                        break;
                    case 17:
                        // A second boost while one is active changes nothing; the flag update lets
                        // accelerate or brake run again up to the raised cap.
                        if (!this.boosted) {
                            this.boosted = true;
                            if (this.racerIndex == 0) {
                                this.boostFactor = 0.35F;
                            } else {
                                this.boostFactor = 0.2F;
                            }

                            if (!this.accelerating || !this.braking) {
                                if (this.speed > 0.0F) {
                                    this.accelerating = true;
                                }

                                if (this.speed < 0.0F) {
                                    this.braking = true;
                                }
                            }

                            GameState.spawnEffect(this, this.effectPosition, 31);
                        }
                        break;
                    case 18:
                        new SpawnEffect(
                                this.currentCell[0], this.currentCell[1]
                        );
                        break;
                    default:
                        break;
                }

                if (this.racerIndex != 0) {
                    return;
                }

                GameState.score += 10;
                MusicPlayer.vibrate(320);
            } else {
                if (item < 19 || item > 21) {
                    return;
                }
                switch (item) {
                    case 19:
                        if (!this.hasShield) {
                            this.hitPoints -= 40;
                        } else {
                            this.hitPoints -= 20;
                        }
                        // A mine hit halves speed; kart 0 vibrates and leaves the switch, while
                        // other karts return at once.
                        this.speed /= 2.0F;
                        if ((!this.accelerating || !this.braking) && this.racerIndex != 0) {
                            if (this.speed > 0.0F) {
                                this.accelerating = true;
                            }

                            if (this.speed < 0.0F) {
                                this.braking = true;
                            }
                        }
                        if (this.hitPoints < 0 && this.racerIndex != 0) {
                            GameState.score += 50;
                        }
                        if (this.racerIndex == 0) {
                            MusicPlayer.vibrate(320);
                            break;
                        }
                        return;
                    case 20:
                        if (!this.exploded) {
                            this.exploded = true;
                            this.boosted = true;
                            // Factor -1 makes the cap 0, so accelerate and brake can no longer
                            // move the kart; speed keeps only its sign.
                            this.boostFactor = -1.0F;
                            if (this.speed > 0.0F) {
                                this.speed = 1.0E-5f;
                            }

                            if (this.speed < 0.0F) {
                                this.speed = -1.0E-5f;
                            }

                            this.hitPoints -= 10;
                            GameState.spawnEffect(this, this.effectPosition, 28);
                        }
                        if (this.hitPoints < 0 && this.racerIndex != 0) {
                            GameState.score += 50;
                        }
                        if (this.racerIndex == 0) {
                            MusicPlayer.vibrate(320);
                            break;
                        }
                        return;
                    case 21:
                        // The kart stops firing for good, since both firing paths require active.
                        this.active = false;
                        GameState.spawnEffect(this, this.effectPosition, 40);
                        return;
                    default:
                        return;
                }
            }
        } catch (NullPointerException err) {
            // A null value anywhere in a grant is printed and the rest of that grant is skipped.
            err.printStackTrace();
        }
    }

    /**
     * The comparison is strict, so a call with now equal to itemEndTime keeps the cooldown.
     */
    public final void updateTimers(long now) {
        if (!this.canAct && now > this.itemEndTime) {
            this.canAct = true;
        }
    }

}
