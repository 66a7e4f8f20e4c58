/*
 * Plays the script's fixed battles through key presses and checks the battle menu's commands:
 * attack, target choice, skills, items, defend and flee. The class starts one new game; before
 * each test the hero is set to level 10 with 999 health. After each test any battle still running
 * (screen state 8) is ended by making the hero strong and fighting on, then state 2 is awaited, so
 * each test starts from the map. Battle states polled here are 1 the command menu, 3 an attack
 * under way, 4 target choice, 8 and 11 the skill and item lists, and 10 a refusal notice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle commands, in the script's fixed battles: 0 is one enemy, 2 three.
 */
public class BattleTest extends GameDriver {

    @BeforeClass
    public static void onTheMap() {
        start();
        newGame();
    }

    /**
     * A fresh hero who outlasts the enemies.
     */
    @Before
    public void freshHero() {
        hero().setLevel(10, 0);
        hero().attrs[1] = 999;
        hero().attrs[0] = 999;
    }

    @After
    public void endTheBattle() {
        if (GameCanvas.screenState == 8) {
            hero().attrs[4] = 999;
            hero().attrs[0] = 999;
            fightToTheEnd();
        }
        waitState(2);
    }

    private static BattleUnit[] enemies() {
        return GameCanvas.instance.enemies;
    }

    /**
     * Chooses item n (1-based) of the battle menu.
     */
    private static void command(int n) {
        waitBattleState(1);
        // RIGHT steps the menu's selection until it reaches item n; the painted mark must then
        // agree.
        while (GameCanvas.battleMenu.selected != n) {
            press(RIGHT);
        }
        assertEquals(n, markedCommand());
        press(CONFIRM);
    }

