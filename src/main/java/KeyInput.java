/*
 * Tracks keys once per frame as bit masks. update() takes the frame's bits from a loaded command
 * script, or else from a small key queue or lastHeldKeys. It then derives held, newly pressed and
 * repeated-press masks, which isHeld, isPressed and isAnyPressed read. pushKey feeds the queue,
 * loadCommands the script and reset clears the key state; mapKeyCode turns raw key codes into the
 * same bits.
 */
import java.util.Vector;

public final class KeyInput {

	private static int heldKeys;
	private static int pressedKeys;
	/**
	 * Set for one frame when the same keys are pressed again within 4 frames of the last press,
	 * not on key release.
	 */
	private static int releasedKeys;
	private static int lastPressedKeys;
	private static int framesSincePress;
	/**
	 * Fallback bits used by update when the queue is empty.
	 */
	public static int lastHeldKeys;

	/**
	 * Ring buffer of 6 slots with one kept empty, so at most 5 keys wait.
	 */
	private static int[] keyQueue = new int[6];
	private static int queueTail;
	private static int queueHead;

	private static Vector commandQueue = new Vector();
	public static boolean scriptRunning;

	public static void reset() {
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		lastPressedKeys = 0;
		framesSincePress = 0;
		lastHeldKeys = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		queueTail = queueHead = 0;
	}

	public static boolean pushKey(int key) {
		// Full when advancing the tail would meet the head, for example head 0 and tail 5; the key
		// is dropped and false returned.
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		keyQueue[queueTail] = key;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	public static void loadCommands(int[] inputs) {
		scriptRunning = true;
		for (int i = 0; i < inputs.length; i++) {
			// Stored as strings, four per command, and parsed back in update.
			commandQueue.addElement(inputs[i] + "");
		}
	}

	public static void update() {
		int bits;
		if (scriptRunning) {
			if (commandQueue.size() == 0) {
				// When the script ends, gameState 8 is applied again and this frame keeps its
				// previous masks.
				scriptRunning = false;
				if (GameCanvas.gameState == 8) {
					GameCanvas.applyState(GameCanvas.gameState);
				}
				return;
			}
			// 每条指令占四项: 键编号, 模式, 按住帧数, 松开后等待帧数
			int framesHeld = Integer.parseInt((String) commandQueue.elementAt(2));
			int mode = Integer.parseInt((String) commandQueue.elementAt(1));
			int framesWaited = Integer.parseInt((String) commandQueue.elementAt(3));
			int keyId = Integer.parseInt((String) commandQueue.elementAt(0));

			switch (keyId) {
				case 0:
					bits = 16;
					break;
				case 1:
					bits = 32;
					break;
				case 2:
					bits = 1;
					break;
				case 3:
					bits = 128;
					break;
				case 4:
					bits = 4;
					break;
				case 5:
					bits = 262144;
					break;
				case 6:
					bits = 8;
					break;
				case 7:
					bits = 2048;
					break;
				case 8:
					bits = 2;
					break;
				case 9:
					bits = 8192;
					break;
				case 10:
					bits = 16384;
					break;
				case 11:
					bits = 32768;
					break;
				default:
					// Unknown ids give -1, every bit set.
					bits = -1;
					break;
			}

			// Mode 2 removes the key from the held mask so it is reported as newly pressed even if
			// it was already held.
			if (mode == 2) {
				heldKeys &= ~bits;
			}
			// Command {3, 0, 2, 1}: bits 128 are held for two frames as framesHeld counts 2 then
			// 1, then one wait frame resets all input and returns before repeat tracking, then the
			// command is removed and bits 0 release the key.
			if (framesHeld == 0) {
				bits = 0;
				if (framesWaited > 0) {
					reset();
					framesWaited--;
					commandQueue.removeElementAt(3);
					commandQueue.insertElementAt(framesWaited + "", 3);
					return;
				}
				commandQueue.removeElementAt(3);
				commandQueue.removeElementAt(2);
				commandQueue.removeElementAt(1);
				commandQueue.removeElementAt(0);
			} else if (framesHeld > 0) {
				framesHeld--;
				commandQueue.removeElementAt(2);
				commandQueue.insertElementAt(framesHeld + "", 2);
			}
			pressedKeys = ~heldKeys & bits;
			heldKeys = bits;
		} else {
			if (queueTail == queueHead) {
				bits = lastHeldKeys;
			} else {
				bits = keyQueue[queueHead];
				queueHead = (queueHead + 1) % 6;
			}
			pressedKeys = ~heldKeys & bits;
			heldKeys = bits;
		}
		framesSincePress++;
		if (pressedKeys != 0) {
			// A second identical press under 4 frames sets releasedKeys and clears
			// lastPressedKeys, so a third press starts a new count.
			if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == pressedKeys) {
				releasedKeys = pressedKeys;
				lastPressedKeys = 0;
			} else {
				framesSincePress = 0;
				releasedKeys = 0;
				lastPressedKeys = pressedKeys;
			}
		} else if (releasedKeys != 0) {
			releasedKeys = 0;
		}
	}

	public static boolean isHeld(int key) {
		if ((heldKeys & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isAnyPressed() {
		if (pressedKeys != 0) {
			return true;
		}
		return false;
	}


	public static boolean isPressed(int key) {
		// A key of 0 asks whether nothing was pressed.
		if (key == 0 && pressedKeys == 0) {
			return true;
		}
		// A mask with several bits is true if any of them was pressed, for example 327680 covers
		// 262144 and 65536.
		if ((pressedKeys & key) != 0) {
			return true;
		}
		return false;
	}

	public static int mapKeyCode(int keyCode) {
		// Codes map to the same bits used by the script table in update, with digits and letters
		// paired, such as '2' and 't' to 1; unknown codes give 0.
		switch (keyCode) {
			case -1:
				return 524288;
			case 1:
			case '2':
			case 't':
				return 1;
			case 2:
			case '8':
			case 'b':
				return 2;
			case 3:
			case '4':
			case 'f':
				return 4;
			case 4:
			case '6':
			case 'h':
				return 8;
			case 5:
			case '5':
			case 'g':
				return 262144;
			case 6:
				return 65536;
			case 7:
				return 131072;
			case '#':
			case 'j':
				return 32768;
			case '*':
			case 'u':
				return 16384;
			case '0':
			case 'm':
				return 16;
			case '1':
			case 'r':
				return 32;
			case '3':
			case 'y':
				return 128;
			case '7':
			case 'v':
				return 2048;
			case '9':
			case 'n':
				return 8192;
		}
		return 0;
	}
}
