package cc.system;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
	
	/**
	 * The root directory of each mounted external storage volume: its app files directory cut
	 * before "/Android/".
	 */
	public static String[] getStorageDirectories(Context context) {
		
		List<String> directories = new ArrayList<String>();
		
		for (File dir : context.getExternalFilesDirs(null)) {
			// An entry is null while its volume is not mounted.
			if (dir != null) {
				String path = dir.getAbsolutePath();
				int end = path.indexOf("/Android/");
				directories.add(end < 0 ? path : path.substring(0, end));
			}
		}
		
		return directories.toArray(new String[0]);
	}
	
}
