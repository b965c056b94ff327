/**
 * Opens GameCanvas.shareUrls[menuMode] via platformRequest on its own thread, printing failures.
 */
final class UrlOpenThread extends Thread {
    public void run() {
        try {
            RA.m_midlet.platformRequest(GameCanvas.shareUrls[GameCanvas.menuMode]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
