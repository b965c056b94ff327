import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Game over and its two choices, the new high score entry and the table kept in "lscore". */
public class GameOverTest extends Steps {
    @Test
    public void gameOverRetryThenHighScoreEntrySavedAndShown() throws Exception {
        toMenu(true);
        toPlay();
        // 37 is game over.
        status(37); // Actor.hurt with no lives left and no high score
        until(() -> !b("creditsDone"), 5000, "the curtain opens on the game over screen");
        key(LSOFT);
        await(8, 3000); // retry: back to level select
        key(FIRE);
        await(9, 3000);
        loadToPlay();
        ui(() -> { // Actor.hurt once more, now with a score above the fifth best
            // 450 is above the fifth best score, so losing the last life now leads to the entry
            // (53).
            GameHarness.set("Actor", "score", 450);
            GameHarness.set("GameCanvas", "caretPos", 10); // as the phone number entry (59) leaves it
            GameHarness.call("GameCanvas", "changeStatus", 53);
            return null;
        });
        until(() -> b("inputActive"), 5000, "the curtain opens on the entry");
        // The interruption pauses the entry (988), and RSOFT brings it back to 53.
        ui(() -> GameHarness.call("GameCanvas", "hideNotify")); // a call comes in during the entry
        await(988, 3000);
        keyTo(RSOFT, 53);
        key(UP);
        key(RIGHT);
        key(UP);
        key(UP);
        key(DOWN);
        assertEquals("BBA", f("playerInitials"));
        assertEquals(1, i("caretPos"));
        key(FIRE);
        await(58, 3000);
        String[] top = (String[]) f("topScores");
        // A row is the initials plus the score padded to six digits: "BBA" + "000450".
        assertEquals("BBA000450", top[1]);
        // After the insert, the old fifth best, 200, becomes the score to beat.
        assertEquals("the fifth best is the bar now", 200, i("hiScore"));
        String[] stored = (String[]) ui(() -> { // a restart reads the table back from the record store
            String[] s = new String[5];
            GameHarness.call("GameCanvas", "loadRecords", "lscore", s);
            return s;
        });
        // The stored table matches the one in memory entry for entry.
        assertEquals(java.util.Arrays.asList(top), java.util.Arrays.asList(stored));
        Thread.sleep(500);
        key(RSOFT);
        await(47, 3000);
        menuReady();
        assertFalse(b("inputActive"));
    }
}