    @Test
    public void attackOnALoneEnemyStartsAtOnceAndItsHealthBarShrinks() {
        scriptedBattle(0);
        final BattleUnit enemy = enemies()[0];
        enemy.attrs[7] = 0;
        command(1);
        assertEquals(3, GameCanvas.instance.battleState);
        // Waits up to 10 s for the enemy to lose health and for the attack state to end.
        waitFor(new Condition() {
            public boolean holds() {
                return enemy.attrs[0] < enemy.attrs[1] && GameCanvas.instance.battleState != 3;
            }
        }, 10000);
        // The bar's origin is the unit's draw position plus its kind's offset in hpBarRects; any
        // painted rect there narrower than 24 shows that it shrank.
        int barX = enemy.drawX + BattleUnit.hpBarRects[enemy.status[0] - 12][0];
        int barY = enemy.drawY + BattleUnit.hpBarRects[enemy.status[0] - 12][1];
        Vector rects = RecordingGraphics.paintNow().rects;
        boolean shrunk = false;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = (int[]) rects.elementAt(i);
            shrunk |= r[0] == barX && r[1] == barY && r[2] < 24;
        }
        assertTrue(shrunk);
    }

    @Test
    public void cursorPicksOneOfSeveralTargetsAndBackCancelsIt() {
        scriptedBattle(2);
        command(1);
        assertEquals(4, GameCanvas.instance.battleState);
        assertEquals(3, GameCanvas.menuOptions.size());
        int[] keys = {RIGHT, DOWN, RIGHT, LEFT, UP};
        // From 0, RIGHT and DOWN step forward and LEFT and UP step back, wrapping around the three
        // targets: 0→1→2→0→2→1.
        int[] cursor = {1, 2, 0, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(cursor[i], GameCanvas.menuCursor);
        }
        press(BACK);
        assertEquals(1, GameCanvas.instance.battleState);
        command(1);
        // DOWN moves the cursor to the second enemy, which confirm makes the target.
        press(DOWN);
        press(CONFIRM);
        assertEquals(1, GameCanvas.targetIndex);
        assertTrue(GameCanvas.instance.battleState == 3 || GameCanvas.instance.battleState == 0);
    }

    @Test
    public void skillListsShowEachSchoolsUnlockedSkillsTheirCostAndAllEnemyHits() {
        scriptedBattle(2);
        // attrs[14] and attrs[11] decide how many skills each school lists: 0 and 3 show one, and
        // 10 shows two.
        hero().attrs[14] = 0;
        command(6);
        waitBattleState(8);
        assertEquals(1, GameCanvas.mainMenu.items.length);
        assertEquals("00重力斩", GameCanvas.mainMenu.items[0]);
        press(BACK);
        hero().attrs[11] = 3;
        command(5);
        assertEquals(1, GameCanvas.mainMenu.items.length);
        assertEquals("10光能弹", GameCanvas.mainMenu.items[0]);
        press(BACK);
        // With attrs[13] at 4, choosing the skill ends in state 10 with a notice instead of an
        // attack.
        hero().attrs[13] = 4;
        command(5);
        press(CONFIRM);
        assertEquals(10, GameCanvas.instance.battleState);
        assertTrue(RecordingGraphics.paintedStrings().contains("法力不足"));
        press(CONFIRM);
        hero().attrs[14] = 10;
        command(6);
        assertEquals(2, GameCanvas.mainMenu.items.length);
        for (int i = 0; i < 3; i++) {
            enemies()[i].attrs[7] = 0;
        }
        // The second skill of command 6 costs 10 from attrs[2] and must hurt all three enemies,
        // whose dodge is set to 0.
        int pool = hero().attrs[2];
        press(DOWN);
        press(CONFIRM);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance.battleState != 3;
            }
        }, 10000);
        assertEquals(pool - 10, hero().attrs[2]);
        for (int i = 0; i < 3; i++) {
            assertTrue(enemies()[i].attrs[0] < enemies()[i].attrs[1]);
        }
    }

    @Test
    public void itemsListHeldBattleItemsAndOneUsedRaisesTheStat() {
        // Items 4 to 7 are cleared and only item 1 is held, so the list is empty and confirm stays
        // in the list.
        BattleUnit.itemCounts[4] = 0;
        BattleUnit.itemCounts[5] = 0;
        BattleUnit.itemCounts[6] = 0;
        BattleUnit.itemCounts[7] = 0;
        BattleUnit.itemCounts[1] = 1;
        scriptedBattle(0);
        command(3);
        waitBattleState(11);
        assertEquals(0, GameCanvas.mainMenu.items.length);
        press(CONFIRM);
        assertEquals(11, GameCanvas.instance.battleState);
        press(BACK);
        assertEquals(1, GameCanvas.instance.battleState);
        BattleUnit.itemCounts[4] = 2;
        hero().attrs[1] = 200;
        hero().attrs[0] = 10;
        command(3);
        assertEquals(1, GameCanvas.mainMenu.items.length);
        assertEquals("04草药", GameCanvas.mainMenu.items[0]);
        // The item needs a target, state 4; using it adds 50 health, from 10 to 60, takes one from
        // the count and sets status[1] to 12.
        press(CONFIRM);
        assertEquals(4, GameCanvas.instance.battleState);
        press(CONFIRM);
        assertEquals(60, hero().attrs[0]);
        assertEquals(1, BattleUnit.itemCounts[4]);
        assertEquals(12, hero().status[1]);
    }

    /**
     * Repeats a command on each of the hero's turns until an enemy hit lands; returns the damage.
     */
    private static int damageWhile(int n) {
        hero().attrs[0] = 999;
        // Runs at most 20 turns, stopping once an enemy hit lowers health from 999; each turn
        // waits for the menu or state 9, then for the menu again.
        for (int turns = 0; turns < 20 && hero().attrs[0] == 999; turns++) {
            command(n);
            waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.instance.battleState == 1 || GameCanvas.instance.battleState == 9;
                }
            }, 20000);
            // Command 2 must fail in a scripted battle, painting its notice each turn.
            if (n == 2) {
                assertTrue(RecordingGraphics.paintedStrings().contains("逃跑失败"));
            }
            waitBattleState(1);
        }
        return 999 - hero().attrs[0];
    }

    @Test
    public void defendHalvesTheNextHitAndScriptedBattlesCannotBeFled() {
        scriptedBattle(0);
        BattleUnit enemy = enemies()[0];
        // The hero is the faster, so no two enemy hits come between its turns.
        enemy.attrs[6] = 30;
        hero().attrs[6] = 60;
        enemy.attrs[4] = 200;
        enemy.attrs[8] = 0;
        hero().attrs[5] = 100;
        hero().attrs[7] = 0;
        for (int i = 0; i < 3; i++) {
            // A plain hit of attack 200 on defence 100: 81 to 119.
            int damage = damageWhile(2);
            assertTrue(damage > 80 && damage < 120);
        }
        // Command 4, defending, must leave status[1] at -3 and roughly halve the hit, to 41 to 59.
        int damage = damageWhile(4);
        assertEquals(-3, hero().status[1]);
        assertTrue(damage > 40 && damage < 60);
    }
}
