/*
 * Drives conversations on level 1 as a player would: walking to a unit, talking and confirming
 * each page, then checking what is drawn and what the script changes. Both tests share the game
 * begun once in onTheMap, so gold and herbs earned in one stay for the other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TalkTest extends GameDriver {

    @BeforeClass
    public static void onTheMap() {
        start();
        newGame();
    }

    /**
     * Rebuilds the visible page: at most 8 characters of the current dialog line, starting at
     * textOffset and cut short at the line's end.
     */
    private static String page() {
        GameCanvas c = GameCanvas.instance;
        String line = c.dialogLines[c.scriptIndex];
        return line.substring(c.textOffset, Math.min(line.length(), c.textOffset + 8));
    }

    @Test
    public void talkingShowsEachLineWithItsSpeakerInItsOwnBox() {
        walkTo(15, 7);
        // From (15,7), NUM5 starts no dialog, so the state stays 2.
        press(NUM5);
        assertEquals(2, GameCanvas.screenState);
        walkTo(15, 6);
        talkTo(GameCanvas.party[1]);
        GameCanvas c = GameCanvas.instance;
        assertEquals(3, c.dialogLines.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(i, c.scriptIndex);
            RecordingGraphics g = RecordingGraphics.paintNow();
            assertTrue(g.strings.contains(page()));
            // Lines spoken by selectedUnit draw faceImages[0]; the other speaker's lines do not
            // draw it.
            boolean hero = c.dialogSpeakers[i] == GameCanvas.selectedUnit;
            assertTrue(c.dialogLines[i].startsWith(hero ? "西奥：" : "雷司："));
            assertEquals(hero, g.images.contains(GameCanvas.faceImages[0]));
            press(CONFIRM);
        }
        waitState(13);
        press(CONFIRM);
        waitState(2);
    }

    @Test
    public void choiceMenuIsDrawnAndEachChoiceLeadsToItsOwnLines() {
        walkTo(31, 11);
        talkTo(GameCanvas.party[11]);
        GameCanvas c = GameCanvas.instance;
        // The question takes two pages; speaker 2 shows face 1.
        assertTrue(RecordingGraphics.paintNow().images.contains(GameCanvas.faceImages[1]));
        press(CONFIRM);
        assertEquals(0, c.scriptIndex);
        // A positive textOffset means the same line continues on a second page.
        assertTrue(c.textOffset > 0);
        press(CONFIRM);
        waitState(19);
        assertTrue(RecordingGraphics.paintedStrings().contains("选择2"));
        int gold = GameCanvas.gold;
        // DOWN picks the second choice, the wrong answer, which costs 50 gold and gives no herbs.
        press(DOWN);
        press(CONFIRM);
        waitState(3);
        assertTrue(c.dialogLines[0].indexOf("答错") >= 0);
        readDialog();
        waitState(20);
        assertTrue(RecordingGraphics.paintedStrings().contains("金钱-50"));
        press(CONFIRM);
        waitState(2);
        assertEquals(gold - 50, GameCanvas.gold);
        assertEquals(0, BattleUnit.itemCounts[4]);
        talkTo(GameCanvas.party[11]);
        readDialog();
        waitState(19);
        press(CONFIRM);
        waitState(3);
        assertTrue(c.dialogLines[0].indexOf("答对") >= 0);
        readDialog();
        waitState(13);
        assertTrue(RecordingGraphics.paintedStrings().contains("草药+2"));
        press(CONFIRM);
        waitState(2);
        assertEquals(2, BattleUnit.itemCounts[4]);
        // The right answer also leaves switches[1] nonzero.
        assertFalse(UiManager.switches[1] == 0);
    }
}
