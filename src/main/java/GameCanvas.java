/*
 * Runs the game as a full-screen canvas driven by one thread: showNotify starts a thread that,
 * every 50 ms, calls KeyInput.update, update, repaint and serviceRepaints until hideNotify or exit
 * clears loop. Both update and paint choose their screen from the shared static gameState and
 * inMenu, which enterScreen and applyState switch. Game objects sit in a fixed 64-slot pool
 * indexed by stats[1]; registered ones are also listed in units[0..unitCount), and unregistered
 * ones are stepped and painted only through focusUnit or EntityList.entities. startLevel fills the
 * pool, and updateGame steps it, removes objects flagged 8192 and ends the level on hero death or
 * when no Tower remains.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布: gameState 2 开场动画, 0 菜单, 8 关卡开场, 1 游戏中, 3 胜利, 4 失败
public final class GameCanvas extends Canvas implements Runnable {

	// 防模拟器检查
	public static boolean emulatorFlag = true;
	/**
	 * Only matters while gameState is 0: true shows the main menu, false shows OptionsScreen.
	 */
	public static boolean inMenu;
	public static int gameState;
	public static String[] helpTexts = {"方向键: 移动\n确定键: 攻击\n0键: 跳过开场故事\n左软键: 确定\n右软键: 返回\n左右键: 翻页\n打倒所有箭塔即可过关。\n敌兵被打倒时会炸开, 伤及身边的人。\n碰到掉落的物品即可拾取, 过关后存入背包。"};
	public static String[] aboutTexts = {"屠夫\n版本 1.0\n边塞乱世中, 越泽只为活下去。"};
	public static String[] textLines;
	public static Image coverImage;
	public static Image speakerPortrait;
	public static String speakerName = "越泽";
	public static int speakerNameColor = 0xFFFF00;

	public static GameObject focusUnit;
	public static int[] units = new int[64];
	public static int unitCount;
	private static GameObject[] pool = new GameObject[64];
	private static int[] kindColors = {0x3366FF, 0x996633, 0xCC3333, 0xFFCC00};
	/**
	 * The running loop thread; run keeps looping only while this still refers to it, so setting it
	 * to null or to a newer thread ends the old loop, and volatile makes that change visible to
	 * the loop thread.
	 */
	private static volatile Thread loop;

	public GameCanvas() {
		setFullScreenMode(true);
		gameState = 2;
		speakerPortrait = ResourceUtil.loadImage("touxiang", speakerPortrait);
		MainMenuScreen.loadCover();
		MainMenuScreen.resetIntro();
	}

	public void showNotify() {
		// A fresh thread on every showNotify; any earlier loop stops on its next check because
		// loop no longer refers to it.
		loop = new Thread(this);
		loop.start();
	}

	public void hideNotify() {
		loop = null;
		KeyInput.reset();
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			KeyInput.update();
			update();
			repaint();
			// Waits for the pending paint to finish, so a frame's paint never overlaps the next
			// update.
			serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Negative key codes are made positive before mapping; the key's bit is OR-ed into the
		// held mask, and the whole mask is queued as a press.
		KeyInput.lastHeldKeys |= KeyInput.mapKeyCode(keyCode < 0 ? -keyCode : keyCode);
		KeyInput.pushKey(KeyInput.lastHeldKeys);
	}

	protected void keyReleased(int keyCode) {
		// Clears only this key's bit, so other keys still held stay held.
		KeyInput.lastHeldKeys &= ~KeyInput.mapKeyCode(keyCode < 0 ? -keyCode : keyCode);
	}

	/**
	 * gameState 0 is split on inMenu; every other state, including 8, 3 and 4, is run by
	 * updateGame.
	 */
	static void update() {
		if (gameState == 2) {
			MainMenuScreen.updateIntro();
		} else if (gameState == 0 && inMenu) {
			MainMenuScreen.updateMenu();
		} else if (gameState == 0) {
			OptionsScreen.update();
		} else {
			updateGame();
		}
	}

	public void paint(Graphics g) {
		if (gameState == 2) {
			MainMenuScreen.paintIntro(g);
		} else if (gameState == 0 && inMenu) {
			MainMenuScreen.paintMenu(g);
		} else if (gameState == 0) {
			OptionsScreen.paint(g);
		} else {
			paintGame(g);
		}
	}

	/**
	 * Screen 0 opens the main menu, 1 loads the selected level, 100 stops the loop and destroys
	 * the MIDlet; other values do nothing.
	 */
	public static void enterScreen(int screen) {
		switch (screen) {
			case 0:
				MainMenuScreen.loadMenuImages();
				inMenu = true;
				gameState = 0;
				break;
			case 1:
				startLevel();
				break;
			case 100:
				loop = null;
				CMIDlet.instance.destroyApp(true);
				break;
		}
	}

	// 开场剧本结束后开始游戏 (8), 胜负 (3, 4) 时打开中央面板
	public static void applyState(int state) {
		// State 8 becomes 1 so play starts directly; the panel height and text flag are reset for
		// the win or loss panel.
		gameState = state == 8 ? 1 : state;
		MainMenuScreen.panelHeight = 8;
		MainMenuScreen.textFinished = false;
	}

	/**
	 * A missing platform property counts as an emulator, as does any value containing "emulator"
	 * or "j2me" in any letter case.
	 */
	public static boolean checkEmulator() {
		String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			return true;
		}
		platform = platform.toLowerCase();
		return platform.indexOf("emulator") >= 0 || platform.indexOf("j2me") >= 0;
	}

	public static void drawBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
	}

	public static void drawSoftKeys(Graphics g, String left, String right, int color, int outline) {
		ResourceUtil.drawText(g, left, 0, 240, 36, color, outline);
		ResourceUtil.drawText(g, right, 320, 240, 40, color, outline);
	}

	// --------------- 物体池 ---------------

	public static void initGame() {
		// Emptying every slot makes createUnit hand out ids from 0 again, so ids restart with each
		// level.
		for (int i = 0; i < pool.length; i++) {
			pool[i] = null;
		}
		unitCount = 0;
		focusUnit = null;
		EntityList.entities.removeAllElements();
		MainMenuScreen.pendingItems.clear();
	}

	/**
	 * Takes the lowest free slot, writes its index into stats[1] and, if register is set, appends
	 * it to units; stats[0] picks the class (1 Tower, 2 CombatUnit, 3 Summon, 13 Bullet, otherwise
	 * GameObject). units cannot overflow because it has as many entries as pool. Returns null when
	 * all 64 slots are used and never calls initUnit.
	 */
	public static GameObject createUnit(short[] stats, boolean register) {
		for (int id = 0; id < pool.length; id++) {
			if (pool[id] == null) {
				GameObject obj = stats[0] == 1 ? new Tower() : stats[0] == 2 ? new CombatUnit() : stats[0] == 3 ? new Summon() : stats[0] == 13 ? new Bullet() : new GameObject();
				obj.stats = stats;
				stats[1] = (short) id;
				pool[id] = obj;
				if (register) {
					units[unitCount++] = id;
				}
				return obj;
			}
		}
		return null;
	}

	public static GameObject findUnit(int id) {
		return pool[id];
	}

	/**
	 * Copies stats so the clone shares no array with base, then initUnit gives it fresh vars;
	 * returns null when the pool is full.
	 */
	public static GameObject cloneUnit(GameObject base, boolean register) {
		short[] stats = new short[base.stats.length];
		System.arraycopy(base.stats, 0, stats, 0, stats.length);
		GameObject obj = createUnit(stats, register);
		if (obj != null) {
			obj.initUnit();
		}
		return obj;
	}

	// 载入关卡: 先建模板 (不登记), 再建主角, 然后登记箭塔和敌兵
	private static void startLevel() {
		initGame();
		short[][] rows = SpawnData.levels[LevelSelectScreen.level];
		// Negative i walks the templates first, so template k gets pool id k; i == 0 is the hero,
		// left unregistered; each later row is registered. With 2 templates and 4 rows: ids 0-1
		// templates, 2 hero, 3-5 units.
		for (int i = -SpawnData.templates.length; i < rows.length; i++) {
			short[] row = i < 0 ? SpawnData.templates[i + SpawnData.templates.length] : rows[i];
			// Rows shorter than 27 are zero-padded; a longer row makes arraycopy throw.
			short[] stats = new short[27];
			System.arraycopy(row, 0, stats, 0, row.length);
			GameObject obj = createUnit(stats, i > 0);
			obj.initUnit();
			if (i == 0) {
				focusUnit = obj;
			}
		}
		// State 8 is run by updateGame but painted with the opening panel and slider.
		gameState = 8;
		MainMenuScreen.sliderValue = MainMenuScreen.sliderMax;
		MainMenuScreen.panelHeight = 8;
		MainMenuScreen.textFinished = false;
		KeyInput.loadCommands(new int[]{6, 0, 30, 10});
	}

	// --------------- 游戏中 ---------------

	private static void updateGame() {
		GameObject hero = focusUnit;
		// After a win or loss nothing moves; only the confirm bit 262144 returns to the main menu.
		if (gameState == 3 || gameState == 4) {
			if (KeyInput.isPressed(262144)) {
				enterScreen(0);
			}
			return;
		}
		// Bits 4, 8, 1 and 2 move the hero 4 pixels per frame left, right, up and down; facing 1
		// means left.
		if (KeyInput.isHeld(4)) {
			hero.stats[8] -= 4;
			hero.facing = 1;
		}
		if (KeyInput.isHeld(8)) {
			hero.stats[8] += 4;
			hero.facing = 0;
		}
		if (KeyInput.isHeld(1)) {
			hero.stats[9] -= 4;
		}
		if (KeyInput.isHeld(2)) {
			hero.stats[9] += 4;
		}
		if (KeyInput.isPressed(262144)) {
			// 只打出手前已在场的单位, 不打这一击炸出的碎片
			short[] bounds = hero.getBounds();
			for (int i = 0, count = unitCount; i < count; i++) {
				GameObject unit = pool[units[i]];
				if (unit.canAct() && hero.canTarget(unit) && ResourceUtil.overlaps(unit.getHitBox(), bounds)) {
					// Damage 0 means each struck unit loses just the hero's getPower.
					unit.onHit(hero, 0);
				}
			}
		}
		// The hero is stepped first, then registered units, then entities; both loops re-read
		// their size, so objects added while stepping are also stepped this frame.
		step(hero);
		for (int i = 0; i < unitCount; i++) {
			step(pool[units[i]]);
		}
		for (int i = 0; i < EntityList.entities.size(); i++) {
			step((GameObject) EntityList.entities.elementAt(i));
		}
		// 移除已消失的物体
		int count = 0;
		boolean towerLeft = false;
		// Compaction keeps the survivors' order, frees the slot of each flagged unit and checks
		// for a Tower only among survivors.
		for (int i = 0; i < unitCount; i++) {
			if (pool[units[i]].hasFlag(8192)) {
				pool[units[i]] = null;
			} else {
				towerLeft |= pool[units[i]] instanceof Tower;
				units[count++] = units[i];
			}
		}
		unitCount = count;
		// Walking backwards keeps removeElementAt from skipping the element after a removed one.
		for (int i = EntityList.entities.size() - 1; i >= 0; i--) {
			GameObject obj = (GameObject) EntityList.entities.elementAt(i);
			if (obj.hasFlag(8192)) {
				pool[obj.stats[1]] = null;
				EntityList.entities.removeElementAt(i);
			}
		}
		// Hero death is tested first, so a loss wins over a same-frame victory and the picked-up
		// items are dropped.
		if (hero.hasFlag(8192)) {
			MainMenuScreen.pendingItems.clear();
			applyState(4);
		} else if (!towerLeft) {
			// Items picked up during the level are committed only on a win, then cleared.
			Enumeration items = MainMenuScreen.pendingItems.elements();
			while (items.hasMoreElements()) {
				Cell item = (Cell) items.nextElement();
				MainMenuScreen.accumulateItem(item, item.values[2]);
			}
			MainMenuScreen.pendingItems.clear();
			LevelSelectScreen.cleared();
			applyState(3);
		}
	}

	// 更新一帧, 状态计时加一
	private static void step(GameObject obj) {
		// The timer rises after updateState, so a state set in one frame shows stateTimer 1 in the
		// next frame's updateState, which is what isStrikeFrame tests.
		obj.updateState();
		obj.stateTimer++;
	}

	private static void paintGame(Graphics g) {
		// Units, then entities, then the hero, so the hero is drawn on top.
		drawBackground(g, 0x335533);
		for (int i = 0; i < unitCount; i++) {
			paintUnit(g, pool[units[i]]);
		}
		for (int i = 0; i < EntityList.entities.size(); i++) {
			paintUnit(g, (GameObject) EntityList.entities.elementAt(i));
		}
		paintUnit(g, focusUnit);
		TextRenderer.draw(g, "HP " + focusUnit.vars[2], 4, 4, 20, 0xFFFFFF);
		// State 8 shows the opening panel; a state above 2 here can only be 3 or 4, so state 1 has
		// no panel.
		if (gameState == 8) {
			MainMenuScreen.paintPanelAt(g, 327680);
			MainMenuScreen.updateAndPaintSlider(g, 327680);
			if (MainMenuScreen.textFinished) {
				TextRenderer.draw(g, "这一仗, 只为了活下去。", 160, 198, 17, 0xFFFFFF);
			}
		} else if (gameState > 2) {
			MainMenuScreen.paintPanelAt(g, 327683);
			if (MainMenuScreen.textFinished) {
				TextRenderer.draw(g, gameState == 3 ? "胜利! 按确定键返回" : "失败! 按确定键返回", 160, 110, 17, 0xFFFFFF);
			}
		}
	}

	// 替身渲染: 以受击框画出物体
	private static void paintUnit(Graphics g, GameObject obj) {
		short[] box = obj.getHitBox();
		// stats[0] from 0 to 3 picks a colour from kindColors; 4 and above, such as bullets with
		// 13, are white.
		g.setColor(obj.stats[0] < 4 ? kindColors[obj.stats[0]] : 0xFFFFFF);
		g.fillRect(box[0], box[1], box[2], box[3]);
		if (obj instanceof CombatUnit) {
			// A CombatUnit also shows its current state number from stats[3].
			TextRenderer.draw(g, String.valueOf(obj.stats[3]), box[0] + 8, box[1], 33, 0xFFFFFF);
		}
	}
}
