/*
 * Runs the pause menu and its resume, status, items, no-items and system pages on one game. The
 * tests run in name order, and each one except the last returns to the map for the next. menuItem
 * opens the menu from the map if needed and moves down to an item. loaded takes a snapshot of
 * which image cache slots are filled, so a test can compare them before and after a pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu and its pages; the last test leaves for the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest extends GameDriver {

    @BeforeClass
    public static void onTheMap() {
        start();
        newGame();
        // The script's comment on a first-equipped sword has been made.
        GameCanvas.flags[15] = 1;
    }

    /**
     * Opens the pause menu from the map and chooses item n (1-based).
     */
    private static void menuItem(int n) {
        // On the map, confirm opens the pause menu (state 10); elsewhere the menu is taken as
        // already open.
        if (GameCanvas.screenState == 2) {
            press(CONFIRM);
            waitState(10);
        }
        // The cursor starts on item 1, so item n needs n-1 presses of DOWN.
        for (int i = 1; i < n; i++) {
            press(DOWN);
        }
        press(CONFIRM);
    }

    private static boolean[] loaded() {
        boolean[] loaded = new boolean[GameCanvas.imageCache.length];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = GameCanvas.imageCache[i] != null;
        }
        return loaded;
    }

    @Test
    public void a_resumeReturnsToTheMapWithItsImagesBack() {
        boolean[] before = loaded();
        press(CONFIRM);
        waitState(10);
        Vector shown = RecordingGraphics.paintedStrings();
        for (int i = 0; i < UiManager.pauseItems.length; i++) {
            assertTrue(shown.contains(UiManager.pauseItems[i]));
        }
        // Image slot 1 is emptied while paused, and the check at 757 shows that resuming reloads
        // the same set of slots.
        assertNull(GameCanvas.imageCache[1]);
        press(CONFIRM);
        waitState(2);
        assertTrue(Arrays.equals(before, loaded()));
        // This also checks that BACK closes the menu to the map, like resume does.
        press(CONFIRM);
        waitState(10);
        press(BACK);
        waitState(2);
    }

    @Test
    public void b_statusPageShowsTheHerosStatsWithEquipmentAndTheGold() {
        // Equipment 1 and 2 are the sword and armour named on the page, and they raise the shown
        // attack by 8 and defence by 6 over the raw attributes.
        hero().slot0 = 1;
        hero().slot1 = 2;
        menuItem(2);
        Vector shown = RecordingGraphics.paintedStrings();
        BattleUnit h = hero();
        String[] expected = {"西奥  等级10", "生命 " + h.attrs[0] + "/" + h.attrs[1], "剑气 " + h.attrs[2] + "/" + h.attrs[3],
                "光能 " + h.attrs[13] + "/" + h.attrs[15], "攻击 " + (h.attrs[4] + 8), "防御 " + (h.attrs[5] + 6),
                "经验 0/100", "金钱 " + GameCanvas.gold, "装备 铁剑", "装备 皮甲"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i], shown.contains(expected[i]));
        }
        // The first BACK leaves the page and the second leaves the menu.
        press(BACK);
        press(BACK);
        waitState(2);
    }

    @Test
    public void c_itemsPageUsesHealingItemsAndEquipsTheRest() {
        // Unequipping the sword puts it in the item list, and life of 100 leaves room for a herb
        // to heal.
        hero().slot0 = -1;
        hero().attrs[0] = 100;
        BattleUnit.itemCounts[1] = 1;
        BattleUnit.itemCounts[4] = 2;
        menuItem(3);
        Vector shown = RecordingGraphics.paintedStrings();
        assertTrue(shown.contains("铁剑 x1"));
        assertTrue(shown.contains("草药 x2"));
        // DOWN selects the herb, the second entry; using it takes life from 100 to 150 and its
        // count from 2 to 1.
        press(DOWN);
        press(CONFIRM);
        assertEquals(150, hero().attrs[0]);
        assertEquals(1, BattleUnit.itemCounts[4]);
        assertTrue(RecordingGraphics.paintedStrings().contains("使用草药"));
        // UP goes back to the sword, and confirm equips it into slot0, after which the list marks
        // it "装".
        press(UP);
        press(CONFIRM);
        assertEquals(1, hero().slot0);
        assertTrue(RecordingGraphics.paintedStrings().contains("装 铁剑 x1"));
        press(BACK);
        press(BACK);
        waitState(2);
    }

    @Test
    public void d_withNothingHeldTheNoItemsNoticeShowsAndTheMenuReturns() {
        // With every count at zero, the items entry has nothing to list.
        Arrays.fill(BattleUnit.itemCounts, (byte) 0);
        press(CONFIRM);
        waitState(10);
        // Two presses of DOWN reach the items entry, the third item.
        press(DOWN);
        press(DOWN);
        // The notice lasts two paints.
        keyDown(CONFIRM, true);
        // The notice is screen state 110 and lasts while the key is held; the release at 817
        // returns to the menu.
        waitState(110);
        assertTrue(RecordingGraphics.paintedStrings().contains("无物品"));
        keyDown(CONFIRM, false);
        waitState(10);
        assertTrue(RecordingGraphics.paintedStrings().contains("物品"));
        press(BACK);
        waitState(2);
    }

    @Test
    public void e_systemMainMenuLeavesTheGame() {
        // System is item 4, and its second entry leads back to the main menu (state 9).
        menuItem(4);
        press(DOWN);
        press(CONFIRM);
        waitState(9);
    }
}
