import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        start();
        TitleTest.choose("退出");
        waitFor(new Condition() {
            public boolean holds() {
                return !GameCanvas.instance.running && MIDletBridge.getCurrentMIDlet() != guangMing.midlet;
            }
        }, 20000);
        assertNotSame(guangMing.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
