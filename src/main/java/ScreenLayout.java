/**
 * Holds the map view height: the 320-pixel screen height minus GameCanvas.viewHeight.
 */
public class ScreenLayout {
	public static final int mapViewHeight = 320 - GameCanvas.viewHeight;
}
