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
        assertEquals(255, GameCanvas.formationId);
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
            assertEquals(GameCanvas.encounterKind, enemies[i].status[0]);
            assertEquals(GameCanvas.encounterLevel, enemies[i].attrs[17]);
        }
        hero().attrs[4] = 999;
        hero().attrs[0] = hero().attrs[1] = 999;
        fightToTheEnd();
        waitState(2);
        // A fight met during a step lets the step end after it.
        assertHeroMarkedOnlyWhereItStands();
        assertTrue(Math.abs(hero().status[2] - x) + Math.abs(hero().status[3] - y) <= 16);
        for (int r = 0; r < TileMap.rows; r++) {
            for (int c = 0; c < TileMap.cols; c++) {
                assertTrue(TileMap.grid[r][c] != -met - 32);
            }
        }
    }

    /**
     * Waits until the hero stands on a cell, then checks that its mark is there and nowhere else.
     */
    private static void assertHeroMarkedOnlyWhereItStands() {
        waitFor(new Condition() {
            public boolean holds() {
                return hero().status[2] % 16 == 8 && hero().status[3] % 16 == 8;
            }
        }, 5000);
        for (int r = 0; r < TileMap.rows; r++) {
            for (int c = 0; c < TileMap.cols; c++) {
                assertEquals(r == cellY(hero()) && c == cellX(hero()), TileMap.grid[r][c] == -2);
            }
        }
    }

    @Test
    public void aFightBegunAsTheHeroStartsAStepLeavesItsMarkOnlyWhereTheStepEnds() {
        BattleUnit h = hero();
        idle();
        // Left or up, so the unit is still in its first cell when the fight begins.
        int dir = TileMap.isOpen(cellX(h) - 1, cellY(h)) ? 1 : TileMap.isOpen(cellX(h), cellY(h) - 1) ? 3 : 2;
        h.update(dir, 16, 16);
        startBattle(0);
        h.attrs[4] = 999;
        h.attrs[0] = h.attrs[1] = 999;
        fightToTheEnd();
        waitState(2);
        assertHeroMarkedOnlyWhereItStands();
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
