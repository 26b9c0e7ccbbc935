/*
 * JUnit jobs that share one MIDlet, started once in startGame. NAME_ASCENDING runs them in
 * job-number order, and each begins on the screen, cursor, difficulty and unlocked tracks the
 * previous one left, so running one alone or renaming one breaks the chain. The tests press keys
 * through Game and read or set the game's static fields directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game in the order a player meets them, on one started MIDlet: each test starts
 * where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Time taken just before the game starts; job01 measures the intro against it.
     */
    private static long started;

    @BeforeClass
    public static void startGame() {
        started = System.currentTimeMillis();
        Game.start();
    }

    /**
     * GameState.karts is an untyped Vector, hence the cast; index 0 is the player's kart, as job06
     * checks.
     */
    private static Kart kart(int i) {
        return (Kart) GameState.karts.elementAt(i);
    }

    /**
     * Call this on track select (stage 3): FIRE opens car select and a second FIRE builds the
     * race, which may take up to 15 seconds to load.
     */
    private static void buildRace() {
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(4, 5000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(0, 15000));
    }

    /**
     * This only sets hit points below zero; the tests then wait for the game to react.
     */
    private static void destroyRivals() {
        for (int i = 1; i < GameState.karts.size(); i++) {
            kart(i).hitPoints = -1;
        }
    }

    @Test
    public void job01StartShowsLogoTitleAndMenuOverDemoRace() {
        // The key is held rather than pressed so it still counts once the title screen reads keys;
        // the left soft key chooses sound on, as the musicEnabled check shows.
        Game.sleep(500);
        Game.keyDown(Game.LEFT_SOFT);
        assertTrue(Game.waitForStage(1, 30000));
        Game.keyUp(Game.LEFT_SOFT);
        assertTrue(System.currentTimeMillis() - started >= 6000);
        assertTrue(GameState.musicEnabled);
        // A fresh store unlocks two tracks, and a four-kart demo race runs behind the menu.
        assertArrayEquals(new int[] {0, 1}, GameRecordStore.levelOrder);
        assertEquals(4, GameState.karts.size());
        assertFalse(ScreenDrawer.inRace);
    }

    @Test
    public void job01TablesReadWholeFromAStreamThatDeliversInPieces() throws Exception {
        byte[] table = {1, 2, 3, 4, 5, 6, 7};
        // The stream hands out at most two bytes per read, so the seven bytes arrive as 2, 2, 2
        // and 1, and readBytes must loop until it has them all.
        ByteArrayInputStream pieces = new ByteArrayInputStream(table) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        Method readBytes = ScreenDrawer.class.getDeclaredMethod("readBytes", DataInputStream.class, int.class);
        readBytes.setAccessible(true);
        assertArrayEquals(table, (byte[]) readBytes.invoke(null, new DataInputStream(pieces), table.length));
    }

    @Test
    public void job02MainMenuSlidesThroughSevenItems() {
        // LEFT on item 0 wraps round to item 6; the 400 ms sleeps let each slide finish.
        Game.press(Game.LEFT);
        assertEquals(6, ScreenDrawer.cursor);
        Game.sleep(400);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(12, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(1, 3000));
        // Returning from stage 12 keeps the cursor on item 6, so RIGHT wraps round to 0.
        assertEquals(6, ScreenDrawer.cursor);
        Game.press(Game.RIGHT);
        assertEquals(0, ScreenDrawer.cursor);
        Game.sleep(400);
    }

    @Test
    public void job03SingleRaceMenu() {
        Game.openMenuItem(0);
        assertTrue(Game.waitForStage(2, 3000));
        // With no difficulty chosen yet, the menu offers only new game and back, so one DOWN
        // reaches back.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(1, 3000));
        Game.openMenuItem(0);
        assertTrue(Game.waitForStage(2, 3000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(13, 3000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(3, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitForStage(2, 15000));
        // a difficulty was chosen: continue, new game, back
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(3, 3000));
        assertEquals(0, ScreenDrawer.levelIndex);
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitForStage(2, 15000));
        // Stage 7 asks before starting over: its right soft key returns with the cursor on the
        // first entry, so one DOWN reaches new game again, and its left soft key goes on to
        // difficulty select.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(7, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(2, 3000));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(7, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitForStage(13, 3000));
    }

    @Test
    public void job04DifficultyOpensTrackSelect() {
        // UP wraps from the first of three settings to 2; two DOWNs then go 2, 0, 1.
        Game.press(Game.UP);
        assertEquals(2, ScreenDrawer.settingCursor);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(1, ScreenDrawer.settingCursor);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(3, 3000));
        // This is the second setting, which doubles the win score in job08.
        assertEquals(1, GameState.difficulty);
        assertEquals(0, ScreenDrawer.levelIndex);
    }

    @Test
    public void job05TrackSelectCyclesUnlockedTracks() {
        Game.press(Game.RIGHT);
        assertEquals(1, ScreenDrawer.levelIndex);
        Game.sleep(400);
        Game.press(Game.RIGHT);
        // Only tracks 0 and 1 are unlocked, so the second RIGHT wraps back to track 0.
        assertEquals(0, ScreenDrawer.levelIndex);
        Game.sleep(400);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(4, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitForStage(3, 3000));
    }

    @Test
    public void job06CarSelectBuildsTheRace() {
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(4, 3000));
        Game.press(Game.RIGHT);
        assertEquals(1, ScreenDrawer.carIndex);
        // The cursor maps to a car through GameRecordStore.kindOrder; the cursor position is not
        // the car itself.
        assertEquals(GameRecordStore.kindOrder[1], ScreenDrawer.selectedCar);
        Game.sleep(400);
        Game.press(Game.LEFT);
        assertEquals(0, ScreenDrawer.carIndex);
        Game.sleep(400);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(0, 15000));
        assertEquals(4, GameState.karts.size());
        assertEquals(GameRecordStore.kindOrder[0], kart(0).playerIndex);
        assertTrue(ScreenDrawer.inRace);
        // dropped in half a unit above the road, every kart comes to rest on it
        assertTrue(Game.waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                // Contact point 4's height must be within 0.005 of groundOffset for all four
                // karts.
                if (Math.abs(kart(i).contactPoints[4][1] - kart(i).groundOffset) > 0.005f) {
                    return false;
                }
            }
            return true;
        }, 2000));
    }

    @Test
    public void job07RaceDrivesFiresAndDropsMines() {
        Kart player = kart(0);
        // The cells are cloned so that the final check compares against the starting cells,
        // whatever becomes of currentCell.
        int[][] starts = new int[4][];
        for (int i = 1; i < 4; i++) {
            starts[i] = kart(i).currentCell.clone();
        }
        float[] from = player.contactPoints[4].clone();
        Game.keyDown(Game.UP);
        assertTrue(Game.waitFor(() -> player.speed > 0, 1000));
        Game.keyUp(Game.UP);
        float heading = player.eulerAngles[1];
        Game.hold(Game.RIGHT, 150);
        // This maps the heading change into -180 to 180 across the 360 wrap, and turning right
        // must lower it; for example, 2 to 358 gives (356 + 540) % 360 - 180 = -4.
        assertTrue((player.eulerAngles[1] - heading + 540) % 360 - 180 < 0);
        Game.keyDown(Game.DOWN);
        assertTrue(Game.waitFor(() -> player.speed < 0, 3000));
        Game.keyUp(Game.DOWN);
        assertNotEquals(from[0], player.contactPoints[4][0], 0.01f);
        // driving may have run over an item, so count the shots of whatever is held
        int shots = player.currentItem == 0 ? player.gunShots : player.weaponShots;
        Game.hold(Game.FIRE, 200);
        assertTrue((player.currentItem == 0 ? player.gunShots : player.weaponShots) < shots);
        Game.press(Canvas.KEY_NUM9);
        assertFalse(ScreenDrawer.drawEnabled);
        Game.press(Canvas.KEY_NUM9);
        assertTrue(ScreenDrawer.drawEnabled);

        // Item 11 gives mines; after key 1 drops one, minesLeft is 2 and a Strike is among the
        // timed events.
        player.setItem(11);
        Game.press(Canvas.KEY_NUM1);
        assertEquals(2, player.minesLeft);
        boolean mine = false;
        for (int i = 0; i < GameState.timedEvents.size(); i++) {
            mine |= GameState.timedEvents.elementAt(i) instanceof Strike;
        }
        assertTrue(mine);

        assertTrue(Game.waitFor(() -> SpawnManager.weaponCount == 2 && SpawnManager.mineCount == 1
                && SpawnManager.bonusCount == 1, 1000));
        // the player is set down on an item and takes it
        PursuitEvent item = null;
        for (int i = 0; i < GameState.timedEvents.size(); i++) {
            if (GameState.timedEvents.elementAt(i) instanceof PursuitEvent) {
                item = (PursuitEvent) GameState.timedEvents.elementAt(i);
            }
        }
        // getTransformTo fills a 4x4 matrix whose entries 3, 7 and 11 are the pickup's
        // translation.
        float[] at = new float[16];
        item.node.getTransformTo(GameState.scene, at);
        int score = GameState.score;
        // 0.0961238 is GameState.SCALE, so the car sits 0.06 track units below the pickup, the
        // height getItemOffset gives a carried item above a car.
        player.carNode.setTranslation(at[3], at[7] - 0.06f * 0.0961238f, at[11]);
        PursuitEvent taken = item;
        assertTrue(Game.waitFor(() -> !GameState.timedEvents.contains(taken), 2000));
        assertEquals(score + 10, GameState.score);

        // This gives 10 shots, the first entry of itemCounts, which covers the weapons of items 5
        // to 10.
        player.setItem(5);
        assertEquals(10, player.weaponShots);
        Game.hold(Game.FIRE, 200);
        assertTrue(player.weaponShots < 10);

        // At least one rival must have driven out of its starting cell.
        boolean moved = false;
        for (int i = 1; i < 4; i++) {
            moved |= kart(i).currentCell[0] != starts[i][0] || kart(i).currentCell[1] != starts[i][1];
        }
        assertTrue(moved);
    }

    @Test
    public void job08WinsAreScoredSavedAndUnlock() {
        Kart player = kart(0);
        // Full hit points earn the health bonus, and resetting the score leaves only this race in
        // the total.
        player.hitPoints = GameState.getMaxHitPoints(player.playerIndex);
        GameState.score = 0;
        destroyRivals();
        assertTrue(Game.waitForStage(15, 3000));
        assertTrue(GameState.raceWon);
        // three rivals at 50, 400 for health over 90 %, doubled on the second difficulty
        assertEquals(1100, GameState.score);
        assertEquals(1100, GameRecordStore.scores[0][1]);
        // After the save, track select moves on to the next track, 1.
        assertTrue(Game.waitForStage(3, 8000));
        assertEquals(1, ScreenDrawer.levelIndex);

        buildRace();
        destroyRivals();
        // Winning track 1 shows stage 17 rather than 15 and unlocks tracks 2 and 3; two FIREs then
        // reach track select on track 2.
        assertTrue(Game.waitForStage(17, 8000));
        assertArrayEquals(new int[] {0, 1, 2, 3}, GameRecordStore.levelOrder);
        assertArrayEquals(new byte[] {42, 44, 45}, ScreenDrawer.raceCarNames);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(3, 3000));
        assertEquals(2, ScreenDrawer.levelIndex);
    }

    @Test
    public void job09ChampionshipBringsRivalsBackUntilThePlayerFalls() {
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitForStage(2, 15000));
        // UP wraps from the first single-race entry to back, so FIRE returns to the main menu.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(1, 3000));
        Game.openMenuItem(1);
        assertTrue(Game.waitForStage(13, 3000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(3, 3000));
        buildRace();
        assertTrue(GameState.bonusRound);
        Kart rival = kart(1);
        rival.hitPoints = -1;
        // A destroyed rival waits in GameView.pending for at least 9.5 seconds and then rejoins,
        // after which the field is four karts again.
        assertTrue(Game.waitFor(() -> GameView.pending.contains(rival), 2000));
        long destroyed = System.currentTimeMillis();
        assertTrue(Game.waitFor(() -> !GameView.pending.contains(rival), 12000));
        assertTrue(System.currentTimeMillis() - destroyed >= 9500);
        assertTrue(Game.waitFor(() -> GameState.karts.size() == 4, 1000));
        kart(0).hitPoints = -1;
        assertTrue(Game.waitForStage(15, 3000));
        assertFalse(GameState.raceWon);
        // A lost race records its score in GameRecordStore.times for that track, not in scores.
        assertEquals(GameState.score, GameRecordStore.times[ScreenDrawer.levelIndex][1]);
        assertTrue(GameState.score > 0);
        assertTrue(Game.waitForStage(3, 8000));
    }

    @Test
    public void job10PauseFreezesTheRace() {
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(4, 3000));
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(0, 15000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(14, 3000));
        // While the game is paused (stage 14), gameTime must stand still.
        long frozen = GameView.gameTime;
        Game.sleep(300);
        assertEquals(frozen, GameView.gameTime);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(0, 3000));

        // pauseApp also opens the pause screen and clears musicEnabled.
        Car1.self.pauseApp();
        assertTrue(Game.waitForStage(14, 3000));
        assertFalse(GameState.musicEnabled);
        // The pause cursor is kept after each return, so single DOWNs step to options (11), help
        // (9), then the confirm screen (7).
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(11, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(14, 3000));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(9, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(14, 3000));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(7, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(14, 3000));
        // The cursor is still on the last entry, so FIRE reopens stage 7, and its left soft key
        // ends the race for the main menu.
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(7, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitForStage(1, 15000));
        assertEquals(4, GameState.karts.size());
    }

    @Test
    public void job11OptionsToggleMusicAndVibration() {
        Game.openMenuItem(2);
        assertTrue(Game.waitForStage(11, 3000));
        // Music may have been left on or off, so a second FIRE is needed if the first one turned
        // it off.
        boolean music = GameState.musicEnabled;
        Game.press(Game.FIRE);
        assertEquals(!music, GameState.musicEnabled);
        if (!GameState.musicEnabled) {
            Game.press(Game.FIRE);
        }
        assertTrue(GameState.musicEnabled);
        assertTrue(GameState.menuMusic);
        Game.press(Game.DOWN);
        // The second option toggles vibration, which is soundEnabled.
        Game.press(Game.FIRE);
        assertFalse(GameState.soundEnabled);
        Game.press(Game.FIRE);
        assertTrue(GameState.soundEnabled);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(1, 3000));
    }

    @Test
    public void job12HelpScrollsAndAboutShows() {
        Game.openMenuItem(3);
        assertTrue(Game.waitForStage(9, 3000));
        Game.hold(Game.DOWN, 100);
        assertTrue(ScreenDrawer.cursor > 0);
        // The longer UP hold must stop at the top rather than scroll past 0.
        Game.hold(Game.UP, 300);
        assertEquals(0, ScreenDrawer.cursor);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(1, 3000));
        Game.openMenuItem(4);
        assertTrue(Game.waitForStage(10, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(1, 3000));
    }

    @Test
    public void job15RecordsStayInTheStore() throws Exception {
        // The game keeps its records in one 176-byte record of this store.
        RecordStore store = RecordStore.openRecordStore("Gena", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        assertEquals(176, record.length);
        assertArrayEquals(new byte[] {0, 1, -1}, new byte[] {record[0], record[1], record[2]});
        assertEquals(4, record[10]);
        assertEquals(3, record[11]);
        // slot 0's score 1100 as four digits
        assertArrayEquals(new byte[] {1, 1, 0, 0}, java.util.Arrays.copyOfRange(record, 19, 23));
        // A fresh scores array means the compared values must come back from the store, and slots
        // 0 and 1 must match what the game held.
        int[][] scores = GameRecordStore.scores;
        GameRecordStore.scores = new int[10][2];
        new GameRecordStore();
        GameRecordStore.loadRecords();
        GameRecordStore.decodeAll();
        assertArrayEquals(scores[0], GameRecordStore.scores[0]);
        assertArrayEquals(scores[1], GameRecordStore.scores[1]);
    }
}
