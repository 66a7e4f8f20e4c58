/*
 * Plays whole battles through to their end screens: a won one, checking the rewards, the painted
 * notice and the hero's level-up, and a lost one, checking its notice and the screen a key then
 * leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleEndTest extends GameDriver {

    @BeforeClass
    public static void started() {
        start();
    }

    @Before
    public void onTheMap() {
        // State 9 is where the defeat test ends, so a new game is begun before the next test.
        if (GameCanvas.screenState == 9) {
            newGame();
        }
    }

    @Test
    public void victoryShowsAndAddsTheRewardsAndALevelUp() {
        // Attack, health and 99 experience are raised so that the lone enemy falls and the
        // battle's reward brings one level-up, asserted below as level 11 with experience back at
        // 0.
        hero().attrs[4] = 999;
        hero().attrs[0] = hero().attrs[1] = 999;
        hero().attrs[9] = 99;
        int gold = GameCanvas.gold;
        int swords = BattleUnit.itemCounts[1];
        scriptedBattle(0);
        fight(false);
        waitBattleState(6);
        // The rewards are counted right after the state is set.
        sleep(300);
        int[] loot = GameCanvas.battleRewards;
        // The lone kind-19 enemy always drops gold and its category's one item, the sword.
        assertEquals(1, loot[0]);
        assertEquals(swords + 1, BattleUnit.itemCounts[1]);
        assertEquals(gold + loot[2], GameCanvas.gold);
        assertTrue(loot[2] > 0 && loot[1] > 0);
        Vector shown = RecordingGraphics.paintedStrings();
        assertTrue(shown.contains("战斗胜利"));
        assertTrue(shown.contains("" + loot[1]));
        assertTrue(shown.contains("" + loot[2]));
        assertTrue(shown.contains("铁剑"));
        assertEquals(11, hero().attrs[17]);
        assertEquals(0, hero().attrs[9]);
        // The first confirm brings up the level-up notice and the second leaves the battle for
        // state 2.
        press(CONFIRM);
        assertTrue(RecordingGraphics.paintedStrings().contains("西奥升级"));
        press(CONFIRM);
        waitState(2);
    }

    @Test
    public void defeatShowsItsNoticeAndAKeyLeadsToTheMainMenu() {
        hero().setLevel(10, 0);
        hero().attrs[0] = 1;
        // attrs[7] at 0 takes away any chance of dodging the one hit.
        hero().attrs[7] = 0;
        // Slower than the enemy, whose first hit ends it.
        hero().attrs[6] = 1;
        startBattle(0);
        waitBattleState(7);
        sleep(2000);
        assertTrue(RecordingGraphics.paintedStrings().contains("战斗失败"));
        press(CONFIRM);
        waitState(9);
    }
}
