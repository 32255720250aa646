/*
 * Keeps the list of articles for the logged-in user in memory, mirrored into an "articles" table
 * in that user's database. A single lazily built instance loads the cached rows when created.
 * loadArticles fetches one page from the server on HttpClientManager's executor, merges each
 * article by id into the in-memory list, then rewrites the whole table. A read/write lock guards
 * the list, and the callback reports either the server's "0" state or a failure code.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.core.data.ArticleInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleInfoManager {

	private final static String TAG = "ArticleInfoManager";

	private static final String TABLE_ARTICLES = "articles";
	
	/**
	 * Ordered by insertion, with at most one entry per article id (see addArticle). Guarded by
	 * mLock.
	 */
	private List<ArticleInfo> mArticles = new ArrayList<>();
	
	private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock mReadLock = mLock.readLock();
	private ReentrantReadWriteLock.WriteLock mWriteLock = mLock.writeLock();
	
	private String mUserId;
	private SQLiteDatabase mDatabase;
	
	/**
	 * Each instance is tied to the user id LoginManager reports at creation time. It opens that
	 * user's database and fills the list from it.
	 */
	private ArticleInfoManager() {
		setCurrentUserId(LoginManager.getInstance().getUserId());
	}
	
	private static volatile ArticleInfoManager mManager;
	/**
	 * Double-checked creation on the volatile field, synchronising on the TAG string.
	 */
	public static ArticleInfoManager getInstance(){
		if (mManager != null) {
			return mManager;
		}
		synchronized (TAG) {
			if (mManager != null) {
				return mManager;
			}
			mManager =new ArticleInfoManager();
			return mManager;
		}
	}
	
	/**
	 * After this, the next getInstance builds a new manager for whichever user is logged in at
	 * that moment.
	 */
	public static void releaseInstance(){
		synchronized (TAG) {
			mManager = null;
		}
	}

	@Override
	protected void finalize() {
		// Hands this user's database back to DatabaseManager once the instance is collected.
		DatabaseManager.getInstance().releaseDatabase(mUserId);
		Log.e(TAG, "release Database");
	}
	
	public void clearCaches(){
		try {
			// One write lock spans both clears. clearArticlesFromRam takes the same write lock
			// again, which the reentrant lock allows.
			mWriteLock.lock();
			clearArticlesDB();
			clearArticlesFromRam();
		} finally {
			mWriteLock.unlock();
		}
	}
	
	public void loadArticles(int page, int number, @NonNull CommonCallback callback){
		// The network work runs on HttpClientManager.httpExecutor. The callback is invoked from
		// onPostExecute on the main thread.
		new LoadArticlesTask(page, number, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	
	private class LoadArticlesTask extends AsyncTask<String, Void, String>{

		private int page;
		private int number;
		private CommonCallback mCallback;
		
		public LoadArticlesTask(int page, int number, CommonCallback callback) {
			this.page = page;
			this.number = number;
			this.mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorcommon/getMoreArticle";
			RequestBody body = new FormEncodingBuilder()
					.add("number", String.valueOf(number))
					.add("page", String.valueOf(page))
					.build();
			Request request = new Request.Builder()
					.post(body)
					.url(url)
					.build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient()
						.newCall(request)
						.execute();
				// For a non-200 status the body is closed and null is returned, which reaches the
				// callback as onError(null).
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				
				String result = response.body().string();
				JSONObject js = new SupportJSONObject(result);
				String result_code = js.getString("state");
				// State "0" means success. Every returned article is merged into memory first, and
				// only then is the table rewritten once.
				if ("0".equals(result_code)) {
					JSONArray ja_articles = js.getJSONArray("article");
					for (int i = 0; i < ja_articles.length(); i++) {
						JSONObject js_article = new SupportJSONObject(ja_articles.getString(i));
						ArticleInfo article = new ArticleInfo(js_article.getString("id"));
						article.setType(js_article.getInt("type"));
						article.setTitle(js_article.getString("title"));
						article.setTime(js_article.getLong("time"));
						article.setPhoto(js_article.getString("photo"));
						article.setBigImgArticle(js_article.getBoolean("bigimgarticle"));
						article.setBrief(js_article.getString("brief"));
						addArticle(article);
					}
					saveArticlesToDB();
				}
				// A non-"0" state is returned as is and reaches onError as that code.
				return result_code;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception while fetching or parsing ends here, and the callback gets
			// onError(null).
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
		
	}
	
	
	/**
	 * Replaces by id and appends at the end. Adding a new "b" to [a, b, c] gives [a, c, b].
	 * getArticle takes the read lock while this thread holds the write lock, which
	 * ReentrantReadWriteLock permits.
	 */
	public void addArticle(ArticleInfo article){
		try {
			mWriteLock.lock();
			ArticleInfo oldArticle = getArticle(article.getId());
			if (oldArticle != null) {
				mArticles.remove(oldArticle);
			}
			mArticles.add(article);
		} finally {
			mWriteLock.unlock();
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate while other threads change mArticles.
	 */
	public List<ArticleInfo> getArticles(){
		try {
			mReadLock.lock();
			List<ArticleInfo> result = new ArrayList<>();
			result.addAll(mArticles);
			return result;
		} finally {
			mReadLock.unlock();
		}
	}
	
	public ArticleInfo getArticle(String articleId){
		try {
			mReadLock.lock();
			// A null id matches nothing and returns null.
			if (articleId == null) {
				return null;
			}
			
			for (int i = 0; i < mArticles.size(); i++) {
				ArticleInfo info = mArticles.get(i);
				if (articleId.equals(info.getId())) {
					return info;
				}
			}
			return null;
		} finally {
			mReadLock.unlock();
		}
	}
	
	private void clearArticlesFromRam(){
		try {
			mWriteLock.lock();
			mArticles.clear();
		} finally {
			mWriteLock.unlock();
		}
	}
	
	/**
	 * The database must be opened before initDB and loadArticlesFromDB, since both skip their work
	 * when mDatabase is null.
	 */
	private void setCurrentUserId(String userId){
		mUserId = userId;
		mDatabase = DatabaseManager.getInstance().getOrCreateDatabase(userId);
		initDB();
		loadArticlesFromDB();
	}
	
	
	private void initDB(){
		if (mDatabase != null) {
			// The table has six columns and none for the big-image flag, so that flag is not kept
			// in the database.
			String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_ARTICLES
					+ "(id TEXT PRIMARY KEY,"
					+ "type INTEGER,"
					+ "title TEXT,"
					+ "time INTEGER,"
					+ "photo TEXT,"
					+ "brief TEXT"
					+ ")";
			mDatabase.execSQL(sql);
		}
	}
	
	
	private void saveArticlesToDB(){
		if (mDatabase == null) {
			return;
		}
		try {
			mReadLock.lock();
			// The whole table is rebuilt from the in-memory list: every row is deleted, then each
			// article is written again. REPLACE overwrites any row that has the same id.
			clearArticlesDB();
			for (int i = 0; i < mArticles.size(); i++) {
				ArticleInfo article = mArticles.get(i);
				String sql = "REPLACE INTO " + TABLE_ARTICLES + " VALUES(?,?,?,?,?,?)";
				mDatabase.execSQL(sql, new Object[]{article.getId(), article.getType(), article.getTitle(),
						article.getTime(), article.getPhoto(), article.getBrief()});
			}
		} finally {
			mReadLock.unlock();
		}
	}
	
	private void loadArticlesFromDB(){
		if (mDatabase == null) {
			return;
		}
		try {
			// The write lock is held for the whole scan. Each addArticle call takes it again,
			// which is allowed because the lock is reentrant.
			mWriteLock.lock();
			String sql = "SELECT * FROM " + TABLE_ARTICLES;
			Cursor cursor = mDatabase.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				ArticleInfo article = new ArticleInfo(id);
				article.setType(cursor.getInt(cursor.getColumnIndex("type")));
				article.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				article.setTime(cursor.getLong(cursor.getColumnIndex("time")));
				article.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
				article.setBrief(cursor.getString(cursor.getColumnIndex("brief")));
				addArticle(article);
			}
			cursor.close();
		} finally {
			mWriteLock.unlock();
		}
	}
	
	private void clearArticlesDB(){
		if (mDatabase != null) {
			String sql = "DELETE FROM " + TABLE_ARTICLES;
			mDatabase.execSQL(sql);
		}
	}
}
