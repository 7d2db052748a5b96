/*
 * open must run before update or paint so that url holds the app property; a missing property
 * leaves url null, which hides the text and blocks the request.
 */
import javax.microedition.lcdui.Graphics;

// 更多游戏: 左软键打开 MIDlet-Info-URL, 右软键返回菜单
public final class OptionsScreen {

	private static String url;

	public static void open() {
		url = CMIDlet.instance.getAppProperty("MIDlet-Info-URL");
	}

	public static void update() {
		if (KeyInput.isPressed(65536) && url != null) {
			try {
				// A failed platform request is ignored, and the screen stays as it was.
				CMIDlet.instance.platformRequest(url);
			} catch (Exception e) {
			}
		} else if (KeyInput.isPressed(131072)) {
			GameCanvas.inMenu = true;
		}
	}

	public static void paint(Graphics g) {
		GameCanvas.drawBackground(g, 0);
		TextRenderer.draw(g, "更多精彩游戏", 160, 80, 17, 0xFFFFFF);
		if (url != null) {
			TextRenderer.draw(g, url, 160, 110, 17, 8421504);
		}
		GameCanvas.drawSoftKeys(g, "下载", "返回", 240895, -1);
	}
}
