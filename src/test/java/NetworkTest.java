import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.net.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** The online ranking, the mobile number and the share list with its SMS, against the stand-ins. Screen 41 needs
 * cursorEnabled off, so the ranking runs on 59's page 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    static Process server;
    static final StringBuffer out = new StringBuffer();

    @BeforeClass
    public static void up() throws Exception {
        // inheritIO lets the server's output appear in the test log.
        server = new ProcessBuilder("python3", "stubs/ranking/server.py", "8090").inheritIO().start();
        // Waits until the port takes connections, for up to 10 s.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", 8090)) {
                return true;
            } catch (Exception e) { return false; }
        });
        // Copies System.out into out so the tests can search for the SMS and link lines. Each byte
        // becomes one char, which is enough for the ASCII text searched for.
        PrintStream orig = System.out; // the SMS device and platformRequest print here
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                orig.write(b);
                out.append((char) b);
            }
        }, true));
    }

    @AfterClass
    public static void down() { server.destroy(); }

    /**
     * Checks before sleeping, so a condition that already holds returns at once. After 10 s the
     * wait fails as an assertion.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Object g(String name) throws Exception { return GameHarness.get("GameCanvas", name); }

    static int num(String name) throws Exception { return ((Number) g(name)).intValue(); }

    static void keys(int... codes) throws Exception {
        for (int k : codes) GameHarness.key(k);
    }

    static void type(String digits) throws Exception {
        // key(c) passes the character code, e.g. '1' is 49, MIDP's code for the number key 1.
        for (char c : digits.toCharArray()) GameHarness.key(c);
    }

    /** Presses the key that starts a RankingClient task and waits for its result code (0 done, 1 failed). */
    static void task(int key, int result) throws Exception {
        // 99 is neither 0 nor 1, so an earlier task's result cannot satisfy the wait.
        GameHarness.set("RankingClient", "resultCode", 99);
        GameHarness.key(key);
        waitFor(() -> GameHarness.getInt("RankingClient", "resultCode") == result);
    }

    /** From the main menu: down to the row, select, and wait until the screen has faded in. */
    static void open(int row, int status) throws Exception {
        // The first test to run starts the game.
        if (GameHarness.loader == null) {
            GameHarness.toMainMenu();
        }
        // Up to five -7 presses to back out to the main menu from wherever the last test stopped.
        for (int i = 0; i < 5 && GameHarness.status() != 7; i++) GameHarness.key(-7);
        waitFor(() -> GameHarness.status() == 7);
        Thread.sleep(300); // changeStatus clears fadeInDone just after the status
        waitFor(() -> (Boolean) g("fadeInDone") && (Boolean) g("dragging"));
        // -2 moves down and -5 selects.
        for (int i = 0; i < row; i++) GameHarness.key(-2);
        GameHarness.key(-5);
        waitFor(() -> GameHarness.status() == status);
        Thread.sleep(300);
        waitFor(() -> (Boolean) g("fadeInDone"));
    }

    static void setBest(int score) throws Exception {
        ((String[]) g("topScores"))[0] = "TST" + String.format("%06d", score);
    }

    /** The list and rank shown: allScores (mobile's last four or XXXX, then score), defaultPlayerName. */
    static String shown() throws Exception {
        return String.join(",", (String[]) g("allScores")) + "," + g("defaultPlayerName");
    }

    /** The same from the stand-in's answer to the same id and score (it keeps the best: nothing changes). */
    static String expected(String id, int score) throws Exception {
        // Posting the same id and score again changes nothing on the server, so its answer matches
        // what the game received.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/wap/ranking/heavyweapon/updateranking.jsp")
                .openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("id=" + id + "&score=" + score).getBytes());
        String[] e;
        try (InputStream in = c.getInputStream()) {
            // The answer holds ten "score|mobile" entries, then the rank at index 10, all
            // separated by ':'.
            e = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().trim().split(":");
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            String[] p = e[i].split("\\|");
            // A "null" mobile is shown as XXXX. Otherwise the last four digits come before the
            // score, so 13800138000 and 777777 give "8000777777". A mobile needs at least four
            // characters.
            b.append(p[1].equals("null") ? "XXXX" : p[1].substring(p[1].length() - 4)).append(p[0]).append(',');
        }
        return b.append(e[10]).toString();
    }

    @Test
    public void a_rankingSendsTheBestScoreAndShowsTheServersList() throws Exception {
        open(2, 59);
        keys(-4); // page 1, the online ranking
        waitFor(() -> num("inputMode") == 1);
        setBest(654321);
        task(-6, 0); // task 3
        waitFor(() -> num("busy") == 0);
        assertEquals(expected((String) GameHarness.get("RankingClient", "userId"), 654321), shown());
        assertTrue(shown().contains("654321"));

        // While this gateway is set, the task must end in failure (1).
        GameHarness.set("RankingClient", "gateway", "127.0.0.1:9"); // the server is down
        task(-6, 1);
        waitFor(() -> num("busy") == 3); // the failure message
        waitFor(() -> num("busy") == 0); // goes by itself
        // The gateway is restored so later tests reach the server again.
        GameHarness.set("RankingClient", "gateway", "127.0.0.1:8090");
        keys(-7);
        waitFor(() -> GameHarness.status() == 7);
    }

    @Test
    public void b_settingsSendsAndKeepsTheMobile() throws Exception {
        open(3, 31);
        keys(-2); // down from the volume into the phone field
        waitFor(() -> (Boolean) g("inputActive") && num("menuSelection") == 1);
        type("13800");
        keys(-6);
        // Five digits are under the eleven needed, so the error shows at once.
        assertEquals(4, num("busy")); // < 11 digits: input error
        waitFor(() -> num("busy") == 0);
        // The earlier digits are kept after the error: "13800" + "138000" = "13800138000".
        type("138000");
        assertEquals("13800138000", g("currentText"));
        setBest(777777);
        task(-6, 0); // task 4: changemobile, then the ranking
        waitFor(() -> num("busy") == 0);
        assertEquals("13800138000", g("savedPhone"));
        assertEquals(expected((String) GameHarness.get("RankingClient", "userId"), 777777), shown());
        assertTrue(shown().contains("8000777777")); // the server has the mobile
        // Blanked to eleven spaces so the assert below can only pass if loadWebInfo reads the
        // number back.
        GameHarness.set("GameCanvas", "savedPhone", "           ");
        GameHarness.call("GameCanvas", "loadWebInfo"); // "userinfor", as at a start
        assertEquals("13800138000", g("savedPhone"));
        keys(-7);
        waitFor(() -> GameHarness.status() == 7);
    }

    @Test
    public void c_onlineScreenPagesShareListLinkAndSms() throws Exception {
        open(2, 59);
        keys(-6); // page 0: the number entry
        waitFor(() -> (Boolean) g("clipFull") && (Boolean) g("inputActive"));
        type("13700137000");
        keys(-6);
        assertTrue((Boolean) g("nameEntered")); // its confirm
        task(-6, 0); // task 4, then page 1 shows the ranking
        waitFor(() -> num("inputMode") == 1 && num("busy") == 0);
        assertEquals("13700137000", g("savedPhone"));
        keys(-4); // page 2, the share list
        waitFor(() -> num("inputMode") == 2);
        task(-6, 0); // task 5
        waitFor(() -> num("busy") == 0);
        assertEquals("http://games.example/download", g("downloadUrl"));
        assertEquals("\u6392\u884c\u699c\u5468\u8d5b", ((String[]) g("buttonLabels"))[0]);
        assertTrue(((String[]) g("optionLabels"))[0].startsWith("\u6bcf\u5468\u4e00"));
        assertEquals("http://games.example/ranking", ((String[]) g("shareUrls"))[0]);
        assertTrue(((Object[]) g("cardImages"))[0] != null && ((Object[]) g("cardImages"))[1] != null);
        keys(-2, -1, -5); // down, up, select: row 0's text
        waitFor(() -> !(Boolean) g("shareListShown"));
        keys(-6); // its link
        // Following the link prints this line.
        waitFor(() -> out.indexOf("following URL: http://games.example/ranking") >= 0);
        keys(-7); // back to the list
        waitFor(() -> (Boolean) g("shareListShown"));
        keys(-2, -2, -2, -2); // down past the last row into the number
        waitFor(() -> (Boolean) g("clipFull") && (Boolean) g("inputActive"));
        type("13900139000");
        task(-6, 0); // task 6
        // Throws if the SMS line is not in out yet. The task's result is awaited first.
        String sms = out.substring(out.indexOf("SMS to sms://13900139000: "));
        assertTrue(sms.substring(0, sms.indexOf('\n')).endsWith("http://games.example/download"));
        waitFor(() -> num("busy") == 0);
    }
}
