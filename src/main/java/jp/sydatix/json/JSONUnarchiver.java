/*
 * Turns JSON text, given directly or read from a file, into objects through JSONCoder, trying an
 * object first and then an array.
 */
package jp.sydatix.json;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

// String JSON をアンアーカイブするクラス

public class JSONUnarchiver
{
	public static Object unarchivedObjectWithString(String str) {
		try {
			JSONObject jobj = new JSONObject(str);
			JSONCoder coder = new JSONCoder();
			return coder.decodeObject(jobj);
		} catch(Exception e) {
			// Reached if parsing as an object or decoding it throws; a second failure logs the
			// text and yields null.
			try {
				JSONArray jarr = new JSONArray(str);
				JSONCoder coder = new JSONCoder();
				return coder.decodeObject(jarr);
			} catch(Exception e2) {
				Log.d("COPIC", "Failed to unarchive JSON, " + str);
				return null;
			}
		}
	}

	public static Object unarchivedObjectWithFile(File f) {
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			StringBuffer buff = new StringBuffer();
			// Line terminators are dropped, so lines are joined with no separator.
			while(true) {
				String line = br.readLine();
				if(line == null)
					break;
				buff.append(line);
			}
			return unarchivedObjectWithString(buff.toString());
		} catch(Exception e) {
			// Read errors print a stack trace and fall through to return null.
			e.printStackTrace();
		}
		return null;
	}
}
