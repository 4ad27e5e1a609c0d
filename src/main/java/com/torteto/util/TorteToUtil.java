/*
 * Static helpers with no shared state. readString and readJSON load the column and colour files
 * from a given folder, and the other methods hash text to hex, show a toast, and trim or convert
 * strings.
 */
package com.torteto.util;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: reading the JSON data files in the external files folder, the
 * image file naming rules, and small text conversions.
 */
public class TorteToUtil {

	public static String readString(String dir, String file) throws IOException {
		InputStream in = new FileInputStream(new File(dir, file));
		try {
			// The buffer is sized from the file's length, and the loop keeps reading because one
			// read may return fewer bytes. If the file ends early, only the first off bytes are
			// decoded as UTF-8.
			byte[] buffer = new byte[(int) new File(dir, file).length()];
			int off = 0;
			int read;
			while (off < buffer.length && (read = in.read(buffer, off, buffer.length - off)) != -1) {
				off += read;
			}
			return new String(buffer, 0, off, "UTF-8");
		} finally {
			in.close();
		}
	}

	public static JSONObject readJSON(String dir, String file) throws IOException, JSONException {
		return new JSONObject(readString(dir, file));
	}

	// A theme colour is stored as bare hex digits, without "#".
	public static String getColor(String dir, String file, String key) throws IOException,
			JSONException {
		return readJSON(dir, file).getString(key);
	}

	public static String getMD5Str(String str) {
		try {
			// The 16-byte digest becomes 32 lowercase hex characters, two per byte, so every input
			// gives a name of the same length.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are always present on the Java platform, so these branches only rewrap
			// the checked exceptions.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void displayToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	// "2012-05-06 10:20:30" gives "2012-05-06".
	public static String cutNewsStringDate(String time) {
		int space = time.indexOf(' ');
		return space < 0 ? time : time.substring(0, space);
	}

	// Full-width characters become their half-width forms, the ideographic space a plain space.
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = ' ';
			} else if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	// "http://host/news/a.jpg" gives "a.jpg".
	public static String getImgFileName(String url) {
		// With no '/', lastIndexOf gives -1, so the whole string comes back.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	// "http://host/news/a.jpg" gives "news_a.jpg".
	public static String getImgFileName2(String url) {
		String[] filename = url.split("/");
		// Needs at least two '/'-separated parts. "a.jpg" alone splits into a one-element array,
		// and index -1 throws.
		return filename[filename.length - 2] + "_" + filename[filename.length - 1];
	}
}
