// 物品种类表: [0] 初始状态
public final class UnitData {

	public static short[][] table = {{0}, {0}};
}
