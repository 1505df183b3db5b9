/*
 * Reads the recording file named by the first argument through RplsInfo, prints the status code
 * and every FileInfo field, and turns the channel and programme name bytes into text with
 * CodeDecoder.
 */
import java.util.Arrays;
import rpls.CodeDecoder;
import rpls.RplsInfo;

/**
 * ファイル情報の表示例
 */
public class ShowInfo {

	public static void main(String[] args) {
		
		RplsInfo info = new RplsInfo();
		System.out.println("result: " + info.readFileInfo(args[0]));
		RplsInfo.FileInfo f = info.fileif;
		System.out.println("date: " + Arrays.toString(f.recdate) + " duration: " + Arrays.toString(f.durtime));
		System.out.println("channel: " + f.chnum + " " + decode(f.chname_jis));
		System.out.println("programme: " + decode(f.pname_jis));
		System.out.println("detail: " + f.pdetail + "\nextend: " + f.pextend);
		System.out.println("genre: " + Arrays.toString(f.genretype) + " " + Arrays.toString(f.genre));
		System.out.println("chapters: " + f.chaptime);
	}

	private static String decode(byte[] b) {
		
		// A null array prints as empty; true asks for full-width alphanumerics and spaces.
		return b == null ? "" : new CodeDecoder().convToUnicode(b, b.length, 0, true).toString();
	}
}
