// 箭塔: 全部打倒即过关
public final class Tower extends GameObject {
}
