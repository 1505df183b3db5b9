/*
 * Reads recording metadata (recording date, duration, channel, programme name and detail text,
 * genres and chapter times) from a BDAV RPLS playlist or a transport stream into the shared
 * FileInfo held in fileif. readFileInfo opens the file and calls rplsTsCheck, which checks the
 * first 1024 bytes to pick a format. An RPLS file is then read whole by readRplsInfo at fixed
 * offsets. Otherwise ReadTsFile finds an SIT, or an EIT plus SDT, which ReadInfo parses into the
 * same FileInfo.
 */
package rpls;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class RplsInfo {
	
	private static final int DEFAULTTSFILEPOS = 50;
	
	private static final int MAXFLAGNUM = 256;
	
	/**
	 * The two TS constants equal their packet sizes in bytes, and fform carries that value into
	 * ReadTsFile.
	 */
	private static final int FILE_INVALID = 0;
	private static final int FILE_RPLS = 1;
	private static final int FILE_188TS = 188;
	private static final int FILE_192TS = 192;
	
	private boolean bCharSize = true;
	
	private boolean bSonyRpls, bPanaRpls;
	
	private int fform;

	public FileInfo fileif;
	
	public class FileInfo {
		
		public int[] recdate = new int[6];
		public int[] durtime = new int[3];
		public byte[] chname_jis;
		public byte[] pname_jis;
		public String pdetail;
		public String pextend;
		public int chnum;
		public int[] genretype = new int[3];
		public int[] genre = new int[3];
		public ArrayList<String> chaptime = new ArrayList<String>();
		
	}

	public RplsInfo() {
		
		fileif = new FileInfo();
		
	}

	/**
	 * ファイル情報読み込み
	 * @param fname 対象ファイル
	 * @return 0:正常, 1:例外, 0xffff:SIT/EIT取得失敗
	 */
	public int readFileInfo(String fname) {
		
		ReadTsFile rdts = new ReadTsFile();
		ReadInfo rdinfo = new ReadInfo(fileif);
		
		int res;
		
		/* Parse メイン */
		try (RandomAccessFile raf = new RandomAccessFile(fname, "r")) {
			try (FileChannel chan = raf.getChannel();) {
				
				/* 対象ファイルフォーマットチェック(TSフラグを返す) */
				fform = rplsTsCheck(raf);
				
				/*　ファイル情報解析 */
				if (fform == FILE_RPLS) {
					
					/* RPLS解析パート */
					readRplsInfo(chan, fileif);
				
				} else {
					
					/* TS解析パート */
					byte[] buf = new byte[65536];
					Arrays.fill(buf, (byte)0x00);
					int datp = 0;
					
					/* TSファイルの信頼性チェック(SITかEITか) */
					res = rdts.getSitEit(chan, buf, fform, DEFAULTTSFILEPOS);
					
					// 0xffff means neither section was found and is returned to the caller as is;
					// 0x001f selects the SIT path. Any other value takes the EIT path, whose
					// result is passed on to getSdt and parseSdt.
					if (res != 0xffff) {
						if (res == 0x001f) {
							/* SIT */
							rdinfo.parseSit(buf, RplsParam.getSectionLength(buf, datp), bCharSize);
							
						} else {
							/* EIT & SDT */
							res = rdinfo.parseEit(buf, RplsParam.getSectionLength(buf, datp), bCharSize);
							if (rdts.getSdt(chan, buf, fform, res, DEFAULTTSFILEPOS)) {
								/* チャンネルネーム */
								rdinfo.parseSdt(buf, RplsParam.getSectionLength(buf, datp), res, bCharSize);
							}
						}
					} else {
						return res;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * BDAVのRPLSファイル解析(BCD)(Sony/Panasonic)
	 * @param chan
	 * @param ret
	 * @throws Exception
	 */
	public void readRplsInfo(FileChannel chan, FileInfo ret) throws Exception {

		CodeDecoder cd = new CodeDecoder();
		
		chan.position(0);
		// The whole file is loaded so that every field below can be read by absolute offset into
		// buf.
		byte[] buf = new byte[(int)chan.size()];
		chan.read(ByteBuffer.wrap(buf));

		// The offset stored at 0x10 points to a maker block; 0 means no block, so both maker
		// checks fail.
		int fdatp = RplsParam.get4Byte(buf, 0x10);
		bSonyRpls = rplsMakerCheck(buf, fdatp, 0x108);
		bPanaRpls = rplsMakerCheck(buf, fdatp, 0x103);
		
		/* 録画開始時刻 */
		ret.recdate[0] = (getDecValue(buf, 0x32) * 100) + getDecValue(buf, 0x33);
		ret.recdate[1] = getDecValue(buf, 0x34);
		ret.recdate[2] = getDecValue(buf, 0x35);
		ret.recdate[3] = getDecValue(buf, 0x36);
		ret.recdate[4] = getDecValue(buf, 0x37);
		ret.recdate[5] = getDecValue(buf, 0x38);
		
		/* 録画時間 */
		ret.durtime[0] = getDecValue(buf, 0x39);
		ret.durtime[1] = getDecValue(buf, 0x3a);
		ret.durtime[2] = getDecValue(buf, 0x3b);
		
		/* チャンネル番号 */
		ret.chnum = RplsParam.get2Byte(buf, 0x40);
		/* チャンネル名 */
		ret.chname_jis = Arrays.copyOfRange(buf, 0x44, (0x44 + (buf[0x43] & 0xff)));
		/* 番組名 */
		ret.pname_jis = Arrays.copyOfRange(buf, 0x59, (0x59 + (buf[0x58] & 0xff)));
		
		int pdelen = RplsParam.get2Byte(buf, 0x158);
		ret.pdetail = cd.convToUnicode(buf, pdelen, 0x15a, bCharSize).toString();
		if (bSonyRpls) {
			// The extended text starts right after the detail text; its length comes from the
			// maker block at +0x38.
			ret.pextend = cd.convToUnicode(buf, RplsParam.get2Byte(buf, fdatp + 0x38), 
					(0x15a + pdelen), bCharSize).toString();
			/* ジャンル情報(Sonyのみ) */
			for (int i = 0; i < 3; i++) {
				// Three 4-byte entries start at block+0x1c: the first byte is the type, the second
				// the genre.
				ret.genretype[i] = buf[fdatp + 0x1c + (i * 4) + 0] & 0xff;
				ret.genre[i] = buf[fdatp + 0x1c + (i * 4) + 1] & 0xff;
			}
		}
		
		/* PTS取得 */
		int pvals = RplsParam.get4Byte(buf, 8);
		// Skips 10 header bytes and all but the last 22-byte entry; with a count of 3 that is
		// pvals+10+44.
		pvals = pvals + 10 + (22 * (RplsParam.get2Byte(buf, pvals + 6) - 1));
		int startpts = RplsParam.get4Byte(buf, pvals + 0x0e);
		/* チャプター情報 */
		int chap = RplsParam.get4Byte(buf, 0xc);
		int unp = RplsParam.get2Byte(buf, chap + 4);
		int unp_init = 6;
		int unp_size = 0x2e;
		ret.chaptime.clear();
		for (int i = 0; i < unp; i++) {
			int entry = chap + unp_init + (i * unp_size);
			// Only entries whose first byte is 0x04 become chapter times.
			if ((buf[entry] & 0xff) == 0x04) {
				// A PTS gap of 2,700,000 divided by 45000 gives 60, formatted as "00:01:00".
				int allpts = (RplsParam.get4Byte(buf, entry + 6) - startpts) / 45000;
				ret.chaptime.add(secToTime(allpts));
			}
		}
	}
	
	/**
	 * BCD値の変換(内部使用)
	 * @param buf
	 * @param p
	 * @return 10進値
	 */
	static int getDecValue(byte[] buf, int p) {
		
		// Example: 0x59 gives 5*10+9 = 59; nibbles above 9 are not rejected.
		return (((buf[p] & 0xf0) >>> 4) * 10) + (buf[p]&0xf);
	}
	
	/**
	 * 秒数を時間形態に変更
	 * @param sec
	 * @return "hh:mm:ss"形式の文字列
	 */
	private String secToTime(int sec) {
		
		// 3725 seconds gives 1, 2 and 5, so "01:02:05"; hours above 99 print more digits.
		int hour = sec / 3600;
		int min = (sec % 3600)/60;
		sec = sec % 60;
		
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}
	
	/**
	 * RPLSのメーカー判定(内部利用)
	 * @param buf
	 * @param hdp
	 * @param maker
	 * @return 一致すればtrue
	 */
	private boolean rplsMakerCheck(byte[] buf, int hdp, int maker) {
		
		if (hdp == 0) return false;
		if (RplsParam.get2Byte(buf, 0xc + hdp) != maker) return false;
		
		return true;
	}
	
	/**
	 * ファイルフォーマットを読み取る
	 * @param raf
	 * @return ファイル種別
	 * @throws IOException
	 */
	public int rplsTsCheck(RandomAccessFile raf) throws IOException {
		
		byte[] vbuf = new byte[1024];
		Arrays.fill(vbuf, (byte)0x00);
		
		raf.seek(0);
		// A file shorter than 1024 bytes leaves the tail zero, so the 0x47 checks fail unless the
		// header reads PLST.
		raf.read(vbuf);
		
		if (vbuf[0] == 'P' && vbuf[1] == 'L' && vbuf[2] == 'S' && vbuf[3] == 'T') {
			return FILE_RPLS;
		}

		// 0x47 is the MPEG-TS sync byte; 192-byte packets carry a 4-byte prefix, so their sync
		// byte sits at offset 4.
		if (vbuf[0] == 0x47 && vbuf[188] == 0x47 && vbuf[376] == 0x47 && vbuf[564] == 0x47) {
			return FILE_188TS;
		}
		
		if (vbuf[4] == 0x47 && vbuf[196] == 0x47 && vbuf[388] == 0x47 && vbuf[580] == 0x47) {
			return FILE_192TS;
		}
		
		// readFileInfo sends this value, like the TS values, down the TS path.
		return FILE_INVALID;
	}
	
}
