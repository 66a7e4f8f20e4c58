/*
 * Hides the canvas on the map, checks that the game stays paused with the resume prompt painted,
 * then presses key 49 (the 1 key) and checks that play resumes on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameDriver {

    @Test
    public void hidingTheCanvasOnTheMapShowsTheResumeBoxUntilAKey() {
        start();
        newGame();
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.instance.paused);
        sleep(300);
        assertTrue(GameCanvas.instance.paused);
        assertTrue(RecordingGraphics.paintedStrings().contains("按任意键继续"));
        press(49);
        assertFalse(GameCanvas.instance.paused);
        assertEquals(2, GameCanvas.screenState);
    }
}
