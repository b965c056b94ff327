/*
 * Drives the main menu of a game started with the sound off, in name order, so each test starts on
 * the menu the previous one returned to. It checks the loaded tables, cursor wrapping, the screen
 * each entry opens, help and about scrolling, how the sound level starts and restarts the music,
 * and last the two-step exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start with the sound left off, the main menu and its entries, help and about, the sound setting; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Steps {
    @Test
    public void a_startWithSoundOffReachesTheMainMenu() throws Exception {
        toMenu(false);
        assertEquals(0, i("soundLevel"));
        assertEquals(100, i("loadStage"));
        // A nonzero entry shows that the table was filled from /cfValue.
        assertTrue("loadConfig read /cfValue", ((short[]) f("sineTable"))[45] != 0);
        assertNull("no music with the sound off", f("musicPlayer"));
    }

    @Test
    public void b_mainMenuWrapsAndOpensEachEntry() throws Exception {
        menuReady();
        for (int n = 1; n <= 7; n++) {
            key(DOWN);
            // Seven entries, 0 to 6: on the seventh DOWN, n=7 gives 7 % 7 = 0, so the cursor
            // wraps.
            assertEquals(n % 7, i("menuSelection"));
        }
        key(UP);
        assertEquals("up from the first entry wraps to exit", 6, i("menuSelection"));
        key(DOWN);
        // The status each of entries 0 to 5 opens. Entry 6, exit, is left to the last test.
        int[] opens = {8, -5, 59, 31, 22, 6};
        for (int e = 0; e < opens.length; e++) {
            for (int n = 0; n < e; n++) {
                key(DOWN);
            }
            key(FIRE);
            await(opens[e], 3000);
            ready();
            keyTo(RSOFT, 7);
            menuReady();
            // Entry 1 (status -5) leaves the cursor on 1, so UP returns it to 0 before the next
            // pass counts its DOWN presses.
            assertEquals("the cursor starts again on the first entry", e == 1 ? 1 : 0, i("menuSelection"));
            if (e == 1) {
                key(UP);
            }
        }
    }

    @Test
    public void c_helpAndAboutScrollAndGoBack() throws Exception {
        for (int entry = 4; entry <= 5; entry++) {
            menuReady();
            for (int n = 0; n < entry; n++) {
                key(DOWN);
            }
            key(FIRE);
            await(entry == 4 ? 22 : 6, 3000);
            ready();
            assertNotNull(((String[][]) f("dialogText"))[entry - 4]);
            int lines = i("lineCount");
            // Only text taller than the panel scrolls. For example, 20 lines at a scrollUnit of 16
            // give 320, which is more than a panelHeight of 200.
            if (lines * i("scrollUnit") > i("panelHeight")) {
                hold(DOWN, () -> i("scrollLine") > 0, "down scrolls a long text");
                until(() -> i("scrollPos") < i("panelY"), 3000, "the text moves up");
            }
            hold(UP, () -> i("scrollLine") == 0, "up scrolls back");
            key(RSOFT);
            await(7, 3000);
        }
    }

    @Test
    public void d_soundSettingDrivesTheMusic() throws Exception {
        menuReady();
        for (int n = 0; n < 3; n++) {
            key(DOWN);
        }
        key(FIRE);
        await(31, 3000);
        ready();
        key(RIGHT);
        assertTrue(b("soundEnabled"));
        until(() -> f("musicPlayer") != null, 8000, "sound on starts the menu music");
        Object first = f("musicPlayer");
        key(RIGHT);
        // Each RIGHT raises soundLevel by one, from 0 to 1 and then to 2.
        assertEquals(2, i("soundLevel"));
        until(() -> f("musicPlayer") != first && f("musicPlayer") != null, 8000, "a new level restarts the music");
        key(LEFT);
        key(LEFT);
        // From 2, two LEFT presses reach 0, and a third at 0 switches the sound off.
        key(LEFT);
        assertEquals(0, i("soundLevel"));
        assertFalse("left at level 0 turns the sound off", b("soundEnabled"));
        key(RSOFT);
        menuReady();
    }

    @Test
    public void e_exitConfirmsTwiceThenEnds() throws Exception {
        menuReady();
        key(UP);
        key(FIRE);
        await(-7, 3000);
        keyTo(RSOFT, 7);
        menuReady();
        key(FIRE);
        await(-7, 3000);
        keyTo(LSOFT, -6);
        send("keyPressed", RSOFT); // no release: the MIDlet is gone by then
        until(() -> b("exitRequested"), 3000, "the second confirm destroys the MIDlet");
        assertNull(GameHarness.get("RA", "m_game"));
    }
}
