/*
 * Starts the real MIDlet through GameDriver and plays its opening sound prompt, logo and title
 * menu with key presses and taps, reading the menu's fields through ui. title() brings a test to
 * the title and waits two frames before any key, because the logo clears the keys after it opens
 * the title. The tests then check menu wrapping, help scrolling, the sound setting, tapping and
 * that the quit entry ends the MIDlet.
 */
package dornemex;

import static dornemex.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the title menu and quitting, played through the real MIDlet. */
public class TitleTest {
    private static void title() throws Exception {
        start();
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.TITLE, 8000, "the game did not reach the title");
        waitFrames(2); // the logo clears the keys after it opens the title
    }

    @Test
    public void opensOnSoundPromptThenLogoThenTitle() throws Exception {
        start();
        // Right after start, state is 19, the sound prompt that the left soft key answers.
        assertEquals(19, state());
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.LOGO, 2000, "left soft key on the sound prompt did not open the logo");
        waitFor(() -> state() == GameCanvas2.TITLE, 8000, "the logo did not end on the title");
    }

    @Test
    public void menuWrapsAtBothEnds() throws Exception {
        title();
        assertEquals(0, ui("menuIndex"));
        // UP on entry 0 wraps to 5, the last entry, and DOWN wraps back to 0.
        press(UP);
        assertEquals(5, ui("menuIndex"));
        press(DOWN);
        assertEquals(0, ui("menuIndex"));
    }

    @Test
    public void helpTextScrollsToItsEndAndRightSoftKeyReturns() throws Exception {
        title();
        // Three DOWN presses select entry 3, which FIRE opens as the help text.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("help text open", 2, ui("menuState"));
        // end is the highest first line of a five-line page; for 12 lines it is 7, and the eighth
        // DOWN must leave helpLine at 7.
        int end = ui("helpLines") - 5;
        assertTrue("the help text is longer than its page", end > 0);
        for (int pos = 1; pos <= end + 1; pos++) {
            press(DOWN);
            assertEquals(Math.min(pos, end), ui("helpLine"));
        }
        press(SOFT_RIGHT);
        assertEquals("back on the menu list", 0, ui("menuState"));
        assertEquals(0, ui("helpLine"));
    }

    @Test
    public void quitEntryEndsTheMidlet() throws Exception {
        title();
        // The instance is kept because Game.instance becomes null once quit has run.
        Game game = Game.instance;
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> Game.instance == null, 3000, "quit did not end the game");
        assertTrue(GameCanvas.exiting);
        // The emulator must no longer hold a context for the ended MIDlet.
        assertNull("MicroEmulator still holds the MIDlet", MIDletBridge.getMIDletContext(game));
    }

    @Test
    public void tapOnTheLeftArrowTurnsTheSoundOnInItsSetting() throws Exception {
        title();
        // Two DOWN presses select entry 2, which FIRE opens as the sound setting (menuState 1).
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(-4); // right: off
        assertTrue(GameCanvas2.getInstance().ui.soundOff);
        // The tap at (78, 200) on the left arrow turns the sound back on and keeps the setting
        // open.
        tap(78, 200);
        assertEquals("still on the sound setting", 1, ui("menuState"));
        assertFalse(GameCanvas2.getInstance().ui.soundOff);
    }

    @Test
    public void tapOnTitleSelectsTheHighlightedEntry() throws Exception {
        title();
        press(DOWN);
        press(DOWN);
        // With entry 2 highlighted, a tap at (88, 104) opens it just as FIRE does.
        tap(88, 104);
        assertEquals("sound setting open", 1, ui("menuState"));
    }
}
