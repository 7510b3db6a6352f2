package app.http;

import android.webkit.MimeTypeMap;

/**
 * The MIME type of an upload, guessed from its file name.
 */
public class MimeTypes {
	public static String getMimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		return type != null ? type : "application/octet-stream";
	}
}
