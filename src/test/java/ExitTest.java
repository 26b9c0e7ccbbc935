/*
 * Opens menu item 6 (stage 12), backs out with the right soft key while Car1 stays the current
 * MIDlet, then reopens it and confirms with the left soft key, after which Car1 is no longer
 * current.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14, in a JVM of its own, since it closes the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenClosesTheMidlet() {
        Game.startAtMenu();
        Game.openMenuItem(6);
        assertTrue(Game.waitForStage(12, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitForStage(1, 3000));
        assertSame(Car1.self, MIDletBridge.getCurrentMIDlet());
        // The cursor still rests on item 6 after backing out, so FIRE alone reopens stage 12.
        Game.press(Game.FIRE);
        assertTrue(Game.waitForStage(12, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Car1.self, 5000));
    }
}
