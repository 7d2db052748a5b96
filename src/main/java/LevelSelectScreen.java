/*
 * Lets the player pick among unlocked levels: init takes the unlocked count from mode or the saved
 * record, update moves the selection with wrap-around, then starts play or leaves, and cleared
 * raises the saved count once the newest unlocked level is beaten.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// 选关: mode 0 新游戏只开第一关, mode 1 继续游戏读取存档
public final class LevelSelectScreen {

	public static int mode;
	public static boolean returning;
	public static int unlocked;
	public static int level;
	private static String[] names = {"第一关", "第二关"};

	public static void init() {
		unlocked = mode == 0 ? 1 : record(0);
		level = unlocked - 1;
	}

	public static void update() {
		if (KeyInput.isPressed(5)) {
			// Adding unlocked - 1 steps back by one without going negative; with unlocked 2 and
			// level 0 this gives 1.
			level = (level + unlocked - 1) % unlocked;
		} else if (KeyInput.isPressed(10)) {
			level = (level + 1) % unlocked;
		} else if (KeyInput.isPressed(327680)) {
			GameCanvas.enterScreen(1);
		} else if (KeyInput.isPressed(131072)) {
			MainMenuScreen.restoreMenu();
		}
	}

	public static void paint(Graphics g) {
		for (int i = 0; i < names.length; i++) {
			TextRenderer.draw(g, names[i], 160, 80 + i * 30, 17, i >= unlocked ? 8421504 : i == level ? 0xFF0000 : 0xFFFFFF);
		}
		GameCanvas.drawSoftKeys(g, "开始", "返回", 0xFFFFFF, -1);
	}

	// 通过最后一关已解锁的关卡时解锁下一关并存档
	public static void cleared() {
		if (level == unlocked - 1 && unlocked < names.length) {
			record(++unlocked);
		}
	}

	// 存档: value 大于0时写入, 返回已解锁的关卡数
	private static int record(int value) {
		int count = 1;
		try {
			RecordStore rs = RecordStore.openRecordStore("progress", true);
			byte[] data = {(byte) value};
			if (value > 0 && rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, 1);
			} else if (value > 0) {
				rs.setRecord(1, data, 0, 1);
			}
			if (rs.getNumRecords() > 0) {
				// The single saved byte is read back as the unlocked count; an empty store, or any
				// step that throws, leaves count at 1.
				count = rs.getRecord(1)[0];
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return count;
	}
}
