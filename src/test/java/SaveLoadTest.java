/*
 * Checks that continue with no save shows "没有存档", then saves a changed game through the pause
 * menu's system page. The test checks the record's length, changes the game again and leaves to
 * the main menu. It then loads the save and compares position, gold, encounters, flags, items and
 * hero attributes with snapshots taken before the save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest extends GameDriver {

    /**
     * Continue leads to the save list, screen state 18.
     */
    private static void continueFromMainMenu() {
        while (!TitleTest.shown().equals("继续")) {
            press(RIGHT);
        }
        press(CONFIRM);
        waitState(18);
    }

    /**
     * System is the fourth pause item, so three presses of DOWN reach it; n then picks its entry,
     * 1 for save and 2 for main menu.
     */
    private static void systemItem(int n) {
        press(CONFIRM);
        waitState(10);
        for (int i = 1; i < 4; i++) {
            press(DOWN);
        }
        press(CONFIRM);
        for (int i = 1; i < n; i++) {
            press(DOWN);
        }
        press(CONFIRM);
    }

    @Test
    public void continueWithoutASaveSaysSoThenSaveAndContinueRestoreTheGame() throws Exception {
        start();
        continueFromMainMenu();
        assertTrue(RecordingGraphics.paintedStrings().contains("没有存档"));
        // Confirm on an empty save list stays in state 18.
        press(CONFIRM);
        assertEquals(18, GameCanvas.screenState);
        press(BACK);
        waitState(9);

        newGame();
        // Cell 17,8 differs from both the start cell and the later cell 16,9, so the restored
        // position shows the save was read.
        walkTo(17, 8);
        GameCanvas.flags[15] = 1;
        BattleUnit.itemCounts[1] = 1;
        BattleUnit.itemCounts[4] = 7;
        GameCanvas.gold = 4321;
        GameCanvas.flags[100] = 9;
        GameCanvas.encounterKind = 13;
        GameCanvas.encounterLevel = 11;
        // 150 experience with checkLevelUp raises the level from 10 to 11, as the last assertion
        // expects after loading.
        hero().attrs[9] = 150;
        hero().checkLevelUp();
        hero().attrs[0] = 77;
        hero().attrs[14] = 5;
        hero().slot0 = 1;
        // The snapshots are taken after every change, so they hold what the save must restore.
        int[] attrs = (int[]) hero().attrs.clone();
        byte[] flags = (byte[]) GameCanvas.flags.clone();
        byte[] items = (byte[]) BattleUnit.itemCounts.clone();
        systemItem(1);
        assertTrue(RecordingGraphics.paintedStrings().contains("储存成功"));
        RecordStore store = RecordStore.openRecordStore("guangMing", false);
        // Stamp, level, theme, level of encounters, 160 flags, the items, gold, then three units.
        assertEquals(8 + 1 + 4 + 4 + 160 + items.length + 4 + 3 * (1 + 8 * 4 + attrs.length * 4 + 3 * 4),
                store.getRecord(1).length);
        store.closeRecordStore();
        // Three presses of BACK leave the notice, the system page and the pause menu.
        press(BACK);
        press(BACK);
        press(BACK);
        waitState(2);

        walkTo(16, 9);
        // Zeroing these makes any value that comes back from the load visible.
        GameCanvas.gold = 0;
        BattleUnit.itemCounts[4] = 0;
        GameCanvas.flags[100] = 0;
        systemItem(2);
        waitState(9);
        continueFromMainMenu();
        assertTrue(RecordingGraphics.paintedStrings().contains("存档一"));
        press(CONFIRM);
        waitState(2);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.selectedUnit);
        assertEquals(17, cellX(hero()));
        assertEquals(8, cellY(hero()));
        assertEquals(-2, TileMap.grid[8][17]);
        assertEquals(4321, GameCanvas.gold);
        assertEquals(13, GameCanvas.encounterKind);
        assertEquals(11, GameCanvas.encounterLevel);
        assertArrayEquals(flags, GameCanvas.flags);
        assertArrayEquals(items, BattleUnit.itemCounts);
        assertArrayEquals(attrs, hero().attrs);
        assertEquals(1, hero().slot0);
        // slot1 was never equipped in this game and comes back as -1.
        assertEquals(-1, hero().slot1);
        assertEquals(11, hero().attrs[17]);
    }
}
