/*
 * Runs the real CMIDlet inside MicroEmulator's Headless runner and steps it by hand. start boots
 * the MIDlet, waits for the GameCanvas and its showNotify, then pauses the app, which the tests
 * expect to stop the game loop. frame presses keys, calls KeyInput.update and GameCanvas.update,
 * paints into an off-screen 320x240 image and releases the keys, so tests can count frames
 * exactly. Assertions read gameState, menu text, unit stats and whether pixels were drawn; helpers
 * such as play and killCombatUnit chain these frames into a level, and stop restores the menu and
 * destroys the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.letang.channel.LTSMS;

// 经由 MicroEmulator 的 Headless 运行真实的 CMIDlet, 暂停主循环后逐帧驱动
public class GameTest {

	/**
	 * Arrow and soft keys use negative codes, which keyPressed makes positive; KEY0 is the
	 * character code of '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY0 = '0';
	static final String[] ARGS = {"--usesystemclassloader", "--quiet", "--device", "device/device.xml", "CMIDlet"};
	GameCanvas canvas;
	Image screen;

	@Before
	public void start() throws Exception {
		// The check starts active; tests that need to play set it to false.
		GameCanvas.emulatorFlag = true;
		// Startup continues only when this reports paid; unpaidStartCloses covers the other case.
		LTSMS.paid = true;
		Headless.main(ARGS);
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(20);
			canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
		}
		// 等画布的 showNotify 处理完再暂停主循环
		boolean[] shown = new boolean[1];
		// The flag is an array so the lambda can set it.
		Display.getDisplay(CMIDlet.instance).callSerially(() -> shown[0] = true);
		while (!shown[0]) {
			Thread.sleep(10);
		}
		CMIDlet.instance.pauseApp();
		// Gives the loop thread time to notice the pause and leave run.
		Thread.sleep(100);
		// A mutable image, so getGraphics works and getRGB can read what paint drew.
		screen = Image.createImage(320, 240);
	}

	@After
	public void stop() {
		MainMenuScreen.restoreMenu();
		if (CMIDlet.instance != null) {
			CMIDlet.instance.destroyApp(true);
		}
	}

	// 按下 keys 跑一帧并绘制
	void frame(int... keys) {
		// Keys go down before the update so this frame sees them, and are released after, so each
		// key is held for exactly one frame.
		for (int key : keys) {
			canvas.keyPressed(key);
		}
		KeyInput.update();
		GameCanvas.update();
		canvas.paint(screen.getGraphics());
		for (int key : keys) {
			canvas.keyReleased(key);
		}
	}

	// 按一下再松开: 两帧
	void press(int key) {
		frame(key);
		frame();
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	// 区域内是否画了东西
	boolean drawn(int x, int y, int w, int h) {
		int[] pixels = new int[w * h];
		screen.getRGB(pixels, 0, w, x, y, w, h);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off, so only pure black pixels count as empty.
			if ((pixels[i] & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void unpaidStartCloses() throws Exception {
		CMIDlet.instance.destroyApp(true);
		LTSMS.paid = false;
		Headless.main(ARGS);
		// Polls up to about 2 seconds for the MIDlet context to disappear.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(CMIDlet.instance) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
	}

	@Test
	public void paidStartShowsIntroAndPauseStopsLoop() throws Exception {
		assertEquals(2, GameCanvas.gameState);
		canvas.keyPressed(UP);
		CMIDlet.instance.pauseApp();
		// A key held when the app pauses must not stay held, and later presses must change nothing
		// because no loop runs.
		assertEquals(0, KeyInput.lastHeldKeys);
		canvas.keyPressed(KEY0);
		Thread.sleep(300);
		assertEquals(2, GameCanvas.gameState);
	}

	@Test
	public void introScrollsAndKey0Skips() {
		frame();
		// The region is empty on the first frame and filled 60 frames later, showing the intro
		// text scrolling up into it.
		boolean above = drawn(20, 140, 280, 40);
		frames(60);
		assertTrue(!above && drawn(20, 140, 280, 40));
		frame(KEY0);
		assertEquals(0, GameCanvas.gameState);
		assertTrue(GameCanvas.inMenu);
	}

	@Test
	public void menuCyclesSkippingSeparator() {
		press(KEY0);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("方向键: 移动", GameCanvas.textLines[0]);
		press(RIGHT_SOFT);
		press(UP);
		press(LEFT_SOFT);
		assertFalse(GameCanvas.inMenu);
	}

	@Test
	public void helpAndAboutTurnPagesAndReturn() {
		press(KEY0);
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals("屠夫", GameCanvas.textLines[0]);
		press(RIGHT_SOFT);
		press(UP);
		press(FIRE);
		assertFalse(drawn(120, 180, 26, 20));
		assertTrue(drawn(174, 180, 26, 20));
		press(RIGHT);
		assertTrue(drawn(120, 180, 26, 20));
		assertFalse(drawn(174, 180, 26, 20));
		press(LEFT);
		assertFalse(drawn(120, 180, 26, 20));
		press(RIGHT_SOFT);
		assertNull(GameCanvas.textLines);
		press(FIRE);
		assertEquals("方向键: 移动", GameCanvas.textLines[0]);
	}

	@Test
	public void newGameRefusedOnEmulatorElseLevelOne() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		press(KEY0);
		press(FIRE);
		System.setOut(out);
		// The refusal is printed to System.out, which is captured while the new-game item is
		// chosen.
		assertTrue(printed.toString().contains("请在真机上运行！"));
		GameCanvas.emulatorFlag = false;
		press(FIRE);
		assertEquals(1, LevelSelectScreen.unlocked);
		press(RIGHT_SOFT);
		press(FIRE);
		assertEquals(0, LevelSelectScreen.mode);
	}

	@Test
	public void continueShowsSavedLevels() throws Exception {
		RecordStore store = RecordStore.openRecordStore("progress", true);
		// One saved byte with value 2 is expected to come back as two unlocked levels.
		store.addRecord(new byte[]{2}, 0, 1);
		store.closeRecordStore();
		GameCanvas.emulatorFlag = false;
		press(KEY0);
		press(DOWN);
		press(FIRE);
		assertEquals(1, LevelSelectScreen.mode);
		assertEquals(2, LevelSelectScreen.unlocked);
	}

	@Test
	public void moreGamesPageAndBack() {
		press(KEY0);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertFalse(GameCanvas.inMenu);
		press(RIGHT_SOFT);
		assertTrue(GameCanvas.inMenu);
	}

	@Test
	public void exitEndsMidlet() {
		press(KEY0);
		press(UP);
		press(FIRE);
		frame();
		assertNull(CMIDlet.instance);
	}

	// 过了模拟器检查, 新游戏进入第一关
	GameObject newGame() {
		GameCanvas.emulatorFlag = false;
		press(KEY0);
		press(FIRE);
		frame(FIRE);
		return GameCanvas.focusUnit;
	}

	// 跑完开场, 主角站到箭塔和第一个敌兵之间
	GameObject play() {
		GameObject hero = newGame();
		// At most 100 frames for the opening to end.
		for (int i = 0; i < 100 && GameCanvas.gameState == 8; i++) {
			frame();
		}
		// At x 175 the hero's reach covers the first two units but not the third.
		hero.placeAt((short) 175, (short) 100);
		return hero;
	}

	GameObject unit(int index) {
		return GameCanvas.findUnit(GameCanvas.units[index]);
	}

	@Test
	public void openingSceneWalksHeroThenPlayStarts() {
		GameObject hero = newGame();
		assertEquals(8, GameCanvas.gameState);
		frames(30);
		// The opening walks the hero to x 100 within 30 frames; state 8 lasts 42 frames in all,
		// and then LEFT moves 4 pixels.
		assertEquals(100, hero.stats[8]);
		frames(11);
		assertEquals(8, GameCanvas.gameState);
		frame();
		assertEquals(1, GameCanvas.gameState);
		frame(LEFT);
		assertEquals(96, hero.stats[8]);
	}

	@Test
	public void heroStrikeHitsOnlyUnitsInReach() {
		play();
		frame(FIRE);
		// Only the tower and the first enemy are in reach: 500 - 50 gives 450, and the third unit
		// keeps its 150.
		assertEquals(450, unit(0).vars[2]);
		assertEquals(100, unit(1).vars[2]);
		assertEquals(3, unit(1).stats[3]);
		assertEquals(150, unit(2).vars[2]);
	}

	// 打倒第一个敌兵: 三次攻击, 主角随即躲开, 等它消失
	GameObject killCombatUnit(GameObject hero) {
		GameObject target = unit(1);
		press(FIRE);
		assertEquals(3, target.stats[3]);
		frames(8);
		assertEquals(2, target.stats[3]);
		press(FIRE);
		assertEquals(5, target.stats[3]);
		frame(FIRE);
		assertEquals(6, target.stats[3]);
		// The burst's fragment is registered, taking units index 3.
		assertTrue(unit(3) instanceof Bullet);
		frame();
		hero.placeAt((short) 40, (short) 200);
		for (int i = 0; i < 10 && !target.isDead(); i++) {
			frame();
		}
		return target;
	}

	@Test
	public void combatUnitShowsStagesThenBurstsOnceAndDrops() {
		GameObject hero = play();
		GameObject tower = unit(0), other = unit(2);
		killCombatUnit(hero);
		assertEquals(500 - 120 - 20, hero.vars[2]);
		assertEquals(6, other.stats[3]);
		assertEquals(4, EntityList.entities.size());
		Summon log = (Summon) EntityList.entities.elementAt(0);
		Summon item = (Summon) EntityList.entities.elementAt(1);
		assertEquals(103, log.stats[9]);
		assertEquals(1, item.vars[15]);
		assertTrue(EntityList.entities.elementAt(3) instanceof Bullet);
		frames(10);
		// 三次攻击, 一次爆炸, 一块碎片
		assertEquals(500 - 3 * 50 - 220 - 20, tower.vars[2]);
	}

	@Test
	public void itemTakenThenStoredAndNextLevelSavedOnWin() throws Exception {
		MainMenuScreen.placedItems.clear();
		GameObject hero = play();
		killCombatUnit(hero);
		hero.placeAt((short) 190, (short) 100);
		frame();
		// Overlapping the dropped item's hit box adds it to the pending list.
		assertEquals(1, MainMenuScreen.pendingItems.size());
		hero.placeAt((short) 175, (short) 100);
		for (int i = 0; i < 3; i++) {
			press(FIRE);
		}
		// After killCombatUnit the tower has 500 - 150 - 220 - 20 = 110; three more strikes of 50
		// bring it to -40, no Tower remains and the level is won.
		assertEquals(3, GameCanvas.gameState);
		assertTrue(MainMenuScreen.pendingItems.isEmpty());
		Cell stored = (Cell) MainMenuScreen.placedItems.elements().nextElement();
		// The stored cell holds item kind 1 with a count of 1.
		assertEquals(1, stored.values[0]);
		assertEquals(1, stored.values[2]);
		press(FIRE);
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		// Winning level 1 saved two unlocked levels, read back through the continue screen.
		assertEquals(2, LevelSelectScreen.unlocked);
	}

	@Test
	public void lossDropsPendingItemsAndUnlocksNothing() {
		MainMenuScreen.placedItems.clear();
		GameObject hero = play();
		MainMenuScreen.cacheItem(new Cell(1));
		// 1000 damage plus the attacker's power kills the hero at once; the next frame sees the
		// flag and switches to state 4.
		hero.onHit(unit(1), 1000);
		frame();
		assertEquals(4, GameCanvas.gameState);
		assertTrue(MainMenuScreen.pendingItems.isEmpty() && MainMenuScreen.placedItems.isEmpty());
		press(FIRE);
		assertTrue(GameCanvas.inMenu);
		assertEquals(1, LevelSelectScreen.unlocked);
	}
}
