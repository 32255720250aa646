/*
 * Loads images into ImageViews through a fluent builder. into() turns the configured key into a
 * request URL and rewrites the key into a cache key. It then tries the memory cache, then the file
 * cache if localize() was set. Otherwise it shows the placeholder and queues a LoadQiNiuImageTask
 * on a single shared background thread. The view's tag holds the cache key, so a finished task
 * updates the view only if the view still wants that key. Pending tasks are kept in a static list,
 * and when one finishes it passes its bitmap to every other pending task with the same key. A
 * static helper uploads bitmaps and blocks until the upload completes.
 */
package com.sydenix.ubreath.doctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.SupportJSONObject;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewLoader extends ViewLoader<ImageView, Bitmap> {
	private static final int MAX_IMAGE_WIDTH = 2000;
	private static Bitmap testBmp;
	private static LinkedList<LoadQiNiuImageTask> mLoadImageTasks = new LinkedList<>();

	protected static Executor executor = Executors.newSingleThreadExecutor();

	protected static UploadManager uploadManager = null;

	protected ImageView mView;
	/**
	 * The size defaults to 2000 by 2000. A width or height of 0 turns off size parameters in the
	 * URL and in the cache key.
	 */
	protected int mWidth = MAX_IMAGE_WIDTH;
	protected int mHeight = MAX_IMAGE_WIDTH;
	protected boolean mLocalized = false;
	protected boolean mWithToken = false;
	protected boolean mCircle = false; // 是否制作圆形图片

	public ImageViewLoader(Context context) {
		super(context);
	}

	public static ImageViewLoader with(Context context) {
		return new ImageViewLoader(context);
	}

	@Override
	public void into(ImageView v) {
		if (v == null || mContext == null) {
			return;
		}		

		mView = v;

		// A null key, an empty key or the literal text "null" in any letter case counts as no
		// image, and only the placeholder is shown.
		if (mKey == null || "null".equalsIgnoreCase(mKey) || mKey.length() == 0) {
			setDefaultImage();
			return;
		}

		// This overwrites mKey with the cache key, so the tag and the cache lookups that follow
		// use the rewritten key and not the one passed to key().
		buildUrl();
		
		// Tasks compare their key with this tag. If a recycled list row is rebound to another key,
		// an older download no longer matches and is not shown in it.
		mView.setTag(mKey);

		Bitmap bmp = ImageCacheUtils.getBitmap(mKey);

		if(mWidth <= 0) {
			mWidth = mView.getWidth();
		}
		
		if (mHeight <= 0) {
			mHeight = mView.getHeight();
		}

		if (bmp != null) {
			mView.setImageBitmap(bmp);
		} else {
			if(mLocalized) {
				bmp = ImageCacheUtils.getBitmapFromFileCache(mKey);
			}
			
			if(bmp != null) {
				mView.setImageBitmap(bmp);
				mView.setTag(mKey);
				ImageCacheUtils.addBitmap(mKey, bmp);
			} else {
				setDefaultImage();
				// A URL ending in "null" is never fetched, and without a client nothing is fetched
				// either; in both cases the placeholder stays.
				if (mClient != null && !mUrl.endsWith("null")) {
					mView.setTag(mKey);
					LoadQiNiuImageTask task = new LoadQiNiuImageTask(mKey);
					addLoadImageTask(task);
					task.executeOnExecutor(executor);
				}
			}
		}
	}

	@Override
	public ImageViewLoader url(String url) {
		// The argument is ignored; the URL is always derived from the key by buildUrl.
		return this;
	}

	private synchronized void addLoadImageTask(LoadQiNiuImageTask task) {
		mLoadImageTasks.add(task);
	}
	
	private synchronized void removeLoadImageTask(LoadQiNiuImageTask task) {
		mLoadImageTasks.remove(task);
	}
	
	/**
	 * Called from a task that has just produced a bitmap. Each pending task with the same key
	 * receives that bitmap and is marked fromLocal. Its onPostExecute is then run directly on the
	 * current thread with false, so it fills its own view without downloading and does not start
	 * another round of passing the bitmap on. The tasks that were served are then removed from the
	 * shared list.
	 */
	private synchronized void executorSameKeyTasks(String key, Bitmap bmp) {
		List<LoadQiNiuImageTask> tasksExecuted = new ArrayList<>();
		for(int i = 0; i < mLoadImageTasks.size(); i++) {
			LoadQiNiuImageTask sameKeyTask = mLoadImageTasks.get(i);
			if(key.equals(sameKeyTask.mKey)) {
				sameKeyTask.bmp = bmp;
				sameKeyTask.fromLocal = true;
				mLoadImageTasks.get(i).onPostExecute(false);
				tasksExecuted.add(sameKeyTask);
			}
		}
		
		mLoadImageTasks.removeAll(tasksExecuted);
	}
	
	public ImageViewLoader size(int width, int height) {
		mWidth = width;
		mHeight = height;
		return this;
	}

	public ImageViewLoader localize() {
		mLocalized = true;
		return this;
	}

	public ImageViewLoader withToken() {
		mWithToken = true;
		return this;
	}

	public ImageViewLoader circle() {
		mCircle = true;
		return this;
	}

	@Override
	public String getKey() {
		// Each call derives the key from the current mKey and overwrites it, so the result depends
		// on how many times buildUrl has already run.
		buildUrl();
		return mKey;
	}

	@Override
	public String getUrl() {
		buildUrl();
		return mUrl;
	}
	
	@Override
	public ImageViewLoader client(OkHttpClient client) {
		super.client(client);
		return this;
	}

	@Override
	public ImageViewLoader holdDefault(int resId) {
		super.holdDefault(resId);
		return this;
	}

	@Override
	public ImageViewLoader key(String key) {
		super.key(key);
		return this;
	}

    public Bitmap load(String path) {
        // A key set earlier wins; otherwise the file path itself is the cache key, used as is with
        // no buildUrl rewrite.
        this.mKey = (mKey == null ? path : mKey);

        Bitmap bmp = ImageCacheUtils.getBitmap(mKey);
        if (bmp == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int toWidth = Math.max(mWidth, mHeight);
            // Example: a 4000 by 3000 file with size(500, 300) gives toWidth 500 and bmpWidth
            // 3000, so inSampleSize is 6. The decoder may round that down to a power of two. With
            // the default 2000 size, 3000 / 2000 gives 1, so no subsampling is done.
            int bmpWidth = Math.min(opts.outWidth, opts.outHeight);
            
            // A zero bound means the bounds-only decode could not read the file, so null is
            // returned and nothing is cached.
            if(bmpWidth == 0) {
                bmp = null;
            } else {
            
                opts.inJustDecodeBounds = false;
                if (bmpWidth > toWidth && toWidth > 0) {
                    opts.inSampleSize = bmpWidth / toWidth;
                }
    
                bmp = BitmapFactory.decodeFile(path, opts);
                bmp = cutCircle(bmp);
                ImageCacheUtils.addBitmap(mKey, bmp);
            }
        }
        return bmp;
    }
	
	/**
	 * load bitmap from memory cache
	 * 
	 * @return
	 */
	public Bitmap loadFromCache() {
		Bitmap bmp = null;
		if (mKey == null) {
			
		} else {
			buildUrl();
			bmp = ImageCacheUtils.getBitmap(mKey);
		}
		return bmp;
	}
           
	/**
	 * download image from server
	 * 
	 * @return
	 */
	public Bitmap load() {
		Bitmap bmp = null;
		
		if (mClient != null && mKey != null) {
			buildUrl();
			LoadQiNiuImageTask task = new LoadQiNiuImageTask(mKey);
			// Runs the task body on the caller's thread, blocking on the network request; the task
			// is not added to the shared list.
			task.doInBackground();
			bmp = task.bmp;
		}
		
		return bmp;
	}

	public synchronized static void uploadImage(Bitmap bmp, String key, String token)
			throws IOException, InterruptedException {
		if (uploadManager == null) {
			uploadManager = new UploadManager();
		}
		
		// Example: a 4000 by 3000 bitmap gives a long side of 4000, so quality becomes 2000 * 100
		// / 4000 = 50. Anything up to 2000 pixels keeps 100.
		int bmpWidth = Math.max(bmp.getWidth(), bmp.getHeight());
		int quarity = 100;
		
		if(bmpWidth > MAX_IMAGE_WIDTH) {
			quarity = MAX_IMAGE_WIDTH * 100 / bmpWidth; 
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, quarity, stream);
		byte[] data = stream.toByteArray();
		stream.close();

        UploadManager manager = uploadManager;
        // The latch is released by the completion handler whatever the upload's outcome. The
        // response is not examined, so the method returns normally after a failed upload too.
        // Because the method is synchronized, uploads run one at a time.
        final CountDownLatch latch = new CountDownLatch(1);
        
		UpCompletionHandler handler = new UpCompletionHandler() {
		    @Override
			public void complete(String key, ResponseInfo info, JSONObject res) {
				latch.countDown();
			}
		};

		manager.put(data, key, token, handler, null);
		latch.await();
	}
	
    /**
     * Sends the key to the server's getPrivateUrl endpoint and returns the "url" field only on
     * HTTP 200 with state "0". Any other status, state, IO error or JSON error returns the input
     * unchanged. The call blocks.
     */
    private String getPrivateUrl(String key) {
        String url = HttpClientManager.URL + "/Home/Doctor/getPrivateUrl";
        RequestBody body = new FormEncodingBuilder().add("url", key).build();
        Request request = new Request.Builder().url(url).post(body).build();

        try {
            Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();

            int code = response.code();

            if (code == 200) {
                String strBody = response.body().string();
                SupportJSONObject jsb = new SupportJSONObject(strBody);
                String state = jsb.getString("state");
                if ("0".equals(state)) {
                    key = jsb.getString("url");
                }
            } else {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return key;
    }
	
	private void buildQiNiuUrl() {
	    // With a zero size the URL is the bare key, and the key keeps its slashes because the
	    // replacement below is skipped.
	    if(mWidth == 0 || mHeight == 0) {
	        mUrl = mKey;
	        return;
	    }

        // 七牛缩略图参数: 模式2, 宽 w, 高 h
        mUrl = mKey + "?imageView/2/w/" + mWidth + "/h/" + mHeight;

        // Example: a key ending in ".com/a/b.jpg" at 200 by 100 gives a URL with
        // "?imageView/2/w/200/h/100" appended. The key becomes
        // "a&&b.jpg?imageView&&2&&w&&200&&h&&100". Without ".com/" or ".cn/", the key stays the
        // full original key with no size suffix, and only its slashes are replaced.
        int index = mUrl.indexOf(".com/");
        if (index >= 0) {
            mKey = mUrl.substring(index + 5);
        }

        if (index < 0) {
            index = mUrl.indexOf(".cn/");
            if (index >= 0) {
                mKey = mUrl.substring(index + 4);
            }
        }
        
        // 缓存键中不保留路径分隔符
        mKey = mKey.replace("/", "&&");
	}

	private void buildCommonUrl() {
		// The URL is built before the size suffix is added, so it never carries the size. Example:
		// "img/x.png" at 200 by 100 becomes key "img/x.pngw200h100".
		mUrl = HttpClientManager.URL + "/" + mKey;
	    if(mWidth == 0 || mHeight == 0) {
	        return;
	    }
	    
		mKey = mKey + "w" + mWidth + "h" + mHeight;
	}

	private void buildUrl() {
		// mKey must be non-null here. into() checks for null first, but getKey() and getUrl() do
		// not.
		if(mKey.startsWith("http://") || mKey.startsWith("https://")) {
			buildQiNiuUrl();
		} else {
			buildCommonUrl();
		}
	}

	private void setDefaultImage() {
		if(mResourceId != 0) {
			// The cached placeholder is shared by every loader using this resource. Whichever
			// loader first decodes it decides whether the cached copy is circular. A resource id
			// of 0 leaves the view's current image in place.
			String key = "default_" + mResourceId;
			Bitmap defaultBMP =  ImageCacheUtils.getBitmap(key);
			if(defaultBMP == null) {
				defaultBMP = BitmapFactory.decodeResource(mContext.getResources(), mResourceId);
				if(mCircle) {
					defaultBMP = cutCircle(defaultBMP);
				}
				ImageCacheUtils.addBitmap(key, defaultBMP);
			}
			mView.setImageBitmap(defaultBMP);
		}
	}

	protected Bitmap cutCircle(Bitmap bmp) {
		Bitmap bmpCircle = bmp;
		if(bmp == null) {
			return bmpCircle;
		}
		if (!mCircle) {
			return bmpCircle;
		}

		// Example: a 300 by 200 bitmap becomes a 200 by 200 square with a circle of radius 100 at
		// (100, 100). SRC_IN then keeps source pixels only where the opaque circle was drawn. The
		// source is drawn at (0, 0), so the circle shows its left 200 columns and not the centre.
		// The paint colour matters only because it is opaque.
		int minWidth = Math.min(bmp.getWidth(), bmp.getHeight());
		bmpCircle = Bitmap.createBitmap(minWidth, minWidth, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpCircle);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFF0000);
		canvas.drawCircle(minWidth / 2, minWidth / 2, minWidth / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bmp, 0, 0, paint);
		return bmpCircle;
	}

	private class LoadQiNiuImageTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * A copy of the key taken when the task is created, because the loader's own mKey changes
		 * on every buildUrl call.
		 */
		private String mKey;
		private Bitmap bmp;
		/**
		 * True when the bitmap came from the memory cache or from another task with the same key;
		 * it blocks the file-cache write.
		 */
		private boolean fromLocal = false;

		public LoadQiNiuImageTask(String key) {
			this.mKey = key;
		}
		
		@Override
		public void onPreExecute() {
		    // A bitmap already set, or a view tag that no longer matches this key, cancels the
		    // task before it runs.
		    if(bmp != null) {
		        bmp = null;
		        cancel(false);
		    } else if(!mKey.equals(mView.getTag())) {
				cancel(false);
			}
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// Checked again on the worker thread, because an earlier task with the same key may
			// have filled the cache since this task was queued.
			bmp = ImageCacheUtils.getBitmap(mKey);

			if (bmp != null) {
				fromLocal = true;
				return true;
			}
			
			if(mWithToken) {
			    Log.e("ImageViewLoader", "public url = " + mUrl);
			    // This replaces the loader's shared mUrl, not a copy held by the task.
			    mUrl = getPrivateUrl(mUrl);
			    Log.e("ImageViewLoader", "private url resolved");
			}

			Request request = new Request.Builder().url(mUrl).get().build();

			try {
				Response response = mClient.newCall(request).execute();

				byte[] byteArray = response.body().bytes();
				if (byteArray == null) {
					return true;
				}

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opts);
				// The download is subsampled against a fixed 1000, not the requested size.
				// Example: 3000 by 2000 gives min 2000, so inSampleSize is 2.
				int toWidth = 1000;
				int bmpWidth = Math.min(opts.outWidth, opts.outHeight);

				opts.inJustDecodeBounds = false;

				if (bmpWidth > toWidth) {
				    opts.inSampleSize = bmpWidth / toWidth;
				}

				bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opts);
				bmp = cutCircle(bmp);

				ImageCacheUtils.addBitmap(mKey, bmp);

				if(mLocalized && !fromLocal) {
					ImageCacheUtils.addBitmapToFileCache(mKey, bmp);
				}

			} catch (IOException e) {
				// On an IO failure bmp is left as it was, normally null, and onPostExecute then
				// shows the placeholder.
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean isTheLast) {
		    // The framework passes true, taken from doInBackground's result. executorSameKeyTasks
		    // passes false, so only framework-delivered results remove themselves and pass the
		    // bitmap on.
		    if(isTheLast) {
		        removeLoadImageTask(this);
		    }
		    
			if (bmp == null) {
				if(mKey.equals(mView.getTag())) {
					setDefaultImage();
				}
			} else if(bmp.getWidth() == 0 || bmp.getHeight() == 0) {
			    // A bitmap with zero width or height is recycled and never shown or passed on.
			    bmp.recycle();
			} else {
				if(mKey.equals(mView.getTag())) {
					mView.setImageBitmap(bmp);
				} 
				
				if(isTheLast) {
				    executorSameKeyTasks(mKey, bmp);
				}
			}
		}
	}
}
