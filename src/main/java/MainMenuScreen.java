/*
 * Runs the title menu and the screens it opens as one static state machine: updateMenu and
 * paintMenu switch on the same state byte (0 menu, 1 and 3 level select, 4 and 5 paged text, 6 a
 * two-image viewer, 7 leaving through enterScreen(100)). cursor serves as both the menu selection
 * and the text page index, and savedCursor restores the menu position on return. The class also
 * paints growing panels and sliding speaker portraits from layoutTable, plays a scrolling intro
 * with a fade, and keeps two item tables keyed by item key strings.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen {

	// ==================== Menu Item Indices ====================
	public static final int MENU_NEW_GAME = 0;
	public static final int MENU_CONTINUE = 1;
	public static final int MENU_MORE_GAMES = 2;
	// index 3 = separator
	public static final int MENU_HELP = 4;
	public static final int MENU_ABOUT = 5;
	public static final int MENU_EXIT = 6;
	// ===========================================================

	public static String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", null, "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
	private static byte state;
	private static int cursor;
	private static int savedCursor;
	private static Image background;
	private static int pageIndex;
	private static Image[] pageImages = new Image[2];
	private static Image buttonImage;
	/**
	 * Bottom edge of the button image, also the base for the item text.
	 */
	private static int buttonY = 230;
	private static int pageCount = 0;
	public static boolean textFinished;
	/**
	 * Half height of the band in paintPanel; it grows with each call until it reaches half the
	 * layout height.
	 */
	public static int panelHeight = 8;
	private static int panelColor = -485687252;
	private static int panelBorderLight = 0xFFFFFF;
	private static int panelBorderDark = 0x252437;

	/**
	 * Slider position in steps of half the layout width; setting it to sliderMax restarts the
	 * slide in updateAndPaintSlider.
	 */
	public static byte sliderValue = 0;
	public static byte sliderMax = 100;

	/**
	 * Each row is {-1, x, y, width, height}; getLayout picks a group by id, whose element 0 is the
	 * panel and element 1 the slider.
	 */
	private static int[][][] layoutTable = new int[][][]{{{-1, 8, 178, 304, 60}, {-1, 2, 160, 103, 16}}, {{-1, 8, 178, 304, 60}, {-1, 215, 160, 103, 16}}, {{-1, 0, 182, 320, 58}, {-1, 0, 166, 16, 16}}, {{-1, 14, 80, 292, 80}}};

	private static byte introPhase;
	private static int introTimer;
	/**
	 * Starts at 255 and drops by 5 per paint while fadeState is 1.
	 */
	private static short fadeAlpha = 255;
	private static byte fadeState;
	private static int textHeight;

	/**
	 * Items stored by accumulateItem; pendingItems holds those given to cacheItem.
	 */
	public static Hashtable placedItems = new Hashtable();
	public static Hashtable pendingItems = new Hashtable();

	public static void loadMenuImages() {
		cursor = 0;
		background = ResourceUtil.loadImage("fengmian", background);
		buttonImage = ResourceUtil.loadImage("zibeijing_b", buttonImage);
		System.gc();
	}

	public static void unloadMenuImages() {
		background = null;
		buttonImage = null;
	}

	public static void updateMenu() {
		switch (state) {
			case 0:
				int selection = cursor;
				String[] items = menuItems;

				// 10 is key bits 2|8 and 5 is 1|4, so one pair moves forward and the other back;
				// both wrap and skip null or empty entries, for example back from 4 passes null 3
				// and lands on 2.
				if (KeyInput.isPressed(10)) {
					selection++;
					selection %= items.length;
					while (items[selection] == null || items[selection].equals("")) {
						selection++;
						selection %= items.length;
					}
				} else if (KeyInput.isPressed(5)) {
					selection--;
					if (selection < 0) {
						selection = items.length - 1;
					}
					while (items[selection] == null || items[selection].equals("")) {
						selection--;
						if (selection > items.length - 1) {
							selection = 0;
						}
					}
				}
				cursor = selection;

				// 327680 is 262144|65536, so either key confirms.
				if (KeyInput.isPressed(327680)) {
					switch (cursor) {
						case -6:
							savedCursor = -6;
							state = 6;
							pageImages = new Image[2];
							pageIndex = 0;
							pageImages[pageIndex] = ResourceUtil.loadImage("wonder" + (pageIndex + 1), pageImages[pageIndex]);
							break;
						case MENU_NEW_GAME:
							// On a failed emulator check only a console message is printed and the
							// menu stays as it is.
							if (GameCanvas.emulatorFlag && GameCanvas.checkEmulator()) {
								System.out.println("请在真机上运行！");
								return;
							}
							// Mode 0 with state 1 starts a new game, mode 1 with state 3
							// continues; both share the level select update and paint.
							LevelSelectScreen.mode = 0;
							savedCursor = MENU_NEW_GAME;
							state = 1;
							GameCanvas.initGame();
							LevelSelectScreen.init();
							break;
						case MENU_CONTINUE:
							if (GameCanvas.emulatorFlag && GameCanvas.checkEmulator()) {
								System.out.println("请在真机上运行！");
								return;
							}
							LevelSelectScreen.mode = 1;
							savedCursor = MENU_CONTINUE;
							state = 3;
							GameCanvas.initGame();
							LevelSelectScreen.init();
							break;
						case MENU_MORE_GAMES:
							GameCanvas.inMenu = false;
							OptionsScreen.open();
							break;
						case MENU_HELP:
							savedCursor = MENU_HELP;
							state = 4;
							loadText(GameCanvas.helpTexts[0]);
							break;
						case MENU_ABOUT:
							savedCursor = MENU_ABOUT;
							state = 5;
							loadText(GameCanvas.aboutTexts[0]);
							break;
						case MENU_EXIT:
							savedCursor = MENU_EXIT;
							state = 7;
							break;
					}
					return;
				}
				return;
			case 1:
			case 3:
				LevelSelectScreen.update();
				return;
			case 4:
			case 5:
				updateText();
				return;
			case 6:
				// 65536 is ignored here, 131072 leaves the viewer, and 4 and 8 both step forward,
				// which with two pages also serves as stepping back.
				if (!KeyInput.isPressed(65536)) {
					if (KeyInput.isPressed(131072)) {
						releasePages();
					} else if (KeyInput.isPressed(4)) {
						pageIndex = ++pageIndex % 2;
						// Each page image is loaded when shown, into its own slot.
						pageImages[pageIndex] = ResourceUtil.loadImage("wonder" + (pageIndex + 1), pageImages[pageIndex]);
					} else if (KeyInput.isPressed(8)) {
						pageIndex = ++pageIndex % 2;
						pageImages[pageIndex] = ResourceUtil.loadImage("wonder" + (pageIndex + 1), pageImages[pageIndex]);
					}
				}
				return;
			case 7:
				// Returns to state 0 at the saved item before calling enterScreen(100).
				state = 0;
				cursor = savedCursor;
				GameCanvas.enterScreen(100);
				return;
		}
	}

	public static void paintMenu(Graphics g) {
		switch (state) {
			case 0:
				int color = 0xFFFFFF;
				GameCanvas.drawBackground(g, 0);
				g.drawImage(background, 0, 0, 20);
				// Anchor 33 is HCENTER|BOTTOM, so buttonY is the image's bottom edge.
				g.drawImage(buttonImage, 160, buttonY, 33);
				if (cursor == MENU_MORE_GAMES) {
					color = 0xFF0000;
				}
				// Only the current item is drawn, centered on the button; MENU_MORE_GAMES is drawn
				// in red.
				TextRenderer.draw(g, menuItems[cursor], 160, buttonY - buttonImage.getHeight() / 2 + 6, 33, color);
				return;
			case 1:
			case 3:
				GameCanvas.drawBackground(g, 0);
				g.drawImage(background, 0, 0, 20);
				// Covers the background with a fill of color Integer.MIN_VALUE before the level
				// select draws.
				ResourceUtil.fillRect(g, 0, 0, 320, 240, Integer.MIN_VALUE);
				LevelSelectScreen.paint(g);
				return;
			case 4:
			case 5:
				paintText(g);
				return;
			case 6:
				GameCanvas.drawBackground(g, 0);
				g.drawImage(pageImages[pageIndex], 160, 1, 17);
				GameCanvas.drawSoftKeys(g, "下载", "返回", 240895, -1);
				ResourceUtil.drawText(g, "<<", 146, 200, 40, 8421504, 16777215);
				ResourceUtil.drawText(g, String.valueOf(pageIndex + 1), 160, 200, 33, 8421504, 16777215);
				ResourceUtil.drawText(g, ">>", 174, 200, 36, 8421504, 16777215);
				return;
		}
	}

	private static void releasePages() {
		for (int i = 0; i < 2; i++) {
			pageImages[i] = null;
		}
		// The array is dropped too; the entry to state 6 allocates a new one.
		pageImages = null;
		state = 0;
	}

	public static void restoreMenu() {
		cursor = savedCursor;
		state = 0;
	}

	public static void loadText(String text) {
		GameCanvas.textLines = ResourceUtil.wrapText(text, CharWidths.widths, 300);
		// Six lines per page, rounded up: 13 lines give 12 / 6 + 1 = 3 pages, and no lines still
		// give 1 because -1 / 6 is 0.
		pageCount = (GameCanvas.textLines.length - 1) / 6 + 1;
		// From here cursor counts pages, not menu items.
		cursor = 0;
	}

	public static void updateText() {
		if (KeyInput.isPressed(131072)) {
			// When the level select flagged a return, only the text is dropped and the state
			// stays.
			if (LevelSelectScreen.returning) {
				LevelSelectScreen.returning = false;
				GameCanvas.textLines = null;
			} else {
				state = 0;
				GameCanvas.textLines = null;
				cursor = savedCursor;
			}
		}
		// Paging stops at the first and last page instead of wrapping.
		if (KeyInput.isPressed(8)) {
			if (cursor < pageCount - 1) {
				cursor++;
				return;
			}
		} else if (KeyInput.isPressed(4) && cursor > 0) {
			cursor--;
		}
	}

	public static void paintText(Graphics g) {
		GameCanvas.drawBackground(g, 0);
		if (cursor >= pageCount || cursor < 0) {
			// Wraps an out-of-range cursor, for example -1 with 3 pages becomes 2.
			cursor = (cursor + pageCount) % pageCount;
		}
		int lineIndex = cursor * 6;
		// Up to six lines from cursor * 6, 23 pixels apart from y 50; the last page may be
		// shorter.
		for (int y = 0; y < 6 && lineIndex + y < GameCanvas.textLines.length; y++) {
			ResourceUtil.drawText(g, GameCanvas.textLines[lineIndex + y], 160, 50 + y * 23, 33, 0xFFFFFF, -1);
		}
		if (cursor != 0) {
			ResourceUtil.drawText(g, "<<", 146, 200, 40, 8421504, 16777215);
		}
		if (cursor != pageCount - 1) {
			ResourceUtil.drawText(g, ">>", 174, 200, 36, 8421504, 16777215);
		}
		TextRenderer.draw(g, "返回", 320, 240, 40, 16777215);
	}

	public static final void paintPanelAt(Graphics g, int layoutId) {
		paintPanel(g, getLayout(layoutId)[0]);
	}

	public static void updateAndPaintSlider(Graphics g, int layoutId) {
		// The second rectangle of the layout places the portrait and name.
		int[] layout = getLayout(layoutId)[1];
		int position = 0;
		switch (layoutId) {
			case 327680:
				// Left slider: from sliderMax it jumps to -2, then counts -1, 0 and holds at 0.
				if (sliderValue == sliderMax) {
					sliderValue = -2;
				} else {
					if (++sliderValue >= 0) {
						sliderValue = 0;
					}
				}
				break;
			case 327681:
				// Right slider: from sliderMax it starts at 2, then counts 1, 0 and holds at 0.
				if (sliderValue == sliderMax) {
					position = 2;
				} else {
					if (--sliderValue <= 0) {
						position = 0;
					} else {
						position = sliderValue;
					}
				}
				sliderValue = (byte) position;
				break;
		}
		// Layout width 103 gives step 51, so for 327680 the portrait moves from 2 - 2 * 51 = -100
		// to x 2, and for 327681 from 215 + 102 = 317 to 215.
		int step = layout[3] >> 1;
		int portraitX = layout[1] + sliderValue * step;
		int portraitY = layout[2] + layout[4];
		// Anchor 36 is LEFT|BOTTOM, so the portrait stands on the rectangle's bottom edge.
		g.drawImage(GameCanvas.speakerPortrait, portraitX, portraitY, 36);
		int nameX = layout[1] + step + sliderValue * step;
		TextRenderer.draw(g, GameCanvas.speakerName, nameX, layout[2], 17, GameCanvas.speakerNameColor);
	}

	public final static int[][] getLayout(int layoutId) {
		switch (layoutId) {
			case 327680:
				return layoutTable[0];
			case 327681:
				return layoutTable[1];
			case 327682:
				return layoutTable[2];
			case 327683:
				return layoutTable[3];
			// Any other id gives null.
			default:
				return null;
		}
	}

	public final static void paintPanel(Graphics g, int[] bounds) {
		// The band sits centered two pixels above the middle of bounds, 4 pixels wider on each
		// side and twice panelHeight tall; the light border is drawn one pixel outside, the dark
		// one just inside.
		ResourceUtil.fillRect(g, bounds[1] - 4, bounds[2] + bounds[4] / 2 - panelHeight - 2, bounds[3] + 8, panelHeight << 1, panelColor);
		g.setColor(panelBorderLight);
		g.drawRect(bounds[1] - 4 - 1, bounds[2] + bounds[4] / 2 - panelHeight - 2 - 1, bounds[3] + 8 + 1, (panelHeight << 1) + 1);
		g.setColor(panelBorderDark);
		g.drawRect(bounds[1] - 4, bounds[2] + bounds[4] / 2 - panelHeight - 2, bounds[3] + 8 - 1, (panelHeight << 1) - 1);
		// Growth by 16 is capped at half the height: height 60 goes 8, 24, 30, and the next call
		// sets textFinished.
		if (panelHeight < bounds[4] >> 1) {
			panelHeight += 16;
			panelHeight = panelHeight < bounds[4] >> 1 ? panelHeight : bounds[4] >> 1;
		} else {
			textFinished = true;
		}
	}


	// --------------- 开场动画 ---------------

	public static void resetIntro() {
		introPhase = 0;
	}

	public static void loadCover() {
		GameCanvas.coverImage = ResourceUtil.loadImage("dialogCover", GameCanvas.coverImage);
	}

	public static void updateIntro() {
		// Key 16 skips the intro: the fade restarts, the phase advances and enterScreen(0) runs in
		// the same update.
		if (KeyInput.isPressed(16)) {
			fadeAlpha = 255;
			fadeState = 1;
			introTimer = 0;
			introPhase++;
		}
		if (introPhase > 0) {
			GameCanvas.enterScreen(0);
			return;
		}
	}

	public static void paintIntro(Graphics g) {
		GameCanvas.drawBackground(g, 0);
		switch (introPhase) {
			case 0:
				// The text top starts near y 200 and rises one pixel per paint as introTimer
				// grows; drawWrappedText returns the text height.
				textHeight = ResourceUtil.drawWrappedText(g, "\u53d1\u751f\u5728\u9065\u8fdc\u8fb9\u585e\u7684\u4e00\u573a\u751f\u6b7b\u640f\u6740\u3002\u5175\u53d8\u4f7f\u5f97\u767e\u59d3\u6d41\u79bb\u5931\u6240\u3001\u751f\u7075\u6d82\u70ad\u3002\u8fd9\u4e2a\u8352\u8bde\u8840\u8165\u7684\u65f6\u4ee3\uff0c\u628a\u4e00\u4e2a\u53eb\u7740\u8d8a\u6cfd\u7684\u5e74\u8f7b\u4eba\u63a8\u4e0a\u4e86\u6218\u4e89\u7684\u821e\u53f0\u3002\u51b7\u8840\u6b8b\u9177\u3001\u6740\u4eba\u5982\u9ebb\uff0c\u6cbe\u6ee1\u9c9c\u8840\u7684\u4ed6\u88ab\u522b\u4eba\u79f0\u4e4b\u4e3a\u5c60\u592b\u3002\u5176\u5b9e\uff0c\u4ed6\u53ea\u662f\u4e3a\u4e86\u6d3b\u4e0b\u53bb\u3002", 200 - ++introTimer, new short[]{-1, 20, 20, 280, 210}, 17, 16764536);
				g.drawImage(GameCanvas.coverImage, 160, 20, 17);
				// Transform 3 is Sprite.TRANS_ROT180, so the cover is drawn upside down at the
				// bottom, anchored HCENTER|BOTTOM.
				g.drawRegion(GameCanvas.coverImage, 0, 0, GameCanvas.coverImage.getWidth(), GameCanvas.coverImage.getHeight(), 3, 160, 230, 33);
				// The phase ends once the text has risen 40 pixels past its own height.
				if (introTimer - 40 >= textHeight) {
					introTimer = 0;
					introPhase = 1;
					fadeState = 1;
				}
				break;
			case 1:
				GameCanvas.enterScreen(0);
				break;
		}
		switch (fadeState) {
			case 1:
				// From 255 it takes 51 steps to reach 0; the next step goes negative and ends the
				// fade.
				fadeAlpha -= 5;
				if (fadeAlpha >= 0) {
					// fadeAlpha is shifted into the top byte of the fill color.
					ResourceUtil.fillRect(g, 0, 0, 320, 240, fadeAlpha << 24);
					return;
				} else {
					fadeState = -1;
					return;
				}
		}
	}


	// --------------- 物品存储 ---------------

	// 已有相同物品时叠加数量，否则作为新物品加入
	public static boolean accumulateItem(Cell item, int addCount) {
		// A linear scan that compares items with Cell.matches, not by key.
		Enumeration keys = placedItems.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			// A match adds to its count in values[2].
			if (Cell.matches((Cell) placedItems.get(key), item)) {
				((Cell) placedItems.get(key)).values[2] += addCount;
				return true;
			}
		}

		// A new item gets addCount as its count and is stored under its key's string form; the
		// result is true either way.
		item.values[2] = (short) addCount;
		placedItems.put(item.getKey() + "", item);
		return true;
	}

	public static boolean cacheItem(Cell item) {
		// An item with the same key replaces the earlier one.
		pendingItems.put(String.valueOf(item.getKey()), item);
		return true;
	}
}
