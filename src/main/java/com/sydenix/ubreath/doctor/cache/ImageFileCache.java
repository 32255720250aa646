package com.sydenix.ubreath.doctor.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sydenix.ubreath.doctor.UbreathApplication;
import com.sydenix.ubreath.doctor.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
	 * Replaces any file stored under the key. A null or recycled bitmap is not saved.
	 */
	public void saveBitmap(Bitmap bitmap, String key) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		File file = getFile(key);
		if (file == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private File getFile(String key) {
		File dir = getCacheDir();
		if (key == null || dir == null) {
			return null;
		}
		return new File(dir, md5(key));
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

	private static String md5(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				builder.append(Character.forDigit((b >> 4) & 0x0f, 16));
				builder.append(Character.forDigit(b & 0x0f, 16));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
