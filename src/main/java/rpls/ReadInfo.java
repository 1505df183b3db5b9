/*
 * Parses SIT, EIT and SDT sections already held in a byte array and stores what their descriptors
 * carry in the FileInfo given to the constructor. Each public method finds a descriptor loop from
 * a 12-bit length field and passes its bounds to parseDesc, which dispatches on the tag. A later
 * descriptor overwrites an earlier field, while extended event text is appended.
 */
package rpls;

import java.util.Arrays;

/**
 * SIT/EIT/SDTの解析
 */
public class ReadInfo {

	private RplsInfo.FileInfo fileif;

	private CodeDecoder cd = new CodeDecoder();

	public ReadInfo(RplsInfo.FileInfo fileif) {
		
		this.fileif = fileif;
	}

	/** SIT解析 */
	public void parseSit(byte[] buf, int len, boolean bCharSize) {
		
		// The transmission info loop starts at 10 and the service loop follows it. Each entry has
		// a 2-byte service_id and a 12-bit loop length, so chnum ends as the last entry's id.
		int p = 10 + (RplsParam.get2Byte(buf, 8) & 0xfff);
		parseDesc(buf, 10, p, bCharSize);
		while (p < len - 1) {
			fileif.chnum = RplsParam.get2Byte(buf, p);
			int end = p + 4 + (RplsParam.get2Byte(buf, p + 2) & 0xfff);
			parseDesc(buf, p + 4, end, bCharSize);
			p = end;
		}
	}

	/** EIT解析(service_idを返す) */
	public int parseEit(byte[] buf, int len, boolean bCharSize) {
		
		// In an EIT, service_id is at 3, the start time at 16 and the descriptor loop length at
		// 24.
		fileif.chnum = RplsParam.get2Byte(buf, 3);
		setTime(buf, 16);
		parseDesc(buf, 26, 26 + (RplsParam.get2Byte(buf, 24) & 0xfff), bCharSize);
		return fileif.chnum;
	}

	/** SDT解析(sidのサービスのみ) */
	public void parseSdt(byte[] buf, int len, int sid, boolean bCharSize) {
		
		for (int p = 11; p < len - 1; ) {
			int end = p + 5 + (RplsParam.get2Byte(buf, p + 3) & 0xfff);
			if (RplsParam.get2Byte(buf, p) == sid) parseDesc(buf, p + 5, end, bCharSize);
			p = end;
		}
	}

	/** 記述子ループ */
	private void parseDesc(byte[] buf, int p, int end, boolean bCharSize) {
		
		for (; p < end; p += 2 + (buf[p + 1] & 0xff)) {
			int q = p + 2;
			switch (buf[p] & 0xff) {
			case 0x48:
				/* サービス記述子 */
				fileif.chname_jis = getBytes(buf, q + 2 + (buf[q + 1] & 0xff));
				break;
			case 0x4d:
				/* 短形式イベント記述子 */
				fileif.pname_jis = getBytes(buf, q + 3);
				fileif.pdetail = getText(buf, q + 4 + fileif.pname_jis.length, bCharSize);
				break;
			case 0x4e:
				/* 拡張形式イベント記述子 */
				if ((buf[q] & 0xf0) == 0) fileif.pextend = "";
				// Descriptor number 0 restarts the text. Each length-prefixed string of the item
				// loop is then added on its own line.
				int items = q + 5 + (buf[q + 4] & 0xff);
				for (q += 5; q < items; q += 1 + (buf[q] & 0xff)) {
					fileif.pextend += getText(buf, q, bCharSize) + "\n";
				}
				break;
			case 0x54:
				/* コンテント記述子 */
				for (int i = 0; i < 3 && i * 2 < (buf[p + 1] & 0xff); i++) {
					// Takes up to three 2-byte entries; for example, 0x12 gives genretype 1 and
					// genre 2.
					fileif.genretype[i] = (buf[q + i * 2] & 0xf0) >> 4;
					fileif.genre[i] = buf[q + i * 2] & 0xf;
				}
				break;
			case 0xc3:
				/* パーシャルTSタイム記述子 */
				setTime(buf, q + 1);
			}
		}
	}

	/** 長さ付きバイト列 */
	private byte[] getBytes(byte[] buf, int p) {
		
		return Arrays.copyOfRange(buf, p + 1, p + 1 + (buf[p] & 0xff));
	}

	/** 長さ付き文字列 */
	private String getText(byte[] buf, int p, boolean bCharSize) {
		
		return cd.convToUnicode(buf, buf[p] & 0xff, p + 1, bCharSize).toString();
	}

	/** 開始時刻と継続時間 */
	private void setTime(byte[] buf, int p) {
		
		// Converts MJD to a date: 0xebe0 = 60384 gives y 124, m 4 and k 0, so 2024-03-15. The next
		// three bytes give the time and the three after them the duration.
		int mjd = RplsParam.get2Byte(buf, p);
		int y = (int)((mjd - 15078.2) / 365.25);
		int m = (int)((mjd - 14956.1 - (int)(y * 365.25)) / 30.6001);
		int k = (m == 14 || m == 15) ? 1 : 0;
		fileif.recdate[0] = 1900 + y + k;
		fileif.recdate[1] = m - 1 - k * 12;
		fileif.recdate[2] = mjd - 14956 - (int)(y * 365.25) - (int)(m * 30.6001);
		for (int i = 0; i < 3; i++) {
			fileif.recdate[3 + i] = RplsInfo.getDecValue(buf, p + 2 + i);
			fileif.durtime[i] = RplsInfo.getDecValue(buf, p + 5 + i);
		}
	}
}
