/*
 * Draws plain text through ResourceUtil.drawText with outlining turned off.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

	public static void draw(Graphics g, String text, int x, int y, int anchor, int color) {
		ResourceUtil.drawText(g, text, x, y, anchor, color, -1);
	}
}
