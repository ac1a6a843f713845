/*
 * Plays scripted scenes in a fresh game by placing the party below script cells and walking up,
 * then follows the game's state through dialog, choice, fade, battle and ending states until it is
 * back on the map or the title. The later tests build scripts byte by byte in run and hand them
 * straight to the game's script runner. They check the runner's skipping rules, the camera after a
 * shake and the end of a walk. Each test starts from newGame in onTheMap, and the helpers share
 * the game and party fields it sets.
 */
package dornemex;

import static dornemex.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

import dornemex.unit.PartyManager;

/** Scripted scenes from the maps' script cells, and the runner's rules they rest on. */
public class SceneTest {
    GameCanvas2 game;
    PartyManager party;

    @Before
    public void onTheMap() throws Exception {
        // party is the object whose posX and posY the game moves, so setting them here places the
        // hero.
        game = newGame();
        party = game.partyManager;
    }

    /** Loads map id, then walks up from (x, y) onto a script cell. */
    void walkUpOnto(int id, int x, int y) throws Exception {
        // A map is reloaded only when another one is loaded, so a second walk on the same map
        // keeps its current map.
        if (game.mapId != id) {
            game.loadMap("/res176/" + id + "map.bin");
        }
        party.posX = x;
        party.posY = y;
        // The key is held through the display access instead of press, so the hero keeps walking
        // until the script state starts, and only then is it released.
        host().getDisplayAccess().keyPressed(UP);
        waitFor(() -> state() == GameCanvas2.SCRIPT, 3000, "the script cell did not start its script");
        host().getDisplayAccess().keyReleased(UP);
    }

    void dialog(String text) throws Exception {
        // The text is compared only once the portrait has stopped sliding; FIRE then closes the
        // dialog.
        waitFor(() -> state() == GameCanvas2.SCRIPT && game.dialogOpen && !game.portraitSliding, 5000, "no dialog: " + text);
        assertEquals(text, game.dialogText);
        press(FIRE);
    }

    @Test
    public void scriptCellPlaysItsSceneWaitsForFireAndReturnsToTheMap() throws Exception {
        assertEquals(-1, game.touchedUnit);
        press(FIRE); // away from units: not kept for the dialog
        walkUpOnto(0, 242, 44);
        waitFor(() -> game.dialogOpen, 2000, "no dialog");
        // Twenty idle frames with the dialog still open show that the earlier FIRE was not used to
        // close it.
        waitFrames(20);
        assertTrue(state() == GameCanvas2.SCRIPT && game.dialogOpen);
        dialog("石碑上刻着：北方有存档的神像。");
        waitFor(() -> state() == GameCanvas2.MAP, 2000, "not back on the map");
        // After the scene the hero is still on row 44, the row set before walking up.
        assertEquals(44, party.posY);
    }

    @Test
    public void choiceBranchesBothWays() throws Exception {
        walkUpOnto(1, 146, 60);
        dialog("前面传来奇怪的声音。");
        waitFor(() -> state() == GameCanvas2.CHOICE, 2000, "no choice");
        // FIRE on the first entry takes the first branch; the second pass presses DOWN first for
        // the other one.
        press(FIRE);
        dialog("你走过去看了看，什么也没有。");
        waitFor(() -> state() == GameCanvas2.MAP, 2000, "not back on the map");
        // walkUpOnto would not reload map 1 because it is already loaded, so the map is reloaded
        // here before the cell is used again.
        game.loadMap("/res176/1map.bin");
        walkUpOnto(1, 146, 60);
        dialog("前面传来奇怪的声音。");
        waitFor(() -> state() == GameCanvas2.CHOICE, 2000, "no choice");
        press(DOWN);
        press(FIRE);
        dialog("你假装没看见，继续赶路。");
    }

