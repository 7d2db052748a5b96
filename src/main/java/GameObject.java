// 游戏物体: stats 为配置数据, vars 为运行时变量 ([2] 生命, [3] 最大生命)
public class GameObject {

	public short[] stats;
	public short[] vars;
	public int facing;
	public short spawnSlot;
	public int stateTimer;
	private int flags;

	public void initUnit() {
		vars = new short[30];
		// Current and maximum health both start at stats[15].
		vars[2] = vars[3] = stats[15];
		setState(stats[7]);
	}

	/**
	 * The state number lives in stats[3], not vars, and every change restarts the timer.
	 */
	public void setState(short state) {
		stats[3] = state;
		stateTimer = 0;
	}

	// 反应动作播完后回到状态0
	public boolean updateState() {
		// Any non-zero state lasts until the timer reaches 8, then falls back to 0; the base
		// object never reports a hit, so it returns false.
		if (stats[3] != 0 && isReady()) {
			setState((short) 0);
		}
		return false;
	}

	public boolean isDead() {
		return hasFlag(8192);
	}

	public boolean isReady() {
		return stateTimer >= 8;
	}

	// 状态的第一帧为出手帧
	public boolean isStrikeFrame() {
		return stateTimer == 1;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void addFlag(int flag) {
		flags |= flag;
	}

	public void clearFlag(int flag) {
		flags &= ~flag;
	}

	public void applyDamage(int damage) {
		// Signed: onHit passes a negative amount to lower health.
		vars[2] += damage;
	}

	public int getPower() {
		return stats[10];
	}

	public int getStrength() {
		return stats[11];
	}

	/**
	 * 1 means the target lies to the left, matching facing 1 for left.
	 */
	public int directionTo(int x, int targetX) {
		return targetX < x ? 1 : 0;
	}

	public boolean isOnScreen() {
		// x must be below 320, while y may equal 240.
		return stats[8] >= 0 && stats[8] < 320 && stats[9] >= 0 && stats[9] <= 240;
	}

	// 站在 (x, y) 上的 16x16 受击框
	public short[] getHitBox() {
		return new short[]{(short) (stats[8] - 8), (short) (stats[9] - 16), 16, 16};
	}

	// 受击框四周各扩 16
	public short[] getBounds() {
		return new short[]{(short) (stats[8] - 24), (short) (stats[9] - 32), 48, 48};
	}

	public boolean canTarget(GameObject obj) {
		// Objects with the same stats[2] side never target each other, nor does anything target
		// itself.
		return obj != this && obj.stats[2] != stats[2];
	}

	public boolean onHit(GameObject obj, int damage) {
		// Loss is the attacker's getPower plus damage; e.g. power 50 and damage 0 take 500 to 450.
		// Health at or below 0 sets flag 8192.
		applyDamage(-(obj.getPower() + damage));
		if (vars[2] <= 0) {
			addFlag(8192);
		}
		return true;
	}

	public boolean canAct() {
		return !hasFlag(8192);
	}

	public void placeAt(short x, short y) {
		stats[8] = x;
		stats[9] = y;
	}
}
