/*
 * Keeps one process-wide list of carousel entries in memory and mirrors it in a private SQLite
 * table, so the last fetched list is available at the next start. The lazily created single
 * instance opens the database, creates the table and loads the stored rows in its constructor.
 * loadCarousels fetches the tool page on the shared HTTP executor. When the server state is "0",
 * it replaces the list, rewrites the table and hands each article to ArticleInfoManager, then
 * reports the state to the callback on the main thread. A read-write lock guards the list, and
 * readers receive copies.
 */
package com.sydenix.ubreath.doctor.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.UbreathApplication;
import com.sydenix.ubreath.doctor.core.data.ArticleInfo;
import com.sydenix.ubreath.doctor.core.data.CarouselInfo;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselInfoManager
{
	private static final String TAG = "CarouselInfoManager";
	
	/**
	 * Volatile so that a thread passing the first unsynchronized check sees a fully constructed
	 * instance.
	 */
	private static volatile CarouselInfoManager mManager;
	private List<CarouselInfo> mCarousels = new ArrayList<CarouselInfo>();
	private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.WriteLock writeLock = mLock.writeLock();
	private ReentrantReadWriteLock.ReadLock readLock = mLock.readLock();
	
	/**
	 * Database information
	 */
	private static final String DB_CAROUSELS = "carousels_1.0.db";
	private static final String TABLE_CAROUSELS = "carousels";
	private SQLiteDatabase mDatabase;
	
	private CarouselInfoManager()
	{
		initCaches();
		loadCarouselsFromDB();
	}
	
	public static CarouselInfoManager getInstance()
	{
		if (null != mManager)
		{
			return mManager;
		}
		else
		{
			synchronized (TAG)
			{
				// The second check stops two threads that both passed the first check from each
				// building an instance.
				if (null != mManager)
				{
					return mManager;
				}
				else
				{
					mManager = new CarouselInfoManager();
					return mManager;
				}
			}
		}
	}
	
	public void loadCarousels(@NonNull CommonCallback callback)
	{
		new LoadCarouselsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	public List<CarouselInfo> getCarousels()
	{
		try
		{
			readLock.lock();
			// Returns a copy, so callers can iterate while a background load replaces the list.
			List<CarouselInfo> carousels = new ArrayList<CarouselInfo>();
			carousels.addAll(mCarousels);
			return carousels;
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	public void clearCaches()
	{
		try
		{
			writeLock.lock();
			
			mCarousels.clear();
			
			// Emptying the table under the same write lock keeps the list and the table cleared
			// together.
			clearDB();
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	private void refreshCarousels(List<CarouselInfo> carousels)
	{
		try
		{
			writeLock.lock();
			
			mCarousels.clear();
			mCarousels.addAll(carousels);
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	private void initCaches()
	{
		mDatabase = UbreathApplication.getInstance().openOrCreateDatabase(DB_CAROUSELS,
				Context.MODE_PRIVATE, null);
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CAROUSELS + " (id TEXT,title TEXT,photo TEXT,url TEXT)";
		mDatabase.execSQL(sql);
	}
	
	private void loadCarouselsFromDB()
	{
		String sql = "SELECT * FROM " + TABLE_CAROUSELS;
		Cursor cursor = mDatabase.rawQuery(sql, null);
		List<CarouselInfo> carousels = new ArrayList<CarouselInfo>();
		while (cursor.moveToNext())
		{
			String id = cursor.getString(cursor.getColumnIndex("id"));
			CarouselInfo carousel = new CarouselInfo(id);
			carousel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			carousel.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
			carousel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			carousels.add(carousel);
		}
		// Rows are read without the lock and then swapped in under the write lock. An empty table
		// gives an empty list.
		refreshCarousels(carousels);
		cursor.close();
	}
	
	private void saveCarouselsToDB()
	{
		try
		{
			readLock.lock();
			// The read lock stops refreshCarousels and clearCaches from changing the list during
			// the loop. The table is emptied first, so it ends up holding exactly the list, in
			// list order.
			clearDB();
			
			for (int i = 0; i < mCarousels.size(); i++)
			{
				CarouselInfo carousel = mCarousels.get(i);
				// bound arguments; null values are stored as SQL NULL
				String sql = "INSERT INTO " + TABLE_CAROUSELS + " VALUES(?,?,?,?)";
				// Argument order must match the column order id, title, photo, url from the CREATE
				// TABLE statement.
				mDatabase.execSQL(sql, new Object[] {
						carousel.getId(),
						carousel.getTitle(),
						carousel.getPhoto(),
						carousel.getUrl() });
			}
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	private void clearDB()
	{
		String sql = "DELETE FROM " + TABLE_CAROUSELS;
		mDatabase.execSQL(sql);
	}
	
	private class LoadCarouselsTask extends AsyncTask<String, Void, String>
	{
		private CommonCallback mCallback;
		
		public LoadCarouselsTask(CommonCallback callback)
		{
			mCallback = callback;
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String url = HttpClientManager.URL + "/Home/Doctorcommon/getToolPage";
			Request request = new Request.Builder().url(url).build();
			try
			{
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code())
				{
					String result = response.body().string();
					Log.e(TAG, "load carousels = " + result);
					
					JSONObject js = new SupportJSONObject(result);
					String string = js.getString("state");
					// The lists are parsed only for state "0". Any other state string is still
					// returned and reaches the callback as the error argument.
					if ("0".equals(string))
					{
						// carousels
						JSONArray ja_carousels = js.getJSONArray("photo");
						ArrayList<CarouselInfo> carousels = new ArrayList<CarouselInfo>();
						for (int i = 0; i < ja_carousels.length(); i++)
						{
							// Each element is read as its JSON text and parsed again as a
							// SupportJSONObject.
							JSONObject js_carousel = new SupportJSONObject(ja_carousels.getString(i));
							CarouselInfo carousel = new CarouselInfo(js_carousel.getString("id"));
							carousel.setTitle(js_carousel.getString("title"));
							carousel.setPhoto(js_carousel.getString("photo"));
							carousel.setUrl(js_carousel.getString("url"));
							carousels.add(carousel);
						}
						// The refresh must come before the save, because the save writes from
						// mCarousels. If article parsing later throws, the new carousels are
						// already stored, yet the task returns null.
						refreshCarousels(carousels);
						saveCarouselsToDB();
						
						// articles
						JSONArray ja_articles = js.getJSONArray("article");
						for (int i = 0; i < ja_articles.length(); i++)
						{
							JSONObject js_article = new SupportJSONObject(ja_articles.getString(i));
							ArticleInfo article = new ArticleInfo(js_article.getString("id"));
							article.setTitle(js_article.getString("title"));
							article.setType(js_article.getInt("type"));
							article.setTime(js_article.getLong("time"));
							article.setPhoto(js_article.getString("photo"));
							article.setBigImgArticle(js_article.getBoolean("bigimgarticle"));
							article.setBrief(js_article.getString("brief"));
							ArticleInfoManager.getInstance().addArticle(article);
						}
					}
					return string;
				}
				else
				{
					// For a non-200 code the body is closed unread, and control falls through to
					// return null.
					response.body().close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Null means a non-200 response or any exception during the request or parsing.
			return null;
		}
		
		@Override
		public void onPostExecute(String result)
		{
			// Runs on the main thread. Failure passes onError either the server's non-"0" state or
			// null.
			if ("0".equals(result))
			{
				mCallback.onSuccess();
			}
			else
			{
				mCallback.onError(result);
			}
		}
	}
}
