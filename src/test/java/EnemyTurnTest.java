/*
 * Plays the enemies' turns in the script's battle 5 with one chance raised to 100 at a time, and
 * loops until its effect shows. The hero has 9999 life and defence 10. Before each test, the skill
 * chance, the enemies' critical chance and the hero's dodge chance are all set to 0 and the
 * enemies' attack to 110. nextEnemyTurn restores life and clears effects before each turn, so any
 * change comes from that turn alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Enemy turns by their chances, in the script's fixed battle 5 (two kind-17 enemies, whose skill
 * poisons).
 */
public class EnemyTurnTest extends GameDriver {

    private static int hp;

    @BeforeClass
    public static void inBattle() {
        start();
        newGame();
        hero().attrs[0] = hero().attrs[1] = 9999;
        hero().attrs[5] = 10;
        scriptedBattle(5);
    }

    @Before
    public void plainAttacks() {
        // The skill's chance is kept as a string; the test later sets "100" so that the poison
        // lands.
        GameCanvas.skillInfoTable[5][0][1] = "0";
        for (int i = 0; i < 2; i++) {
            GameCanvas.instance.enemies[i].attrs[4] = 110;
            GameCanvas.instance.enemies[i].attrs[8] = 0;
        }
        hero().attrs[7] = 0;
    }

    /**
     * Defends, then waits for the hero's next turn; returns whether the hero dodged meanwhile.
     */
    private static boolean nextEnemyTurn() {
        hp = hero().attrs[0] = 9999;
        hero().effects = new int[3][3];
        // Battle command 4 is defend; the cursor is moved right until it is selected.
        while (GameCanvas.battleMenu.selected != 4) {
            press(RIGHT);
        }
        press(CONFIRM);
        boolean dodged = false;
        while (GameCanvas.instance.battleState != 1) {
            // Action -2 lasts only briefly, so the loop polls every 2 ms to catch it.
            dodged |= hero().status[1] == -2;
            sleep(2);
        }
        return dodged;
    }

    @Test
    public void dodgesCriticalHitsAndSkillEffectsComeByTheirChances() {
        hero().attrs[7] = 100;
        // With dodge at 100, every hit is dodged, so life stays at 9999 on each turn until a dodge
        // is seen.
        while (!nextEnemyTurn()) {
            assertEquals(9999, hero().attrs[0]);
        }
        assertEquals(9999, hero().attrs[0]);
        hero().attrs[7] = 0;
        for (int i = 0; i < 2; i++) {
            GameCanvas.instance.enemies[i].attrs[8] = 100;
        }
        // Defending halves the doubled hit of attack 110 on defence 10.
        while (hero().attrs[0] == hp) {
            nextEnemyTurn();
        }
        // Every critical hit from either enemy removes 100, so any total lost is a multiple of
        // 100.
        assertEquals(0, (hp - hero().attrs[0]) % 100);
        GameCanvas.skillInfoTable[5][0][1] = "100";
        while (hero().effects[0][0] == 0) {
            nextEnemyTurn();
        }
        // Once the skill lands, the first effect slot holds 1.
        assertEquals(1, hero().effects[0][0]);
    }
}
