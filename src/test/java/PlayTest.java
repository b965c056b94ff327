/*
 * Tests, in name order on one running game, the in-game menu and its confirm screens, pausing when
 * the canvas is hidden and resuming with the right soft key, and help text after a level has been
 * played. The first test also checks that a hide during the intro neither pauses nor leaves a
 * pause to fire later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu and its confirm screens, pause and resume, help after a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Steps {
    @Test
    public void a_inGameMenuEntries() throws Exception {
        GameHarness.start();
        await(0, 15000);
        ui(() -> GameHarness.call("GameCanvas", "hideNotify")); // during the intro: no pause, and none lost later
        assertEquals(0, GameHarness.status());
        toMenu(true);
        toPlay();
        // RSOFT during play opens the in-game menu (status 11), and FIRE on its first entry
        // resumes play.
        keyTo(RSOFT, 11);
        key(FIRE);
        await(10, 3000); // resume
        keyTo(RSOFT, 11);
        key(DOWN);
        key(FIRE);
        assertTrue("the sound entry", b("isEditing"));
        key(RIGHT);
        // RIGHT and LEFT step soundLevel by one, from 3 to 4 and back to 3.
        assertEquals(4, i("soundLevel"));
        key(LEFT);
        assertEquals(3, i("soundLevel"));
        key(RSOFT);
        assertFalse(b("isEditing"));
        key(DOWN);
        key(FIRE);
        assertTrue("the help panel", b("hasMessage"));
        until(() -> f("dialogText") != null, 3000, "help rebuilds its text after the level load dropped it");
        key(RSOFT);
        assertFalse(b("hasMessage"));
        assertEquals(11, GameHarness.status());
        key(DOWN);
        key(FIRE);
        await(5, 3000); // to the main menu: confirm first
        keyTo(RSOFT, 11);
        key(DOWN);
        key(FIRE);
        await(-7, 3000); // exit: confirm first
        // RSOFT on each confirm screen backs out to the in-game menu, and one more RSOFT returns
        // to play (status 10).
        keyTo(RSOFT, 11);
        keyTo(RSOFT, 10);
    }

    @Test
    public void b_hidingPausesAndTheRightSoftKeyResumes() throws Exception {
        until(() -> f("musicPlayer") != null, 8000, "the level music plays");
        ui(() -> GameHarness.call("GameCanvas", "hideNotify"));
        await(988, 3000);
        assertEquals(10, i("phase"));
        assertNull("the music stops", f("musicPlayer"));
        key(FIRE);
        // FIRE does not end the pause; only RSOFT does.
        assertEquals(988, GameHarness.status());
        key(RSOFT);
        await(10, 3000);
        until(() -> f("musicPlayer") != null, 8000, "the music plays again");
        ui(() -> GameHarness.call("GameCanvas", "hideNotify"));
        await(988, 3000); // a second interruption pauses as well
        key(RSOFT);
        await(10, 3000);
    }

    @Test
    public void c_mainMenuAfterPlayShowsHelp() throws Exception {
        keyTo(RSOFT, 11);
        // Three DOWN presses reach the main menu entry, whose confirm screen is status 5, and
        // LSOFT accepts it.
        for (int n = 0; n < 3; n++) {
            key(DOWN);
        }
        key(FIRE);
        await(5, 3000);
        key(LSOFT);
        await(47, 3000);
        menuReady();
        // Four DOWN presses reach help on the main menu, the same entry MenuTest opens.
        for (int n = 0; n < 4; n++) {
            key(DOWN);
        }
        key(FIRE);
        await(22, 3000);
        ready();
        assertEquals(22, GameHarness.status());
        until(() -> i("lineCount") > 0, 3000, "help draws its text after a level");
        key(RSOFT);
        menuReady();
    }
}
