/*
 * Pauses the running MIDlet through its host, checks that the frame count stops growing, then
 * resumes it and checks that frames run again and a key moves the game on.
 */
package dornemex;

import static dornemex.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The host pauses and resumes the MIDlet (MIDletAccess.pauseApp / startApp). */
public class PauseTest {
    @Test
    public void pauseStopsTheFrameLoopAndStartResumesIt() throws Exception {
        start();
        host().pauseApp();
        assertTrue(GameCanvas.paused);
        int paused = frames();
        // One frame beyond the count read after pauseApp is tolerated; any more within 500 ms
        // fails.
        assertFalse("frames ran while paused", within(() -> frames() > paused + 1, 500));
        host().startApp();
        int resumed = frames();
        waitFor(() -> frames() > resumed + 3, 3000, "the frame loop did not resume after startApp");
        press(SOFT_LEFT);
        waitFor(() -> state() == GameCanvas2.LOGO, 2000, "the resumed game did not take a key");
    }
}
