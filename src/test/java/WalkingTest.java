/*
 * Checks walking on level 1 in the game begun once in onTheMap. Each key moves the hero one cell
 * and moves its grid mark, while obstacles and the map edge stop it. Other units and roaming
 * enemies keep their grid marks near their pixel positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkingTest extends GameDriver {

    @BeforeClass
    public static void onTheMap() {
        start();
        newGame();
    }

    @Test
    public void heroWalksWithArrowsAndNumberKeysAndTheCameraFollows() {
        walkTo(16, 7);
        // Each row holds a key code, an x step and a y step; 54, 52, 56 and 50 are the character
        // codes of the digits 6, 4, 8 and 2.
        int[][] keys = {{RIGHT, 1, 0}, {LEFT, -1, 0}, {DOWN, 0, 1}, {UP, 0, -1}, {54, 1, 0}, {52, -1, 0}, {56, 0, 1},
                {50, 0, -1}};
        for (int i = 0; i < keys.length; i++) {
            int x = cellX(hero());
            int y = cellY(hero());
            assertTrue(step(keys[i][0]));
            assertEquals(x + keys[i][1], cellX(hero()));
            assertEquals(y + keys[i][2], cellY(hero()));
            // The cell the hero left becomes -1, and its new cell becomes -2.
            assertEquals(-1, TileMap.grid[y][x]);
            assertEquals(-2, TileMap.grid[cellY(hero())][cellX(hero())]);
        }
        for (int i = 0; i < 4; i++) {
            step(RIGHT);
        }
        // After the walk settles, the camera sits on the hero's pixel position.
        sleep(500);
        assertEquals(hero().status[2], GameCanvas.cameraX);
        assertEquals(hero().status[3], GameCanvas.cameraY);
    }

    @Test
    public void heroStopsAtTreesUnitsAndTheMapEdge() {
        walkTo(19, 7);
        assertFalse(step(RIGHT));
        walkTo(15, 6);
        assertFalse(step(UP));
        walkTo(15, 29);
        // At row 29, DOWN fails at the map edge and the hero stays.
        assertFalse(step(DOWN));
        assertEquals(29, cellY(hero()));
    }

    @Test
    public void walkingUnitsAndRoamingEnemiesKeepTheirCellsMarked() {
        BattleUnit lin = GameCanvas.party[11];
        assertEquals(2, lin.status[1]);
        int[] start = new int[4];
        // Packs each enemy's pixel position as x*1000+y, so any move changes the stored value.
        for (int i = 0; i < 4; i++) {
            start[i] = ((BattleUnit) GameCanvas.enemyList.elementAt(i)).status[2] * 1000
                    + ((BattleUnit) GameCanvas.enemyList.elementAt(i)).status[3];
        }
        boolean linMoved = false;
        boolean enemyMoved = false;
        // Takes sixty samples, 100 ms apart.
        for (int t = 0; t < 60; t++) {
            sleep(100);
            linMoved |= cellX(lin) != 32;
            assertTrue(cellY(lin) == 10 && cellX(lin) >= 30 && cellX(lin) <= 32);
            int marked = 0;
            for (int r = 0; r < TileMap.rows; r++) {
                for (int c = 0; c < TileMap.cols; c++) {
                    if (TileMap.grid[r][c] <= -32) {
                        // A mark of -32 or lower names enemy -mark-32 (for example, -35 is enemy
                        // 3), whose pixel centre must lie within 16 of c*16+8, r*16+8.
                        BattleUnit enemy = (BattleUnit) GameCanvas.enemyList.elementAt(-TileMap.grid[r][c] - 32);
                        assertTrue(c + "," + r + " " + enemy.status[2] + "," + enemy.status[3] + " state " + GameCanvas.screenState,
                                Math.abs(enemy.status[2] - (c * 16 + 8)) <= 16 && Math.abs(enemy.status[3] - (r * 16 + 8)) <= 16);
                        marked++;
                    }
                }
            }
            int roaming = 0;
            for (int i = 0; i < GameCanvas.enemyList.size(); i++) {
                // Only enemies with status[1] below 14 count as roaming, and the number of marks
                // must equal that count.
                roaming += ((BattleUnit) GameCanvas.enemyList.elementAt(i)).status[1] < 14 ? 1 : 0;
            }
            assertEquals(roaming, marked);
            for (int i = 0; i < 4; i++) {
                BattleUnit enemy = (BattleUnit) GameCanvas.enemyList.elementAt(i);
                enemyMoved |= enemy.status[2] * 1000 + enemy.status[3] != start[i];
            }
        }
        assertTrue(linMoved);
        assertTrue(enemyMoved);
    }
}
