// 默认字体的字宽: [0] 半角字符, [1] 全角字符
public final class CharWidths {

	public static byte[] widths = {8, 12};
}
