package jp.sydatix.json;

import java.io.File;
import java.io.FileWriter;

// オブジェクトを JSON にしてファイルへアーカイブするクラス

public class JSONArchiver
{
	/**
	 * Writes the JSON text of root in one piece, in the form JSONUnarchiver.unarchivedObjectWithFile
	 * reads back. Write failures are only printed.
	 */
	public static void archiveRootObject(Object root, File file) {
		try {
			JSONCoder coder = new JSONCoder();
			coder.encodeObject(root);
			// FileWriter overwrites any earlier archive and uses the platform default charset.
			FileWriter writer = new FileWriter(file);
			writer.write(coder.rootEncoder().toString());
			writer.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
