/**
 * Plain record holding a kind, a value, text and an x/y offset.
 */
final class RecordHeader {

	byte kind;
	int value;
	String text;
	short offsetX;
	short offsetY;

	RecordHeader(GameProtocol outer)
	{
	}
}
