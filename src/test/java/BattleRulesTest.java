/*
 * Checks the battle formulas on units set up by hand, calling GameCanvas's attack, turn-order and
 * battle-state methods by name through GameDriver.call and reading the units' attrs, status and
 * effects arrays. Before each test the hero enters battle at level 10 with slot0 cleared, and one
 * kind-13 enemy at level 13 becomes the sole enemy and the target. As these tests use it, attrs
 * holds 0 health, 1 its maximum, 4 attack, 5 defence, 6 speed, 7 dodge chance, 8 doubling chance,
 * 9 experience and 17 level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules, on units set up by hand while the game idles.
 */
public class BattleRulesTest extends GameDriver {

    private BattleUnit enemy;

    @BeforeClass
    public static void started() {
        start();
        newGame();
    }

    @Before
    public void oneEnemy() {
        idle();
        hero().setLevel(10, 0);
        hero().enterBattle();
        hero().slot0 = -1;
        enemy = enemy(13, 13);
        GameCanvas.instance.enemies = new BattleUnit[]{enemy};
        GameCanvas.playerIdx = new int[]{0};
        GameCanvas.selectedIndex = 0;
    }

    private static BattleUnit enemy(int kind, int level) {
        BattleUnit e = new BattleUnit();
        e.initEnemy(kind, 6);
        e.setLevel(level, 0);
        return e;
    }

    /**
     * Sets the hero at the plain attack's hit frame and gives the enemy 500 of 500 health, so the
     * health one applyPlayerAttack takes is the damage.
     */
    private int heroHits() throws Exception {
        hero().setAction(7, -1);
        hero().frame = BattleUnit.hitFrames[0][0][0];
        enemy.setAction(6, -1);
        enemy.attrs[0] = enemy.attrs[1] = 500;
        call("applyPlayerAttack", new Class[]{int.class}, new Object[]{new Integer(0)});
        return 500 - enemy.attrs[0];
    }

    @Test
    public void plainHitsAreAttackWithEquipmentLessDefenceDoubledOrDodgedByChance() throws Exception {
        GameCanvas.skillCode = -1;
        hero().attrs[4] = 100;
        hero().attrs[8] = 100;
        enemy.attrs[5] = 20;
        enemy.attrs[7] = 0;
        // Doubling is certain at 100: (100 − 20) × 2 = 160.
        assertEquals(160, heroHits());
        assertEquals(8, enemy.status[1]);
        hero().slot0 = 1;
        // Item 1 in slot0 adds 8: (108 − 20) × 2 = 176.
        assertEquals(176, heroHits());
        hero().attrs[8] = 0;
        int hit = heroHits();
        // Undoubled, 88 varies by less than 18 either way.
        assertTrue(hit > 88 - 18 && hit < 88 + 18);
        enemy.attrs[5] = 999;
        assertEquals(1, heroHits(), 1);
        enemy.attrs[7] = 100;
        assertEquals(0, heroHits());
        assertEquals(-2, enemy.status[1]);
        hero().frame = 0;
        enemy.setAction(6, -1);
        call("applyPlayerAttack", new Class[]{int.class}, new Object[]{new Integer(0)});
        assertEquals(6, enemy.status[1]);
    }

    private static int nextActor() throws Exception {
        return ((Integer) call("pickNextActor", new Class[0], new Object[0])).intValue();
    }

    @Test
    public void theFasterActsFirstAndAStopEffectHoldsTheGauge() throws Exception {
        BattleUnit second = enemy(13, 13);
        GameCanvas.instance.enemies = new BattleUnit[]{enemy, second};
        hero().attrs[6] = 50;
        enemy.attrs[6] = 40;
        second.attrs[6] = 60;
        hero().attrs[12] = enemy.attrs[14] = second.attrs[14] = 0;
        // Codes are 100 plus the player index and 200 plus the enemy index; from empty gauges
        // speed 60 acts first and the hero's 50 comes before the 40.
        assertEquals(201, nextActor());
        assertEquals(100, nextActor());
        hero().attrs[6] = 90;
        // Effect 2 holds the hero's gauge, so even at speed 90 both enemies come first.
        hero().applyEffect(2);
        hero().attrs[12] = enemy.attrs[14] = second.attrs[14] = 0;
        assertEquals(201, nextActor());
        assertEquals(200, nextActor());
    }

