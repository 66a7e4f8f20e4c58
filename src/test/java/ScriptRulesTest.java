/*
 * Checks the script's condition evaluator, through holds, and its command runner, through run,
 * against static game state. The game is started once for the class, so values one test sets stay
 * for the next, and each test sets what it reads before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script's condition tests and commands, run on level 1 while the game idles on the about
 * screen, whose update touches nothing they use.
 */
public class ScriptRulesTest extends GameDriver {

    @BeforeClass
    public static void onLevelOne() {
        start();
        newGame();
    }

    @Before
    public void idleNow() {
        idle();
    }

    private static boolean holds(String condition) throws Exception {
        // Calls evalCondition by reflection with "@#" appended to the condition, and unboxes the
        // Boolean it returns.
        return ((Boolean) call("evalCondition", new Class[]{String.class}, new Object[]{condition + "@#"})).booleanValue();
    }

    @Test
    public void flagTickAndKeyTests() throws Exception {
        // Index 0x14 is flags[20]: at 0, E140 holds and E14f fails; at 3, E14f and E143 hold and
        // E141 fails.
        GameCanvas.flags[20] = 0;
        assertTrue(holds("E140"));
        assertFalse(holds("E14f"));
        GameCanvas.flags[20] = 3;
        assertTrue(holds("E14f"));
        assertTrue(holds("E143"));
        assertFalse(holds("E141"));
        // The eight hex digits are matched against scriptTicks: 0x2a holds and 0x2b fails.
        GameCanvas.scriptTicks = 0x2a;
        assertTrue(holds("T0000002a"));
        assertFalse(holds("T0000002b"));
        GameCanvas.pendingKey = 15;
        assertTrue(holds("K0f"));
        assertFalse(holds("K05"));
    }

    @Test
    public void positionTestsByAdjacencyPixelsAndTiles() throws Exception {
        BattleUnit rei = GameCanvas.party[1];
        assertFalse(holds("C10001"));
        hero().relocate(new int[]{15, 6, 3, 0, 0});
        assertTrue(holds("C10001"));
        hero().relocate(new int[]{16, 5, 3, 0, 0});
        assertTrue(holds("C10100"));
        // With party[1].status[1] at 3, C10001 fails.
        rei.status[1] = 3;
        assertFalse(holds("C10001"));
        rei.status[1] = 0;
        hero().relocate(new int[]{16, 6, 3, 0, 0});
        assertFalse(holds("C10001"));
        // Hero at pixel (264, 104): its box is x 260 to 268, y 101 to 104 (values in hex).
        assertTrue(holds("C000100060110070"));
        assertTrue(holds("C000000000104065"));
        assertFalse(holds("C00010d000200200"));
        assertFalse(holds("C000000000200064"));
        assertTrue(holds("C20010061006"));
        assertFalse(holds("C20011061106"));
        assertTrue(holds("C20000001010"));
        // On each operand pair, C3 gives the opposite result of C2.
        assertFalse(holds("C30000001010"));
        assertTrue(holds("C30011061106"));
        // Returns the hero to cell (16,7), since later tests share this game.
        hero().relocate(new int[]{16, 7, 4, 0, 0});
    }

    @Test
    public void switchItemUnitAndSlotTests() throws Exception {
        UiManager.switches[3] = 1;
        assertTrue(holds("N31"));
        assertFalse(holds("N30"));
        UiManager.switches[3] = 2;
        assertFalse(holds("N31"));
        assertTrue(holds("N30"));
        BattleUnit.itemCounts[5] = 2;
        // With itemCounts[5] at 2, a last digit of 0 inverts the outcome: H05021 holds and H05020
        // fails.
        assertTrue(holds("H05021"));
        assertFalse(holds("H05031"));
        assertTrue(holds("H05030"));
        assertFalse(holds("H05020"));
        assertTrue(holds("M101"));
        assertFalse(holds("M100"));
        assertFalse(holds("M141"));
        assertTrue(holds("M140"));
        hero().slot1 = 2;
        assertTrue(holds("Z102"));
        assertFalse(holds("Z002"));
        assertFalse(holds("Z103"));
    }

    @Test
    public void andStopsAtFalseAndOrStopsAtTrue() throws Exception {
        GameCanvas.flags[5] = 0;
        GameCanvas.flags[6] = 1;
        assertTrue(holds("E050&E061"));
        assertFalse(holds("E051&E061"));
        assertFalse(holds("E050&E060"));
        assertTrue(holds("E051|E061"));
        assertFalse(holds("E051|E060"));
        // No precedence: a true left side of '|' wins over what follows.
        assertTrue(holds("E050|E051&E051"));
    }

    @Test
    public void commandsWriteFlagsSwitchesStatsAndItems() throws Exception {
        // W3c2 sets flags[0x3c], that is flags[60], to 2; C93 sets switches[9] to 3; X051 sets
        // visited[5]; and Z0005ff stores 0xff as -1 in attrs[5].
        run("W3c2&C93&X051&Z0005ff");
        assertEquals(2, GameCanvas.flags[60]);
        assertEquals(3, UiManager.switches[9]);
        assertEquals(1, TileMap.visited[5]);
        assertEquals(-1, hero().attrs[5]);
        run("G0760");
        assertEquals(13, GameCanvas.screenState);
        // Item 7 already has 0x60 = 96, so adding 5 stops at 99 rather than reaching 101; Q0764
        // then removes 100 and leaves 0.
        run("G0705");
        assertEquals(99, BattleUnit.itemCounts[7]);
        run("Q0764");
        assertEquals(0, BattleUnit.itemCounts[7]);
        run("G000a");
        assertEquals(1, UiManager.switches[0]);
        int gold = GameCanvas.gold;
        // Item ff means gold: adding 0x100 and then removing 1 gives +255, and the final Q leaves
        // screen state 20.
        run("Gff100&Qff001");
        assertEquals(gold + 255, GameCanvas.gold);
        assertEquals(20, GameCanvas.screenState);
    }

    @Test
    public void commandsPlaceAndRemoveUnitsAndSetTheTheme() throws Exception {
        // Unit 2 lands on cell (3,4), with centre pixel 3*16+8 = 56 by 4*16+8 = 72, and is marked
        // -7 in grid[4][3].
        run("A020304105");
        BattleUnit lin = GameCanvas.party[2];
        assertEquals(56, lin.status[2]);
        assertEquals(72, lin.status[3]);
        assertEquals(16, lin.attrs[17]);
        assertEquals(-7, TileMap.grid[4][3]);
        run("A020506207");
        assertEquals(5, cellX(lin));
        assertEquals(-1, TileMap.grid[4][3]);
        assertEquals(-9, TileMap.grid[6][5]);
        // E00 clears the mark at (16,7) but leaves party[0] set.
        run("E02&E00");
        assertNull(GameCanvas.party[2]);
        assertNotNull(GameCanvas.party[0]);
        assertEquals(-1, TileMap.grid[6][5]);
        assertEquals(-1, TileMap.grid[7][16]);
        // B0d09 adds one enemy with status[0] = 0x0d = 13; Bff09 empties enemyList.
        run("B0d09&H01");
        assertEquals(13, ((BattleUnit) GameCanvas.enemyList.elementAt(0)).status[0]);
        assertEquals(9, GameCanvas.encounterLevel);
        assertEquals(1, GameCanvas.selectedUnit);
        run("Bff09&H00");
        assertEquals(0, GameCanvas.enemyList.size());
    }
}
