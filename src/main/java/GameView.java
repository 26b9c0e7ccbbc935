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
 * 遊戲畫面與主迴圈。
 *
 * <p>本類別實作 {@link GameCanvas} 檢視元件：初始化螢幕解析度與場景、
 * 處理鍵盤事件、於背景執行緒中完成資源載入，
 * 並依狀態機切換畫面、更新遊戲邏輯與繪製 3D 場景。</p>
 *
 * <p>遊戲流程概述：</p>
 * <ol>
 *   <li>{@link #GameView()} 設定全螢幕、取得螢幕尺寸並建立場景。</li>
 *   <li>{@link #start()} 啟動背景執行緒 {@link #run()}，依序載入記錄、影像與模型等資源。</li>
 *   <li>進入主要遊戲迴圈後，依 {@code ScreenDrawer.screenState} 切換畫面，
 *       並透過 {@link #updateFrame()} 更新各個 {@link Kart}。</li>
 * </ol>
 */
public final class GameView extends GameCanvas implements Runnable {
  
    // 每台車上一幀所在的格子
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
    public static boolean wasPlaying;
    private static boolean running;

    
    // Timing
    public static long startTime;
    public static long pausedTime;
    public static long gameTime;
    public static long now;
    
    // Vectors and objects
    public static Vector pending = new Vector(4);
    public GameRecordStore gameState;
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
    
    private static int effectCount;
    private static int shotCount;
    public static int enemyCount;
    public static int stageIndex;
    private static int initStep;
    
  /**
   * 初始化全螢幕設定、螢幕尺寸與場景。
   *
   * <p>{@code GameCanvas} 的 {@code suppressKeyEvents} 參數設為 {@code false}
   * 以便接收原生鍵盤事件。</p>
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
     * 鍵盤按下事件：將軟鍵、數字鍵與方向鍵映射成對應旗標。
     *
     * @param key 系統回傳的實體鍵碼
     */
  public final void keyPressed(int key) {
    // Direct key code mappings
    if (key == -6) { keyStates[6] = true; return; }
    if (key == -7) { keyStates[7] = true; return; }
    if (key == Canvas.KEY_NUM1) { keyStates[5] = true; return; }
    
    // 數字鍵 3/9 僅在 musicOn 時有效
    if (key == Canvas.KEY_NUM3 && ScreenDrawer.musicOn) {
      keyStates[8] = true;
    }
    if (key == Canvas.KEY_NUM9 && ScreenDrawer.musicOn) {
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
     * 鍵盤放開事件：清除該按鍵對應的旗標。
     *
     * @param key 系統回傳的實體鍵碼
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
   * 啟動背景執行緒，開始初始化與主要遊戲迴圈。
   *
   */
  public final void start() {
    Thread worker = new Thread(this);
    // This is set before the thread starts so the loop condition already holds when run reaches
    // it.
    running = true;
    worker.start();
  }
  
    /**
     * 背景執行緒主體。
     *
     * <ol>
     *   <li>載入儲存資料與畫面資源，顯示 logo 與標題畫面。</li>
     *   <li>等待玩家按下軟鍵後載入 3D 資源，並切換到逐步初始化狀態
     *       ({@link #runInitStep()})。</li>
     *   <li>進入主要遊戲迴圈，視狀態機切換畫面並繪製 3D 場景，每幀休息 10ms。</li>
     * </ol>
     *
     * <p>此執行緒會：<br>
     * - 更新 {@code gameTime} 與 {@code pausedTime}<br>
     * - 每幀呼叫 {@link #flushGraphics()} 完成繪製</p>
     */
  public final void run() {
    try {
      // === 階段 1: 初始化基礎系統 ===
      gameState = new GameRecordStore();
      GameRecordStore.loadRecords();
      GameRecordStore.rebuildOrders();
      GameRecordStore.rebuildKinds();
      GameRecordStore.decodeAll();
      graphics = getGraphics();
      
      // === 階段 2: 顯示 Logo 並載入核心資源 ===
      ScreenDrawer.drawLogo();
      // The time is taken before loading so that load time counts toward the 3 s minimum.
      long splashTime = System.currentTimeMillis();
      
      ScreenDrawer.loadResources();
      
      // 載入 UI 資源
      ScreenDrawer.loadMenuResources();
      
      // 等待 logo 畫面顯示至少 3 秒
      while (System.currentTimeMillis() < splashTime + 3000L) {
        Thread.yield();
      }
      
      // === 階段 2.5: 顯示標題 ===
      ScreenDrawer.drawTitle((byte) 27);
      
      // 等待玩家按下任一軟鍵
      while (!keyStates[6] && !keyStates[7]) {
        try {
          Thread.sleep(20L);
        } catch (Exception e) {}
      }
      
      // 按下左軟鍵時開啟音樂
      if (keyStates[6]) {
        ScreenDrawer.labelColor += 5;
        GameState.playing = true;
        MusicPlayer.reloadTracks(false);
      }
      
      ScreenDrawer.drawAltLogo();
      
      // === 階段 3: 載入畫面 ===
      long stageTime = System.currentTimeMillis();
      VecMath.rng = new Random(System.currentTimeMillis());
      ScreenDrawer.drawText(0, 62, centerX - 15, screenHeight - 15, 5);
      
      // 隨機選擇關卡
      int selectedStage = VecMath.nextRandom(10);
      
      // === 階段 4: 繼續 3D 資源載入並更新訊息 ===
      
      // 初始化 3D 光源系統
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
      
      // 進入逐步初始化狀態
      ScreenDrawer.nextScreen = 1;
      ScreenDrawer.screenState = 16;
      // This must be set before the loop, since init steps 0, 1, 5 and 6 read it.
      stageIndex = selectedStage;
      
      // 確保載入畫面至少顯示 3 秒
      while (System.currentTimeMillis() < stageTime + 3000L) {
        Thread.yield();
      }
      
      if (GameState.playing) {
        MusicPlayer.playTrack(2);
      }
      
    } catch (Exception e) {
      // A failure while loading is only printed; the main loop still starts.
      e.printStackTrace();
    }
    
    // === 主遊戲迴圈 ===
    while (running) {
      now = System.currentTimeMillis();
      // lastFrameTime starts at 0, so the first delta is the whole clock value.
      frameDelta = now - lastFrameTime;
      lastFrameTime = now;
      
      // While hasSave is set, elapsed time goes into pausedTime and gameTime stays frozen;
      // afterwards now - pausedTime resumes from the frozen value. Example: a 5000 ms pause adds
      // 5000 to pausedTime, so timers keyed to gameTime do not jump.
      if (ScreenDrawer.hasSave) {
        pausedTime += frameDelta;
      } else {
        gameTime = now - pausedTime;
      }
      
      try {
        graphics = getGraphics();
        
        // === 狀態切換處理 (screenState >= 0 時觸發) ===
        if (ScreenDrawer.screenState >= 0) {
          switch (ScreenDrawer.screenState) {
            case 0:
              ScreenDrawer.musicOn = true;
              ScreenDrawer.hasSave = false;
              break;
              
            case 1:
              ScreenDrawer.cursor = ScreenDrawer.menuIndex;
              ScreenDrawer.musicOn = false;
              break;
              
            case 2:
            case 11:
              ScreenDrawer.cursor = 0;
              ScreenDrawer.musicOn = false;
              break;
              
            case 7:
              if (ScreenDrawer.hasSave) {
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
              ScreenDrawer.musicOn = false;
              break;
              
            case 15: // 倒數開始
              // Keys held from the previous screen are cleared so they do not act when the
              // countdown starts.
              for (int i = 0; i < keyStates.length; i++) {
                keyStates[i] = false;
              }
              if (GameState.playing) {
                MusicPlayer.reloadTracks(false);
              }
              ScreenDrawer.musicOn = false;
              GameState.countdownActive = true;
              GameState.timerDeadline = now + 3000L;
              break;
              
            case 16: // 逐步初始化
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
        
        // === 主要遊戲物件更新 (依狀態) ===
        switch (ScreenDrawer.stage) {
          case 17:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            ScreenDrawer.drawCarSelect();
            break;
            case 3:
            ScreenDrawer.drawGameScreen();
            renderScene(graphics);
            
            break;
            
          case 1:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.drawCountdown();
            break;
            
          case 16: // 逐步初始化
            runInitStep();
            break;
            
          case 15:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.drawIntro();
            break;
            
          case 0:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            updateFrame();
            renderScene(graphics);
            ScreenDrawer.drawHud();
            
            // 任一軟鍵切換到狀態 14
            if (keyStates[6]) {
              keyStates[6] = false;
              ScreenDrawer.screenState = 14;
              ScreenDrawer.hasSave = true;
            }
            
            if (keyStates[7]) {
              keyStates[7] = false;
              ScreenDrawer.screenState = 14;
              ScreenDrawer.hasSave = true;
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
            // hasSave acts as the pause flag here: the scene is still drawn but not advanced.
            if (!ScreenDrawer.hasSave) {
              updateFrame();
            }
            renderScene(graphics);
            ScreenDrawer.drawPauseMenu();
            break;
            
          case 11:
            graphics.setColor(0x707070);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (!ScreenDrawer.hasSave) {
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
        
        // 控制幀率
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
   * 為場景建立 {@code Light} 物件。
   *
   */
  private static void initLight() {
    lightPos = new Vector3D();
    light = new Light(lightPos, 2000, 2500);
  }
  
  /**
   * 逐步初始化遊戲（車輛、道具、場景等）。
   *
   * <p>狀態機依 {@link #initStep} 值每幀執行一個步驟，
   * 最後切換到 {@link ScreenDrawer#nextScreen} 指定的畫面。</p>
   *
   * @throws IOException 若載入資源時發生錯誤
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
        if (ScreenDrawer.nextScreen == 0) {
        }
        break;
      case 3:
        if (ScreenDrawer.nextScreen == 0 && GameState.playing) {
          MusicPlayer.reloadTracks(true);
        }
        break;
      case 4:
        if (ScreenDrawer.nextScreen == 0) {
        }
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
        GameState.setCellTaken(SpawnManager.cellTaken);
        GameState.setSlotFree(SpawnManager.slotFree);
        GameState.setPassable(PathPlanner.passable);
        SpawnManager.count5 = 0;
        SpawnManager.count11 = 0;
        SpawnManager.count14 = 0;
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
     * 共用錯誤輸出，協助除錯執行過程中的異常。
     *
     * @param e 執行過程丟出的例外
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
      // The clip is reset to the full screen only while musicOn is set; otherwise the current clip
      // of g is kept.
      if (ScreenDrawer.musicOn) {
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
     * 建立新場景、寫入各個系統的依賴物件並載入關卡。
     *
     * @param stage 關卡索引
     */
  private static void loadStage(int stage) {
    scene = new Scene();

    // The shared scene references are set before addTrack so the track is built into the new
    // scene.
    Kart.gameState = instance;
    GameResources.scene = scene;
    GameState.scene = scene;
    TimedEvent.stage = scene;
    MovingObject.stage = scene;
    GameResources.buildTrackScene(stage);
  }
  
  /**
   * 每幀更新遊戲邏輯。
   */
  private void updateFrame() {
    // The step is capped at 200 ms, so a long stall cannot feed a huge step into physics or the
    // speed average.
    if (frameDelta > FRAME_DELTA_MAX) {
      frameDelta = FRAME_DELTA_MAX; // 防止暫停後時間跳躍太大
    }
    
    // 每 10 幀以累計時間重新估算速度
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
    
    enemyCount = GameState.karts.size();
    
    // 檢查比賽結束條件
    if (ScreenDrawer.musicOn && !GameState.bonusRound && enemyCount < 2) {
      ScreenDrawer.screenState = 15;
      GameState.respawnPending = true;
      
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
      enemyCount--;
      GameRecordStore.writeSlot(ScreenDrawer.levelIndex);
    }
    
    // 更新所有賽車 (Karts)
    boolean playerHit = false;
    // retireEnemy takes a kart out of GameState.karts, so enemyCount is lowered with it to keep
    // the bound equal to the list size.
    for (int i = 0; i < enemyCount; i++) {
      Kart kart = (Kart)GameState.karts.elementAt(i);
      
      // playerHit starts false each frame, so karts listed before racer 0 always get their turn
      // flags restored; later ones get them only if racer 0 has not collided.
      if (kart.racerIndex == 0) {
        playerHit = kart.collided;
      } else if (!playerHit) {
        kart.canTurnLeft = true;
        kart.canTurnRight = true;
      }
      
      // 車輛被擊毀
      if (ScreenDrawer.musicOn && (kart.hitPoints < 0)) {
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
        boolean isPlayerRace = (i == 0);
        retireEnemy(kart, isPlayerRace);
        enemyCount--;
        i--;
        
        if (!isPlayerRace) {
          GameState.score += 50;
        }
      } else {
        // 定期重新計算移動速度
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
    
    // 更新 TimedEvent，移除已到期者
    shotCount = GameState.timedEvents.size();
    for (int i = 0; i < shotCount; i++) {
      TimedEvent event = (TimedEvent)GameState.timedEvents.elementAt(i);
      boolean expired = event.isExpired(gameTime);
      if (expired) {
        GameState.timedEvents.removeElementAt(i);
        shotCount--;
        i--;
      }
    }
    
    // 更新 MovingObject (物理運動物件)
    effectCount = GameState.movingObjects.size();
    for (int i = 0; i < effectCount; i++) {
      MovingObject object = (MovingObject)GameState.movingObjects.elementAt(i);
      boolean dead = object.update();
      
      if (dead) {
        GameState.movingObjects.removeElementAt(i);
        effectCount--;
        i--;
      } else {
        object.syncNode();
      }
    }
    
    // 處理 Bonus Round 延遲復活
    if (ScreenDrawer.musicOn && GameState.bonusRound && (!pending.isEmpty())) {
      Kart kart = (Kart)pending.elementAt(0);
      if (kart.timestamp < gameTime) {
        scene.removeChild(kart.carNode);
        clearContainer(kart.carNode);
        pending.removeElement(kart);
        System.gc();
        GameResources.placeKart(stageIndex, 1, false);
        enemyCount++;
      }
    }
  }
  
  /**
   * 移除車輛 (比賽結束或 Bonus 階段)
   */
  private void retireEnemy(Kart kart, boolean toPending) {
    if (!GameState.bonusRound) {
      if (toPending) {
        GameState.karts.removeElement(kart);
        kart.carNode.removeChild(kart.bodyMesh);
        kart.carNode.addChild(GameResources.createCarExplosion(kart.playerIndex));
        ScreenDrawer.screenState = 15;
        GameState.respawnPending = false;
        return;
      }
      
      GameState.karts.removeElement(kart);
      kart.carNode.removeChild(kart.bodyMesh);
      kart.carNode.addChild(GameResources.createCarExplosion(kart.playerIndex));
    } else {
      if (toPending) {
        GameState.karts.removeElement(kart);
        kart.carNode.removeChild(kart.bodyMesh);
        kart.carNode.addChild(GameResources.createCarExplosion(kart.playerIndex));
        ScreenDrawer.screenState = 15;
        GameState.respawnPending = false;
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
   * 清除遊戲狀態（列表與場景）用於重新開始或離開關卡。
   *
   */
  public static void resetGame() {
    clearContainer(scene);
    
    for (int i = 0; i < GameState.karts.size(); i++) {
      GameState.karts.elementAt(i);
    }
    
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
   * 遞迴清空 {@link GroupNode} 內所有子節點，用於在移除車體或場景
   * 後協助觸發 GC，避免留下殘留引用。
   *
   * @param node 需要清空的群組節點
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
   * 當畫面失去焦點時保存狀態並暫停遊戲音訊。
   *
   */
  public final void hideNotify() {
    if (!Car1.saved) {
      if (GameState.playing) {
        MusicPlayer.stopTrack();
      }
      
      for (int i = 0; i < keyStates.length; i++) {
        keyStates[i] = false;
      }
      
      // When musicOn is set, screen 14 is requested with hasSave set, so gameTime stops while the
      // view is hidden.
      if (ScreenDrawer.musicOn) {
        wasPlaying = GameState.playing;
        ScreenDrawer.screenState = 14;
        ScreenDrawer.hasSave = true;
      } else {
        wasPlaying = GameState.playing;
      }
      
      GameState.playing = false;
    }
  }
  
  /**
   * 畫面重新獲得焦點時恢復先前的 playing 狀態。
   *
   */
  public final void showNotify() {
    // Only the flag is restored; the track stopped in hideNotify is not restarted here.
    GameState.playing = wasPlaying;
    Car1.saved = false;
  }
}
