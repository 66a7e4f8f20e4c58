/*
 * Checks the main menu, help and about screens after start(), without a new game. Before each
 * test, backToMenu presses BACK and waits for state 9 unless the menu is already showing. choose
 * steps right through the wrapping menu until the wanted item shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title and main-menu jobs, through the MIDlet as the emulator starts it.
 */
public class TitleTest extends GameDriver {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Before
    public void backToMenu() {
        if (GameCanvas.screenState != 9) {
            press(BACK);
            waitState(9);
        }
    }

    static String shown() {
        // selected counts from 1, so the item index is one less.
        return GameCanvas.mainMenu.items[GameCanvas.mainMenu.selected - 1];
    }

    /**
     * Moves right to the item and confirms it.
     */
    static void choose(String item) {
        while (!shown().equals(item)) {
            press(RIGHT);
        }
        press(CONFIRM);
    }

    @Test
    public void mainMenuMovesOneItemAtATimeBothWays() {
        assertNotNull(GameCanvas.instance.logoImages[0]);
        while (GameCanvas.mainMenu.selected != 1) {
            press(RIGHT);
        }
        // The sixth entry repeats the first to prove the menu wraps; after the loop the selection
        // is on 继续, so two LEFT presses pass 新游戏 and wrap to 退出.
        String[] order = {"新游戏", "继续", "帮助", "关于", "退出", "新游戏"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], shown());
            assertTrue(RecordingGraphics.paintedStrings().contains(order[i]));
            press(RIGHT);
        }
        press(LEFT);
        press(LEFT);
        assertEquals("退出", shown());
    }

    @Test
    public void helpShowsLinesWithoutBreakMarksAndScrollsWithinItsLength() {
        choose("帮助");
        waitState(15);
        Vector lines = RecordingGraphics.paintedStrings();
        assertTrue(lines.contains("游戏介绍:"));
        assertTrue(lines.contains("数字键5：调查与对话"));
        for (int i = 0; i < lines.size(); i++) {
            // No painted help line may still contain the "/r" break mark.
            assertFalse((String) lines.elementAt(i), ((String) lines.elementAt(i)).indexOf("/r") >= 0);
        }
        press(UP);
        assertEquals(0, guangMing.scrollY);
        press(DOWN);
        assertTrue(guangMing.scrollY > 0);
        // The held key must end scrolling at limit or above, and below limit + 3.
        int limit = guangMing.lineStarts.size() * guangMing.lineHeight - 186;
        keyDown(DOWN, true);
        // Holds once scrollY stays unchanged across 100 ms while DOWN is still held.
        waitFor(new Condition() {
            public boolean holds() {
                int before = guangMing.scrollY;
                sleep(100);
                return guangMing.scrollY == before;
            }
        }, 20000);
        keyDown(DOWN, false);
        assertTrue(guangMing.scrollY >= limit && guangMing.scrollY < limit + 3);
        // firstLine follows scrollY in whole lines; for example, scrollY 45 with lineHeight 15
        // gives 3.
        assertEquals(guangMing.scrollY / guangMing.lineHeight, guangMing.firstLine);
        press(UP);
        assertTrue(guangMing.scrollY < limit);
        press(BACK);
        waitState(9);
    }

    @Test
    public void aboutShowsTheFiveCreditLines() {
        choose("关于");
        waitState(16);
        Vector lines = RecordingGraphics.paintedStrings();
        for (int i = 0; i < GameCanvas.creditLines.length; i++) {
            assertTrue(lines.contains(GameCanvas.creditLines[i]));
        }
        assertEquals(5, GameCanvas.creditLines.length);
        press(BACK);
        waitState(9);
        // Returning from about keeps the menu on the item that was chosen.
        assertEquals("关于", shown());
    }
}
