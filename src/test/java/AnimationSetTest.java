/*
 * Checks the animation sets GameCanvas keeps once the main menu is reached: their count, a shared
 * entry, frame widths and where a frame is drawn. The drawing check pauses the game's painting,
 * swaps a white 40x40 offscreen Graphics into screenGraphics, invokes draw, restores the screen,
 * then samples pixels around the anchor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The animation sets read from /a by changeStatus(0): shared entries, sizes and drawing from the entry read. */
public class AnimationSetTest {
    @Test
    public void setsDrawAndMeasureFromTheirEntry() throws Exception {
        GameHarness.toMainMenu();
        Object[] actors = (Object[]) GameHarness.get("GameCanvas", "animationSets");
        assertEquals(52, actors.length);
        // assertSame checks identity, so slot 21 must be the very object in slot 17, while slot 18
        // is a separate object.
        assertSame("slot 21 shares slot 17's entry", actors[17], actors[21]);
        assertNotSame(actors[17], actors[18]);
        Method frameWidth = actors[51].getClass().getDeclaredMethod("frameWidth", int.class);
        frameWidth.setAccessible(true);
        assertEquals("menu set frame width", 32, frameWidth.invoke(actors[51], 3));
        assertEquals("no sheet, no size", 0, frameWidth.invoke(actors[40], 0));

        // Stop the game's painting, draw the menu set's frame 0 (32x32) at (5,6) on a white image, and read it back.
        GameHarness.set("GameCanvas", "paused", true);
        // The pause gives any paint already under way time to end before screenGraphics is
        // swapped, so the game does not draw onto the test image.
        Thread.sleep(200);
        Object screen = GameHarness.get("GameCanvas", "screenGraphics");
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 40, 40);
        GameHarness.set("GameCanvas", "screenGraphics", g);
        Method draw = actors[48].getClass().getDeclaredMethod("draw", int.class, int.class, int.class, int.class,
                boolean.class, boolean.class);
        draw.setAccessible(true);
        draw.invoke(actors[51], 0, 0, 5, 6, false, false);
        GameHarness.set("GameCanvas", "screenGraphics", screen);
        GameHarness.set("GameCanvas", "paused", false);
        int[] px = new int[40 * 40];
        image.getRGB(px, 0, 40, 0, 0, 40, 40);
        // Pixel index is row*40+col, and the frame spans x 5..36 and y 6..37, so (20,20) lies
        // inside it, (4,20) lies left of x 5, (38,20) lies right of x 36 and (20,5) lies above y
        // 6.
        assertTrue("the frame is drawn at its anchor", (px[20 * 40 + 20] & 0xffffff) != 0xffffff);
        assertEquals("nothing left of it", 0xffffff, px[20 * 40 + 4] & 0xffffff);
        assertEquals("nothing right of it", 0xffffff, px[20 * 40 + 38] & 0xffffff);
        assertEquals("nothing above it", 0xffffff, px[5 * 40 + 20] & 0xffffff);
    }
}
