final class UrlOpenThread extends Thread {
    public void run() {
        try {
            RA.m_midlet.platformRequest(GameCanvas.linkUrls[GameCanvas.linkIndex]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