    @Test
    public void fadeOutStaysBlackUntilTheFadeInAndTheEndingLeadsToTheTitle() throws Exception {
        walkUpOnto(1, 246, 205); // only the right probe (x + 17) is on the cells of script 12
        dialog("就在这时……");
        waitFor(() -> state() == GameCanvas2.FADE_OUT, 2000, "no fade-out");
        waitFor(() -> state() == GameCanvas2.SCRIPT, 3000, "the fade-out did not return to the script");
        // sceneDone is set while the screen stays black after the fade-out and is cleared once the
        // fade-in has run.
        assertTrue(game.ui.sceneDone);
        waitFor(() -> state() == GameCanvas2.FADE_IN, 2000, "no fade-in");
        waitFor(() -> state() != GameCanvas2.FADE_IN, 3000, "the fade-in did not return to the script");
        assertFalse(game.ui.sceneDone);
        // black flash, awakening, white flash, effect screen, each back to the script
        int[] scenes = { GameCanvas2.BLACK_FLASH, GameCanvas2.AWAKENING, GameCanvas2.WHITE_FLASH, GameCanvas2.EFFECT };
        // Each wait starts only after the previous state was reached, so the states must come in
        // this order.
        for (int scene : scenes) {
            waitFor(() -> state() == scene, 10000, "scene state " + scene + " not reached");
        }
        // party.stats[0][4] has to be 2 by the time the join dialog opens.
        assertEquals(2, party.stats[0][4]);
        dialog("伙伴加入了！");
        dialog("星矢的旅程才刚刚开始。");
        waitFor(() -> state() == GameCanvas2.ENDING, 3000, "no ending");
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.TITLE, 2000, "the ending did not lead to the title");
    }

    @Test
    public void scriptedBattleGoesBackToItsScript() throws Exception {
        game.loadMap("/res176/1map.bin");
        party.posX = 260;
        party.posY = 65;
        // At (260, 65) the challenger is touched without any key, and touchedUnit leaves -1.
        waitFor(() -> game.touchedUnit != -1, 2000, "the challenger is not touched");
        press(FIRE);
        dialog("想通过这里，先打败我！");
        waitFor(() -> state() == GameCanvas2.BATTLE && game.battleState == 1, 3000, "no battle");
        // enemyLife is private, so it is read by reflection and every entry is set to 1, which
        // keeps the fight short.
        java.util.Arrays.fill((int[]) get(GameCanvas2.class, game, "enemyLife"), 1);
        // Whenever battleState returns to 1, FIRE and '1' are pressed and the loop waits for it to
        // leave 4; reaching 13 ends the loop.
        while (game.battleState != 13) {
            waitFor(() -> game.battleState == 1 || game.battleState == 13, 3000, "the battle stalls");
            if (game.battleState == 1) {
                press(FIRE);
                press('1');
                waitFor(() -> game.battleState != 4, 1000, "no attack");
            }
        }
        press(SOFT_LEFT);
        dialog("你赢了！可以通过了。");
        // The unit in the battle slot must have id 17.
        assertEquals(17, game.unitManager.ids[game.unitManager.battleSlot]);
    }

    /** Runs commands (opcode and int arguments) as a script of the running game. */
    void run(int[]... commands) throws Exception {
        // The script is an int command count, then for each command an int opcode, a byte argument
        // count and, for each argument, a type byte followed by the value; for example {22, 1} is
        // written as int 22, byte 1, byte 0, int 1, which is ten bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(commands.length);
        for (int[] c : commands) {
            out.writeInt(c[0]);
            out.writeByte(c.length - 1);
            for (int i = 1; i < c.length; i++) {
                // opcodes 1 and 25 read their argument as a byte, the others as an int
                if (c[0] == 1 || c[0] == 25) {
                    out.writeByte(5);
                    out.writeByte(c[i]);
                } else {
                    out.writeByte(0);
                    out.writeInt(c[i]);
                }
            }
        }
        game.scriptRunner.loadScript(bytes.toByteArray());
        // After loading, the program counter is set to command 0 so the script runs in the game's
        // loop.
        game.scriptRunner.advancePc(0, true);
    }

    @Test
    public void failedCheckSkipsToTheNextMarker() throws Exception {
        // level 1 is not below 1: the walk before the marker is skipped, the one after runs
        run(new int[] {22, 1}, new int[] {30, 0, 200, 144, 50}, new int[] {14}, new int[] {30, 0, 100, 144, 50}, new int[] {16, 1000});
        // The wait succeeds only if the walk placed after marker 14 runs.
        waitFor(() -> party.posX == 100, 2000, "the command after the marker did not run");
    }

    @Test
    public void commandsForAUnitNotOnTheMapAreSkipped() throws Exception {
        // place, walk and move unit 99, then walk the hero
        run(new int[] {21, 99, 10, 10}, new int[] {3, 99, 10, 10, 2}, new int[] {30, 99, 10, 10, 2}, new int[] {30, 0, 100, 144, 50}, new int[] {16, 1000});
        // posX reaches 100 only if the runner went past all three commands for unit 99.
        waitFor(() -> party.posX == 100, 2000, "the script stopped at unit 99");
    }

    @Test
    public void awakeningPlaysItsFadesAgainTheSecondTime() throws Exception {
        // Running the same script twice checks that the second awakening does not skip its fades.
        for (int round = 1; round <= 2; round++) {
            run(new int[] {25, 4}, new int[] {16, 1000});
            waitFor(() -> state() == GameCanvas2.AWAKENING, 2000, "no awakening");
            int start = frames();
            waitFor(() -> state() != GameCanvas2.AWAKENING, 10000, "the awakening did not end");
            // 38 frames of overlay, 18 of text fade, 31 held and 20 of the closing ramp
            assertTrue("awakening " + round + " skipped its fades", frames() - start > 90);
        }
    }

    @Test
    public void shakeRecentersTheCameraOnTheHero() throws Exception {
        // cameraX starts at 0 so that the recentering after the shake changes it.
        game.cameraX = 0;
        run(new int[] {1, 0}, new int[] {16, 1000});
        waitFrames(40);
        // The expected camera is hero x + 11 - 88, capped at 20 * 16 - 176 = 144; with the hero at
        // x 146 it is 146 + 11 - 88 = 69.
        assertEquals(Math.min(party.posX + 11 - 88, 20 * 16 - 176), game.cameraX);
        assertFalse(game.cameraLocked);
    }

    @Test
    public void walkStopsOnItsTargetAndKeepsTheCameraInTheMap() throws Exception {
        // from x 146 by 7s to 300: the last step is cut to the target
        run(new int[] {3, 0, 300, 144, 7}, new int[] {16, 1000});
        waitFor(() -> party.posX == 300, 3000, "the walk did not reach its target");
        waitFrames(3);
        // Three more frames later x is still 300, so the walk does not go past its target.
        assertEquals(300, party.posX);
        // At x 300, 300 + 11 - 88 = 223 exceeds the cap, so the camera stops at 144.
        assertEquals(20 * 16 - 176, game.cameraX);
    }
}
