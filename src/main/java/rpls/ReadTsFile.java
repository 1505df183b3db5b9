/*
 * Reads fform-byte TS packets, each with h prefix bytes, starting from a percentage of the file
 * size. It joins the payloads of one PID into buf until a whole section is there and returns that
 * PID, or 0xffff at end of file.
 */
package rpls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * TSファイルからのセクション取得
 */
public class ReadTsFile {

	/**
	 * SITかEIT(p/f現在)の取得(pos:開始位置%)
	 * @return PID, 0xffff:取得失敗
	 */
	public int getSitEit(FileChannel chan, byte[] buf, int fform, int pos) throws IOException {
		
		if (fform == 0) return 0xffff;
		return readSection(chan, buf, fform, pos, 0x1f, 0x12, 0x4e);
	}

	/** SDTの取得 */
	public boolean getSdt(FileChannel chan, byte[] buf, int fform, int sid, int pos) throws IOException {
		
		return readSection(chan, buf, fform, pos, -1, 0x11, 0x42) != 0xffff;
	}

	/** PID sit、またはPID pidでtable_id tidのセクション */
	private int readSection(FileChannel chan, byte[] buf, int fform, int pos, int sit, int pid, int tid) throws IOException {
		
		byte[] pkt = new byte[fform];
		// Rounds down to a packet boundary: size 10000, pos 50 and fform 192 give 4992.
		long fp = chan.size() * pos / 100 / fform * fform;
		int h = fform - 188;
		int cur = -1, n = 0;
		
		while (chan.read(ByteBuffer.wrap(pkt), fp) == fform) {
			fp += fform;
			int id = RplsParam.get2Byte(pkt, h + 1) & 0x1fff;
			boolean pusi = (pkt[h + 1] & 0x40) != 0;
			int q = h + 4;
			/* アダプテーションフィールド */
			if ((pkt[h + 3] & 0x20) != 0) q += (pkt[q] & 0xff) + 1;
			if (n == 0) {
				if (!pusi || (id != sit && id != pid)) continue;
				cur = id;
				// Assembly starts only at a payload unit start, skipping pointer_field's count
				// here and the pointer byte itself below.
				q += pkt[q] & 0xff;
			} else if (id != cur) {
				continue;
			}
			/* pointer_field */
			if (pusi) q++;
			System.arraycopy(pkt, q, buf, n, fform - q);
			n += fform - q;
			if (n > 2 && n >= RplsParam.getSectionLength(buf, 0) + 3) {
				// A SIT section is accepted as is. Any other section needs the matching table_id,
				// and an EIT also needs section_number 0; otherwise assembly restarts.
				if (cur == sit || ((buf[0] & 0xff) == tid && (tid == 0x42 || buf[6] == 0))) return cur;
				n = 0;
			}
		}
		return 0xffff;
	}
}
