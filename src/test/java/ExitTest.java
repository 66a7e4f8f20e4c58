/*
 * Moves the main menu cursor to the exit item and presses confirm. It then waits until the game
 * loop has stopped and the emulator no longer runs this MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        start();
        // TitleTest.shown gives the main menu item on display; RIGHT steps through the items until
        // "退出" comes up.
        while (!TitleTest.shown().equals("退出")) {
            press(RIGHT);
        }
        // No release follows: the MIDlet is gone by then.
        keyDown(CONFIRM, true);
        waitFor(new Condition() {
            public boolean holds() {
                return !GameCanvas.instance.running && MIDletBridge.getCurrentMIDlet() != guangMing.midlet;
            }
        }, 20000);
        assertNotSame(guangMing.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
