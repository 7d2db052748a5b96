// 子弹和碎片: vars[21], vars[22] 速度, vars[23] 重力, vars[24] 帧数 (0 为飞出屏幕为止), vars[27] 伤害
public final class Bullet extends GameObject {

	public void initUnit() {
		vars = new short[30];
		vars[21] = stats[12];
		vars[22] = stats[13];
		vars[24] = stats[14];
		setState(stats[7]);
	}

	public boolean updateState() {
		stats[8] += vars[21];
		stats[9] += vars[22];
		vars[22] += vars[23];
		if (vars[24] > 0 ? stateTimer >= vars[24] : !isOnScreen()) {
			addFlag(8192);
			return false;
		}
		// Index -1 checks the hero, which is kept out of units; other bullets are never hit, and
		// one hit ends the bullet.
		for (int i = -1; i < GameCanvas.unitCount; i++) {
			GameObject obj = i < 0 ? GameCanvas.focusUnit : GameCanvas.findUnit(GameCanvas.units[i]);
			if (!(obj instanceof Bullet) && obj.canAct() && canTarget(obj) && ResourceUtil.overlaps(getHitBox(), obj.getHitBox())) {
				obj.onHit(this, vars[27]);
				addFlag(8192);
				return true;
			}
		}
		return false;
	}
}
