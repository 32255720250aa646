package com.sydenix.ubreath.doctor.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sydenix.ubreath.doctor.UbreathApplication;
import com.sydenix.ubreath.doctor.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件缓存：bitmaps stored as PNG files in the "images" folder of the app's cache dir (the
 * external one when an SD card is mounted). Keys may hold any characters ("&&", "?", ...), so a
 * file is named by the MD5 of its key.
 */
public class ImageFileCache {
	private static final String DIR_NAME = "images";

	/**
	 * Null when the key has no file or the file cannot be decoded.
	 */
	public Bitmap getImage(String key) {
		File file = getFile(key);
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Replaces any file stored under the key. A null or recycled bitmap is not saved. The PNG is
	 * written to a temporary file that is then renamed, so a reader on another thread never
	 * decodes a half-written file.
	 */
	public void saveBitmap(Bitmap bitmap, String key) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		File file = getFile(key);
		if (file == null) {
			return;
		}
		File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (temp.exists() && !temp.renameTo(file)) {
			temp.delete();
		}
	}

	private File getFile(String key) {
		File dir = getCacheDir();
		if (key == null || dir == null) {
			return null;
		}
		// The same MD5 hex that CommonUtils applies to passwords.
		return new File(dir, CommonUtils.generatePassword(key));
	}

	private File getCacheDir() {
		UbreathApplication app = UbreathApplication.getInstance();
		File root = null;
		if (CommonUtils.isSdcardExist()) {
			root = app.getExternalCacheDir();
		}
		if (root == null) {
			root = app.getCacheDir();
		}
		File dir = new File(root, DIR_NAME);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}
}
