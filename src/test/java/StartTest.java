/*
 * Starts the game through the shared harness, then checks that the first screen runs on a
 * displayed canvas.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCanvasAndRunsTheFirstScreen() throws Exception {
        GameHarness.start();
        // Allows up to 15 seconds for status 0, so the canvas check only runs after the intro has
        // started.
        assertTrue("the intro (status 0) runs", GameHarness.waitStatus(0, 15000));
        assertTrue("the canvas is shown", ((javax.microedition.lcdui.Canvas) GameHarness.canvas).isShown());
    }
}
