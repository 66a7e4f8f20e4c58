/*
 * Starts a new game from the main menu's default item and follows the story text screen, which
 * scrolls upward. It then checks level 1: the map size, the hero's cell and its -2 mark on the
 * grid, four units placed by script with their marks, four roaming enemies, the camera on the hero
 * and the hero's level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameDriver {

    @Test
    public void newGameRisesStoryTextThenOpensLevelOneAroundTheHero() {
        start();
        // New game is the default main menu item, so confirm alone starts it.
        press(CONFIRM);
        waitState(11);
        assertEquals(6, GameCanvas.transitionMode);
        assertEquals(0, GameCanvas.selectValue);
        int first = guangMing.scrollY;
        // The text begins between one screen height above 0 and 0, and scrollY grows as it rises.
        assertTrue(first >= -GameCanvas.screenHeight && first < 0);
        sleep(500);
        assertTrue(guangMing.scrollY > first);
        assertTrue(RecordingGraphics.paintedStrings().size() > 0);
        press(CONFIRM);
        waitState(3);
        assertEquals(1, GameCanvas.currentLevel);
        assertTrue(TileMap.cols >= 33 && TileMap.rows >= 30);
        assertEquals(0, GameCanvas.selectedUnit);
        assertEquals(16, cellX(hero()));
        assertEquals(7, cellY(hero()));
        assertEquals(-2, TileMap.grid[7][16]);
        // The units level 1's load scripts place, each marking its cell.
        int[][] placed = {{1, 15, 5}, {4, 16, 29}, {11, 32, 10}, {16, 9, 22}};
        // Each row holds a party index, a column and a row.
        for (int i = 0; i < placed.length; i++) {
            BattleUnit unit = GameCanvas.party[placed[i][0]];
            // 琳 (unit 11) starts pacing from her tile at once; her mark, a step ahead of her, lies on
            // a cell she may reach.
            int reach = i == 2 ? 2 : 0;
            // A column delta of 2 applies only to unit 11; the other units must sit exactly on
            // their cells.
            assertEquals(placed[i][1], cellX(unit), reach);
            assertEquals(placed[i][2], cellY(unit));
            boolean marked = false;
            // The scan covers the cells up to reach on either side and is clipped at the map's
            // right edge. A unit marks its cell with -status[0]-2, so a unit whose status[0] is 11
            // marks -13.
            for (int x = placed[i][1] - reach; x <= Math.min(placed[i][1] + reach, TileMap.cols - 1); x++) {
                marked |= TileMap.grid[placed[i][2]][x] == -unit.status[0] - 2;
            }
            assertTrue(marked);
        }
        assertEquals(4, GameCanvas.enemyList.size());
        // The camera starts on the hero's pixel position.
        assertEquals(hero().status[2], GameCanvas.cameraX);
        assertEquals(hero().status[3], GameCanvas.cameraY);
        // The hero starts at level 10, the figure the status page prints.
        assertEquals(10, hero().attrs[17]);
    }
}
