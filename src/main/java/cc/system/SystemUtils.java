package cc.system;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import org.haxe.extension.Extension;

/**
 * Helpers shared by the extension's classes: a trace line in the log, and the file path behind a
 * picked item.
 */
public class SystemUtils extends Extension {
	
	public static void trace(String message) {
		Log.i("cc.system", message);
	}
	
	/**
	 * The path of a file: Uri, or the MediaStore DATA column of a content: Uri; null otherwise.
	 */
	public static String getPath(Context context, Uri uri) {
		
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		
		String path = null;
		
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
				cursor.close();
			}
		}
		
		return path;
	}
	
}
