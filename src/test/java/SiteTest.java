import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13, in a JVM of its own, since it closes the MIDlet. */
public class SiteTest {
    @Test
    public void siteOpensTheUrlAndClosesTheMidlet() {
        Game.startAtMenu();
        assertEquals("http://localhost/", Car1.self.getAppProperty("SiteURL"));
        Game.openMenuItem(5);
        assertTrue(Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Car1.self, 5000));
        assertNotSame(Car1.self, MIDletBridge.getCurrentMIDlet());
    }
}