    @Test
    public void membersGoUpALevelAtTenTimesTheirLevelInExperience() {
        BattleUnit unit = hero();
        int maxHp = unit.attrs[1];
        unit.attrs[0] = 1;
        unit.attrs[9] = 99;
        // The threshold at level 10 is 100: 99 changes nothing, while 100 raises the level to 11,
        // empties experience and refills health to the raised maximum.
        unit.checkLevelUp();
        assertEquals(10, unit.attrs[17]);
        unit.attrs[9] = 100;
        unit.checkLevelUp();
        assertEquals(11, unit.attrs[17]);
        assertEquals(0, unit.attrs[9]);
        assertTrue(unit.attrs[1] > maxHp);
        assertEquals(unit.attrs[1], unit.attrs[0]);
        assertTrue(enemy(13, 20).attrs[1] > enemy(13, 10).attrs[1]);
    }

    @Test
    public void victoryDropsAnItemOfTheEnemysCategoryAndGoldByChance() throws Exception {
        BattleUnit other = enemy(13, 13);
        GameCanvas.instance.enemies = new BattleUnit[]{enemy, other};
        // The first enemy's item and its 30 gold (attrs[11]) are made certain by attrs[12] and
        // attrs[10] at 100, while the other's are kept out by 0; category 2 (attrs[13]) allows
        // item 5 or 7.
        enemy.attrs[12] = 100;
        enemy.attrs[13] = 2;
        enemy.attrs[10] = 100;
        enemy.attrs[11] = 30;
        other.attrs[12] = 0;
        other.attrs[10] = 0;
        int gold = GameCanvas.gold;
        byte[] before = (byte[]) BattleUnit.itemCounts.clone();
        call("setBattleState", new Class[]{int.class}, new Object[]{new Integer(6)});
        int[] loot = GameCanvas.battleRewards;
        assertTrue(loot[0] == 5 || loot[0] == 7);
        assertEquals(before[loot[0]] + 1, BattleUnit.itemCounts[loot[0]]);
        assertEquals(-1, loot[1]);
        assertEquals(enemy.attrs[9] + other.attrs[9], loot[2]);
        assertEquals(30, loot[3]);
        assertEquals(gold + 30, GameCanvas.gold);
    }

    @Test
    public void poisonCostsATenthForThreeTurnsNeverBelowOneAndRenewsInPlace() {
        BattleUnit unit = hero();
        unit.applyEffect(1);
        unit.applyEffect(1);
        // A second poison renews the first in place, leaving effects[1][0] at 0.
        assertEquals(0, unit.effects[1][0]);
        int tenth = unit.attrs[1] / 10;
        // With a maximum of 200 the loss is 20, 40, 60, then still 60, as the poison lasts three
        // turns.
        for (int turn = 1; turn <= 4; turn++) {
            unit.endTurn();
            assertEquals(unit.attrs[1] - tenth * Math.min(turn, 3), unit.attrs[0]);
        }
        unit.applyEffect(1);
        unit.attrs[0] = 5;
        unit.endTurn();
        assertEquals(1, unit.attrs[0]);
        // changeStat caps health at its maximum, and with 0 as second argument stops attrs[2] at
        // 0.
        unit.changeStat(0, 1, 99999);
        assertEquals(unit.attrs[1], unit.attrs[0]);
        unit.changeStat(2, 0, 99999);
        assertEquals(0, unit.attrs[2]);
    }

    @Test
    public void battleDataFitsTheActionRows() {
        short[][][][] frames = guangMing.actionFrames;
        for (int school = 0; school < 2; school++) {
            for (int slot = 0; slot < GameCanvas.skillTable[school].length; slot++) {
                // Column 3 of each skill is an action row; the kind-0 row one past it must reach
                // that slot's hit frame, as row 5 must for the plain attack.
                int row = Integer.parseInt(GameCanvas.skillTable[school][slot][3]);
                assertTrue(frames[0][row + 1].length > BattleUnit.hitFrames[0][school + 1][slot]);
            }
        }
        assertTrue(frames[0][5].length > BattleUnit.hitFrames[0][0][0]);
        // Each enemy kind 12 to 26 at level 30 needs speed under 700, three effects, over 8 rows,
        // a long enough row 3, and, with a drop chance, an item of its category flagged 4.
        for (int kind = 12; kind <= 26; kind++) {
            BattleUnit e = enemy(kind, 30);
            assertTrue(e.attrs[6] < 700);
            assertEquals(3, e.effects.length);
            assertTrue(frames[kind].length > 8);
            assertTrue(frames[kind][3].length >= BattleUnit.enemyHitFrames[kind - 12][0][0]);
            int droppable = 0;
            for (int i = 0; i < BattleUnit.itemProps.length; i++) {
                if (BattleUnit.itemProps[i][1] == e.attrs[13] && (BattleUnit.itemProps[i][3] & 4) != 0) {
                    droppable++;
                }
            }
            assertTrue(e.attrs[12] == 0 || droppable > 0);
        }
    }
}
