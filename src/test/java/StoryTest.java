import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rest of the script, played as a user would from the opening to the ending.
 */
public class StoryTest extends GameDriver {

    @Test
    public void storyRunsFromTheOpeningToTheEnding() {
        start();
        newGame();
        // 雷司 gives gold.
        walkTo(15, 6);
        press(NUM5);
        waitState(3);
        readDialog();
        waitState(13);
        assertTrue(RecordingGraphics.paintedStrings().contains("金钱+50"));
        press(CONFIRM);
        waitState(2);
        assertEquals(1550, GameCanvas.gold);
        // 琳's question, answered right: two herbs.
        walkTo(31, 11);
        talkTo(GameCanvas.party[11]);
        readDialog();
        waitState(19);
        press(CONFIRM);
        waitState(3);
        readDialog();
        waitState(13);
        press(CONFIRM);
        waitState(2);
        assertEquals(2, BattleUnit.itemCounts[4]);
        // Into the house (level 2): a sword, the items page where it is equipped, and back.
        walkTo(5, 5);
        step(UP);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentLevel == 2 && GameCanvas.screenState == 3;
            }
        }, 10000);
        readDialog();
        waitState(13);
        assertTrue(RecordingGraphics.paintedStrings().contains("铁剑+1"));
        press(CONFIRM);
        waitState(17);
        press(CONFIRM);
        assertEquals(1, hero().slot0);
        press(BACK);
        waitState(3);
        assertEquals(10, hero().attrs[11]);
        readDialog();
        waitState(2);
        walkTo(4, 10);
        step(DOWN);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentLevel == 1 && GameCanvas.screenState == 3;
            }
        }, 10000);
        assertEquals(5, cellX(hero()));
        assertEquals(5, cellY(hero()));
        readDialog();
        // South over the river to the stele: a dialog, then the scripted battle.
        walkTo(16, 12);
        step(DOWN);
        waitState(3);
        readDialog();
        walkTo(9, 21);
        press(NUM5);
        waitState(3);
        readDialog();
        fightToTheEnd();
        waitState(3);
        readDialog();
        waitState(2);
        assertNull(GameCanvas.party[16]);
        // The guard takes a herb and steps off the gate; through the gate the story ends.
        walkTo(16, 28);
        int herbs = BattleUnit.itemCounts[4];
        press(NUM5);
        waitState(3);
        readDialog();
        waitState(20);
        assertTrue(RecordingGraphics.paintedStrings().contains("草药-1"));
        press(CONFIRM);
        assertEquals(herbs - 1, BattleUnit.itemCounts[4]);
        waitFor(new Condition() {
            public boolean holds() {
                return cellX(GameCanvas.party[4]) == 17 && GameCanvas.party[4].status[1] == 0;
            }
        }, 10000);
        step(DOWN);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 11 && GameCanvas.transitionMode == 4;
            }
        }, 10000);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 11 && GameCanvas.transitionMode == 6 && GameCanvas.selectValue == 3;
            }
        }, 10000);
        assertTrue(RecordingGraphics.paintedStrings().contains(GameCanvas.storyTexts[3]));
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.transitionMode == 6 && GameCanvas.selectValue == 2;
            }
        }, 10000);
        // The credits rise for about half a minute, then the main menu.
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 9;
            }
        }, 60000);
    }
}
