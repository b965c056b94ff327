import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real program once per test JVM in MicroEmulator's Headless runner with the
 * game on --appclasspath and record stores in memory. The game's classes live in the MIDlet class loader,
 * so the tests reach them by reflection and drive the canvas through its key handlers.
 */
public class GameHarness {
    static ClassLoader loader;
    static Object canvas;

    /**
     * Starts at most once per JVM and returns at once after that. It is synchronized so two
     * callers cannot start two hosts.
     */
    public static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        // Record stores are kept in memory, so nothing persists from one test JVM to the next. The
        // screen is 240x320 and the MIDlet class is RA.
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclasspath", "target/classes", "--rms", "memory",
                "--propertiesjad", "src/test/resources/test.jad", "--resizableDevice", "240", "320", "RA"}));
        // As a daemon, the host thread does not keep the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Only RA's class loader can resolve the game's classes.
            if (m != null && m.getClass().getName().equals("RA")) {
                loader = m.getClass().getClassLoader();
                // m_game can still be null while the MIDlet starts, so polling goes on until it is
                // set or 20 s pass.
                Object game = get("RA", "m_game");
                if (game != null) {
                    canvas = game;
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    static Class<?> type(String name) throws Exception {
        // initialize is true so a class's static fields are set up before they are read.
        return Class.forName(name, true, loader);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // A null target means this works only for static fields.
        return field(cls, name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        // Takes the first method whose name and parameter count match. Instance methods run on the
        // canvas.
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int status() throws Exception {
        return getInt("GameCanvas", "gameStatus");
    }

    /** Presses and releases a key on the canvas, on the event thread as the host delivers keys. */
    static void key(int code) throws Exception {
        // These handlers are protected on Canvas, hence the reflective access.
        Method press = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method release = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(canvas, code);
        // The pauses give the game time to act on each event before the next one.
        Thread.sleep(120);
        release.invoke(canvas, code);
        Thread.sleep(120);
    }

    /** From the start: the intro's left soft key (sound on) until it is taken, then the loading to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitStatus(0, 15000);
        // At most 50 presses of -6, the left soft key, and only while the intro is still showing.
        for (int i = 0; i < 50 && status() == 0; i++) {
            key(-6);
        }
        if (!waitStatus(7, 30000)) {
            throw new IllegalStateException("no main menu, status " + status());
        }
    }

    static boolean waitStatus(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (status() == wanted) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check, so a status reached right at the deadline still counts.
        return status() == wanted;
    }
}
