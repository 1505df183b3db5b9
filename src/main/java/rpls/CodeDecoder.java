/*
 * Decodes ARIB 8-unit coded bytes into Unicode in one pass, tracking the designations of G0 to G3,
 * which of them GL and GR invoke, single shifts and the medium-size flag. Printable bytes go
 * through JIS X 0208 via EUC-JP, the KANA table, half-width katakana or ASCII, while DRCS codes
 * are consumed without output.
 */
package rpls;

import java.nio.charset.Charset;

/**
 * ARIB STD-B24 8単位符号の変換
 */
public class CodeDecoder {

	private static final Charset EUC = Charset.forName("EUC-JP");

	private static final String KANA = "ゝゞー。「」、・ヽヾー。「」、・";

	/**
	 * ARIB文字列をUnicodeに変換
	 * @param len バイト数
	 * @param start 開始位置
	 * @param bCharSize trueなら標準サイズの英数字を全角で出力
	 */
	public StringBuilder convToUnicode(byte[] buf, int len, int start, boolean bCharSize) {
		
		StringBuilder sb = new StringBuilder();
		/* G0～G3の集合(0x100:2バイト, 0x200:DRCS) */
		int[] g = {0x142, 0x4a, 0x30, 0x31};
		int gl = 0, gr = 2, ss = 0;
		boolean mid = false;
		
		for (int p = start; p < start + len; p++) {
			int c = buf[p] & 0xff;
			if (c == 0x1b) {
				c = buf[++p] & 0xff;
				// LS2 and LS3 give gl 2 or 3, and 0x7e, 0x7d and 0x7c give gr 1, 2 and 3.
				if (c == 0x6e || c == 0x6f) {
					/* LS2, LS3 */
					gl = c - 0x6c;
				} else if (c >= 0x7c) {
					/* LS1R, LS2R, LS3R */
					gr = 0x7f - c;
				} else {
					/* 指示 */
					int n = 0;
					if (c == 0x24) {
						n = 0x100;
						c = buf[++p] & 0xff;
						// ESC 0x24 F designates a two-byte G0 set, so p steps back and F is
						// reread.
						if (c > 0x2b) {
							c = 0x28;
							p--;
						}
					}
					int f = buf[++p] & 0xff;
					if (f == 0x20) {
						n |= 0x200;
						f = buf[++p] & 0xff;
					}
					g[c - 0x28] = n | f;
				}
			} else if (c == 0x0e || c == 0x0f) {
				gl = 0x0f - c;
			} else if (c == 0x19 || c == 0x1d) {
				ss = c == 0x19 ? 2 : 3;
			} else if (c == 0x89 || c == 0x8a) {
				mid = c == 0x89;
			} else if (c == 0x0d) {
				sb.append('\n');
			} else if (c == 0x20) {
				sb.append(bCharSize && !mid ? '\u3000' : ' ');
			} else if ((c & 0x7f) > 0x20 && (c & 0x7f) < 0x7f) {
				int set = g[ss > 0 ? ss : c < 0x80 ? gl : gr];
				ss = 0;
				c &= 0x7f;
				if ((set & 0x100) != 0) {
					int c2 = buf[++p] & 0x7f;
					if (set < 0x200) sb.append(euc(c, c2));
				} else if (set < 0x32 && c > 0x76) {
					// For example, katakana 0x77 gives KANA index 8, 'ヽ'.
					sb.append(KANA.charAt((set & 1) * 8 + c - 0x77));
				} else if (set < 0x32) {
					// JIS rows 0x24 and 0x25 hold hiragana and katakana, so 0x30 - 0x0c = 0x24.
					sb.append(euc(set - 0x0c, c));
				} else if (set == 0x49) {
					sb.append((char)(c + 0xff40));
				} else if (set < 0x200) {
					// For example, 0x41 + 0xfee0 is U+FF21, 'Ａ'.
					sb.append((char)(bCharSize && !mid ? c + 0xfee0 : c));
				}
			}
		}
		return sb;
	}
	
	/** JIS X 0208の1文字 */
	private String euc(int c1, int c2) {
		return new String(new byte[] {(byte)(c1 | 0x80), (byte)(c2 | 0x80)}, EUC);
	}
}
