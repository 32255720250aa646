package com.sydenix.ubreath.doctor.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存：an LruCache of bitmaps, sized in bytes to an eighth of the memory class of the
 * app.
 */
public class ImageMemoryCache {
	private LruCache<String, Bitmap> mLruCache;

	public ImageMemoryCache(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		int cacheSize = 1024 * 1024 * memoryClass / 8;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		mLruCache.put(key, bitmap);
	}

	/**
	 * Null on a miss.
	 */
	public Bitmap getBitmapFromCache(String key) {
		if (key == null) {
			return null;
		}
		return mLruCache.get(key);
	}

	/**
	 * 内存不足时释放：drops the least recently used half of the cache.
	 */
	public void trimCache() {
		mLruCache.trimToSize(mLruCache.size() / 2);
	}
}
