import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM as the emulator starts it, and sends keys to the canvas.
 */
public class GameDriver {

    public static final int UP = -1;
    public static final int LEFT = -2;
    public static final int RIGHT = -5;
    public static final int DOWN = -6;
    public static final int SELECT = -20;
    public static final int BACK = -21;
    public static final int CONFIRM = -22;
    public static final int NUM5 = 53;

    public interface Condition {
        boolean holds();
    }

    /**
     * Starts the game and waits for the main menu.
     */
    public static void start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "guangMing"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 9;
            }
        }, 20000);
    }

    public static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, screenState " + GameCanvas.screenState);
            }
            sleep(10);
        }
    }

    public static void waitState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        }, 20000);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases a key, holding it for two frames so the game loop sees it.
     */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        sleep(250);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(50);
    }
}
