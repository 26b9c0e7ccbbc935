/*
 * Checks the player kart's damage formula, item pickups and timed effects on a fresh World, with
 * the kart at the origin holding 200 hit points. setUp leaves GameState.difficulty as it was, so
 * any test that depends on it sets it first. Timed effects end only when a test raises
 * GameView.gameTime and calls isExpired itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Damage and item rules of a kart. */
public class KartTest {
    private Kart kart;

    @Before
    public void setUp() throws Exception {
        World.setUp();
        kart = World.player(0, 0);
        kart.hitPoints = 200;
    }

    @Test
    public void hitsOnThePlayerShrinkWithTheDifficulty() {
        GameState.difficulty = 0;
        kart.applyHit(33, false);
        // Hits accumulate on the same kart. A 33 hit costs 40 at difficulty 2 and 20 at difficulty
        // 1. At difficulty 0 it costs 40 - 40 * 6 / 7 = 40 - 34 = 6 in integer arithmetic.
        assertEquals(200 - (40 - 40 * 6 / 7), kart.hitPoints);
        GameState.difficulty = 1;
        kart.applyHit(33, false);
        assertEquals(200 - 6 - 20, kart.hitPoints);
        GameState.difficulty = 2;
        kart.applyHit(33, false);
        assertEquals(200 - 6 - 20 - 40, kart.hitPoints);
    }

    @Test
    public void aShotFliesAlongItsOwnHeadingAfterAnotherIsFired() {
        float[] from = {-1.0f, 0.05f, 0};
        // Both shots start from the same array. The first, heading +x from x -1, must still reach
        // the kart after the +z shot is made.
        MovingObject first = new MovingObject(new float[] {1, 0, 0}, from, false, 33, 1);
        new MovingObject(new float[] {0, 0, 1}, from, false, 33, 1);
        assertTrue(first.update());
        assertTrue(kart.hitPoints < 200);
    }

    @Test
    public void strongShotsAddHalfAndShieldsHalve() {
        GameState.difficulty = 2;
        kart.applyHit(35, true);
        // At difficulty 2 the strong flag adds half of 40, making 60. A shield halves the same hit
        // to 30.
        assertEquals(200 - 60, kart.hitPoints);
        kart.hasShield = true;
        kart.applyHit(35, true);
        assertEquals(200 - 60 - 30, kart.hitPoints);
    }

    @Test
    public void weaponPickupMountsTheWeaponWithItsShots() {
        int score = GameState.score;
        // Item 7 mounts weapon model 2 on the car node with its shot count. Item 9 then detaches
        // that model, and the two pickups together add 20 to the score.
        kart.setItem(7);
        assertEquals(7, kart.currentItem);
        assertEquals(GameState.getItemCount(2), kart.weaponShots);
        assertSame(kart.carNode, GameResources.weaponModels[0][2].parent);
        kart.setItem(9);
        assertEquals(null, GameResources.weaponModels[0][2].parent);
        assertEquals(score + 20, GameState.score);
    }

    @Test
    public void armourHealsUpToTheCarsMaximum() {
        int max = GameState.getMaxHitPoints(kart.playerIndex);
        kart.hitPoints = max - 30;
        // Item 14, taken 30 below the maximum, ends exactly at the maximum.
        kart.setItem(14);
        assertEquals(max, kart.hitPoints);
    }

    @Test
    public void minePickupGivesThreeDropsOfItsKind() {
        kart.setItem(12);
        assertEquals(20, kart.mineType);
        assertEquals(3, kart.minesLeft);
    }

    @Test
    public void shieldDamageAndNitroLastUntilTheirEffectEnds() {
        kart.setItem(15);
        kart.setItem(17);
        assertTrue(kart.hasShield);
        assertTrue(kart.boosted);
        assertEquals(0.35f, kart.boostFactor, 0);
        // At 20000 the events are only asked whether they expired, walking from the end. Nothing
        // is removed from the list here, so the asking alone must clear the shield and boost.
        GameView.gameTime = 20000;
        for (int i = GameState.timedEvents.size() - 1; i >= 0; i--) {
            ((TimedEvent) GameState.timedEvents.elementAt(i)).isExpired(GameView.gameTime);
        }
        assertFalse(kart.hasShield);
        assertFalse(kart.boosted);
        // body, four wheels and the two collision points are left
        assertEquals(7, kart.carNode.childCount);
    }

    @Test
    public void aKartWithItsFrontWheelsUpTipsForwardByTheDampingStep() {
        // nose up by the angle whose sine is 0.25: front wheels 0.05 above rest, rear ones at rest
        GameView.scene = GameState.scene;
        kart.groundDamping = 5.0f;
        kart.eulerAngles[2] = 14.4775f;
        // The pitch is set alike on the node and in eulerAngles. One update and applyTransforms
        // must lower it by the damping step, from 14.4775 to 9.4775.
        kart.carNode.setRotation(90.0f, 0, 1, 0);
        kart.carNode.rotateLocal(14.4775f, 0, 0, 1);
        kart.carNode.setTranslation(0, 0.075f * 0.0961238f, 0);
        kart.update();
        kart.applyTransforms();
        assertEquals(14.4775f - 5.0f, kart.eulerAngles[2], 1e-4);
    }

    @Test
    public void iceMineFreezesTheKartForItsDuration() {
        kart.speed = 0.3f;
        // Ice sets speed to 1e-5 and boostFactor to -1, and costs 10 hit points. Its event, last
        // in the list, ends by 4000 and puts boostFactor back to 0.
        kart.setItem(20);
        assertEquals(1.0E-5f, kart.speed, 0);
        assertEquals(-1.0f, kart.boostFactor, 0);
        assertEquals(190, kart.hitPoints);
        GameView.gameTime = 4000;
        ((TimedEvent) GameState.timedEvents.lastElement()).isExpired(GameView.gameTime);
        assertFalse(kart.exploded);
        assertEquals(0.0f, kart.boostFactor, 0);
    }
}
