/*
 * Drives the running game through its harness and checks the actor pool against the map records
 * and cutscene keyframes that Actor reads. The tests run in name order and share one game. Test a
 * watches the menu's level, b reuses that level's shells, c enters level 1 through level select,
 * and d touches cell 3 of that level to start section 0. Helpers read private fields by
 * reflection: shell maps a map cell to its live shell, active walks the activeHead/nextActor list,
 * and rec decodes fields of a map record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The actor shells as the running program uses them: the menu's level, a level's map actors, a cutscene. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest extends Steps {
    /**
     * actorSlotMap holds one shell index per map cell; a negative entry means the cell has no live
     * shell, so null comes back.
     */
    static Object shell(int cell) throws Exception {
        short s = ((short[]) f("actorSlotMap"))[cell];
        return s < 0 ? null : ((Object[]) f("actorShells"))[s];
    }

    static int v(Object actor, String field) throws Exception {
        // Booleans come back as 1 or 0, so flipped can be compared with bit 0 of the facing byte.
        Object o = GameHarness.get(actor, field);
        return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
    }

    static void put(Object actor, String field, Object value) throws Exception {
        java.lang.reflect.Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(actor, value);
    }

    /** Map record of a cell: offset 2 class, 8 x, 10 y (s16); 12 anim, 13 facing (u8). */
    static int rec(int cell, int off) throws Exception {
        byte[] b = (byte[]) f("mapBytes");
        int o = ((int[]) f("mapOffsets"))[cell] + off;
        // Bytes 12 and 13 are unsigned; the other fields are big-endian signed 16-bit, so bytes
        // 0xFF 0xF6 give -10.
        return off >= 12 ? b[o] & 255 : (short) (b[o] << 8 | b[o + 1] & 255);
    }

    static List<Object> active() throws Exception {
        List<Object> l = new ArrayList<>();
        short[] next = (short[]) f("nextActor");
        for (int i = i("activeHead"); i >= 0; i = next[i]) {
            l.add(((Object[]) f("actorShells"))[i]);
        }
        return l;
    }

    /** Stages a contact: the map fish of the cell (activated if it is not) is put on the player. */
    static Object onPlayer(int cell) throws Exception {
        return ui(() -> {
            // Copying the player's position makes the two trimmed boxes overlap, so the player's
            // next frame in play calls meet on this fish.
            Object a = shell(cell) != null ? shell(cell) : GameHarness.call("GameCanvas", "activateActor", cell, true);
            Object p = f("Actor.player");
            put(a, "posX", v(p, "posX"));
            put(a, "posY", v(p, "posY"));
            return a;
        });
    }

    /** From the menu, level select and the loading into play of a level, as saved progress would reach it. */
    static void playLevel(int level) throws Exception {
        ui(() -> {
            GameHarness.set("GameCanvas", "bestLevel", level);
            GameHarness.set("GameCanvas", "selectedLevel", (byte) level);
            return null;
        });
        // Status 7 is the menu; from there one FIRE reaches status 8, and a second FIRE loads the
        // selected level (status 9).
        if (GameHarness.status() == 7) {
            key(FIRE);
            await(8, 3000);
        }
        key(FIRE);
        await(9, 3000);
        assertEquals(level, i("levelIndex"));
        loadToPlay();
    }

    @Test
    public void a_menuLevelFishSwimOnTheirOwn() throws Exception {
        toMenu(false);
        List<Object> fish = new ArrayList<>();
        List<int[]> was = new ArrayList<>();
        for (Object a : active()) {
            // In the menu's level swim only moves x and wraps it at the screen edges, returning
            // before any boss depth-following, so posY must stay exactly as it was.
            if (v(a, "classId") >= 8 && v(a, "vx") != 0) {
                fish.add(a);
                was.add(new int[] {v(a, "posX"), v(a, "posY")});
            }
        }
        assertTrue("the menu's level has fish", fish.size() >= 2);
        Thread.sleep(1000);
        for (int n = 0; n < fish.size(); n++) {
            assertNotEquals("a fish swims", was.get(n)[0], v(fish.get(n), "posX"));
            assertEquals(was.get(n)[1], v(fish.get(n), "posY"));
        }
        // Nothing during that second of frames may leave status 7.
        assertEquals("nothing waits for keys", 7, GameHarness.status());
    }

    @Test
    public void b_shellFromMapRecordReleasedAndReused() throws Exception {
        ui(() -> {
            assertSame("record 0 is the player", shell(0), f("Actor.player"));
            int cell = 1;
            while (shell(cell) == null) {
                cell++;
            }
            Object a = shell(cell);
            int id = ((short[]) f("actorSlotMap"))[cell];
            assertSame(a, GameHarness.call("GameCanvas", "releaseActor", id));
            assertEquals(-1, v(a, "state"));
            assertEquals(-1, v(a, "drawOrder"));
            assertTrue(shell(cell) == null && !active().contains(a));
            // Zeroing posX first proves that activation reads x from the map record again rather
            // than keeping the old value.
            put(a, "posX", 0);
            // The pool hands out the shell it released most recently, which is the one released
            // above.
            assertSame("the released shell is the next one out", a, GameHarness.call("GameCanvas", "activateActor", cell, false));
            assertSame(a, shell(cell));
            assertEquals(rec(cell, 2), v(a, "classId"));
            assertEquals(rec(cell, 8), v(a, "posX") >> 8);
            assertEquals(rec(cell, 10), v(a, "posY") >> 8);
            assertEquals(rec(cell, 12), v(a, "anim"));
            assertEquals(rec(cell, 13) & 1, v(a, "flipped"));
            assertEquals(1, v(a, "state"));
            assertTrue(v(a, "drawOrder") >= 0);
            List<Object> spawned = new ArrayList<>(); // fish without a map record, past the 64th shell
            // Record-less actors keep being taken until one lands at shell index 64 or beyond;
            // each must map back through findActorIndex, and all are released so the next tests
            // find the pool as before.
            do {
                spawned.add(GameHarness.call("GameCanvas", "activateActor", -1, true));
            } while (v(spawned.get(spawned.size() - 1), "actorIndex") < 64);
            for (Object s : spawned) {
                assertEquals(v(s, "actorIndex"), GameHarness.call("GameCanvas", "findActorIndex", v(s, "actorId")));
            }
            for (Object s : spawned) {
                GameHarness.call("GameCanvas", "releaseActor", v(s, "actorIndex"));
            }
            return null;
        });
    }

    @Test
    public void c_levelActorsStartWhereTheMapPutsThem() throws Exception {
        playLevel(1);
        int[] moved = new int[1];
        ui(() -> {
            for (Object a : active()) {
                int cell = v(a, "actorId"), x = v(a, "posX") >> 8, speed = v(a, "vx");
                assertEquals(rec(cell, 2), v(a, "classId"));
                assertEquals(rec(cell, 10), v(a, "posY") >> 8);
                assertEquals(rec(cell, 13) & 1, v(a, "flipped"));
                // x may have changed since activation, so only its direction is checked: a flipped
                // fish adds vx, so it can only have moved right of its record x.
                assertTrue("swims the way it faces", speed == 0 || (rec(cell, 13) == 1 ? x >= rec(cell, 8) : x <= rec(cell, 8)));
                moved[0] += x == rec(cell, 8) ? 0 : 1;
            }
            return null;
        });
        assertTrue(moved[0] >= 2);
        Object fish = null;
        for (int cell = 1; fish == null; cell++) {
            fish = shell(cell) != null && v(shell(cell), "vx") > 0 ? shell(cell) : null;
        }
        Object swimmer = fish;
        int frame = v(fish, "frame");
        // animate advances the frame once its tick count reaches the frame's duration.
        until(() -> v(swimmer, "frame") != frame, 5000, "its swim animation runs");
        // Cell 7 lies more than a screen width right of the camera, so swim releases it once it is
        // past the view rectangle plus 80 px and its bounds miss the view.
        Object far = ui(() -> GameHarness.call("GameCanvas", "activateActor", 7, false)); // its record lies out of view
        assertTrue(rec(7, 8) > i("offsetX") + 320 && far != null);
        until(() -> v(far, "state") < 0 && shell(7) == null, 2000, "out of view it releases itself");
        // Leaving the view does not set 0x400, which only eating or a remove keyframe sets, so the
        // cell can be activated again.
        assertEquals("not gone for good", 0, ((int[]) f("mapTypes"))[7] & 0x400);
    }

    @Test
    public void d_cutsceneKeyframesMoveItsActorsAndLeftSoftSkips() throws Exception {
        onPlayer(3); // the player reaches the oyster, the section's trigger
        until(() -> b("active"), 3000, "the cutscene starts");
        assertEquals(0, i("currentSection"));
        assertEquals(3, i("sectionCell"));
        short[] cells = ((short[][]) f("sectionActorIds"))[0];
        byte[][] keys = ((byte[][][]) f("sectionKeyframes"))[0];
        int between = 0;
        for (int sample = 0; sample < 4; sample++) {
            Thread.sleep(700);
            between += (Integer) ui(() -> {
                int t = i("sectionFrame") - 1, mid = 0; // the frame's applyKeyframe ran before sectionFrame++
                for (int m = 0; m < cells.length; m++) {
                    byte[] d = keys[m];
                    int k = 0;
                    // The same keyframe search and linear step as applyKeyframe: at t 20, between
                    // a keyframe at t 10 with x 100 and one at t 30 with x 140, x = 100 + 40 * 10
                    // / 20 = 120.
                    while (k + 8 < d.length && (d[k + 8] & 255) <= t) {
                        k += 8;
                    }
                    int x = s16(d, k + 3), y = s16(d, k + 5);
                    if (k + 8 < d.length) {
                        int t0 = d[k] & 255, span = (d[k + 8] & 255) - t0;
                        x += (s16(d, k + 11) - x) * (t - t0) / span;
                        y += (s16(d, k + 13) - y) * (t - t0) / span;
                        // Counts members whose x changes towards the next keyframe, so a nonzero
                        // total means at least one sample fell mid-motion.
                        mid += s16(d, k + 11) != s16(d, k + 3) ? 1 : 0;
                    }
                    Object a = shell(cells[m]);
                    assertEquals("at " + t + " member " + m, x, v(a, "posX") >> 8);
                    assertEquals(y, v(a, "posY") >> 8);
                    assertEquals(d[k + 1], v(a, "anim"));
                    assertEquals(d[k + 7] & 1, v(a, "flipped"));
                }
                return mid;
            });
        }
        assertTrue("samples between two keyframes", between > 0);
        // The section has not reached its length yet, so reaching its end below has to come from
        // the soft key.
        assertTrue(i("sectionFrame") < ((short[]) f("sectionLengths"))[0]);
        hold(LSOFT, () -> !b("active"), "the left soft key skips to the end");
        assertEquals(-1, i("currentSection"));
        int[] types = (int[]) f("mapTypes");
        // 0x40 marks the trigger as played, so touching the oyster again does not restart the
        // section.
        assertTrue("the trigger played", (types[3] & 0x40) != 0);
        // Member 2's last keyframe has the remove bit, which sets 0x400 on its cell and releases
        // its shell.
        assertTrue("removed on its last keyframe", (types[cells[2]] & 0x400) != 0 && shell(cells[2]) == null);
        byte[] last = keys[1];
        // The last 8-byte keyframe starts at length - 8, so its s16 y sits at length - 3.
        assertEquals(s16(last, last.length - 3), v(shell(cells[1]), "posY") >> 8);
        // Status 10 is play, restored once the cutscene ends.
        assertEquals(10, GameHarness.status());
    }

    /**
     * Big-endian signed 16-bit read, the same decoding rec uses for x and y.
     */
    static int s16(byte[] d, int o) {
        return (short) (d[o] << 8 | d[o + 1] & 255);
    }
}
