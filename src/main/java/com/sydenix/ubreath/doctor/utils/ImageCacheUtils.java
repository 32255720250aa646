/*
 * Keeps decoded bitmaps in two process-wide cache levels, a memory cache and a file cache, both
 * keyed by the same string. The combined lookup tries memory first, falls back to the file cache
 * and copies a file hit into memory; the combined store writes to both levels. It also encodes a
 * bitmap as Base64 JPEG text and hands out ImageViewLoader builders.
 */
package com.sydenix.ubreath.doctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.sydenix.ubreath.doctor.UbreathApplication;
import com.sydenix.ubreath.doctor.cache.ImageFileCache;
import com.sydenix.ubreath.doctor.cache.ImageMemoryCache;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCacheUtils {
	private static final String TAG = "ImageCacheUtils";

	/**
	 * Built when the class is first loaded, so UbreathApplication.getInstance() must already
	 * return the running application at that moment.
	 */
	private static ImageMemoryCache memoryCache = new ImageMemoryCache(UbreathApplication.getInstance().getApplicationContext());
	private static ImageFileCache fileCache = new ImageFileCache();
	private static Executor exe = Executors.newCachedThreadPool();

	private ImageCacheUtils() {
	    
	}

	/*
	 * 保存到内存缓冲
	 */
	public static void addBitmap(String url, Bitmap bmp) {
		// Null or recycled bitmaps are dropped, so the memory cache is never handed a bitmap that
		// cannot be drawn.
		if(bmp != null && !bmp.isRecycled()) {
			memoryCache.addBitmapToCache(url, bmp);
		}
	}
	
	/*
	 * 从内存缓冲中读取
	 */
	public static Bitmap getBitmap(String url) {
		Bitmap bmp = memoryCache.getBitmapFromCache(url);
		return bmp;
	}
	
	/*
	 * 从文件缓存读取
	 */
	public static Bitmap getBitmapFromFileCache(String url) {
	    return fileCache.getImage(url);
	}
	
	/*
	 * 保存到文件缓存中
	 */
	public static void addBitmapToFileCache(String url, Bitmap bmp) {
	    fileCache.saveBitmap(bmp, url);
	}
	
	/*
	 * 优先读取内存，内存没有再读取文件缓存
	 */
	public synchronized static Bitmap getBitmapFromCache(String url) {
	    Bitmap bmp = null;
        
        bmp = getBitmap(url);
        
        if(bmp == null) {
            bmp = getBitmapFromFileCache(url);
            if(bmp != null) {
                // A file hit is copied into memory so the next lookup for the same key skips the
                // disk read.
                addBitmap(url, bmp);
            }
        }
        
        return bmp;
	}
	
	/*
	 * 保存到内存缓冲和文件缓存
	 */
	public static void addBitmapToCache(String url, Bitmap bmp) {
	    // The null or recycled check inside addBitmap guards only the memory step; the file cache
	    // receives the bitmap as given.
	    addBitmapToFileCache(url, bmp);
	    addBitmap(url, bmp);
	}
	
	public static ImageViewLoader with(Context context) {
		return new ImageViewLoader(context);
	}

	public static String bitmap2Base64(Bitmap bmp) {
		String strBase64 = null;
		if(bmp != null && !bmp.isRecycled()) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG setting, and JPEG keeps no alpha. Base64.DEFAULT
			// wraps the output with line breaks. A null or recycled bitmap yields null instead of
			// a string.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			strBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		}
		return strBase64;
	}
	
	public interface LoadImageCallback {
		void onSuccess(String url, Bitmap bmp);
	}
	
	public static void trimCache() {
	    memoryCache.trimCache();
	}
}
