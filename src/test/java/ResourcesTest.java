/*
 * Checks that reaching the main menu loaded the string table, the growth and fish tables, and the
 * map of the level shown behind the menus. Each value is read by reflection from the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The string table, a level's tiles and its map, as the program itself loads them for the level behind the menus. */
public class ResourcesTest {
    @Test
    public void stringsAndTheMenuLevelAreLoaded() throws Exception {
        GameHarness.toMainMenu();
        String[] labels = (String[]) GameHarness.get("GameCanvas", "menuLabels");
        assertEquals(26, GameHarness.getInt("GameCanvas", "levelCount"));
        assertEquals("Level 1", labels[109]);
        short[][] times = (short[][]) GameHarness.get("Actor", "growthThresholds");
        assertEquals(27, times.length);
        assertTrue("growth thresholds rise", times[0][1] < times[0][times[0].length - 1]);
        assertEquals(44, ((short[][]) GameHarness.get("Actor", "fishStats")).length);
        int level = GameHarness.getInt("GameCanvas", "levelIndex");
        assertEquals(GameHarness.getInt("Actor", "startLevel"), level);
        // Pixel sizes are tiles times 24, so 30 tiles give 720 in pixelWidths[0] and 20 tiles give
        // 480 in pixelHeights[1].
        assertEquals(30 * 24, ((int[]) GameHarness.get("GameCanvas", "pixelWidths"))[0]);
        assertEquals(20 * 24, ((int[]) GameHarness.get("GameCanvas", "pixelHeights"))[1]);
        assertTrue("the map has records", GameHarness.getInt("GameCanvas", "cellCount") > 1);
        int[] types = (int[]) GameHarness.get("GameCanvas", "mapTypes");
        // Bit 0x10 of record 0's type word marks it as active.
        assertTrue("record 0, the player, is always active", (types[0] & 0x10) != 0);
    }
}
