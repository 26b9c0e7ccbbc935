/*
 * Tests SpawnManager.spawnAll and GameState's item, mine and effect helpers. They run on a flat
 * World with a seeded random source, zeroed spawn counters and some ModelPool slots marked
 * available. expire sets the clock and drops every event whose isExpired answers true, as a frame
 * of time passing would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The spawner's slots and cells, the pickups, mines and effects, and their expiry. */
public class SpawnTest {
    @Before
    public void setUp() throws Exception {
        World.setUp();
        VecMath.rng = new java.util.Random(7);
        SpawnManager.weaponCount = 0;
        SpawnManager.mineCount = 0;
        SpawnManager.bonusCount = 0;
        SpawnManager.retries = 0;
        for (int i = 0; i < 10; i++) {
            // i from 0 to 9 marks [0][0], [1][1], [2][2], [0][3], [1][4] and [2][5]. From i = 6
            // on, the first four pairs repeat.
            ModelPool.available[i % 3][i % 6] = true;
        }
    }

    private static void expire(long now) {
        GameView.gameTime = now;
        // Walking backward keeps a removal from shifting events not yet visited.
        for (int i = GameState.timedEvents.size() - 1; i >= 0; i--) {
            if (((TimedEvent) GameState.timedEvents.elementAt(i)).isExpired(now)) {
                GameState.timedEvents.removeElementAt(i);
            }
        }
    }

    @Test
    public void itemsGoToFreeRoadCellsOneKindEach() {
        // road only in rows 2 to 6, columns 1 to 8
        for (int i = 0; i < 100; i++) {
            GameState.tileData[i] = (byte) (i / 10 > 1 && i / 10 < 7 && i % 10 > 0 && i % 10 < 9 ? 0 : 1);
        }
        GameState.setCellFree(SpawnManager.cellFree);
        GameState.setSlotFree(SpawnManager.slotFree);
        SpawnManager.spawnAll();
        // One round places four items, which take 4 of the 40 road cells, 4 of the 14 slots and 4
        // scene children.
        assertEquals(4, GameState.timedEvents.size());
        int free = 0;
        for (int i = 0; i < 100; i++) {
            free += SpawnManager.cellFree[i / 10][i % 10] ? 1 : 0;
        }
        assertEquals(5 * 8 - 4, free);
        int freeSlots = 0;
        for (int i = 0; i < 14; i++) {
            freeSlots += SpawnManager.slotFree[i] ? 1 : 0;
        }
        assertEquals(10, freeSlots);
        assertEquals(4, GameState.scene.childCount);

        // By 30001 all four have expired, their counters and scene nodes are gone, and a second
        // round can place four again.
        expire(30001);
        assertEquals(0, GameState.timedEvents.size());
        assertEquals(0, SpawnManager.weaponCount + SpawnManager.mineCount + SpawnManager.bonusCount);
        assertEquals(0, GameState.scene.childCount);
        SpawnManager.spawnAll();
        assertEquals(4, GameState.timedEvents.size());
    }

    @Test
    public void itemsThatFoundNoFreeCellComeOnceCellsAreFree() {
        java.util.Arrays.fill(GameState.tileData, (byte) 1);
        GameState.setCellFree(SpawnManager.cellFree);
        GameState.setSlotFree(SpawnManager.slotFree);
        SpawnManager.spawnAll();
        assertEquals(0, GameState.timedEvents.size());
        java.util.Arrays.fill(GameState.tileData, (byte) 0);
        GameState.setCellFree(SpawnManager.cellFree);
        // Only cellFree is rebuilt. The first round placed nothing, so it used no slots.
        SpawnManager.spawnAll();
        assertEquals(4, GameState.timedEvents.size());
    }

    @Test
    public void kartDrivingIntoAnItemTakesIt() {
        Kart kart = World.player(1.0f, 1.0f);
        GameState.setCellFree(SpawnManager.cellFree);
        GameState.spawnObject(new float[] {1.5f, 0.1f, 1.0f}, new float[] {6, 7}, 0.02f, 16);
        // An item at x 1.5, next to a kart at x 1.0, survives the tick at 10.
        expire(10);
        assertEquals(1, GameState.timedEvents.size());
        kart.contactPoints[5][0] = 1.4f;
        // Moving contact point 5 to x 1.4 lets the tick at 20 hand over the kind-16 item and free
        // slot 11.
        expire(20);
        assertTrue(kart.hasMissile);
        assertTrue(SpawnManager.slotFree[11]);
    }

    @Test
    public void minesArmAfterAMomentAndBlastKartsInTripleRange() {
        Kart kart = World.player(0, 0);
        kart.hitPoints = 100;
        for (int i = 0; i < 6; i++) {
            GameState.dropHazard(new float[] {0.05f, 0.05f, 0}, null, 0.015f, 19);
        }
        assertEquals(6, GameState.timedEvents.size());
        GameState.dropHazard(new float[] {0, 0, 0}, null, 0.015f, 19);
        // Six mines at one spot are all kept, but a seventh is refused.
        assertEquals(6, GameState.timedEvents.size());
        expire(600);
        assertEquals(6, GameState.timedEvents.size());
        expire(800);
        // each mine left an explosion in its place
        assertEquals(6, GameState.timedEvents.size());
        assertTrue(GameState.timedEvents.lastElement() instanceof StageAnimationEvent);
        // Each mine costs the kart at the origin 40, so 100 - 240 = -140.
        assertEquals(100 - 6 * 40, kart.hitPoints);
        assertTrue(ModelPool.available[0][5]);
    }

    @Test
    public void effectsStandWhereAskedAndLeaveWithTheirTime() {
        float[] from = {0, 0, 0};
        float[] to = {3, 0, 4};
        // From (0,0,0) toward (3,0,4) the unit direction is (0.6,0,0.8). Two units along it is
        // (1.2,0,1.6), which the node holds scaled by 0.0961238 in translation entries 3 and 11.
        GameState.spawnEffectToward(from, to, 2, 4);
        StageAnimationEvent sparkle = (StageAnimationEvent) GameState.timedEvents.lastElement();
        float[] at = new float[16];
        sparkle.node.getTransformTo(GameState.scene, at);
        assertEquals(1.2f * 0.0961238f, at[3], 1e-6);
        assertEquals(1.6f * 0.0961238f, at[11], 1e-6);
        assertEquals(1, GameState.animCount);
        // The effect lasts through 1000 and leaves at 1001, which also lowers animCount.
        expire(1000);
        assertSame(GameState.scene, sparkle.node.parent);
        expire(1001);
        assertNull(sparkle.node.parent);
        assertEquals(0, GameState.animCount);

        Kart kart = World.player(0, 0);
        SceneNode flash = GameState.spawnEffect(kart, new float[] {0.01f, 0, 0}, 42);
        assertSame(kart.carNode, flash.parent);
        expire(1200);
        assertNull(flash.parent);
        GameState.spawnHitMark(new float[] {1, 0, 1}, 43);
        assertEquals(1, GameState.timedEvents.size());
        // The hit mark, spawned at 1200, outlives 1350 and is gone at 1351.
        expire(1350);
        assertEquals(1, GameState.timedEvents.size());
        expire(1351);
        assertEquals(0, GameState.timedEvents.size());
    }
}
