import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EncounterTest extends GameDriver {

    @BeforeClass
    public static void onTheMap() {
        start();
        newGame();
    }

    @Test
    public void walkingNextToARoamingEnemyStartsARandomBattleAndTheMapReturnsWithoutIt() {
        BattleUnit roamer = (BattleUnit) GameCanvas.enemyList.elementAt(0);
        walkInto(roamer);
        final int x = hero().status[2];
        final int y = hero().status[3];
        assertEquals(255, GameCanvas.stageId);
        // The roaming enemy met (another may cross the way first) has started the fight.
        int met = 0;
        while (((BattleUnit) GameCanvas.enemyList.elementAt(met)).status[1] != 15) {
            met++;
        }
        waitBattleState(1);
        // The selected command is marked, and the mark moves with left and right.
        assertEquals(1, markedCommand());
        press(RIGHT);
        assertEquals(2, markedCommand());
        press(LEFT);
        press(LEFT);
        assertEquals(6, markedCommand());
        press(RIGHT);
        BattleUnit[] enemies = GameCanvas.instance.enemies;
        assertTrue(enemies.length >= 1 && enemies.length <= 3);
        for (int i = 0; i < enemies.length; i++) {
            assertEquals(GameCanvas.mapTheme, enemies[i].status[0]);
            assertEquals(GameCanvas.unitCount, enemies[i].attrs[17]);
        }
        hero().attrs[4] = 999;
        hero().attrs[0] = hero().attrs[1] = 999;
        fightToTheEnd();
        waitState(2);
        assertEquals(x, hero().status[2]);
        assertEquals(y, hero().status[3]);
        assertEquals(-2, TileMap.grid[y / 16][x / 16]);
        for (int r = 0; r < TileMap.rows; r++) {
            for (int c = 0; c < TileMap.cols; c++) {
                assertTrue(TileMap.grid[r][c] != -met - 32);
            }
        }
    }

    @Test
    public void fleeingARandomBattleSucceedsSomeOfTheTime() {
        hero().attrs[0] = hero().attrs[1] = 9999;
        hero().attrs[5] = 999;
        walkInto((BattleUnit) GameCanvas.enemyList.elementAt(1));
        int tries = 0;
        while (GameCanvas.screenState == 8 && tries < 20) {
            waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.screenState != 8 || GameCanvas.instance.battleState == 1;
                }
            }, 20000);
            if (GameCanvas.screenState == 8) {
                while (GameCanvas.battleMenu.selected != 2) {
                    press(RIGHT);
                }
                press(CONFIRM);
                tries++;
            }
        }
        waitState(2);
        assertTrue(tries >= 1 && tries < 20);
    }
}
