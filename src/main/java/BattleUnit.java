// 战斗单位信息类
// 用于存储战斗单位的各种属性和数据
public final class BattleUnit extends Equipment
{
	// 单位唯一标识
	public short unitId;

	// 单位等级，默认为1
	public byte rank2 = 1;
	// 单位阶级，默认为0
	public byte tier2 = 0;
	// 单位星级，默认为0
	public byte star = 0;
	// 单位品质
	public byte quality;
	// bar slots the unit gives (GameProtocol.sendUnitCommand -> barCount); not sent by the server
	public byte kind;
	// rank 继承自 Equipment，重置为 0
	public BattleUnit()
	{
		// rank comes from Equipment and is cleared to 0 here, while rank2 starts at 1.
		rank = 0;
	}
}
