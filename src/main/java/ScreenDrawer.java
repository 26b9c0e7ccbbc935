/*
 * Draws every menu screen, the race result and unlock screens, the in-race HUD and bitmap-font
 * text, and moves between screens by reading and clearing GameView.keyStates. loadResources reads
 * the glyph table and font frames, and loadMenuResources reads the sprite tables and two sheet
 * images; both must run before any text or sprite drawing. Each screen method runs once per frame:
 * it handles input, updates shared statics such as screenState, cursor, levelIndex and carIndex,
 * then draws through drawText, drawNumber, drawWrappedText and drawSprites. Sideways slides
 * between entries last 400 ms and are timed by animStartTime and animDirection.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class ScreenDrawer {
  /**
   * When false, drawHud draws nothing at all.
   */
  public static boolean drawEnabled = true;

  /**
   * One grid cell per kart, copied from Kart.currentCell each HUD frame; row 0 is the player, and
   * column 1 gives the minimap x while column 0 gives its y.
   */
  private static int[][] slotPositions = new int[6][2];

  /**
   * Raw stats of selectedCar, refreshed every frame by drawCarStats.
   */
  private static float fuelLevel;
  private static int damageStat;
  private static int hitPointStat;
  private static int creditStat;

  /**
   * Number of bar sprites drawn per stat row, derived from the stats above.
   */
  private static int fuelBars;
  private static int damageBars;
  private static int hitPointBars;
  private static int creditBars;

  /**
   * Scratch values for the best time and score shown on track select; textX advances as each piece
   * is drawn.
   */
  private static int minutes;
  private static int seconds;
  private static int textX;
  private static int bestScore;

  /**
   * Page of drawUnlocks. drawRaceResult sets it to 0 or 1, and each confirm press adds one.
   */
  public static int unlockPage;
  /**
   * Car kind taken from kindSequence (bonus round) or kindOrder (race) at carIndex, and passed to
   * GameResources.showCarPreview.
   */
  public static int selectedCar;

  /**
   * Only the value 9 is read here; it makes drawSoftKeys show text 28 as the title.
   */
  public static byte stage;
  /**
   * Main-menu position that was confirmed; menuTexts[menuIndex] is the title of the submenus.
   */
  public static byte menuIndex;
  public static byte screenState;
  /**
   * Set together with screenState 16 so the screen shown after it knows which path to take.
   */
  public static byte nextScreen;

  /**
   * Chooses where the back key of the pause, options and slider screens leads: screen 14 while a
   * race is paused.
   */
  public static boolean racePaused;
  public static boolean inRace;

  /**
   * Text id t covers glyphCodes from glyphOffsets[t] up to but not including glyphOffsets[t + 1],
   * so every text id must be below the array length minus one.
   */
  private static short[] glyphOffsets;
  /**
   * A non-negative code is a frame index into the font tables. -12 to -1 are blanks, and codes of
   * -13 or less are masked to 243 to 255 by drawGlyph.
   */
  private static byte[] glyphCodes;
  /**
   * Per-font tables with a single font at index 0. A frame's offset is where its glyph sits inside
   * the font image, so drawGlyph clips to the glyph and shifts the whole image by it.
   */
  private static final byte[][] frameOffsetX;
  private static final byte[][] frameOffsetY;
  private static final byte[][] frameWidths;
  /**
   * Line height of each font, also used for vertical alignment and for the bottom limit in
   * drawWrappedText.
   */
  private static final byte[] frameHeights;
  /**
   * Advance width used for negative (blank) glyph codes.
   */
  private static final byte[] blankWidths;

  /**
   * Extra pixels added after every glyph; measureText removes the last one.
   */
  private static final byte[] spacing;

  private static Image[] frameImages;

  /**
   * Per-sprite source data for Graphics.drawRegion: the sheet index into sheetImages, the source
   * rectangle and the transform.
   */
  private static byte[] spriteSheetIds;
  private static short[] spriteX;
  private static short[] spriteY;
  private static short[] spriteW;
  private static short[] spriteH;

  private static byte[] spriteTransforms;

  /**
   * Sprite group i covers regionSprites from regionStarts[i] to regionStarts[i + 1], and each
   * entry has its own offset from the group's anchor point.
   */
  private static short[] regionStarts;
  private static short[] regionOffsetX;
  private static short[] regionOffsetY;
  private static byte[] regionSprites;

  /**
   * Index 0 holds "/1.png" and index 1 holds "/fon.png"; spriteSheetIds selects between them.
   */
  public static Image[] sheetImages;

  /**
   * These positions are computed once, when this class initializes, from GameView's screen size
   * at that moment.
   */
  private static final short centerX = (short) (GameView.screenWidth / 2);
  private static final short rightX = (short) (GameView.screenWidth - 8);
  private static final short bottomY = (short) (GameView.screenHeight - 2);
  /**
   * Shift amounts for alignOffset: code 1 halves the width (centre), code 2 uses it all (right or
   * bottom), and code 0 shifts by 31 bits, which gives 0 for any non-negative width.
   */
  private static final byte[] alignShifts = { 31, 1, 0 };

  public static byte labelColor = 11;

  /**
   * Baseline of the main-menu entry label.
   */
  private static final short textY = (short) (GameView.screenHeight - 10 - 12);

  /**
   * Text ids of the seven main-menu entries in the order that cursor walks them.
   */
  private static final byte[] menuTexts = { 0, 1, 5, 28, 29, 69, 9 };

  /**
   * trackNames and carNames are the active lists; they are pointed at either the bonus or the race
   * arrays according to GameState.bonusRound.
   */
  public static byte[] trackNames;
  public static byte[] bonusTrackNames;
  public static byte[] raceTrackNames;
  public static byte[] carNames;
  public static byte[] bonusCarNames;
  public static byte[] raceCarNames;

  /**
   * Shared by the main menu, the menu list, the options screen and the slider text (as its first
   * visible line); the settings and option menus only borrow it while drawing.
   */
  public static byte cursor;
  /**
   * Entry that slides out during the main-menu animation.
   */
  private static byte prevCursor;
  public static byte optionCursor;
  public static byte levelIndex;
  public static byte prevLevel;
  public static byte settingCursor;
  public static byte carIndex;
  public static byte prevCar;
  /**
   * Start of the current 400 ms slide; while it runs, the slide screens ignore their left and
   * right keys.
   */
  private static long animStartTime;
  private static byte animDirection;
  /**
   * While true, drawGlyph also clips every glyph to a horizontal band, so sliding labels vanish at
   * the screen edges.
   */
  public static boolean clipEnabled;

  /**
   * Text ids of the options list; updateOptionMenu switches on these values rather than on
   * positions.
   */
  public static final byte[] settingsOptions = {
      2, 5, 28, 4
  };

  /**
   * updateMenuList uses the two-item list when singleSetting is 3; in both lists the last item
   * means back.
   */
  public static final byte[] twoItemMenu = { 3, 4 };
  public static final byte[] threeItemMenu = { 2, 3, 4 };
  /**
   * Text ids of the settings choices; the chosen position becomes GameState.difficulty.
   */
  public static final byte[] mainMenuItems = { 46, 47, 48 };
  /**
   * Width in pixels above which layoutLines breaks at the last blank.
   */
  private static final short maxLineWidth = (short) (ScreenDrawer.centerX - 9);
  private static short lineCount;
  /**
   * Start index in glyphCodes of each laid-out line; drawWrappedText draws line j up to one glyph
   * before lineStarts[j + 1], leaving out the separator.
   */
  private static short[] lineStarts;

  /**
   * Ten digits, enough for any non-negative int in formatDigits.
   */
  public static byte[] digitBuffer;

  static {
    frameOffsetX = new byte[1][];
    frameOffsetY = new byte[1][];
    frameWidths = new byte[1][];
    frameHeights = new byte[1];
    blankWidths = new byte[1];
    spacing = new byte[1];
    frameImages = new Image[1];
    digitBuffer = new byte[10];
  }

  /**
   * The image is loaded, drawn at the top-left and flushed right away, and it is not kept
   * afterwards.
   */
  public static void drawLogo() throws IOException {
    Image image = Image.createImage("/logo.png");
    GameView.graphics.drawImage(image, 0, 0, 0);
    GameView.instance.flushGraphics();
  }

  public static void drawAltLogo() throws IOException {
    Image image = Image.createImage("/logo1.png");
    GameView.graphics.drawImage(image, 0, 0, 0);
    GameView.instance.flushGraphics();
  }

  /**
   * "/t" holds an unsigned short count with that many big-endian shorts (glyphOffsets), then an
   * unsigned short count with that many bytes (glyphCodes). "/f0.def" holds a byte frame count,
   * three byte arrays of that length (x offsets, y offsets, widths), then one byte each for
   * height, blank width and spacing. A short stream throws EOFException from readFully or
   * readShort.
   */
  public static void loadResources() throws IOException {
    DataInputStream in = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/t"));
    glyphOffsets = readShorts(in, in.readUnsignedShort());
    glyphCodes = readBytes(in, in.readUnsignedShort());
    in.close();

    for (int i = 0; i < 1; i++) {
      in = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/f" + i + ".def"));
      int count = in.readUnsignedByte();
      frameOffsetX[i] = readBytes(in, count);
      frameOffsetY[i] = readBytes(in, count);
      frameWidths[i] = readBytes(in, count);
      frameHeights[i] = in.readByte();
      blankWidths[i] = in.readByte();
      spacing[i] = in.readByte();
      in.close();

      frameImages[i] = Image.createImage("/f" + i + ".png");
    }
    // The streams are closed, so this only asks the VM to reclaim the buffers before the large
    // images are used.
    System.gc();
  }

  /**
   * "/ch" holds a short sprite count followed by the sheet ids, the x, y, w and h shorts and the
   * transform bytes; then a short group count with regionStarts; then a short region count with
   * the sprite bytes and x and y offsets. regionStarts needs one entry more than there are groups,
   * since drawSprites reads regionStarts[i + 1].
   */
  public static void loadMenuResources() throws IOException {
    DataInputStream in = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/ch"));
    int spriteCount = in.readShort();
    spriteSheetIds = readBytes(in, spriteCount);
    spriteX = readShorts(in, spriteCount);
    spriteY = readShorts(in, spriteCount);
    spriteW = readShorts(in, spriteCount);
    spriteH = readShorts(in, spriteCount);
    spriteTransforms = readBytes(in, spriteCount);

    int frameCount = in.readShort();
    regionStarts = readShorts(in, frameCount);

    int regionCount = in.readShort();
    regionSprites = readBytes(in, regionCount);
    regionOffsetX = readShorts(in, regionCount);
    regionOffsetY = readShorts(in, regionCount);
    in.close();

    sheetImages = new Image[] {
        Image.createImage("/1.png"), Image.createImage("/fon.png")
    };
    System.gc();
  }

  /**
   * Does nothing until GameState.timerDeadline has passed. On the first frame after it,
   * countdownActive makes track 0 (win) or track 1 (loss) play exactly once; after that the result
   * text is drawn every frame.
   */
  public static void drawRaceResult() {
    if (GameState.timerDeadline < GameView.now) {
      if (GameState.countdownActive) {
        int track;
        if (GameState.raceWon) {
          track = 0;
        } else {
          track = 1;
        }

        MusicPlayer.playTrack(track);
        GameState.countdownActive = false;
      }

      drawSprites(6, 0, 0);
      if (GameState.raceWon) {
        drawText(0, 67, 65, 80, 5);
      } else {
        drawText(0, 68, 65, 80, 5);
      }

      // The screen closes either 2000 ms after the deadline or on any of the listed keys. All of
      // them are cleared so the press does not act on the next screen too.
      if (GameState.timerDeadline + 2000L < GameView.now || GameView.keyStates[4] || GameView.keyStates[3]
          || GameView.keyStates[1] || GameView.keyStates[2] || GameView.keyStates[0]
          || GameView.keyStates[6] || GameView.keyStates[7]) {
        GameView.keyStates[4] = false;
        GameView.keyStates[3] = false;
        GameView.keyStates[1] = false;
        GameView.keyStates[2] = false;
        GameView.keyStates[0] = false;
        GameView.keyStates[6] = false;
        GameView.keyStates[7] = false;
        GameView.resetGame();
        if (GameState.bonusRound) {
          trackNames = bonusTrackNames;
          carNames = bonusCarNames;
        } else {
          trackNames = raceTrackNames;
          carNames = raceCarNames;
        }

        // With nothing newly unlocked, play goes straight back to track select. Otherwise the
        // unlock screen 17 opens at page 0 for new slots, or at page 1 when only new kinds were
        // added.
        if (GameRecordStore.addedSlots == 0 && GameRecordStore.addedKinds == 0) {
          screenState = 3;
          GameResources.showTrackPreview(levelIndex);
          return;
        }

        if (GameRecordStore.addedSlots != 0) {
          screenState = 17;
          unlockPage = 0;
        } else {
          if (GameRecordStore.addedKinds == 0) {
            return;
          }
          screenState = 17;
          unlockPage = 1;
        }
      }
    }
  }

  public static void drawUnlocks() {
    drawSprites(6, 0, 0);
    // Each confirm press advances one page. Page 1 shows the second-to-last raceCarNames entry when
    // two kinds were added, and page 2 shows the last. When no page matches, the counters are
    // cleared and track selection opens.
    if (GameRecordStore.addedSlots > 0 && unlockPage == 0) {
      // Example: with addedSlots 1 and addedKinds 0, page 0 draws these lines; after one confirm,
      // page 1 matches no branch, so the counters reset and track select opens.
      drawText(0, 64, 65, 70, 5);
      drawText(0, 71, 65, 79, 5);
      drawText(0, 72, 65, 88, 5);
    } else if (GameRecordStore.addedKinds > 0 && unlockPage == 1) {
      drawText(0, 65, 65, 67, 5);
      drawText(0, 66, 65, 76, 5);
      drawText(0, 73, 65, 85, 5);
      if (GameRecordStore.addedKinds == 1) {
        drawText(0, raceCarNames[raceCarNames.length - 1], 65, 94, 5);
      } else {
        drawText(0, raceCarNames[raceCarNames.length - 2], 65, 94, 5);
      }
    } else if (GameRecordStore.addedKinds > 1 && unlockPage == 2) {
      drawText(0, 65, 65, 67, 5);
      drawText(0, 66, 65, 76, 5);
      drawText(0, 73, 65, 85, 5);
      drawText(0, raceCarNames[raceCarNames.length - 1], 65, 94, 5);
    } else {
      GameRecordStore.addedSlots = 0;
      GameRecordStore.addedKinds = 0;
      screenState = 3;
      GameResources.showTrackPreview(levelIndex);
    }

    // A left id of -1 hides that label, so only the right soft key is shown.
    drawSoftKeys(-1, 22);
    if (GameView.keyStates[0] || GameView.keyStates[7]) {
      GameView.keyStates[0] = false;
      GameView.keyStates[7] = false;
      unlockPage++;
    }
  }

  public static void drawMainMenu() {

    // Once player 2 is prefetched and alternateIntro is still false, player 2 is reloaded with
    // "/Explosion.mid" and alternateIntro is set. From then on confirm plays track 2 and cursor
    // moves play track 4.
    if (GameState.musicEnabled && !MusicPlayer.alternateIntro && MusicPlayer.isInState(2, Player.PREFETCHED)) {
      MusicPlayer.alternateIntro = true;
      MusicPlayer.closePlayer(2);
      MusicPlayer.loadPlayer(2, "/Explosion.mid");
    }

    if (GameView.keyStates[0]) {
      if (MusicPlayer.alternateIntro) {
        MusicPlayer.playTrack(2);
      }
      // Maps each menuTexts entry to its target screen; both arrays have seven entries and must
      // stay in the same order.
      byte[] targetScreens = { 2, 3, 11, 9, 10, 18, 12 };
      GameView.keyStates[0] = false;
      // Example: cursor 0 selects targetScreens[0] = 2, a single race using the race track and car
      // lists.
      screenState = targetScreens[cursor];
      menuIndex = cursor;

      switch (screenState) {
        case 2:
          GameState.bonusRound = false;
          trackNames = raceTrackNames;
          carNames = raceCarNames;
          break;
        case 3:
          GameState.bonusRound = true;
          trackNames = bonusTrackNames;
          carNames = bonusCarNames;
          // Championship goes to screen 13 rather than to its targetScreens value 3.
          screenState = 13;
          break;
      }
    }

    drawSprites(2, 0, 0);
    // Slide: offset drops from centerX to 0 over 400 ms. Example with centerX 64, 100 ms elapsed
    // and direction 1: offset = 300*64/400 = 48, so the new label is drawn at 112 and the old one
    // at 64+(48-64) = 48.
    if (System.currentTimeMillis() < animStartTime + 400L) {
      setClipping(true);
      int offset = (int) ((animStartTime + 400L - System.currentTimeMillis()) * GameView.centerX / 400L);
      drawText(0, menuTexts[cursor], GameView.centerX + offset * animDirection, textY, 5);
      drawText(0, menuTexts[prevCursor], GameView.centerX + (offset - GameView.centerX) * animDirection, textY, 5);
      setClipping(false);
    } else {
      drawText(0, menuTexts[cursor], GameView.screenWidth >> 1, textY, 5);
      if (GameView.keyStates[4]) {
        animDirection = 1;
        animStartTime = System.currentTimeMillis();
        prevCursor = cursor;
        cursor++;

        // Wraps from the last entry back to 0.
        cursor %= menuTexts.length;
        if (MusicPlayer.alternateIntro) {
          MusicPlayer.playTrack(4);
        }
      }

      if (GameView.keyStates[3]) {
        animDirection = -1;
        animStartTime = System.currentTimeMillis();
        prevCursor = cursor;
        cursor--;
        if (cursor < 0) {
          cursor = (byte) (menuTexts.length - 1);
        }

        if (MusicPlayer.alternateIntro) {
          MusicPlayer.playTrack(4);
        }
      }
    }
  }

  /**
   * Confirm stores settingCursor as the championship or single setting (by bonusRound) and as the
   * difficulty, resets the game and opens track select at track 0 and car 0.
   */
  public static void updateSettingsMenu() {
    byte prevCursorValue = ScreenDrawer.cursor; // Save current cursor state
    if (GameView.keyStates[0]) {
      if (MusicPlayer.alternateIntro) {
        MusicPlayer.playTrack(2);
      }
      GameView.keyStates[0] = false;
      if (GameState.bonusRound) {
        GameState.championshipSetting = settingCursor;
      } else {
        GameState.singleSetting = settingCursor;
      }
      GameState.difficulty = settingCursor;
      GameView.resetGame();
      screenState = 3;
      levelIndex = 0;
      carIndex = 0;
      GameResources.showTrackPreview(0);
    }

    if (GameView.keyStates[1]) {
      GameView.keyStates[1] = false;
      settingCursor--;
      if (settingCursor < 0) {
        // Wraps upward past 0 to the last of the three settings.
        settingCursor = (byte) (mainMenuItems.length - 1);
      }

      if (MusicPlayer.alternateIntro) {
        MusicPlayer.playTrack(4);
      }
    }
    if (GameView.keyStates[2]) {
      GameView.keyStates[2] = false;
      settingCursor++;
      settingCursor %= mainMenuItems.length;
      if (MusicPlayer.alternateIntro) {
        MusicPlayer.playTrack(4);
      }
    }

    ScreenDrawer.cursor = settingCursor; // Set cursor for drawing
    drawMenuItems(mainMenuItems);
    ScreenDrawer.cursor = prevCursorValue; // Restore cursor
  }

  /**
   * Confirm maps the selected text id to a screen: 2 to screen 0, 4 to 7, 5 to 11, 28 to 9. Up and
   * down wrap over the four entries without playing music cues.
   */
  public static void updateOptionMenu() {
    byte prevCursorValue = ScreenDrawer.cursor; // Save current cursor
    if (GameView.keyStates[0]) {
      GameView.keyStates[0] = false;
      switch (settingsOptions[optionCursor]) {
        case 2:
          screenState = 0;
          break;
        case 4:
          screenState = 7;
          break;

        case 5:
          screenState = 11;
          break;

        case 28:
          screenState = 9;
          break;
      }
    }

    if (GameView.keyStates[1]) {
      GameView.keyStates[1] = false;
      optionCursor--;
      if (optionCursor < 0) {
        optionCursor = (byte) (settingsOptions.length - 1);
      }
    }

    if (GameView.keyStates[2]) {
      GameView.keyStates[2] = false;
      optionCursor++;
      optionCursor %= settingsOptions.length;
    }

    ScreenDrawer.cursor = optionCursor; // Set cursor value for drawing
    drawMenuItems(settingsOptions);
    ScreenDrawer.cursor = prevCursorValue; // Restore original cursor
  }

  public static void updateMenuList() {
    // Same one-time music swap as in drawMainMenu.
    if (GameState.musicEnabled && !MusicPlayer.alternateIntro && MusicPlayer.isInState(2, Player.PREFETCHED)) {
      MusicPlayer.alternateIntro = true;
      MusicPlayer.closePlayer(2);
      MusicPlayer.loadPlayer(2, "/Explosion.mid");
    }

    byte[] items = GameState.singleSetting != 3 ? threeItemMenu : twoItemMenu;

    if (GameView.keyStates[0]) {
      GameView.keyStates[0] = false;
      if (MusicPlayer.alternateIntro) {
        MusicPlayer.playTrack(2);
      }
      // The last item always goes back to the main menu, whatever the list length.
      if (cursor == items.length - 1) {
        screenState = 1;
        return;
      }
      // In the two-item list any other item opens screen 13.
      if (GameState.singleSetting == 3) {
        screenState = 13;
        return;
      }
      // Item text 2 starts a single race on track select, at the level given by
      // GameRecordStore.findFreeSlot, with car 0 and difficulty taken from singleSetting. Item
      // text 3 opens screen 7.
      switch (items[cursor]) {
        case 2:
          GameView.resetGame();
          trackNames = raceTrackNames;
          carNames = raceCarNames;
          screenState = 3;
          levelIndex = GameRecordStore.findFreeSlot();
          carIndex = 0;
          GameState.difficulty = GameState.singleSetting;
          GameResources.showTrackPreview(levelIndex);
          return;
        case 3:
          screenState = 7;
          break;
      }
      return;
    } else if (GameView.keyStates[1]) {
      GameView.keyStates[1] = false;
      cursor--;
      if (cursor < 0) {
        cursor = (byte) (items.length - 1);
      }
      if (MusicPlayer.alternateIntro) {
        MusicPlayer.playTrack(4);
      }
    }
    if (GameView.keyStates[2]) {
      GameView.keyStates[2] = false;
      cursor++;
      cursor %= items.length;
      if (MusicPlayer.alternateIntro) {
        MusicPlayer.playTrack(4);
      }
    }

    drawMenuItems(items);
  }

  /**
   * Draws the title from menuTexts[menuIndex], spreads the items evenly down the screen and draws
   * the marker sprite (group 9) next to the cursor row. Example: with screenHeight 160 and three
   * items, verticalSpacing = 3*160/4 = 120, the step is 40, rows sit at 40, 80 and 120, and the
   * marker is drawn 6 pixels above its row.
   */
  private static void drawMenuItems(byte[] items) {
    drawText(0, menuTexts[menuIndex], GameView.centerX, 10, 5);
    int verticalSpacing = items.length * GameView.screenHeight / (items.length + 1);
    drawSprites(9, GameView.centerX - 44, verticalSpacing / items.length * (cursor + 1) - 6);
    for (int i = 0; i < items.length; i++) {
      drawText(0, items[i], GameView.centerX, verticalSpacing / items.length * (i + 1), 5);
    }
  }

  public static void drawTrackSelect() {
    // With the alternate intro loaded, track 3 starts whenever player 3 is prefetched. Otherwise
    // the current track is stopped and player 2 is reloaded first.
    if (GameState.musicEnabled) {
      if (MusicPlayer.alternateIntro) {
        if (MusicPlayer.isInState(3, Player.PREFETCHED)) {
          MusicPlayer.playTrack(3);
        }
      } else {
        MusicPlayer.stopTrack();
        MusicPlayer.closePlayer(2);
        MusicPlayer.alternateIntro = true;
        MusicPlayer.loadPlayer(2, "/Explosion.mid");
      }
    }

    drawSprites(4, 0, 0);
    drawText(0, 21, 8, bottomY, 8);
    drawText(0, 18, rightX, bottomY, 10);
    if (System.currentTimeMillis() < animStartTime + 400L) {
      setClipping(true);
      int offsetX = (int) ((animStartTime + 400L - System.currentTimeMillis()) * GameView.centerX / 400L);
      drawText(0, trackNames[levelIndex], GameView.centerX + offsetX * animDirection, 6, 5);
      drawText(0, trackNames[prevLevel], GameView.centerX + (offsetX - GameView.centerX) * animDirection, 6, 5);
      setClipping(false);
    } else {
      drawText(0, trackNames[levelIndex], GameView.screenWidth >> 1, 6, 5);
      drawText(0, 52, 22, 106, 0);
      drawText(0, 53, 22, 116, 0);
      drawText(0, 54, 22, 126, 0);
      textX = 70;

      if (GameState.bonusRound) {
        // Each record row is [total seconds, score]: times for the bonus round, scores for the
        // race. A negative score means no record, so nothing is drawn.
        minutes = GameRecordStore.times[levelIndex][0] / 60;
        seconds = GameRecordStore.times[levelIndex][0] % 60;
        bestScore = GameRecordStore.times[levelIndex][1];
      } else {
        minutes = GameRecordStore.scores[levelIndex][0] / 60;
        seconds = GameRecordStore.scores[levelIndex][0] % 60;
        bestScore = GameRecordStore.scores[levelIndex][1];
      }

      if (bestScore >= 0) {
        // Time is drawn as mm, text 63, ss, with single digits padded by a 0. Example: 125 s gives
        // minutes 2 and seconds 5, drawn at x 70 (0), 75 (2), 80 (text 63), 83 (0) and 88 (5).
        if (minutes < 10) {
          drawNumber(0, 0, textX, 105, 0);
          textX += 5;
        }

        drawNumber(0, minutes, textX, 105, 0);
        textX += 5;
        drawText(0, 63, textX, 105, 0);
        textX += 3;
        if (seconds < 10) {
          drawNumber(0, 0, textX, 105, 0);
          textX += 5;
        }

        drawNumber(0, seconds, textX, 105, 0);
        drawNumber(0, bestScore, 80, 120, 5);

        // The rating text follows bestScore: below 250 gives 15, below 400 gives 59, below 800
        // gives 60, and anything else gives 61.
        int text = 61;
        if (bestScore < 250) {
          text = 15;
        } else if (bestScore < 400) {
          text = 59;
        } else if (bestScore < 800) {
          text = 60;
        }

        drawText(0, text, 81, 130, 5);
      }

      if (GameView.keyStates[4]) {
        animDirection = 1;
        animStartTime = System.currentTimeMillis();
        prevLevel = levelIndex;
        levelIndex++;
        levelIndex %= trackNames.length;
        // The old preview is removed from the scene before the new track's preview is shown.
        GameView.clearContainer(GameView.scene);
        GameResources.showTrackPreview(levelIndex);
      }

      if (GameView.keyStates[3]) {
        animDirection = -1;
        animStartTime = System.currentTimeMillis();
        prevLevel = levelIndex;
        levelIndex--;
        if (levelIndex < 0) {
          levelIndex = (byte) (trackNames.length - 1);
        }

        GameView.clearContainer(GameView.scene);
        GameResources.showTrackPreview(levelIndex);
      }

      // The value from VecMath.nextRandom(10) becomes the stage, and nextScreen records whether
      // the main-menu entry was 0; music stops before screen 16.
      if (GameView.keyStates[6]) {
        GameView.keyStates[6] = false;
        int randomValue = VecMath.nextRandom(10);
        GameView.clearContainer(GameView.scene);
        if (menuIndex == 0) {
          nextScreen = 2;
        } else {
          nextScreen = 1;
        }
        screenState = 16;
        GameView.stageIndex = randomValue;
        MusicPlayer.stopTrack();
      }

      // Confirm opens car select (screen 4) for the car at carIndex in the list that matches the
      // round.
      if (GameView.keyStates[7] || GameView.keyStates[0]) {
        GameView.keyStates[7] = false;
        GameView.keyStates[0] = false;
        screenState = 4;
        GameView.clearContainer(GameView.scene);
        if (GameState.bonusRound) {
          selectedCar = GameRecordStore.kindSequence[carIndex];
        } else {
          selectedCar = GameRecordStore.kindOrder[carIndex];
        }
        GameResources.showCarPreview(selectedCar);
      }
    }
  }

  public static void drawCarStats() {
    if (GameState.musicEnabled) {
      if (MusicPlayer.alternateIntro) {
        if (MusicPlayer.isInState(3, Player.PREFETCHED)) {
          MusicPlayer.playTrack(3);
        }
      } else {
        MusicPlayer.stopTrack();
        MusicPlayer.closePlayer(2);
        MusicPlayer.alternateIntro = true;
        MusicPlayer.loadPlayer(2, "/Explosion.mid");
      }
    }

    fuelLevel = GameState.getFuel(selectedCar);
    damageStat = GameState.getDamage(selectedCar);
    hitPointStat = GameState.getMaxHitPoints(selectedCar);
    creditStat = GameState.getCredits(selectedCar);
    // Bars come from scaling each stat: fuel is divided by 0.005, damage by 4, hit points by 50
    // and credits by 40. Example: damage 20 gives 5 bars drawn at x 70, 74, 78, 82 and 86.
    float scaledFuel = fuelLevel / 0.005F;
    fuelBars = (int) scaledFuel;
    damageBars = damageStat / 4;
    hitPointBars = hitPointStat / 50;
    creditBars = creditStat / 40;

    drawSprites(3, 0, 0);
    drawText(0, 19, 8, bottomY, 8);
    drawText(0, 20, rightX, bottomY, 10);
    if (System.currentTimeMillis() < animStartTime + 400L) {
      setClipping(true);
      int offsetX = (int) ((animStartTime + 400L - System.currentTimeMillis()) * GameView.centerX / 400L);
      drawText(0, carNames[carIndex], GameView.centerX + offsetX * animDirection, 6, 5);
      drawText(0, carNames[prevCar], GameView.centerX + (offsetX - GameView.centerX) * animDirection, 6, 5);
      setClipping(false);
    } else {
      drawText(0, carNames[carIndex], GameView.screenWidth >> 1, 6, 5);
      drawText(0, 55, 22, 96, 0);
      drawText(0, 56, 22, 106, 0);
      drawText(0, 57, 22, 116, 0);
      drawText(0, 58, 22, 126, 0);

      for (int i = 0; i < fuelBars; i++) {
        drawSprites(8, 70 + i * 4, 98);
      }

      for (int i = 0; i < damageBars; i++) {
        drawSprites(8, 70 + i * 4, 108);
      }

      for (int i = 0; i < hitPointBars; i++) {
        drawSprites(8, 70 + i * 4, 118);
      }

      for (int i = 0; i < creditBars; i++) {
        drawSprites(8, 70 + i * 4, 128);
      }

      if (GameView.keyStates[4]) {
        animDirection = 1;
        animStartTime = System.currentTimeMillis();
        prevCar = carIndex;
        carIndex++;
        // carIndex wraps over carNames, while selectedCar is looked up in the kind list of the
        // current round.
        carIndex %= carNames.length;
        GameView.clearContainer(GameView.scene);
        if (GameState.bonusRound) {
          selectedCar = GameRecordStore.kindSequence[carIndex];
        } else {
          selectedCar = GameRecordStore.kindOrder[carIndex];
        }
        GameResources.showCarPreview(selectedCar);
      }

      if (GameView.keyStates[3]) {
        animDirection = -1;
        animStartTime = System.currentTimeMillis();
        prevCar = carIndex;
        carIndex--;
        if (carIndex < 0) {
          carIndex = (byte) (carNames.length - 1);
        }
        GameView.clearContainer(GameView.scene);
        if (GameState.bonusRound) {
          selectedCar = GameRecordStore.kindSequence[carIndex];
        } else {
          selectedCar = GameRecordStore.kindOrder[carIndex];
        }
        GameResources.showCarPreview(selectedCar);
      }

      // Key 6 goes back to track select and restores that track's preview.
      if (GameView.keyStates[6]) {
        GameView.keyStates[6] = false;
        screenState = 3;
        GameView.clearContainer(GameView.scene);
        GameResources.showTrackPreview(levelIndex);
      }

      // Confirm starts the race on levelIndex with nextScreen 0 through screen 16.
      if (GameView.keyStates[7] || GameView.keyStates[0]) {
        GameView.keyStates[7] = false;
        GameView.keyStates[0] = false;
        GameView.clearContainer(GameView.scene);
        nextScreen = 0;
        screenState = 16;
        GameView.stageIndex = levelIndex;
      }
    }
  }

  public static void drawPauseMenu() {
    // Back returns to screen 14 while a race is paused and to screen 2 otherwise.
    if (GameView.keyStates[7]) {
      GameView.keyStates[7] = false;
      if (racePaused) {
        screenState = 14;
      } else {
        screenState = 2;
      }
      return;
    }

    // With a paused race this starts a new run on a random stage; without one it clears records and opens
    // screen 13.
    if (GameView.keyStates[6]) {
      GameView.keyStates[6] = false;
      if (racePaused) {
        racePaused = false;
        GameView.resetGame();
        int randomValue = VecMath.nextRandom(10);
        nextScreen = 1;
        screenState = 16;
        GameView.stageIndex = randomValue;
        if (GameState.musicEnabled) {
          MusicPlayer.reloadTracks(false);
        }
      } else {
        screenState = 13;
        GameRecordStore.resetRecords();
        trackNames = raceTrackNames;
        carNames = raceCarNames;
      }
    } else {
      // Draws the current lineStarts layout, so layoutLines must already have been called for the
      // message this screen shows.
      drawWrappedText(0, GameView.centerX, 64, 8, 0, 5);
      drawText(0, 22, 8, bottomY, 8);
      drawText(0, 23, rightX, bottomY, 10);
    }
  }

  public static void drawOptionsMenu() {
    // Only the length of this array (2 rows: music and sound) is used here.
    byte[] optionsLen = { 10, 49 };
    if (GameView.keyStates[6] || GameView.keyStates[0]) {
      // While paused, no menu music cues play on this screen.
      if (MusicPlayer.alternateIntro && !racePaused) {
        MusicPlayer.playTrack(2);
      }
      GameView.keyStates[6] = false;
      GameView.keyStates[0] = false;
      // Confirm, or key 6, toggles the setting of the selected row: row 0 is music and row 1 is
      // sound.
      switch (cursor) {
        case 0:
          MusicPlayer.toggleMusic();
          break;
        case 1:
          MusicPlayer.toggleSound();
          break;
      }
    }
    if (GameView.keyStates[7]) {
      GameView.keyStates[7] = false;
      if (racePaused) {
        screenState = 14;
      } else {
        screenState = 1;
        if (MusicPlayer.alternateIntro) {
          MusicPlayer.playTrack(4);
        }
      }
    }

    if (GameView.keyStates[1]) {
      GameView.keyStates[1] = false;
      cursor--;
      if (cursor < 0) {
        cursor = (byte) (optionsLen.length - 1);
      }
      if (MusicPlayer.alternateIntro && !racePaused) {
        MusicPlayer.playTrack(4);
      }
    }
    if (GameView.keyStates[2]) {
      GameView.keyStates[2] = false;
      cursor++;
      cursor %= optionsLen.length;
      if (MusicPlayer.alternateIntro && !racePaused) {
        MusicPlayer.playTrack(4);
      }
    }
    drawSprites(5, 0, 0);
    // The marker sits beside row 0 (y 59) or row 1 (y 70), and text 11 or 12 shows each setting's
    // state.
    if (cursor == 0) {
      drawSprites(9, 18, 59);
    } else {
      drawSprites(9, 18, 70);
    }

    drawText(0, menuTexts[menuIndex], GameView.centerX, 10, 5);
    drawText(0, 10, 25, 60, 0);
    drawText(0, 49, 25, 71, 0);
    if (GameState.musicEnabled) {
      drawText(0, 11, 75, 60, 0);
    } else {
      drawText(0, 12, 75, 60, 0);
    }
    if (GameState.soundEnabled) {
      drawText(0, 11, 75, 70, 0);
    } else {
      drawText(0, 12, 75, 70, 0);
    }
    drawText(0, 25, 8, bottomY, 8);
    drawText(0, 21, rightX, bottomY, 10);
  }

  public static void drawSliderMenu() {
    if (GameView.keyStates[7]) {
      GameView.keyStates[7] = false;
      if (racePaused) {
        screenState = 14;
      } else {
        screenState = 1;
      }
    }
    drawSprites(7, 0, 0);
    drawSoftKeys(-1, 21);
    // cursor is the first visible line. The returned count is non-zero only while lines run past
    // the bottom, so down stops once the end of the text is shown.
    int text = drawWrappedText(0, GameView.centerX - 40, 32 + frameHeights[0] - 10, 8, cursor, 0);
    if (GameView.keyStates[1] && cursor > 0) {
      cursor--;
    }
    if (GameView.keyStates[2] && text > 0) {
      cursor++;
    }
  }

  public static void drawSimpleMenu() {
    if (GameView.keyStates[7]) {
      GameView.keyStates[7] = false;
      screenState = 1;
    }
    drawSprites(7, 0, 0);
    drawSoftKeys(-1, 4);
    drawWrappedText(0, GameView.centerX - 10, 32 + frameHeights[0], 8, 0, 5);
  }

  public static void drawHud() {
    if (drawEnabled) {
      // Sprite groups 0 and 1 form the HUD frame and are drawn before the kart data.
      drawSprites(0, 0, 0);
      drawSprites(1, 0, 0);
      for (int i = 0; i < GameView.kartCount; i++) {
        Kart racer = (Kart) GameState.karts.elementAt(i);
        // slotPositions has six rows, so kartCount must not exceed 6.
        System.arraycopy(racer.currentCell, 0, slotPositions[i], 0, 2);
        if (i == 0) {
          if (racer.currentItem >= 0) {
            // Weapon type 0 uses the default icon; other types start at 5 in weaponImages.
            GameView.graphics.drawImage(racer.currentItem == 0 ? GameResources.standardImage
                : GameResources.weaponImages[racer.currentItem - 5], 3, 139, 20);
            drawNumber(0, racer.currentItem == 0 ? racer.gunShots : racer.weaponShots, 34, 146, 0);
          }
          if (racer.minesLeft > 0) {
            // Mine types start at 19 in mineImages.
            GameView.graphics.drawImage(GameResources.mineImages[racer.mineType - 19], 103, 139, 20);
            drawNumber(0, racer.minesLeft, 88, 146, 0);
          }
          int maxHealth = GameState.getMaxHitPoints(racer.playerIndex);
          // Health bar colour: above 60 percent green, above 30 percent yellow, else red. Example:
          // 120 of 200 hit points gives 60 percent, which is yellow, and a bar 25*60/100 = 15 px
          // wide that ends at x 51.
          int healthPercent = racer.hitPoints * 100 / maxHealth;
          if (healthPercent > 60) {
            GameView.graphics.setColor(5, 250, 65);
          } else if (healthPercent > 30) {
            GameView.graphics.setColor(249, 224, 13);
          } else {
            GameView.graphics.setColor(255, 0, 18);
          }
          int barWidth = 25 * healthPercent / 100;
          GameView.graphics.fillRect(51 - barWidth, 3, barWidth, 3);
        } else {
          int maxHealth = GameState.getMaxHitPoints(racer.playerIndex);
          int healthPercent = racer.hitPoints * 100 / maxHealth;
          if (healthPercent > 60) {
            GameView.graphics.setColor(5, 250, 65);
          } else if (healthPercent > 30) {
            GameView.graphics.setColor(249, 224, 13);
          } else {
            GameView.graphics.setColor(255, 0, 18);
          }
          int barWidth = 20 * healthPercent / 100;
          int iconX = 0;
          // Karts 1 to 3 get an icon at x 55, 80 or 105 and a 20-px bar ending at 76, 101 or 126.
          // A fourth rival or later gets its icon at x 0 and no bar.
          switch (i) {
            case 1:
              iconX = 55;
              GameView.graphics.fillRect(76 - barWidth, 26, barWidth, 3);
              break;
            case 2:
              iconX = 80;
              GameView.graphics.fillRect(101 - barWidth, 26, barWidth, 3);
              break;
            case 3:
              iconX = 105;
              GameView.graphics.fillRect(126 - barWidth, 26, barWidth, 3);
              break;
          }
          GameView.graphics.drawImage(racer.carImage, iconX, 5, 20);
        }
      }

      // Minimap: the player in green, the other racers in red
      GameView.graphics.setColor(0, 0, 0);
      // Every grid cell is 2 px wide and high inside the 20 px square, so cells 0 to 9 stay within
      // it. The rivals are drawn after the player and can cover the player's dot.
      GameView.graphics.fillRect(2, 3, 20, 20);
      GameView.graphics.setColor(0, 255, 0);
      GameView.graphics.fillRect(2 + slotPositions[0][1] * 2, 3 + slotPositions[0][0] * 2, 2, 2);
      GameView.graphics.setColor(255, 0, 0);
      for (int i = 1; i < GameView.kartCount; i++) {
        GameView.graphics.fillRect(2 + slotPositions[i][1] * 2, 3 + slotPositions[i][0] * 2, 2, 2);
      }
    }
  }

  public static void drawExitMenu() {
    if (GameView.keyStates[7]) {
      GameView.keyStates[7] = false;
      screenState = 1;
    }
    // Key 6 quits the app; if destroyApp throws, the exception is dropped and this screen stays
    // open.
    if (GameView.keyStates[6]) {
      GameView.keyStates[6] = false;
      try {
        Car1.self.destroyApp(false);
      } catch (Exception e) {
      }
    }
    drawSoftKeys(22, 23);
    drawText(0, 26, GameView.centerX, GameView.centerY, 5);
  }

  /**
   * Titles appear at the top-left unless the menu text is 9 (centred) or stage is 9 (text 28). A
   * soft-key label id of 0 or less draws nothing, so -1 hides that key.
   */
  private static void drawSoftKeys(int left, int right) {
    int index;
    int item;
    int xPos;
    int yPos;
    int align;

    if (stage == 9) {
      index = 0;
      item = 28;
      xPos = 25;
      yPos = 1;
      align = 0;
    } else if (menuTexts[menuIndex] != 9) {
      index = 0;
      item = menuTexts[menuIndex];
      xPos = 25;
      yPos = 1;
      align = 0;
    } else {
      index = 0;
      item = menuTexts[menuIndex];
      xPos = GameView.centerX;
      yPos = 10;
      align = 5;
    }

    // The title is drawn first, then the optional soft-key labels: left at x 8 and bottom-aligned
    // (align 8), right at rightX, right- and bottom-aligned (align 10).
    drawText(index, item, xPos, yPos, align);
    if (left > 0) {
      drawText(0, left, 8, bottomY, 8);
    }
    if (right > 0) {
      drawText(0, right, rightX, bottomY, 10);
    }
  }

  /**
   * Clears the whole screen to black, draws the centred text and both soft-key labels, then
   * flushes at once instead of waiting for the frame loop.
   */
  public static void drawTitle(byte text) {
    GameView.graphics.setColor(0);
    GameView.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    drawText(0, text, GameView.screenWidth >> 1, GameView.centerY, 5);
    drawText(0, 22, 8, bottomY, 8);
    drawText(0, 23, rightX, bottomY, 10);
    GameView.instance.flushGraphics();
  }

  /**
   * The low two bits of align choose the horizontal anchor and align >>> 2 the vertical one, both
   * through alignOffset. Example: align 5 centres both ways, so text 40 px wide and 10 px high at
   * (64, 80) starts at (44, 75). The full-screen clip is restored afterwards because drawGlyph
   * leaves it on the last glyph.
   */
  public static void drawText(int i, int index, int x, int y, int align) {
    if ((align & 3) != 0) {
      x += alignOffset(align & 3, measureText(i, glyphOffsets[index], glyphOffsets[index + 1]));
    }
    if (align > 3) {
      y += alignOffset(align >>> 2, frameHeights[i]);
    }

    for (int j = glyphOffsets[index]; j < glyphOffsets[index + 1]; j++) {
      x += drawGlyph(i, glyphCodes[j], x, y);
    }

    GameView.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
  }

  private static int drawWrappedText(int i, int x, int y, int spacing, int lineOffset, int align) {
    int visibleLines = 0;
    for (int j = lineOffset; j < lineCount; j++) {
      int lineY;
      if ((lineY = y + j * spacing - spacing * lineOffset) >= GameView.screenHeight - 30 - frameHeights[0]) {
        visibleLines = lineCount + 1 - j;
        break;
      }
      int lineX = x;
      if ((align & 3) != 0) {
        lineX += alignOffset(align & 3, measureText(i, lineStarts[j], lineStarts[j + 1] - 1));
      }

      if (align > 3) {
        lineY += alignOffset(align >>> 2, frameHeights[i]);
      }

      for (int k = lineStarts[j]; k < lineStarts[j + 1] - 1; k++) {
        lineX += drawGlyph(i, glyphCodes[k], lineX, lineY);
      }
    }
    // The scroll thumb (sprite group 10 at x 96) appears only when text is scrolled or
    // overflowing; its height comes from the remaining-line count in proportion to the lines that
    // do not fit.
    if (visibleLines > 0 || lineOffset > 0) {
      int scrollAreaHeight = GameView.screenHeight - y - 30 - 2;
      int linesPerScreen = scrollAreaHeight / (frameHeights[i] + spacing);
      int scrollOffset = scrollAreaHeight * visibleLines / (lineCount - linesPerScreen);
      drawSprites(10, 96, GameView.screenHeight - 30 - scrollOffset - 11);
    }
    return visibleLines;
  }

  /**
   * Returns a negative shift so the anchor ends up at the centre or far edge. Example: width 40
   * with code 1 gives -20.
   */
  private static int alignOffset(int i, int width) {
    return -(width >>> alignShifts[i]);
  }

  /**
   * Sums the advance of every glyph from start up to end, with blanks using blankWidths, then
   * subtracts the spacing after the last glyph. For an empty range this yields -spacing.
   */
  private static int measureText(int i, int start, int end) {
    int width = 0;
    for (int j = start; j < end; j++) {
      width += (glyphCodes[j] < 0 ? blankWidths[i] : frameWidths[i][glyphCodes[j]]) + spacing[i];
    }

    return width - spacing[i];
  }

  /**
   * Glyph codes of -13 or less are read as unsigned, so -13 becomes 243 and is drawn as a frame.
   * For a frame, the clip is set to the glyph's box and the whole font image is drawn shifted by
   * the frame offsets, so only that glyph appears. Blanks draw nothing and advance one pixel more
   * than blankWidths.
   */
  private static int drawGlyph(int i, int index, int x, int y) {
    if (index <= -13) {
      index &= 255;
    }

    if (index >= 0) {
      GameView.graphics.setClip(x, y, frameWidths[i][index], frameHeights[i]);
      if (clipEnabled) {
        // During a slide the clip is also cut to a band from x 43 that is screenWidth - 86 wide
        // and two font heights tall.
        GameView.graphics.clipRect(43, y, GameView.screenWidth - 40 - 46, frameHeights[0] * 2);
      }
      GameView.graphics.drawImage(frameImages[i], x - frameOffsetX[i][index], y - frameOffsetY[i][index], 0);
    }

    return (index < 0 ? blankWidths[i] + 1 : frameWidths[i][index]) + spacing[i];
  }

  private static void setClipping(boolean enabled) {
    ScreenDrawer.clipEnabled = enabled;
  }

  // Glyph code -2 forces a line break, -1 marks a space where a line may wrap
  public static void layoutLines(int index) {
    // Greedy wrap: width grows with each glyph. When a visible glyph pushes it past maxLineWidth
    // and a blank has been seen since the last break, the next line starts just after that blank,
    // and the width up to and including the blank is removed. A text with no blank never wraps
    // except at code -2.
    lineCount = 0;
    // Room for at most 99 breaks; a longer text overruns this array.
    int[] tempLines = new int[100];
    tempLines[0] = 0;
    int width = 0;
    int lastSpaceWidth = 0;
    int lastSpacePos = -1;
    short end = glyphOffsets[index + 1];
    for (int i = tempLines[0] = glyphOffsets[index]; i < end; i++) {
      byte glyph;
      switch (glyph = glyphCodes[i]) {
        case -2:
          tempLines[++lineCount] = i + 1;
          lastSpacePos = -1;
          width = 0;
          lastSpaceWidth = 0;
          break;
        case -1:
          lastSpacePos = i;
          width += glyphWidth(0, glyph);
          lastSpaceWidth = width;
          break;
        default:
          width += glyphWidth(0, glyph);
          if (width > maxLineWidth && lastSpacePos >= 0) {
            tempLines[++lineCount] = lastSpacePos + 1;
            lastSpacePos = -1;
            width -= lastSpaceWidth;
          }
      }
    }

    // lineCount breaks give lineCount + 1 starts.
    lineStarts = new short[lineCount + 1];
    for (int i = 0; i <= lineCount; i++) {
      lineStarts[i] = (short) tempLines[i];
    }
  }

  /**
   * Advance of one glyph as layoutLines counts it, matching measureText for each step.
   */
  private static int glyphWidth(int i, int index) {
    return (index < 0 ? blankWidths[i] : frameWidths[i][index]) + spacing[i];
  }

  /**
   * Draws sprite group i with each piece's offset added to (posX, posY). Anchor 20 is Graphics.TOP
   * | Graphics.LEFT, and the clip is reset first so an earlier glyph clip does not cut off the
   * sprites.
   */
  private static void drawSprites(int i, int posX, int posY) {
    GameView.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    short end = regionStarts[i + 1];
    for (int j = regionStarts[i]; j < end; j++) {
      byte sprite = regionSprites[j];
      GameView.graphics.drawRegion(
          sheetImages[spriteSheetIds[sprite]],
          spriteX[sprite], spriteY[sprite], spriteW[sprite],
          spriteH[sprite], spriteTransforms[sprite],
          posX + regionOffsetX[j],
          posY + regionOffsetY[j], 20);
    }
  }

  /**
   * readFully throws EOFException when fewer than count bytes remain.
   */
  private static byte[] readBytes(DataInputStream in, int count) throws IOException {
    byte[] bytes = new byte[count];
    in.readFully(bytes);
    return bytes;
  }

  /**
   * Each value is a big-endian signed short, as DataInputStream writes it.
   */
  private static short[] readShorts(DataInputStream in, int count) throws IOException {
    short[] values = new short[count];
    for (int i = 0; i < count; i++) {
      values[i] = in.readShort();
    }
    return values;
  }

  /**
   * Reads the "SiteURL" application property and asks the platform to open it, then ends the app.
   * If either call throws, the main menu (screen 1) opens instead.
   */
  public static void openSiteUrl() {
    String siteUrl = Car1.self.getAppProperty("SiteURL");
    try {
      Car1.self.platformRequest(siteUrl);
      Car1.self.destroyApp(true);
    } catch (Exception e) {
      screenState = 1;
    }
  }

  /**
   * Digits are drawn with font frames 0 to 9 directly, so those frames must show the digits. Width
   * and alignment follow drawText, and the clip is reset after drawing.
   */
  private static void drawNumber(int i, int value, int x, int y, int align) {
    int numLen = formatDigits(digitBuffer, value);
    int width = 0;
    for (int j = 0; j < numLen; j++) {
      width += (digitBuffer[j] < 0 ? blankWidths[i] : frameWidths[i][digitBuffer[j]]) + spacing[i];
    }

    if ((align & 3) != 0) {
      x += alignOffset(align & 3, width - spacing[i]);
    }
    if (align > 3) {
      y += alignOffset(align >>> 2, frameHeights[i]);
    }
    for (int j = 0; j < numLen; j++) {
      x += drawGlyph(i, digitBuffer[j], x, y);
    }

    GameView.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
  }

  /**
   * Writes the decimal digits of value most significant first and returns their count; 0 gives one
   * digit. For example, 305 fills {3, 0, 5} and returns 3. Ten bytes hold any non-negative int,
   * since 2147483647 has ten digits.
   */
  private static int formatDigits(byte[] out, int value) {
    int digits = 0;
    int tempValue = value;
    do {
      digits++;
    } while ((tempValue /= 10) != 0);

    int currentDigit = digits;
    tempValue = value;
    do {
      out[--currentDigit] = (byte) (tempValue % 10);
      tempValue /= 10;
    } while (currentDigit > 0);

    return digits;
  }
}
