import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Car1 once in MicroEmulator's headless host inside the test JVM, with the system class
 * loader so that the tests see the game's own static state, and presses keys as a player does.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static boolean started;

    interface Condition {
        boolean holds();
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128",
                    "160", "Car1", "--propertiesjad", "Car1.jad"});
        }
    }

    /** Starts the game, turns the sound off on the title screen and waits for the main menu. */
    static void startAtMenu() {
        start();
        sleep(500);
        keyDown(RIGHT_SOFT);
        waitForStage(1, 30000);
        keyUp(RIGHT_SOFT);
    }

    /** Slides the main menu to the item and opens it. */
    static void openMenuItem(int item) {
        for (int i = 0; i < 7 && ScreenDrawer.cursor != item; i++) {
            press(RIGHT);
            sleep(400);
        }
        press(FIRE);
    }

    static void press(int key) {
        hold(key, 120);
        sleep(120);
    }

    static void hold(int key, long ms) {
        keyDown(key);
        sleep(ms);
        keyUp(key);
    }

    static void keyDown(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void keyUp(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static boolean waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Waits until the given screen is shown and no other is requested. */
    static boolean waitForStage(int stage, long ms) {
        return waitFor(() -> ScreenDrawer.stage == stage && ScreenDrawer.screenState == -1, ms);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
