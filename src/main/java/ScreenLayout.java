public class ScreenLayout {
	public static final int screenOffset = 320 - GameCanvas.viewHeight;
}
