/*
 * Runs the MIDlet lifecycle around one GameCanvas. startApp builds the canvas and starts its loop
 * only on the first call, then on every call notifies it and makes it the current display.
 * pauseApp hides it. destroyApp raises the exit flag, shuts the canvas down, waits a second and
 * reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RA extends MIDlet {
    public static long buildStamp = 1834839927L;
    public static RA m_midlet = null;
    public static GameCanvas m_game = null;

    /**
     * Publishing the instance here is what lets RankingClient's static block read the
     * Ranking-Gateway property; if that class initializes before this runs, the default gateway
     * stays.
     */
    public RA() {
        m_midlet = this;
    }

    public void startApp() {
        Logger.log("startApp");
        // Resuming after pauseApp reaches startApp again, and this check keeps it from building a
        // second canvas.
        if (m_game == null) {
            Logger.log("creating game.");
            m_game = new GameCanvas();
            Logger.log("init game.");
            m_game.startGameLoop();
            Logger.log("game inited.");
        }
        m_game.showNotify();
        Display.getDisplay(m_midlet).setCurrent(m_game);
    }

    public void pauseApp() {
        m_game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        if (m_game != null) {
            GameCanvas.exitRequested = true;
            m_game.shutdown();
            m_game = null;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException iex) {
            // ignore
        }
        notifyDestroyed();
    }

    public void more() {
        try {
            m_midlet.platformRequest("http://games.example/more");
        } catch (Exception e) {
            // ignore
        }
        // The MIDlet is destroyed even if the platform request threw.
        destroyApp(true);
    }
}
