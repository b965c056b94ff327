/*
 * Walks one game through level select, loading and clearing, with the name order making each test
 * start where the previous one left the game. It checks that progress saved on a clear comes back
 * from the record store, that the select cursor stops at the best level reached, and that clearing
 * level 24 leads to the ending and then the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select, loading and the wheel into play; level clear, saved progress, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClearTest extends Steps {
    @Test
    public void a_levelSelectLoadsTheLevelIntoPlay() throws Exception {
        toMenu(true);
        key(FIRE);
        await(8, 3000);
        ready();
        key(RIGHT);
        // With nothing cleared yet, RIGHT cannot move the cursor past level 0.
        assertEquals("nothing unlocked past level 0 yet", 0, i("selectedLevel"));
        keyTo(RSOFT, 7);
        menuReady();
        key(FIRE);
        await(8, 3000);
        key(FIRE);
        await(9, 3000);
        assertEquals(0, i("levelIndex"));
        // loadStage reaches 100 when loading ends, as MenuTest shows, so a lower value here means
        // the loading screen is still counting.
        assertTrue("the loading screen counts up", i("loadStage") < 100);
        loadToPlay();
        assertNotNull("the player swims", f("Actor.player"));
    }

    @Test
    public void b_clearRevealsItemsSavesProgressAndGoesOn() throws Exception {
        ui(() -> {
            short[][] grid = (short[][]) f("speciesTable");
            // One eaten fish from each of the first two species rows, so two species are counted
            // and then revealed.
            GameHarness.call("GameCanvas", "countEaten", (int) grid[0][0]);
            GameHarness.call("GameCanvas", "countEaten", (int) grid[1][0]);
            return null;
        });
        status(32); // Actor.clearLevel, on eating the level's goal
        assertEquals(2, i("speciesCount"));
        until(() -> i("revealedCount") == 2, 5000, "the eaten species are revealed one by one");
        assertEquals("progress points at the next level", 1, i("levelIndex"));
        assertEquals(2, i("bestLevel"));
        ui(() -> { // a restart: the fields come back from the "level" record store
            // Zeroing bestLevel first shows that the 2 read back comes from the record store and
            // not from the old field value.
            GameHarness.set("GameCanvas", "bestLevel", 0);
            GameHarness.call("GameCanvas", "loadLevelProgress");
            return null;
        });
        assertEquals(2, i("bestLevel"));
        keyTo(RSOFT, 8);
        assertEquals(1, i("selectedLevel"));
        key(RIGHT);
        key(RIGHT);
        assertEquals("the cursor stops at the best level", 2, i("selectedLevel"));
        key(LEFT);
        assertEquals(1, i("selectedLevel"));
        key(FIRE);
        await(9, 3000);
        assertEquals(1, i("levelIndex"));
        loadToPlay();
        // A second clear, from level 1, where LSOFT loads level 2 directly instead of going back
        // to level select.
        status(32);
        Thread.sleep(1000);
        key(LSOFT);
        await(9, 3000);
        assertEquals("select goes on to the next level", 2, i("levelIndex"));
        loadToPlay();
    }

    @Test
    public void c_lastLevelClearedShowsTheEnding() throws Exception {
        ui(() -> { // as a long game's save would leave it
            // At level 24 the clear leads through LSOFT to status 40, the ending, and not to
            // another load.
            GameHarness.set("GameCanvas", "bestLevel", 24);
            GameHarness.set("GameCanvas", "selectedLevel", (byte) 24);
            GameHarness.set("GameCanvas", "levelIndex", 24);
            GameHarness.call("GameCanvas", "changeStatus", 9);
            return null;
        });
        loadToPlay();
        status(32);
        Thread.sleep(1000);
        key(LSOFT);
        await(40, 3000);
        Thread.sleep(1500);
        assertNotNull("the ending text rises", f("Actor.endingText"));
        key(LSOFT);
        await(47, 3000);
        menuReady();
    }
}
