/*
 * Copies files into a "share" folder under the app's private files directory and clears that
 * folder. Failures are logged and reported as null.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.zensavia.common.log.SSBLog;

public class SharedFileUtils {
	public static File copyTo(Context ctx, File file) {
		File destDir = createDir(ctx);
		if (destDir == null) {
			SSBLog.d("createDir failed");
			return null;
		}
		// The copy keeps the source's file name, so two files with the same name end up at the
		// same path.
		File ret = new File(destDir, file.getName());
		
		try {
			FileUtil.copyFile(file, ret);
		} catch (IOException e) {
			SSBLog.d(e);
			return null;
		}
		return ret;
	}

	public static File createDir(Context ctx) {
		File dir = new File(getDirPath(ctx));
		if (!dir.exists()) {
			// mkdir creates only the last level, which is enough because getFilesDir already
			// exists.
			if (!dir.mkdir()) {
				return null;
			}
		}
		return dir;
	}
	
	public static String getDirPath(Context ctx) {
		return ctx.getFilesDir().toString()
				+ File.separatorChar + "share";
	}

	public static void removeAll(Context ctx) {
		FileUtil.deleteFileAll(new File(getDirPath(ctx)));
	}

}
