// 掉落物: 物品 (vars[14] 为1, vars[15] 种类) 被主角碰到即拾取; 木头只是立着
public final class Summon extends GameObject {

	// 物品和子弹模板的编号
	public static short summonType = 0;
	public static short bulletType = 1;

	public boolean updateState() {
		GameObject hero = GameCanvas.focusUnit;
		if (vars[14] == 1 && hero.canAct() && ResourceUtil.overlaps(getHitBox(), hero.getHitBox())) {
			MainMenuScreen.cacheItem(new Cell(vars[15]));
			addFlag(8192);
		}
		return super.updateState();
	}
}
