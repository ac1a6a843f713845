/*
 * Battles started by placing the hero of a new game beside map 0's chaser and then played with key
 * presses through GameDriver. Each test reads the battle's private enemyLife and target by
 * reflection and writes straight into the hero's stats row to reach a case quickly: index 0 is
 * life, 1 max life, 2 cosmo, 4 level, 5 experience, 6 the next experience figure and 8 courage.
 * The hit helper is the common step: wait for state 1, FIRE to pick a target, a number key to
 * strike, then wait for state 2.
 */
package dornemex;

import static dornemex.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import dornemex.unit.PartyManager;

/** Battles on map 0 against the chasing unit (type 0: defence 2, actions hit 7-7 and 9-12). */
public class BattleTest {
    GameCanvas2 game;
    PartyManager party;
    /**
     * The hero's row of party.stats itself, so writing to it changes the running battle.
     */
    short[] hero;

    @Before
    public void battle() throws Exception {
        game = newGame();
        party = game.partyManager;
        hero = party.stats[0];
        // next to the chaser, which notices the hero, walks at him and touches him
        party.posX = 250;
        party.posY = 160;
        // The chaser first has to notice the hero and walk over, hence the long wait.
        waitFor(() -> state() == GameCanvas2.BATTLE, 5000, "the chaser's touch started no battle");
        waitFor(() -> game.battleState == 1, 1000, "no target to pick");
    }

    int[] enemyLife() throws Exception {
        // The battle's own array, so tests can set enemy life in place; it is indexed by the
        // target that FIRE picks.
        return (int[]) get(GameCanvas2.class, game, "enemyLife");
    }

    /** Picks the target and hits with key; the life the target lost. */
    int hit(int key) throws Exception {
        waitFor(() -> game.battleState == 1, 3000, "not the hero's turn");
        press(FIRE);
        // Read after FIRE sets the target and before the key lands, so the difference below is
        // exactly one blow.
        int target = (Integer) get(GameCanvas2.class, game, "target");
        int life = enemyLife()[target];
        press(key);
        waitFor(() -> game.battleState == 2, 1000, "no attack");
        return life - enemyLife()[target];
    }

    @Test
    public void attackLowersEnemyLifeByPowerAndCourageLessDefence() throws Exception {
        // key 1: courage 24 + power 8 * 4 - defence 2
        assertEquals(54, hit('1'));
    }

    @Test
    public void keysOneTwoThreeInOrderMakeTheThirdHitTwice() throws Exception {
        // Every enemy gets 5000 life so none dies during the four hits and each difference is a
        // full hit.
        for (int i = 0; i < enemyLife().length; i++) {
            enemyLife()[i] = 5000;
        }
        assertEquals(24 + 32 - 2, hit('1'));
        assertEquals(24 + 60 - 2, hit('2'));
        // After keys 1 and 2 in that order, the third hit doubles before defence: (24 + 16) * 2 -
        // 2 = 78.
        assertEquals((24 + 16) * 2 - 2, hit('3'));
        // A 3 that does not follow 1 and 2 is a plain hit again: 24 + 16 - 2 = 38.
        assertEquals(24 + 16 - 2, hit('3'));
    }

    @Test
    public void specialNeedsItsLevelAndItsCosmo() throws Exception {
        press(FIRE);
        waitFor(() -> game.battleState == 4, 1000, "no attack to pick");
        hero[2] = 100;
        // With the level still below 2, the special is refused and the state stays 4.
        press(FIRE); // special 0 needs level 2
        waitFrames(2);
        assertEquals(4, game.battleState);
        hero[4] = 2;
        hero[2] = 34; // and cosmo 35
        press(FIRE);
        waitFrames(2);
        // Level 2 but cosmo 34 is still refused.
        assertEquals(4, game.battleState);
        hero[2] = 35;
        press(FIRE);
        waitFor(() -> game.battleState == 2, 1000, "the special was refused");
        // Using the special spends all of the cosmo.
        assertEquals(0, hero[2]);
    }

    @Test
    public void specialGivesItsEffectInsteadOfAHitUntilTheBattleEnds() throws Exception {
        int courage = hero[8];
        int[] life = enemyLife().clone();
        hero[4] = 25;
        hero[2] = 100;
        press(FIRE);
        waitFor(() -> game.battleState == 4, 1000, "no attack to pick");
        press(UP); // from special 0 past the super move to special 3: courage for each member
        press(UP);
        press(FIRE);
        waitFor(() -> game.battleState == 2, 1000, "the special was refused");
        // With level 25 set above, courage rises by 25 and no enemy loses life.
        assertEquals(courage + 25, hero[8]);
        assertArrayEquals(life, enemyLife());
        // At life 1, the next enemy blow loses the battle, which lets the test see the courage
        // gain dropped at the end.
        hero[0] = 1;
        waitFor(() -> game.battleState == 14, 5000, "the battle was not lost");
        assertEquals(courage, hero[8]);
    }

    @Test
    public void enemyRollHitsWithinItsActionLessDefencePercent() throws Exception {
        hit('1');
        int life = hero[0];
        waitFor(() -> hero[0] < life, 5000, "no enemy acted");
        // one hit of 7..12 less 15 percent
        assertTrue(life - hero[0] >= 5 && life - hero[0] <= 10);
    }

    @Test
    public void wonBattleGivesExperienceMoneyALevelAndRemovesTheUnit() throws Exception {
        int slot = game.unitManager.battleSlot, money = party.money;
        // Experience one short of stats[6], so whatever the win gives passes it.
        hero[5] = (short) (hero[6] - 1);
        int max = hero[1];
        for (int i = 0; i < enemyLife().length; i++) {
            // At life 1, every hit kills its target, so the loop ends in state 13.
            enemyLife()[i] = 1;
        }
        while (game.battleState != 13) {
            hit('1');
            waitFor(() -> game.battleState == 1 || game.battleState == 13, 3000, "the battle stalls");
        }
        // experience past stats[6] raises the level, as often as it reaches the next figure
        assertTrue(hero[4] >= 2 && hero[5] < hero[6]);
        assertTrue(hero[1] > max);
        assertTrue(party.money > money);
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.MAP, 2000, "not back on the map");
        // Once back on the map, the beaten unit's slot holds -1.
        assertEquals(-1, game.unitManager.ids[slot]);
        assertEquals(1, game.lastBattleOutcome);
    }

    @Test
    public void lostBattleEndsOnTheTitle() throws Exception {
        hero[0] = 1;
        for (int i = 0; i < enemyLife().length; i++) {
            enemyLife()[i] = 5000;
        }
        hit('1');
        waitFor(() -> game.battleState == 14, 5000, "the battle was not lost");
        // The outcome is 2 for a loss, against 1 for a win above.
        assertEquals(2, game.lastBattleOutcome);
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.TITLE, 2000, "not on the title");
    }
}
