package com.mireza.makeup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * The app's stored settings (kept in SharedPreferences, so they survive a restart) and helpers
 * for a picture picked from the gallery.
 */
public class SFun {
	private final SharedPreferences prefs;

	public SFun(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public void setVar(String name, String value) {
		prefs.edit().putString(name, value).apply();
	}

	/**
	 * @return the stored value, or "" when nothing is stored under that name
	 */
	public String getVar(String name) {
		return prefs.getString(name, "");
	}

	/**
	 * @return the file path of a file Uri, or the MediaStore DATA column of a content Uri; null
	 * when there is none
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		try (Cursor cursor = context.getContentResolver().query(uri,
				new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		return null;
	}

	/**
	 * @return 0, 90, 180 or 270 from the file's EXIF orientation; 0 when it has none or can't be
	 * read
	 */
	public static int getCameraPhotoOrientation(Context context, Uri uri, String path) {
		if (path == null) return 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (IOException e) {
		}
		return 0;
	}
}
