/*
 * Reads big-endian unsigned 16- and 32-bit values, and the 12-bit section_length in the two bytes
 * after a table_id.
 */
package rpls;

/**
 * バイト列からの値取得
 */
public class RplsParam {

	/** 2バイト値 */
	public static int get2Byte(byte[] buf, int p) {
		return ((buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff);
	}

	/** 4バイト値 */
	public static int get4Byte(byte[] buf, int p) {
		return (get2Byte(buf, p) << 16) | get2Byte(buf, p + 2);
	}

	/** table_idがpにあるセクションの長さ */
	public static int getSectionLength(byte[] buf, int p) {
		return get2Byte(buf, p + 1) & 0xfff;
	}
}
