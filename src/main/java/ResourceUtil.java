/*
 * Static drawing and math helpers: image reuse or loading, ARGB fills, outlined text, width-table
 * line wrapping that drawWrappedText clips and draws, angle-based vectors, rectangle overlap and
 * percent rolls from one shared Random.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtil {

	private static Random random = new Random();

	// 已加载则直接返回, 否则读取 /name.png
	public static Image loadImage(String name, Image old) {
		if (old != null) {
			return old;
		}
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	// 半透明填充, color 为 ARGB
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		// One row of w pixels is built once and drawn h times with alpha on, so the color's alpha
		// byte blends over what is already drawn.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = color;
		}
		for (int i = 0; i < h; i++) {
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
		}
	}

	// outline 为 -1 时不描边
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		if (outline != -1) {
			g.setColor(outline);
			// Drawing at all nine offsets from -1 to 1 leaves a one-pixel outline once the main
			// text is drawn over it.
			for (int i = 0; i < 9; i++) {
				g.drawString(text, x + i % 3 - 1, y + i / 3 - 1, anchor);
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// 按字宽表分行: widths[0] 半角, widths[1] 全角
	public static String[] wrapText(String text, byte[] widths, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int w = widths[c < 128 ? 0 : 1];
			// A newline ends the line and is dropped, while a character that would overflow starts
			// the next line; with widths 8 and 12 and maxWidth 20, "ab中" splits into "ab" and "中".
			if (c == '\n' || width + w > maxWidth) {
				lines.addElement(text.substring(start, i));
				start = c == '\n' ? i + 1 : i;
				width = 0;
			}
			if (c != '\n') {
				width += w;
			}
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// 在 rect {-1, x, y, w, h} 内从 y 起逐行绘制, 返回文字总高度
	public static int drawWrappedText(Graphics g, String text, int y, short[] rect, int anchor, int color) {
		String[] lines = wrapText(text, CharWidths.widths, rect[3]);
		int lineHeight = g.getFont().getHeight();
		// rect[3] serves as both the wrap width and the clip width, and centred text starts at the
		// middle of it.
		int x = (anchor & Graphics.HCENTER) != 0 ? rect[1] + rect[3] / 2 : rect[1];
		g.setClip(rect[1], rect[2], rect[3], rect[4]);
		for (int i = 0; i < lines.length; i++) {
			TextRenderer.draw(g, lines[i], x, y + i * lineHeight, anchor, color);
		}
		g.setClip(0, 0, 320, 240);
		return lines.length * lineHeight;
	}

	// 按256分度的角度求速度分量
	public static int cosScaled(int speed, int angle) {
		// An angle of 256 is a full turn, so angle 64 gives 0 here and speed from sinScaled.
		return (int) (speed * Math.cos(angle * Math.PI / 128));
	}

	public static int sinScaled(int speed, int angle) {
		return (int) (speed * Math.sin(angle * Math.PI / 128));
	}

	// 矩形 {x, y, w, h} 是否相交
	public static boolean overlaps(short[] a, short[] b) {
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public static boolean rollChance(int percent) {
		return random.nextInt(100) < percent;
	}
}
