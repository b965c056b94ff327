import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/** The user's way through the screens, shared by the screen tests: keys in, statuses and fields out. */
class Steps {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    /** A GameCanvas field, or "Actor.x"; instance fields are read from the canvas. */
    static Object f(String name) throws Exception {
        // "Actor.x" splits into class and field; the dot is escaped because split takes a regex,
        // and a plain name means GameCanvas.
        String[] p = name.contains(".") ? name.split("\\.") : new String[] {"GameCanvas", name};
        Field fl = GameHarness.field(p[0], p[1]);
        // A static field is read with a null receiver.
        return fl.get(Modifier.isStatic(fl.getModifiers()) ? null : GameHarness.canvas);
    }

    static int i(String name) throws Exception {
        return ((Number) f(name)).intValue();
    }

    static boolean b(String name) throws Exception {
        // Throws if the field holds null or a non-Boolean.
        return (Boolean) f(name);
    }

    /** Runs on the event thread between two frames, as the game's own code runs. */
    static Object ui(Callable<Object> c) throws Exception {
        FutureTask<Object> t = new FutureTask<>(c);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(t);
        // A task that never runs fails after 10 seconds, and an exception thrown inside it comes
        // back wrapped in an ExecutionException.
        return t.get(10, TimeUnit.SECONDS);
    }

    static void status(int s) throws Exception {
        ui(() -> GameHarness.call("GameCanvas", "changeStatus", s));
    }

    static void await(int s, long ms) throws Exception {
        assertTrue("status " + s + " expected, is " + GameHarness.status(), GameHarness.waitStatus(s, ms));
        Thread.sleep(100);
    }

    static void until(Callable<Boolean> c, long ms, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that already holds passes even with
        // ms of 0.
        while (!c.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A press and a release, each delivered on the event thread between frames as the host delivers keys. */
    static void key(int code) throws Exception {
        hold(code, () -> true, "");
    }

    /** Keys read in a frame as the last key code (the soft keys of 0, -5..-7 and play): held until s shows. */
    static void keyTo(int code, int s) throws Exception {
        hold(code, () -> GameHarness.status() == s, "key " + code + " leads to " + s);
    }

    static void hold(int code, Callable<Boolean> c, String what) throws Exception {
        send("keyPressed", code);
        // The key stays down long enough for at least one frame to read it.
        Thread.sleep(120);
        long end = System.currentTimeMillis() + 3000;
        while (!c.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The key is released whether or not the condition came true, and the condition is checked
        // once more after the release.
        send("keyReleased", code);
        Thread.sleep(120);
        assertTrue(what + ", status " + GameHarness.status(), c.call());
    }

    static void send(String event, int code) throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(event, int.class);
        // Canvas declares the key handlers protected.
        m.setAccessible(true);
        ui(() -> m.invoke(GameHarness.canvas, code));
    }

    /** From the program's start through the logo, the sound prompt and the loading bar to the main menu. */
    static void toMenu(boolean sound) throws Exception {
        GameHarness.start();
        await(0, 15000);
        until(() -> !b("showingLogo"), 10000, "the logo gives way to the sound prompt");
        hold(sound ? LSOFT : RSOFT, () -> b("isConfirm"), "the prompt takes the soft key");
        assertEquals(sound, b("soundEnabled"));
        await(47, 20000);
        await(7, 30000);
        menuReady();
    }

    static void menuReady() throws Exception {
        await(7, 30000);
        ready();
    }

    /** The menu screens take keys once their fade is over. */
    static void ready() throws Exception {
        until(() -> b("dragging") && b("fadeInDone"), 8000, "the screen fades in");
    }

    /** Main menu entry 0 (start), level select, the loading screen and the wheel into play. */
    static void toPlay() throws Exception {
        key(FIRE);
        await(8, 3000);
        key(FIRE);
        await(9, 3000);
        loadToPlay();
    }

    static void loadToPlay() throws Exception {
        until(() -> i("loadStage") >= 100, 30000, "the level loads to 100%");
        Thread.sleep(300);
        key(FIRE);
        await(55, 3000);
        long end = System.currentTimeMillis() + 20000;
        // play must hold for a while: the story before level 0 opens on play's first frame
        for (int seen = 0; seen < 8 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            int s = GameHarness.status();
            if (s == 16) {
                key(FIRE);
            }
            seen = s == 10 ? seen + 1 : 0;
        }
        await(10, 5000);
        Thread.sleep(500);
    }
}
