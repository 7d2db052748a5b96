import java.util.Vector;

// 不登记的物体: 掉落的木头, 物品和子弹
public final class EntityList {

	public static Vector entities = new Vector();
}
