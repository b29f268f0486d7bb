/*
 * Resolves files in app-private storage, or in a folder named after the package on external
 * storage. It also lists files by extension and tests whether a named file exists there. getFile
 * records why it failed in a static code that callers read afterwards through getFileErrorCode.
 * getFileList and fileExists reuse getFile to get the directory and filter names with the nested
 * FilenameFilter.
 */
package com.welvavik.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class FileUtil {
	/**
	 * Shared by all callers and reset by each getFile call, so read it right after the call that
	 * returned null.
	 */
	private static int FileErrorCode;
	public static final int FILE_OK = 0;
	public static final int FILE_EXTERNAL_STORAGE_NOT_AVAILABLE = 1;
	public static final int FILE_WRITE_EXTERNAL_STORAGE_ACCESS_DENIED = 3;

	public static final int STORAGE_PRIVATE = 0;
	public static final int STORAGE_SD_CARD = 1;

	public static int getFileErrorCode() {
		return FileErrorCode;
	}

	public static File getFile(Context context, int storageType, String path, String ext) {
		File dir, file;
		FileErrorCode = FILE_OK;
		switch (storageType) {
			case STORAGE_PRIVATE:
				dir = context.getFilesDir();
				break;
			case STORAGE_SD_CARD:
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					FileErrorCode = FILE_EXTERNAL_STORAGE_NOT_AVAILABLE;
					return null;
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						FileErrorCode = FILE_WRITE_EXTERNAL_STORAGE_ACCESS_DENIED;
						return null;
					}

					// The package-named folder is created on demand before anything is resolved
					// under it.
					dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName());
					dir.mkdirs();
				}
				break;
			// An unknown storage type returns null without setting an error code, so the code
			// stays FILE_OK.
			default:
				return null;
		}
		// Passing "" for both path and ext yields the directory itself, because new File(dir, "")
		// resolves to dir.
		if (path != null) { // путь к файлу либо маска файла для поиска
			file = new File(dir, path + ext);
		} else {
			file = dir;
		}
		return file;
	}

	private static final int EXACT = 0;
	private static final int ENDS_WITH = 1;

	private static class FilenameFilter implements java.io.FilenameFilter {
		private final String mFilter;
		private final int mAlignment;

		FilenameFilter(String filter, int alignment) {
			mFilter = filter;
			mAlignment = alignment;
		}

		@Override
		public boolean accept(File dir, String filename) {
			switch (mAlignment) {
				case EXACT:
					return filename.equals(mFilter);
				case ENDS_WITH:
					return filename.endsWith(mFilter);
				default:
					return false;
			}
		}
	}

	public static String[] getFileList(Context context, int storageType, String ext) {
		String[] fileList;
		int extLen, i;
		File dir = getFile(context, storageType, "", "");
		if (dir == null) {
			fileList = null;
		} else {
			fileList = dir.list(new FilenameFilter(ext, ENDS_WITH));
		}
		if (fileList != null) {
			// Cuts the extension length off each name. For example, ext ".sav" turns "slot1.sav"
			// into "slot1".
			extLen = ext.length();
			for (i = 0; i < fileList.length; i++) {
				String filename = fileList[i];
				fileList[i] = filename.substring(0, filename.length() - extLen);
			}
		}
		return fileList;
	}

	public static boolean fileExists(Context context, int storageType, String filename, String ext) {
		String[] list;
		File dir = getFile(context, storageType, "", "");
		if (dir == null) {
			list = null;
		} else {
			// The name must match exactly, so any non-empty listing means the file exists.
			list = dir.list(new FilenameFilter(filename + ext, EXACT));
		}
		return (list != null) && (list.length > 0);
	}
}
