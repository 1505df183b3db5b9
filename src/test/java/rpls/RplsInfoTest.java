/*
 * Writes synthetic RPLS headers or TS packet streams to temporary files, reads them with RplsInfo
 * and compares all FileInfo fields as one string, and checks CodeDecoder directly. ts() appends to
 * the shared out stream, so its calls within one test build one file in order.
 */
package rpls;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RplsInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stores the low byte of each value from p onward and returns b for chaining.
	 */
	private static byte[] put(byte[] b, int p, int... v) {
		for (int x : v) b[p++] = (byte)x;
		return b;
	}

	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	/* セクションをTSパケットで出力(af:アダプテーションフィールド長) */
	private void ts(int size, int pid, int af, int tid, int... body) {
		// s holds pointer_field 0, table_id, two length bytes with 0xb0 flags, the body and four
		// zero CRC bytes.
		int n = body.length + 4;
		byte[] s = put(new byte[n + 4], 1, tid, 0xb0 | n >> 8, n);
		put(s, 4, body);
		for (int p = 0, h = size - 188; p < s.length; af = 0) {
			// Only the first packet sets payload_unit_start and may carry an adaptation field. Its
			// length byte af - 1 is overwritten by payload when af is 0.
			byte[] k = put(new byte[size], h, 0x47, (p == 0 ? 0x40 : 0) | pid >> 8, pid, af > 0 ? 0x30 : 0x10, af - 1);
			int q = h + 4 + af, c = Math.min(size - q, s.length - p);
			System.arraycopy(s, p, k, q, c);
			p += c;
			out.write(k, 0, size);
		}
	}

	private String read(byte[] b, int rc) throws Exception {
		String f = Files.write(tmp.newFile().toPath(), b).toString();
		RplsInfo r = new RplsInfo();
		/* 2回目の読み込みで追記しない */
		assertEquals(rc, r.readFileInfo(f));
		assertEquals(rc, r.readFileInfo(f));
		RplsInfo.FileInfo i = r.fileif;
		return Arrays.deepToString(new Object[] {i.recdate, i.durtime, i.chnum, i.chname_jis, i.pname_jis, i.pdetail, i.pextend, i.genretype, i.genre, i.chaptime});
	}

	private static byte[] rpls(int maker) {
		byte[] b = put(new byte[0x310], 0, 'P', 'L', 'S', 'T', 0, 0, 0, 0, 0, 0, 2, 0x80, 0, 0, 2, 0xa0, 0, 0, 2, 0);
		put(b, 0x32, 0x20, 0x24, 0x03, 0x15, 0x21, 0x30, 0x05, 0x01, 0x54, 0x00);
		put(b, 0x40, 1, 0x23, 0, 2, 0x0e, 0x43);
		put(b, 0x58, 1, 0x41);
		put(b, 0x158, 0, 2, 0x0e, 0x41, 0x0e, 0x42);
		put(b, 0x20c, maker >> 8, maker);
		put(b, 0x21c, 1, 2, 0, 0, 3, 4, 0, 0, 5, 6);
		put(b, 0x238, 0, 2);
		put(b, 0x286, 0, 1);
		put(b, 0x298, 0, 0x10, 0, 0);
		put(b, 0x2a4, 0, 2, 1);
		return put(b, 0x2d4, 4, 0, 0, 0, 0, 0, 0x0a, 0x0c, 0x61, 0x98);
	}

	@Test
	public void readsRpls() throws Exception {
		assertEquals("[[2024, 3, 15, 21, 30, 5], [1, 54, 0], 291, [14, 67], [65], Ａ, Ｂ, [1, 3, 5], [2, 4, 6], [01:02:03]]", read(rpls(0x108), 0));
	}

	@Test
	public void rplsOfOtherMakerOrMissing() throws Exception {
		// With maker 0x103, the extended text stays null and the genres stay zero.
		assertTrue(read(rpls(0x103), 0).endsWith("Ａ, null, [0, 0, 0], [0, 0, 0], [01:02:03]]"));
		assertEquals(1, new RplsInfo().readFileInfo(tmp.getRoot() + "/none"));
	}

	@Test
	public void readsSit() throws Exception {
		ts(188, 0x12, 0, 0x4e);
		ts(188, 0x12, 0, 0x4e);
		// A 170-byte adaptation field leaves 14 payload bytes, so this 79-byte section spans
		// continuation packets. Extended descriptors numbered 0 and 1 give Ａ and Ｂ, then Ｃ.
		ts(188, 0x1f, 170, 0x7f, 0xff, 0xff, 0xc1, 0, 0, 0xf0, 11,
				0xc3, 9, 0, 0xeb, 0xe0, 0x21, 0x30, 0x05, 0x01, 0x54, 0x00,
				0x04, 0x08, 0xf0, 48, 0x48, 5, 1, 0, 2, 0x0e, 0x43, 0x4d, 8, 'j', 'p', 'n', 1, 0x41, 2, 0x0e, 0x41,
				0x4e, 12, 0x01, 'j', 'p', 'n', 6, 2, 0x0e, 0x41, 2, 0x0e, 0x42, 0,
				0x4e, 9, 0x11, 'j', 'p', 'n', 3, 2, 0x0e, 0x43, 0,
				0x54, 4, 0x12, 0xff, 0x34, 0xff);
		assertEquals("[[2024, 3, 15, 21, 30, 5], [1, 54, 0], 1032, [14, 67], [65], Ａ, Ａ\nＢ\nＣ\n, [1, 3, 0], [2, 4, 0], []]", read(out.toByteArray(), 0));
	}

	@Test
	public void readsEitAndSdt() throws Exception {
		ts(192, 0x1fff, 0, 0);
		ts(192, 0x1fff, 0, 0);
		// Section 1 comes first with MJD 0xed04 and is rejected. Section 0 with 0xed05 = 60677
		// gives 2025-01-02.
		for (int sec = 1; sec >= 0; sec--) {
			ts(192, 0x12, 0, 0x4e, 0x04, 0x08, 0xc1, sec, 1, 0, 1, 0, 1, 0, 0x4e,
					0, 1, 0xed, 0x05 - sec, 0x23, 0x59, 0, 0, 0x30, 0, 0xf0, 10, 0x4d, 8, 'j', 'p', 'n', 1, 0x41, 2, 0x0e, 0x41);
		}
		// Only service 0x0408 from the EIT is parsed, so the name bytes are 0x0e 0x43, not 0x44.
		ts(192, 0x11, 0, 0x42, 0, 1, 0xc1, 0, 0, 0, 1, 0xff,
				0x04, 0x08, 0xfc, 0xf0, 7, 0x48, 5, 1, 0, 2, 0x0e, 0x43,
				0x04, 0x07, 0xfc, 0xf0, 7, 0x48, 5, 1, 0, 2, 0x0e, 0x44);
		assertEquals("[[2025, 1, 2, 23, 59, 0], [0, 30, 0], 1032, [14, 67], [65], Ａ, null, [0, 0, 0], [0, 0, 0], []]", read(out.toByteArray(), 0));
	}

	@Test
	public void noSitEitGives0xffff() throws Exception {
		for (int i = 0; i < 4; i++) ts(188, 0x1fff, 0, 0);
		read(out.toByteArray(), 0xffff);
		read(new byte[600], 0xffff);
	}

	@Test
	public void decodesArib() {
		CodeDecoder cd = new CodeDecoder();
		// LS1 selects full-width alphanumerics and MSZ makes C half-width. LS0 kanji gives 亜, GR
		// on G2 gives あ, LS3R gives ア, and after NSZ the space becomes U+3000.
		byte[] b = put(new byte[14], 0, 0x0e, 0x41, 0x42, 0x89, 0x43, 0x0f, 0x30, 0x21, 0xa2, 0x1b, 0x7c, 0xa2, 0x8a, 0x20);
		assertEquals("ＡＢC亜あア　", cd.convToUnicode(b, 14, 0, true).toString());
		// Covers half-width katakana and a DRCS designation whose 0x21 is dropped. It also covers
		// ESC 0x24 0x42 for 唖, SS3 and SS2 into the KANA table, and LS2.
		b = put(new byte[37], 1, 0x1b, 0x29, 0x49, 0x0e, 0x31, 0x1b, 0x24, 0x29, 0x42, 0x30, 0x21, 0x1b, 0x28, 0x20, 0x41, 0x0f, 0x21,
				0x1b, 0x24, 0x42, 0x30, 0x22, 0x1d, 0x77, 0x19, 0x78, 0x0d, 0x1b, 0x2b, 0x4a, 0x1d, 0x41, 0x20, 0x1b, 0x6e, 0x22);
		assertEquals("ｱ亜唖ヽゞ\nA あ", cd.convToUnicode(b, 36, 1, false).toString());
	}
}
