import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game screen and main loop.
 *
 * <p>This {@link GameCanvas} view sets up the screen size and the scene, handles key events,
 * loads the resources on a background thread, then switches screens through a state machine,
 * updates the game logic and draws the 3D scene.</p>
 *
 * <p>Flow of the game:</p>
 * <ol>
 *   <li>{@link #GameView()} sets full-screen mode, reads the screen size and builds the scene.</li>
 *   <li>{@link #start()} starts the background thread {@link #run()}, which loads the records,
 *       images and models in turn.</li>
 *   <li>In the main loop, screens switch by {@code ScreenDrawer.screenState}, and
 *       {@link #updateFrame()} updates each {@link Kart}.</li>
 * </ol>
 */
public final class GameView extends GameCanvas implements Runnable {
  
    // the cell each kart stood in on the last frame
    private int[][] prevPositions = new int[6][2];
    // Physics constants
    private static final int FRAME_DELTA_MAX = 200;
    // Key state indices
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 2;
    
    // Static state
    public static boolean[] keyStates = new boolean[10];
    public static GameView instance;
  
    
    // Static game state
    public static Scene scene;
    public static Graphics3D graphics3D;
    public static Graphics graphics;
    
  
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    
    // State flags
    public static boolean musicWasEnabled;
    private static boolean running;

    
    // Timing
    public static long startTime;
    public static long pausedTime;
    public static long gameTime;
    public static long now;
    
    // Vectors and objects
    public static Vector pending = new Vector(4);
    public GameRecordStore recordStore;
    public static Vector3D lightPos;
    public static Light light;
    
    // Instance fields
    private long frameDelta;
    private long lastFrameTime;
    /**
     * Starting at 1 keeps the first frame from computing speed 0 from an empty sum, which would
     * zero speedScale and later divide by a zero prevSpeed.
     */
    private int tickCounter = 1;
    private float prevSpeed = 80.0F;
    private float speed = 80.0F;
    private long accumulator = 0L;
    private float speedFactor;
    
    private static int objectCount;
    private static int eventCount;
    public static int kartCount;
    public static int stageIndex;
    private static int initStep;
    
  /**
   * Sets full-screen mode, the screen size and the scene.
   *
   * <p>The {@code suppressKeyEvents} argument of {@code GameCanvas} is {@code false}, so the
   * canvas receives the device's key events.</p>
   */
  public GameView() {
    super(false);
    instance = this;
    // Full-screen mode is set before the size is read so the dimensions cover the whole display.
    setFullScreenMode(true);
    
    // Initialize screen dimensions
    screenWidth = getWidth();
    screenHeight = getHeight();
    // The size is halved with a shift; a 240 x 320 screen gives a center of 120, 160.
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    
    // Initialize scene
    scene = new Scene();
  }
  
    /**
     * Key press: maps the soft keys, number keys and direction keys onto their flags.
     *
     * @param key the key code the device reports
     */
  public final void keyPressed(int key) {
    // Direct key code mappings
    if (key == -6) { keyStates[6] = true; return; }
    if (key == -7) { keyStates[7] = true; return; }
    if (key == Canvas.KEY_NUM1) { keyStates[5] = true; return; }
    
    // Keys 3 and 9 count only while inRace is set
    if (key == Canvas.KEY_NUM3 && ScreenDrawer.inRace) {
      keyStates[8] = true;
    }
    if (key == Canvas.KEY_NUM9 && ScreenDrawer.inRace) {
      keyStates[9] = true;
    }
    
    // Game action mappings
    switch (getGameAction(key)) {
      // The flag layout is 0 fire, 1 up, 2 down, 3 left, 4 right, 5 key 1, 6 and 7 soft keys, 8
      // and 9 keys 3 and 9.
      case Canvas.UP:
        keyStates[KEY_UP] = true;
        break;
      case Canvas.DOWN:
        keyStates[KEY_DOWN] = true;
        break;
      case Canvas.LEFT:
        keyStates[3] = true;
        break;
      case Canvas.RIGHT:
        keyStates[4] = true;
        break;
      case Canvas.FIRE:
        keyStates[0] = true;
        break;
    }
  }
  
    /**
     * Key release: clears the key's flag.
     *
     * @param key the key code the device reports
     */
  public final void keyReleased(int key) {
    // Keys 1, 3 and 9 have no release handling. Their flags stay set until the countdown setup or
    // hideNotify clears the whole array.
    if (key == -6) { keyStates[6] = false; return; }
    if (key == -7) { keyStates[7] = false; return; }
    
    switch (getGameAction(key)) {
      case Canvas.UP:
        keyStates[KEY_UP] = false;
        break;
      case Canvas.DOWN:
        keyStates[KEY_DOWN] = false;
        break;
      case Canvas.LEFT:
        keyStates[3] = false;
        break;
      case Canvas.RIGHT:
        keyStates[4] = false;
        break;
      case Canvas.FIRE:
        keyStates[0] = false;
        break;
    }
  }
  
  /**
   * Starts the background thread, which loads the game and then runs the main loop.
   */
  public final void start() {
    Thread worker = new Thread(this);
    // This is set before the thread starts so the loop condition already holds when run reaches
    // it.
    running = true;
    worker.start();
  }
  
    /**
     * The background thread.
     *
     * <ol>
     *   <li>Loads the saved data and the screen resources, and shows the logo and the title.</li>
     *   <li>After a soft key is pressed, loads the 3D resources and switches to the step-by-step
     *       setup ({@link #runInitStep()}).</li>
     *   <li>Runs the main loop: switches screens by the state machine and draws the 3D scene,
     *       sleeping 10 ms each frame.</li>
     * </ol>
     *
     * <p>Each frame the thread:<br>
     * - updates {@code gameTime} and {@code pausedTime}<br>
     * - calls {@link #flushGraphics()} to show the drawing</p>
     */
  public final void run() {
    try {
      recordStore = new GameRecordStore();
      GameRecordStore.loadRecords();
      GameRecordStore.rebuildOrders();
      GameRecordStore.rebuildKinds();
      GameRecordStore.decodeAll();
      graphics = getGraphics();
      
      ScreenDrawer.drawLogo();
      // The time is taken before loading so that load time counts toward the 3 s minimum.
      long splashTime = System.currentTimeMillis();
      
      ScreenDrawer.loadResources();
      
      ScreenDrawer.loadMenuResources();
      
      // The logo stays at least 3 seconds.
      while (System.currentTimeMillis() < splashTime + 3000L) {
        Thread.yield();
      }
      
      ScreenDrawer.drawTitle((byte) 27);
      
      // Waits for either soft key.
      while (!keyStates[6] && !keyStates[7]) {
        try {
          Thread.sleep(20L);
        } catch (Exception e) {}
      }
      
      // The left soft key turns the music on.
      if (keyStates[6]) {
        ScreenDrawer.labelColor += 5;
        GameState.musicEnabled = true;
        MusicPlayer.reloadTracks(false);
      }
      
      ScreenDrawer.drawAltLogo();
      
      long stageTime = System.currentTimeMillis();
      VecMath.rng = new Random(System.currentTimeMillis());
      ScreenDrawer.drawText(0, 62, centerX - 15, screenHeight - 15, 5);
      
      // A random track
      int selectedStage = VecMath.nextRandom(10);
      
      initLight();
      
      GameResources.loadTextures();
      ScreenDrawer.drawText(0, 70, centerX + 15, screenHeight - 15, 5);
      
      GameResources.loadPickupModels();
      GameResources.loadWeaponModels();
      
      ScreenDrawer.drawText(0, 70, centerX + 18, screenHeight - 15, 5);
      
      GameResources.loadProjectileModels();
      GameResources.loadEffectModels();
      ScreenDrawer.drawText(0, 70, centerX + 18, screenHeight - 15, 5);
      
      GameResources.loadActionTables();
      ScreenDrawer.drawText(0, 70, centerX + 21, screenHeight - 15, 5);
      
      GameResources.loadImages();
      ScreenDrawer.drawText(0, 70, centerX + 24, screenHeight - 15, 5);
      
      // Hands over to the step-by-step setup.
      ScreenDrawer.nextScreen = 1;
      ScreenDrawer.screenState = 16;
      // This must be set before the loop, since init steps 0, 1, 5 and 6 read it.
      stageIndex = selectedStage;
      
      // The loading screen stays at least 3 seconds.
      while (System.currentTimeMillis() < stageTime + 3000L) {
        Thread.yield();
      }
      
      if (GameState.musicEnabled) {
        MusicPlayer.playTrack(2);
      }
      
    } catch (Exception e) {
      // A failure while loading is only printed; the main loop still starts.
      e.printStackTrace();
    }
    
    while (running) {
      now = System.currentTimeMillis();
      // lastFrameTime starts at 0, so the first delta is the whole clock value.
      frameDelta = now - lastFrameTime;
      lastFrameTime = now;
      
      // While racePaused is set, elapsed time goes into pausedTime and gameTime stays frozen;
      // afterwards now - pausedTime resumes from the frozen value. Example: a 5000 ms pause adds
      // 5000 to pausedTime, so timers keyed to gameTime do not jump.
      if (ScreenDrawer.racePaused) {
        pausedTime += frameDelta;
      } else {
        gameTime = now - pausedTime;
      }
      
      try {
        graphics = getGraphics();
        
        // a screen change was requested (screenState >= 0)
        if (ScreenDrawer.screenState >= 0) {
          switch (ScreenDrawer.screenState) {
            case 0:
              ScreenDrawer.inRace = true;
              ScreenDrawer.racePaused = false;
              break;
              
            case 1:
              ScreenDrawer.cursor = ScreenDrawer.menuIndex;
              ScreenDrawer.inRace = false;
              break;
              
            case 2:
            case 11:
              ScreenDrawer.cursor = 0;
              ScreenDrawer.inRace = false;
              break;
              
            case 7:
              if (ScreenDrawer.racePaused) {
                ScreenDrawer.layoutLines(50);
              } else {
                ScreenDrawer.layoutLines(24);
              }
              break;
              
            case 9:
              graphics.setColor(0x707070);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
              ScreenDrawer.cursor = 0;
              ScreenDrawer.layoutLines(6);
              break;
              
            case 10:
              ScreenDrawer.layoutLines(7);
              break;
              
            case 14:
              ScreenDrawer.inRace = false;
              break;
              
            case 15: // race result, shown after a 3 s wait
              // Keys held from the previous screen are cleared so they do not act when the
              // countdown starts.
              for (int i = 0; i < keyStates.length; i++) {
                keyStates[i] = false;
              }
              if (GameState.musicEnabled) {
                MusicPlayer.reloadTracks(false);
              }
              ScreenDrawer.inRace = false;
              GameState.countdownActive = true;
              GameState.timerDeadline = now + 3000L;
              break;
              
            case 16: // step-by-step setup
              initStep = 0;
              break;
            case 18:
              ScreenDrawer.openSiteUrl();
              break;
          }
          
          // A non-negative screenState is a one-shot request. Its setup runs once above, then it
          // becomes the stage drawn every frame, and the request is cleared to -1.
          ScreenDrawer.stage = ScreenDrawer.screenState;
          ScreenDrawer.screenState = -1;
        }
        
        // draw and update the current screen
        switch (ScreenDrawer.stage) {
          case 17:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            ScreenDrawer.drawUnlocks();
            break;
            case 3:
            ScreenDrawer.drawTrackSelect();
            renderScene(graphics);
            
            break;
            
          case 1:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.drawMainMenu();
            break;
            
          case 16: // step-by-step setup
            runInitStep();
            break;
            
          case 15:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.drawRaceResult();
            break;
            
          case 0:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.drawHud();
            
            // Either soft key opens screen 14.
            if (keyStates[6]) {
              keyStates[6] = false;
              ScreenDrawer.screenState = 14;
              ScreenDrawer.racePaused = true;
            }
            
            if (keyStates[7]) {
              keyStates[7] = false;
              ScreenDrawer.screenState = 14;
              ScreenDrawer.racePaused = true;
            }
            break;
            
          case 2:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.updateMenuList();
            break;
            
          case 7:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // While the race is paused the scene is still drawn but not advanced.
            if (!ScreenDrawer.racePaused) {
              updateFrame();
            }
            renderScene(graphics);
            ScreenDrawer.drawPauseMenu();
            break;
            
          case 11:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (!ScreenDrawer.racePaused) {
              updateFrame();
            }
            renderScene(graphics);
            ScreenDrawer.drawOptionsMenu();
            break;
            
          case 12:
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.drawExitMenu();
            break;
            
          case 9:
            renderScene(graphics);
            ScreenDrawer.drawSliderMenu();
            break;
            
          case 13:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.updateSettingsMenu();
            break;
            
          case 14:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            renderScene(graphics);
            ScreenDrawer.updateOptionMenu();
            break;
            
          case 10:
            renderScene(graphics);
            ScreenDrawer.drawSimpleMenu();
            break;
            
          case 4:
            ScreenDrawer.drawCarStats();
            renderScene(graphics);
            break;
        }
        
        flushGraphics();
        
        // frame pacing
        try {
          Thread.sleep(10L);
        } catch (Exception e) {}
        
      } catch (Exception e) {
        // An exception in a frame is logged, and the loop goes on with the next frame.
        logError(e);
      }
    }
  }
  
  /**
   * Creates the scene's {@code Light}.
   */
  private static void initLight() {
    lightPos = new Vector3D();
    light = new Light(lightPos, 2000, 2500);
  }
  
  /**
   * Sets the game up step by step (track, karts, items).
   *
   * <p>Each frame runs the step that {@link #initStep} names, and the last step switches to the
   * screen in {@link ScreenDrawer#nextScreen}.</p>
   *
   * @throws IOException if a resource fails to load
   */
  private static void runInitStep() throws IOException {
    // One step runs per frame with a flush in between, so the screen keeps updating during the
    // load.
    switch (initStep) {
      case 0:
        loadStage(stageIndex);
        break;
      case 1:
        GameResources.buildFence(stageIndex);
        break;
      case 2:
        break;
      case 3:
        if (ScreenDrawer.nextScreen == 0 && GameState.musicEnabled) {
          MusicPlayer.reloadTracks(true);
        }
        break;
      case 4:
        break;
      case 5:
        GameResources.loadTrackData(stageIndex);
        break;
      case 6:
        GameResources.placeKarts(stageIndex);
        break;
      case 7:
        // graphics3D is first created here, and renderScene depends on it.
        graphics3D = new Graphics3D();
        GameState.setCellFree(SpawnManager.cellFree);
        GameState.setSlotFree(SpawnManager.slotFree);
        GameState.setPassable(PathPlanner.passable);
        SpawnManager.weaponCount = 0;
        SpawnManager.mineCount = 0;
        SpawnManager.bonusCount = 0;
        GameState.kills = 0;
        GameState.score = 0;
        pausedTime = 0L;
        // startTime and pausedTime restart here, with now being this frame's timestamp.
        startTime = now;
        break;
      case 8:
        // This hands off to nextScreen. The next frame processes that request and leaves stage 16,
        // so runInitStep stops being called.
        ScreenDrawer.screenState = ScreenDrawer.nextScreen;
    }
    initStep++;
  }
  
    /**
     * Prints an exception thrown during a frame.
     *
     * @param e the exception
     */
  private static void logError(Exception e) {
    System.out.println(e.getMessage());
    System.out.println(e);
    e.printStackTrace();
  }
  
  /**
   * graphics3D exists only after init step 7, so this must not be reached earlier. The release in
   * finally frees the bound Graphics even if rendering throws.
   */
  private static void renderScene(Graphics g) {
    try {
      // The clip is reset to the full screen only while inRace is set; otherwise the current clip
      // of g is kept.
      if (ScreenDrawer.inRace) {
        g.setClip(0, 0, screenWidth, screenHeight);
      }
      graphics3D.bind(g);
      scene.render(graphics3D);
      graphics3D.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      graphics3D.release(g);
    }
  }
  
    /**
     * Builds a new scene, hands it to the classes that use it and loads the track.
     *
     * @param stage the track index
     */
  private static void loadStage(int stage) {
    scene = new Scene();

    // The shared scene references are set before buildTrackScene so the track is built into the new
    // scene.
    Kart.view = instance;
    GameResources.scene = scene;
    GameState.scene = scene;
    TimedEvent.stage = scene;
    MovingObject.stage = scene;
    GameResources.buildTrackScene(stage);
  }
  
  /**
   * Updates the game logic for one frame.
   */
  private void updateFrame() {
    // The step is capped at 200 ms, so a long stall cannot feed a huge step into physics or the
    // speed average.
    if (frameDelta > FRAME_DELTA_MAX) {
      frameDelta = FRAME_DELTA_MAX;
    }
    
    // Every ten frames the speed is estimated again from the summed time.
    if (tickCounter != 0) {
      accumulator += frameDelta;
    } else {
      prevSpeed = speed;
      speed = accumulator / 10.0F;
      accumulator = 0L;
    }
    tickCounter++;
    
    // spawnAll runs once per ten-frame cycle, midway between speed updates.
    if (tickCounter == 5) {
      SpawnManager.spawnAll();
    }
    // This runs on the frame right after speed was recomputed, so the kart loop below, which
    // checks tickCounter == 1, sees the new scale in the same frame. Example: speed 160 gives
    // speedScale 2.0 and gravity -0.02; speed 40 gives 0.5 and -0.005.
    if ((tickCounter %= 10) == 1) {
      GameState.speedScale = speed / 80.0F;
      GameState.gravity = GameState.speedScale * -0.01F;
      // This is the ratio of the new estimate to the old one, used to rescale each kart's current
      // speed; going from 80 to 120 gives 1.5.
      speedFactor = speed / prevSpeed;
    }
    
    kartCount = GameState.karts.size();
    
    // has the race ended?
    if (ScreenDrawer.inRace && !GameState.bonusRound && kartCount < 2) {
      ScreenDrawer.screenState = 15;
      GameState.raceWon = true;
      
      Kart kart = (Kart)GameState.karts.elementAt(0);
      // This is an integer percent, so 45 of 50 is exactly 90 and gets no bonus.
      int hpPercent = kart.hitPoints * 100 / GameState.getMaxHitPoints(kart.playerIndex);
      if (hpPercent > 90) {
        GameState.score += 400;
      }
      
      // Difficulty 1 doubles the score and 2 triples it; other values leave it unchanged.
      switch (GameState.difficulty) {
        case 1:
          GameState.score *= 2;
          break;
        case 2:
          GameState.score *= 3;
      }
      
      GameState.karts.removeElementAt(0);
      kartCount--;
      GameRecordStore.writeSlot(ScreenDrawer.levelIndex);
    }
    
    // update every kart
    boolean playerHit = false;
    // retireKart takes a kart out of GameState.karts, so kartCount is lowered with it to keep
    // the bound equal to the list size.
    for (int i = 0; i < kartCount; i++) {
      Kart kart = (Kart)GameState.karts.elementAt(i);
      
      // playerHit starts false each frame, so karts listed before racer 0 always get their turn
      // flags restored; later ones get them only if racer 0 has not collided.
      if (kart.racerIndex == 0) {
        playerHit = kart.collided;
      } else if (!playerHit) {
        kart.canTurnLeft = true;
        kart.canTurnRight = true;
      }
      
      // a destroyed kart
      if (ScreenDrawer.inRace && (kart.hitPoints < 0)) {
        GameState.spawnEffect(kart.contactPoints[5], 27);
        GameState.spawnEffect(kart.contactPoints[5], 45);
        
        PathPlanner.passable[kart.currentCell[0]][kart.currentCell[1]] = true;
        
        if (kart.currentItem > 0) {
          // Item values are offset by 5 into itemMeshes, so item 5 is mesh 0.
          kart.carNode.removeChild(kart.itemMeshes[kart.currentItem - 5]);
        }
        
        SceneNode shield = (SceneNode)kart.carNode.findById(101);
        if (shield != null) {
          kart.carNode.removeChild(shield);
        }
        
        // Index 0 is treated as the player; only other karts earn the 50 points.
        boolean isPlayer = (i == 0);
        retireKart(kart, isPlayer);
        kartCount--;
        i--;
        
        if (!isPlayer) {
          GameState.score += 50;
        }
      } else {
        // speeds follow the new estimate
        if (tickCounter == 1) {
          kart.maxSpeed = GameState.speedScale * GameState.baseSpeedFor(kart.playerIndex);
          kart.groundDamping = GameState.speedScale * 5.0F;
          kart.speed = speedFactor * kart.speed;
        }
        
        // The cell is copied before update, so prevPositions holds each kart's cell from the
        // start of this frame.
        System.arraycopy(kart.currentCell, 0, prevPositions[i], 0, 2);
        kart.updateTimers(gameTime);
        kart.update();
        kart.applyTransforms();
      }
    }
    
    // update the timed events and drop the expired ones
    eventCount = GameState.timedEvents.size();
    for (int i = 0; i < eventCount; i++) {
      TimedEvent event = (TimedEvent)GameState.timedEvents.elementAt(i);
      boolean expired = event.isExpired(gameTime);
      if (expired) {
        GameState.timedEvents.removeElementAt(i);
        eventCount--;
        i--;
      }
    }
    
    // update the moving objects
    objectCount = GameState.movingObjects.size();
    for (int i = 0; i < objectCount; i++) {
      MovingObject object = (MovingObject)GameState.movingObjects.elementAt(i);
      boolean dead = object.update();
      
      if (dead) {
        GameState.movingObjects.removeElementAt(i);
        objectCount--;
        i--;
      } else {
        object.syncNode();
      }
    }
    
    // in the bonus round a destroyed kart comes back after its delay
    if (ScreenDrawer.inRace && GameState.bonusRound && (!pending.isEmpty())) {
      Kart kart = (Kart)pending.elementAt(0);
      if (kart.timestamp < gameTime) {
        scene.removeChild(kart.carNode);
        clearContainer(kart.carNode);
        pending.removeElement(kart);
        System.gc();
        GameResources.placeKart(stageIndex, 1, false);
        kartCount++;
      }
    }
  }
  
  /**
   * Takes a destroyed kart out of the race, or in the bonus round queues it to come back.
   */
  private void retireKart(Kart kart, boolean isPlayer) {
    if (!GameState.bonusRound) {
      if (isPlayer) {
        GameState.karts.removeElement(kart);
        kart.carNode.removeChild(kart.bodyMesh);
        kart.carNode.addChild(GameResources.createCarExplosion(kart.playerIndex));
        ScreenDrawer.screenState = 15;
        GameState.raceWon = false;
        return;
      }
      
      GameState.karts.removeElement(kart);
      kart.carNode.removeChild(kart.bodyMesh);
      kart.carNode.addChild(GameResources.createCarExplosion(kart.playerIndex));
    } else {
      if (isPlayer) {
        GameState.karts.removeElement(kart);
        kart.carNode.removeChild(kart.bodyMesh);
        kart.carNode.addChild(GameResources.createCarExplosion(kart.playerIndex));
        ScreenDrawer.screenState = 15;
        GameState.raceWon = false;
        switch (GameState.difficulty) {
          case 1:
            GameState.score *= 2;
            break;
          case 2:
            GameState.score *= 3;
        }
        GameRecordStore.updateScore(ScreenDrawer.levelIndex);
        return;
      }
      
      // Bonus-round enemies wait in pending until gameTime passes their deadline 10 s ahead.
      pending.addElement(kart);
      GameState.karts.removeElement(kart);
      kart.carNode.removeChild(kart.bodyMesh);
      kart.carNode.addChild(GameResources.createCarExplosion(kart.playerIndex));
      kart.timestamp = gameTime + 10000L;
    }
  }
  
  /**
   * Clears the game state (lists and scene) to restart or leave a track.
   */
  public static void resetGame() {
    clearContainer(scene);
    
    pending.removeAllElements();
    GameState.karts.removeAllElements();
    GameState.timedEvents.removeAllElements();
    GameState.movingObjects.removeAllElements();
    GameResources.scene = null;
    GameState.scene = null;
    TimedEvent.stage = null;
    MovingObject.stage = null;
    GameState.kills = 0;
    System.gc();
    
    try {
      Thread.sleep(50L);
    } catch (Exception e) {}
  }
  
  /**
   * Removes every child of a {@link GroupNode}, recursively, so that no reference is left behind
   * for the garbage collector once a car body or scene is dropped.
   *
   * @param node the group to clear
   */
  public static void clearContainer(GroupNode node) {
    // Child 0 is always the one taken until none remain, so removal never shifts an index still to
    // be visited. Each child is detached before its own children are cleared.
    while (node.childCount != 0) {
      SceneNode child = node.getChild(0);
      node.removeChild(child);
      if (child instanceof GroupNode) {
        clearContainer((GroupNode)child);
      }
    }
    // Every call, nested groups included, waits 30 ms after gc, so a tree with 5 groups costs at
    // least 150 ms.
    System.gc();
    try {
      Thread.sleep(30L);
    } catch (Exception e) {}
  }
  
  /**
   * When the view is hidden, saves the state and stops the music.
   */
  public final void hideNotify() {
    if (!Car1.saved) {
      if (GameState.musicEnabled) {
        MusicPlayer.stopTrack();
      }
      
      for (int i = 0; i < keyStates.length; i++) {
        keyStates[i] = false;
      }
      
      // When inRace is set, screen 14 is requested with racePaused set, so gameTime stops while the
      // view is hidden.
      if (ScreenDrawer.inRace) {
        musicWasEnabled = GameState.musicEnabled;
        ScreenDrawer.screenState = 14;
        ScreenDrawer.racePaused = true;
      } else {
        musicWasEnabled = GameState.musicEnabled;
      }
      
      GameState.musicEnabled = false;
    }
  }
  
  /**
   * When the view is shown again, restores the earlier playing flag.
   */
  public final void showNotify() {
    // Only the flag is restored; the track stopped in hideNotify is not restarted here.
    GameState.musicEnabled = musicWasEnabled;
    Car1.saved = false;
  }
}
