// 物品: values [0] 种类, [1] 唯一编号, [2] 数量
public final class Cell {

	private static short nextKey;
	public short[] values;

	public Cell(int kind) {
		// Each new cell takes the next shared key, which wraps around once the short counter
		// overflows.
		values = new short[]{(short) kind, nextKey++, 1};
	}

	public short getKey() {
		return values[1];
	}

	public static boolean matches(Cell a, Cell b) {
		// Only the kind slot is compared, so different keys or counts still match.
		return a.values[0] == b.values[0];
	}
}
