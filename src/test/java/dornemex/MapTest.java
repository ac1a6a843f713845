/*
 * Map tests that start each case from a new game standing on map 0 and play it through
 * GameDriver's key presses. Several tests move the hero by writing party.posX and posY directly
 * and then letting two frames run, or they change money, item counts and life in place to set up a
 * case. The menu tabs are reached with LEFT and RIGHT from the character tab: going right gives
 * cloth, skills, items, system and then character again, so going left twice from character gives
 * items. Saving and continuing are checked by changing values after a save and seeing them
 * restored.
 */
package dornemex;

import static dornemex.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import dornemex.unit.PartyManager;
import dornemex.unit.Unit;

/** The map after the title's new game: walking, exits, talks, the menu, items, cloth, saving. */
public class MapTest {
    /**
     * Key codes for LEFT and RIGHT, which GameDriver leaves out.
     */
    static final int LEFT = -3, RIGHT = -4;
    GameCanvas2 game;
    PartyManager party;

    @Before
    public void onTheMap() throws Exception {
        game = newGame();
        party = game.partyManager;
    }

    @Test
    public void continueWithoutSaveStartsFromTheDefaults() throws Exception {
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.CHARACTER_TAB, 3000, "no menu");
        press(LEFT);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.TITLE, 2000, "not back on the title");
        // Money changed after going back to the title, so the 300 asserted below shows that
        // continuing without a save reloads the defaults.
        party.money = 1;
        waitFrames(3);
        press(DOWN);
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.INTRO, 3000, "continue did not start the intro of map 0");
        assertEquals(0, game.mapId);
        assertEquals(146, party.posX);
        assertEquals(144, party.posY);
        assertEquals(300, party.money);
    }

    /** Puts the hero at (x, y). */
    void place(int x, int y) throws Exception {
        party.posX = x;
        party.posY = y;
        // Two frames let the loop pick up the new position before the test goes on.
        waitFrames(2);
    }

    @Test
    public void walkingMovesHeroAndCameraUntilABlockedTile() throws Exception {
        int x = party.posX, camera = game.cameraX;
        // A short hold must move both the hero and the camera.
        hold(RIGHT, 4);
        assertTrue(party.posX > x);
        assertTrue(game.cameraX > camera);
        hold(RIGHT, 40);
        // the rock starts at column 12 (x 192); the hero's right edge is 17 px from posX
        assertTrue(party.posX + 17 < 192);
        // After the long hold the hero stands against the rock, and ten more frames of RIGHT do
        // not move him.
        int stopped = party.posX;
        hold(RIGHT, 10);
        assertEquals(stopped, party.posX);
    }

    @Test
    public void keyReleasedAfterTheHostResumesStopsTheHero() throws Exception {
        // The key is pressed before the pause and released only after startApp has dropped it, so
        // a held key must not keep the hero walking.
        host().getDisplayAccess().keyPressed(UP);
        waitFrames(3);
        host().pauseApp();
        host().startApp(); // drops the keys held so far
        host().getDisplayAccess().keyReleased(UP);
        waitFrames(3);
        // Position is taken once the release has had three frames to act; ten more frames must
        // leave it unchanged.
        int y = party.posY;
        waitFrames(10);
        assertEquals(y, party.posY);
    }

    @Test
    public void heroWalkingSidewaysIntoAUnitBelowIsPushedUpAway() throws Exception {
        place(70, 86); // above and left of the talker at (80, 100)
        hold(RIGHT, 4);
        // Moving right into the talker below ends with a smaller y, not a move to the right.
        assertTrue(party.posY < 86);
    }

    @Test
    public void unitTypesSharingAResourceIdKeepTheirOwnImages() throws Exception {
        // type 2 draws 2player.png, type 6 2npc.png
        Unit units = game.unitManager;
        units.reset();
        units.spawn((byte) 2, 0, (byte) 20, (byte) 2, (byte) -1, 60, 60, 0, true, (short) 1);
        units.spawn((byte) 2, 1, (byte) 21, (byte) 6, (byte) -1, 100, 60, 0, true, (short) 1);
        // Both units use resource id 2 with different types, so their sprites must hold different
        // Image objects.
        assertNotSame(image(units, 20), image(units, 21));
    }

    static Object image(Unit units, int id) {
        // Sprites are kept by Short unit id, and the private image field is read by reflection.
        return get(Sprite.class, units.sprites.get(new Short((short) id)), "image");
    }

    @Test
    public void exitLoadsTheOtherMapAtItsEntryAndBack() throws Exception {
        place(270, 100);
        // the step onto the exit cell and the one before the key's release go on on the new map
        assertEquals(24 + 10, arrival(RIGHT, 1));
        assertEquals(100, party.posY);
        // Going back left puts the hero 10 px inside map 0's exit at x 270.
        assertEquals(270 - 10, arrival(LEFT, 0));
    }

    /** Walks until map id is loaded and tells the hero's x there. */
    int arrival(int key, int id) throws Exception {
        // The key stays held until the new map id shows up, and is then released, so the steps
        // taken in between decide the arrival x.
        host().getDisplayAccess().keyPressed(key);
        waitFor(() -> game.mapId == id, 3000, "map " + id + " not loaded");
        host().getDisplayAccess().keyReleased(key);
        waitFrames(3);
        return party.posX;
    }

    @Test
    public void battleWithNobodyAbleToFightIsLostAtOnce() throws Exception {
        // The only hero starts at life 0, so no one can fight and the battle is lost at once.
        party.stats[0][0] = 0;
        place(250, 160);
        waitFor(() -> state() == GameCanvas2.BATTLE, 5000, "the chaser's touch started no battle");
        waitFor(() -> game.battleState == 14, 1000, "the battle was not lost");
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.TITLE, 2000, "not on the title");
    }

    @Test
    public void secondTalkGoesOnToTheNextPart() throws Exception {
        // Below the talker at (80, 100), close enough for the touch that FIRE needs.
        place(80, 125);
        waitFor(() -> game.touchedUnit != -1, 2000, "the talker is not touched");
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.SCRIPT && game.dialogOpen, 2000, "no dialog");
        assertEquals("你好，旅行者。", game.dialogText);
        // Eight frames pass before the FIRE that closes the first dialog.
        waitFrames(8);
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.MAP, 2000, "the talk did not end");
        // The talk must end and the talker be touched again before a second FIRE, which shows the
        // next part of the talk.
        waitFor(() -> game.touchedUnit != -1, 2000, "the talker is not touched");
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.SCRIPT && game.dialogOpen, 2000, "no second dialog");
        assertEquals("又见面了。这附近有怪物出没。", game.dialogText);
    }

    @Test
    public void menuOpensSwitchesTabsAndCloses() throws Exception {
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.CHARACTER_TAB, 3000, "the character tab did not open");
        // The order that RIGHT steps through, ending on character again.
        int[] tabs = { GameCanvas2.CLOTH_TAB, GameCanvas2.SKILLS_TAB, GameCanvas2.ITEMS_TAB, GameCanvas2.SYSTEM_TAB, GameCanvas2.CHARACTER_TAB };
        for (int tab : tabs) {
            press(RIGHT);
            waitFor(() -> state() == tab, 2000, "tab state " + tab + " not reached");
        }
        press(SOFT_RIGHT);
        waitFor(() -> state() == GameCanvas2.MAP, 2000, "the menu did not close");
    }

    void openItems() throws Exception {
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.CHARACTER_TAB, 3000, "no menu");
        press(LEFT);
        press(LEFT);
        waitFor(() -> state() == GameCanvas2.ITEMS_TAB, 2000, "no item tab");
    }

    @Test
    public void itemIsBoughtAndUsedButNotWithoutMoney() throws Exception {
        party.stats[0][0] = 10;
        openItems();
        int money = party.money;
        // FIRE opens the action bar, and a second FIRE buys the selected item.
        press(FIRE); // the action bar
        press(FIRE); // buy item 0 for 15
        waitFor(() -> party.itemCounts[0] == 1, 2000, "nothing bought");
        assertEquals(money - 15, party.money);
        waitFrames(8);
        press(FIRE);
        // RIGHT moves along the bar from buying to using.
        press(RIGHT);
        press(FIRE); // use: 250 life
        waitFor(() -> party.itemCounts[0] == 0, 2000, "nothing used");
        // 10 + 250, held at max life
        assertEquals(party.stats[0][1], party.stats[0][0]);
        // 10 is below the price of 15, so the buy that follows must leave both the count and the
        // money unchanged.
        party.money = 10;
        waitFrames(8);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        waitFrames(4);
        assertEquals(0, party.itemCounts[0]);
        assertEquals(10, party.money);
    }

    @Test
    public void clothLevelIsBoughtUndoneAndCommitted() throws Exception {
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.CHARACTER_TAB, 3000, "no menu");
        press(RIGHT);
        waitFor(() -> state() == GameCanvas2.CLOTH_TAB, 2000, "no cloth tab");
        int money = party.money, life = party.stats[0][1];
        press('9');
        // The undo takes back the first 9, so only one level is paid for.
        press('7'); // undo
        press('9');
        press(FIRE); // commit and leave
        waitFor(() -> state() == GameCanvas2.MAP, 2000, "the tab did not close");
        assertEquals(money - 100, party.money);
        assertEquals(0, party.clothLevels[0][0]);
        // One level adds 15 percent of max life, rounded down: for example 200 becomes 230.
        assertEquals(life + life * 15 / 100, party.stats[0][1]);
    }

    @Test
    public void saveAtTheStatueThenContinueRestoresIt() throws Exception {
        party.itemCounts[2] = 3;
        int money = party.money;
        place(40, 80);
        // Walking up from (40, 80) reaches the statue, which opens the save prompt.
        hold(UP, 10);
        waitFor(() -> state() == GameCanvas2.SAVE_PROMPT, 3000, "no save prompt");
        int x = party.posX, y = party.posY;
        waitFrames(25);
        // LEFT and then FIRE answer the prompt so that it saves, as the restored values below
        // show.
        press(LEFT);
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.MAP, 2000, "the prompt did not close");
        // Both values are changed after saving, so continuing must bring back the 3 items and the
        // saved money.
        party.itemCounts[2] = 0;
        party.money = 1;
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.CHARACTER_TAB, 3000, "no menu");
        press(LEFT);
        waitFor(() -> state() == GameCanvas2.SYSTEM_TAB, 2000, "no system tab");
        // UP, FIRE, FIRE from the system tab goes back to the title.
        press(UP);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.TITLE, 2000, "not back on the title");
        waitFrames(3);
        press(DOWN);
        press(FIRE);
        // Continuing may land on the intro or on the map, so either state counts.
        waitFor(() -> state() == GameCanvas2.MAP || state() == GameCanvas2.INTRO, 3000, "continue did not start");
        assertEquals(0, game.mapId);
        assertEquals(x, party.posX);
        assertEquals(y, party.posY);
        assertEquals(money, party.money);
        assertEquals(3, party.itemCounts[2]);
    }
}
