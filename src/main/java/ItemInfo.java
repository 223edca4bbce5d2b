// 物品信息类
// 用于存储物品的基本属性信息
public final class ItemInfo
{
	// 物品唯一标识
	public int id;
	// 物品名称
	public String name;
	// 物品种类
	public byte kind;
	// 物品等级
	public byte level;
	// 物品槽位，-1 表示没有特定槽位
	public byte slot = -1;
}
