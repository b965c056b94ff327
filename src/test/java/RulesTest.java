/*
 * Plays one game through its rules. Each test stages a situation from where the previous one
 * stopped, so the name order matters. The helpers read the player's fields and write Actor
 * statics. lastBite leaves one life and one HP with no invulnerability, so the next bite from a
 * bigger fish ends the game. The run covers the story, movement, eating and combos, growth and
 * clearing, redirects, damage, game over, a high score, auto-scroll, the boss and the ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of play, each run by the game's own tick in one game: the story and level 0, a cutscene and a
 * clear that redirect, levels 3 and 6, game over twice, auto-scroll level 4, boss level 24 and the ending.
 * A test stages a situation (puts a fish on the player, sets a count) and the game does the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends Steps {
    static Object player() throws Exception {
        return f("Actor.player");
    }

    static int p(String field) throws Exception {
        return ActorTest.v(player(), field);
    }

    static void set(String field, int value) throws Exception {
        ui(() -> {
            GameHarness.set("Actor", field, value);
            return null;
        });
    }

    /** The player's last life and HP: the next bite of the bigger fish in cell `cell` ends the game. */
    static void lastBite(int cell) throws Exception {
        ui(() -> {
            GameHarness.set("Actor", "lives", 1);
            GameHarness.set("Actor", "playerHp", 1);
            // Zeroing invulnerableTimer removes the safe window an earlier bite left, so the next
            // bite counts.
            ActorTest.put(player(), "invulnerableTimer", 0);
            return null;
        });
        ActorTest.onPlayer(cell);
    }

    @Test
    public void a_storyBeforeLevel0() throws Exception {
        toMenu(false);
        key(FIRE);
        await(8, 3000);
        key(FIRE);
        await(9, 3000);
        assertEquals(0, i("levelIndex"));
        until(() -> i("loadStage") >= 100, 30000, "level 0 loads");
        Thread.sleep(300);
        key(FIRE);
        await(16, 8000);
        assertTrue(b("Actor.storyActive"));
        // The story is compared with '|' and spaces removed, so only the way it is split into
        // lines may differ.
        String story = ((String[]) f("menuLabels"))[105], shown = String.join("", (String[]) f("creditLines"));
        assertEquals(story.replaceAll("[| ]", ""), shown.replaceAll("[| ]", ""));
        // Up to 30 FIRE presses, stopping once the status leaves 16, page through the story.
        for (int n = 0; n < 30 && GameHarness.status() == 16; n++) {
            key(FIRE);
        }
        await(10, 3000);
        assertFalse(b("Actor.storyActive"));
    }

    @Test
    public void b_arrowsMoveThePlayerWithinTheMap() throws Exception {
        int x = p("posX");
        // Positions carry 8 fraction bits, so 10 << 8 = 2560 posX units is 10 pixels.
        hold(RIGHT, () -> p("posX") > x + (10 << 8), "right");
        assertEquals(1, p("flipped"));
        int x2 = p("posX");
        // flipped is 1 facing right and 0 facing left, and the leftward move comes only after the
        // rightward speed is braked.
        hold(LEFT, () -> p("posX") < x2 - (10 << 8), "left, once it has braked");
        assertEquals(0, p("flipped"));
        ui(() -> {
            // From (4,4) pixels, holding UP and then LEFT pushes the player into the top-left
            // corner, where both coordinates clamp at 0.
            ActorTest.put(player(), "posX", 4 << 8);
            ActorTest.put(player(), "posY", 4 << 8);
            return null;
        });
        hold(UP, () -> p("posY") == 0, "up to the map's edge");
        hold(LEFT, () -> p("posX") == 0, "left to the map's edge");
        Thread.sleep(300);
        assertEquals("it stays in the map", 0, p("posX") | p("posY"));
        hold(DOWN, () -> p("posY") > 10 << 8, "down");
    }

    @Test
    public void c_eatingSmallerFishScoresGrowsAndCombos() throws Exception {
        int score = i("Actor.score"), bar = i("Actor.growth");
        short[][] grid = (short[][]) f("speciesTable");
        int row = 0;
        // Finds the species row of class 8, whose column 2 counts how many of that species were
        // eaten.
        while (grid[row][0] != 8) {
            row++;
        }
        int eaten = grid[row][2];
        ActorTest.onPlayer(1); // two fish of class 8: 10 points, growth 1, size level 1 as the player's
        ActorTest.onPlayer(3);
        until(() -> ActorTest.shell(1) == null && ActorTest.shell(3) == null, 3000, "both eaten and released");
        // The first fish scores 10 and the second scores 10 times an eatChain of 2, or 20, for 30
        // in all.
        assertEquals("10, then 10 x 2 for the combo", score + 30, i("Actor.score"));
        assertEquals(bar + 2, i("Actor.growth"));
        assertEquals(2, i("Actor.eatChain"));
        assertTrue("the combo window is open", p("comboTimer") > 0);
        assertEquals(eaten + 2, ((short[][]) f("speciesTable"))[row][2]);
        int[] types = (int[]) f("mapTypes");
        assertTrue("gone for good", (types[1] & types[3] & 0x400) != 0);
    }

    @Test
    public void d_growingThenTheGoalClearsAndTheNextLevelOpens() throws Exception {
        short[] times = ((short[][]) f("Actor.growthThresholds"))[0];
        set("growth", times[1] - 1);
        ActorTest.onPlayer(5);
        until(() -> p("growthStage") == 1, 3000, "the player grows one size");
        assertEquals(1, p("anim"));
        set("growth", i("Actor.growthGoal") - 1);
        ActorTest.onPlayer(2);
        await(32, 3000);
        int score = i("Actor.score");
        // On a clear, totalScore takes the running score. The next level keeps the score but
        // starts growth at 0.
        assertEquals(score, i("Actor.totalScore"));
        assertTrue(i("Actor.levelPoints") > 0);
        assertTrue("the next level opens", i("bestLevel") >= 1);
        keyTo(LSOFT, 9);
        assertEquals(1, i("levelIndex"));
        loadToPlay();
        assertEquals("the score is kept", score, i("Actor.score"));
        assertEquals(0, i("Actor.growth"));
    }

    @Test
    public void e_redirectsAfterACutsceneAndAfterAClear() throws Exception {
        set("exitLevel", 1);
        set("exitTargetLevel", 3);
        ActorTest.onPlayer(3); // the trigger of level 1's cutscene
        until(() -> b("active"), 3000, "the cutscene starts");
        hold(LSOFT, () -> GameHarness.status() == 9, "its end goes to exitTargetLevel");
        assertEquals(3, i("levelIndex"));
        set("exitLevel", -1);
        loadToPlay();
        set("clearRedirectLevel", 4);
        set("clearTargetLevel", 6);
        set("growth", i("Actor.growthGoal")); // the goal reached
        await(32, 3000);
        assertEquals(4, i("levelIndex"));
        keyTo(LSOFT, 9);
        assertEquals(6, i("levelIndex"));
        set("clearRedirectLevel", -1);
        loadToPlay();
    }

    @Test
    public void f_aBiggerFishCostsHpThenALife() throws Exception {
        int hp = i("Actor.playerHp"), lives = i("Actor.lives");
        assertEquals(5, lives);
        ActorTest.onPlayer(6); // class 12, size level 2, damage 1
        until(() -> i("Actor.playerHp") < hp, 3000, "the bite costs HP");
        assertTrue("the view shakes", b("viewShaking"));
        assertEquals(hp - 1, i("Actor.playerHp"));
        assertTrue("a moment of safety", p("invulnerableTimer") > 0);
        Thread.sleep(500);
        // Half a second later HP is unchanged, because the invulnerability window blocks repeated
        // bites.
        assertEquals(hp - 1, i("Actor.playerHp"));
        ui(() -> {
            GameHarness.set("Actor", "playerHp", 1);
            ActorTest.put(player(), "invulnerableTimer", 0);
            return null;
        });
        ActorTest.onPlayer(6);
        until(() -> i("Actor.lives") == lives - 1, 3000, "HP 0 costs a life");
        // Losing a life refills HP to playerMaxHp, and play goes on at status 10.
        assertEquals(i("Actor.playerMaxHp"), i("Actor.playerHp"));
        assertEquals(10, GameHarness.status());
    }

    @Test
    public void g_noLivesEndTheGameOrEnterAHighScore() throws Exception {
        set("score", i("hiScore"));
        lastBite(6);
        await(37, 3000);
        until(() -> !b("creditsDone"), 5000, "the game over screen");
        keyTo(LSOFT, 8);
        ActorTest.playLevel(6);
        // One point above the bar leads to the initials entry, and the saved record ends with 000
        // and then the score.
        int score = i("hiScore") + 1;
        set("score", score);
        lastBite(6);
        await(53, 3000);
        until(() -> b("inputActive"), 5000, "the initials entry");
        key(FIRE);
        await(58, 3000);
        String[] stored = (String[]) ui(() -> {
            String[] s = new String[5];
            GameHarness.call("GameCanvas", "loadRecords", "lscore", s);
            return s;
        });
        assertTrue(Arrays.toString(stored), Arrays.asList(stored).contains(f("playerInitials")));
        assertTrue(((String) f("playerInitials")).endsWith("000" + score));
        Thread.sleep(500);
        key(RSOFT);
        await(47, 3000);
        menuReady();
    }

    @Test
    public void h_autoScrollCountdownClears() throws Exception {
        ActorTest.playLevel(4);
        assertTrue(b("autoScrollLevel") && b("Actor.countdownRunning"));
        int x = i("offsetX"), t = i("Actor.countdown");
        Thread.sleep(1000);
        assertTrue("the view scrolls", i("offsetX") > x);
        assertTrue("the countdown runs", i("Actor.countdown") < t);
        until(() -> ui(() -> {
            for (Object a : ActorTest.active()) {
                if (ActorTest.v(a, "actorId") < 0 && ActorTest.v(a, "classId") < 38
                        && ActorTest.v(a, "posX") >> 8 > ((short[]) f("viewRect"))[2]) {
                    return true;
                }
            }
            return false;
        }).equals(true), 5000, "a fish comes in at the leading edge");
        set("countdown", 20);
        await(32, 5000);
        assertEquals(5, i("levelIndex"));
        keyTo(RSOFT, 8);
    }

    @Test
    public void i_bossLevelClearedByBeatingTheBoss() throws Exception {
        ActorTest.playLevel(24);
        short[][] grid = (short[][]) f("speciesTable");
        assertEquals("the boss heads the food chain", 36, grid[0][0]);
        set("growth", ((short[][]) f("Actor.growthThresholds"))[24][3]);
        until(() -> p("growthStage") == 3, 3000, "the player at its biggest");
        Object boss = ActorTest.onPlayer(13); // 4 bites (fishStats column 4)
        // For up to 60 rounds, 200 ms apart, the boss is put back on the player until the status
        // leaves play.
        for (int n = 0; n < 60 && GameHarness.status() == 10; n++) {
            ActorTest.onPlayer(13); // it keeps biting
            Thread.sleep(200);
        }
        await(32, 1000);
        assertTrue("the boss was eaten", (((int[]) f("mapTypes"))[13] & 0x400) != 0);
        assertEquals(1, ActorTest.v(boss, "hp"));
        // Clearing level 24 sets levelIndex to 25, and LSOFT from there leads to the ending,
        // status 40.
        assertEquals(25, i("levelIndex"));
    }

    @Test
    public void j_endingAfterTheLastLevel() throws Exception {
        keyTo(LSOFT, 40);
        Thread.sleep(500);
        assertNotNull(f("Actor.endingText"));
        Object hero = null;
        for (Object a : ActorTest.active()) {
            hero = ActorTest.v(a, "classId") == 0 ? a : hero;
        }
        int x = ActorTest.v(hero, "posX");
        Thread.sleep(500);
        assertTrue("the ending's actors swim", ActorTest.v(hero, "posX") > x);
        keyTo(LSOFT, 47);
        menuReady();
    }
}
