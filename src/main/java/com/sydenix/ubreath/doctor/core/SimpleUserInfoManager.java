/*
 * Caches a chat id's display name and photo in a most-recent-first in-memory list, capped at 200
 * entries and backed by a SQLite table. The constructor opens and creates the table, then preloads
 * up to 200 rows. Lookups check memory first, then the database, promoting a database hit to the
 * front of the list. On a miss, getSimpleUserInfo returns null at once and starts a background
 * POST whose result is stored through addSimpleUserInfo before the callback fires on the main
 * thread. One read/write lock guards the list; methods running under the write lock call helpers
 * that take the read or write lock again, which ReentrantReadWriteLock permits for the thread
 * holding the write lock.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.sydenix.ubreath.doctor.UbreathApplication;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleUserInfoManager {
    private static final String TAG = "SimpleUserInfoManager";
    private static volatile SimpleUserInfoManager mManager;
    /**
     * Upper bound for mUserInfos; every insert at the head evicts the tail once the size passes
     * this.
     */
    private final int MAX_CACHES = 200;
    /**
     * 2000 matches the row threshold written literally in saveUserInfoToDB.
     */
    private final int MAX_DB = 2000;
    /**
     * Ordered newest first: addFirst puts new or refreshed entries at the head, and removeLast
     * drops the oldest.
     */
    private LinkedList<SimpleUserInfo> mUserInfos;

    private ReentrantReadWriteLock mLock;
    private ReentrantReadWriteLock.ReadLock mReadLock;
    private ReentrantReadWriteLock.WriteLock mWriteLock;

    private static final String DB_SIMPLE_USER = "simpleUser_1.2.db";
    private static final String TABLE_SIMPLE_USER = "simpleUser";
    private SQLiteDatabase mDatabase;

    static public SimpleUserInfoManager getInstance() {
        if (mManager != null) {
            return mManager;
        } else {
            synchronized (TAG) {
                if (mManager != null) {
                    return mManager;
                } else {
                    mManager = new SimpleUserInfoManager();
                    return mManager;
                }
            }
        }
    }

    /**
     * The lock must exist before loadSimpleUserInfosFromDB runs, and initCaches must open the
     * database first, so this order is required.
     */
    private SimpleUserInfoManager() {
        mUserInfos = new LinkedList<SimpleUserInfo>();

        mLock = new ReentrantReadWriteLock();
        mReadLock = mLock.readLock();
        mWriteLock = mLock.writeLock();
        initCaches();
        loadSimpleUserInfosFromDB();
    }

    /**
     * Returns the cached value, or null while a network fetch runs; the callback only signals
     * completion, so the caller has to call this again to read the fetched entry.
     */
    public SimpleUserInfo getSimpleUserInfo(String huanxinId, CommonCallback callback) {
        SimpleUserInfo userInfo = getSimpleUserInfoFromRamAndDB(huanxinId);
        if (userInfo == null) {
            new LoadSimpleUserInfoTask(huanxinId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
        }

        return userInfo;
    }

    public void removeSimpleUserInfo(String huanxinId) {
        deleteSimpleUserInfoFromRam(huanxinId);
        deleteUserInfoFromDB(huanxinId);
    }

    public void addSimpleUserInfo(SimpleUserInfo userInfo) {
        try {
            mWriteLock.lock();
            // Entries with a null or empty name are dropped, so a failed name lookup never
            // overwrites a stored one.
            if (userInfo.getName() == null || userInfo.getName().length() == 0) {
                return;
            }

            SimpleUserInfo old = getSimpleUserInfoFromRamAndDB(userInfo.getHuanxinId());
            if (old != null) {
                // An existing entry is replaced only when the new refreshTime is at least one hour
                // (3,600,000 ms) later; e.g. old at 10:00 and new at 10:30 is ignored, while new
                // at 11:00 replaces it.
                if (userInfo.getRefreshTime() - old.getRefreshTime() < 60 * 60 * 1000) {
                    return;
                }

                mUserInfos.remove(old);
            }
            mUserInfos.addFirst(userInfo);
            if (mUserInfos.size() > MAX_CACHES) {
                mUserInfos.removeLast();
            }

            // Runs for every accepted entry, writing one row and possibly pruning the table.
            saveUserInfoToDB(userInfo);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Used to promote rows read from the database; it has no name or refresh-time checks and does
     * not write back.
     */
    public void addSimpleUserInfoWithoutSaveToDB(SimpleUserInfo userInfo) {
        try {
            mWriteLock.lock();
            SimpleUserInfo old = getSimpleUserInfoFromRam(userInfo.getHuanxinId());
            if (old != null) {
                mUserInfos.remove(old);
            }
            mUserInfos.addFirst(userInfo);
            if (mUserInfos.size() > MAX_CACHES) {
                mUserInfos.removeLast();
            }
        } finally {
            mWriteLock.unlock();
        }
    }


    /**
     * Null, or a refresh older than 24 hours (86,400,000 ms), counts as expired.
     */
    private boolean isSimpleUserInfoExpired(SimpleUserInfo userInfo) {
        if (userInfo == null) {
            return true;
        }
        if (System.currentTimeMillis() - userInfo.getRefreshTime() > 24 * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan by chat id under the read lock; a null id returns null before any locking.
     */
    private SimpleUserInfo getSimpleUserInfoFromRam(String huanxinId) {
        if (huanxinId == null) {
            return null;
        }

        try {
            SimpleUserInfo user;
            mReadLock.lock();
            for (int i = 0; i < mUserInfos.size(); i++) {
                user = mUserInfos.get(i);
                if (huanxinId.equals(user.getHuanxinId())) {
                    return user;
                }
            }
            return null;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * A database hit is already moved to the front of the RAM list by loadSimpleUserInfoFromDB.
     */
    public SimpleUserInfo getSimpleUserInfoFromRamAndDB(String huanxinId) {
        SimpleUserInfo simpleUser = getSimpleUserInfoFromRam(huanxinId);

        if (simpleUser == null) {
            simpleUser = loadSimpleUserInfoFromDB(huanxinId);
        }

        return simpleUser;
    }

    private void deleteSimpleUserInfoFromRam(String huanxinId) {
        try {
            mWriteLock.lock();
            SimpleUserInfo old = getSimpleUserInfoFromRam(huanxinId);
            if (old != null) {
                mUserInfos.remove(old);
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Fetches one name and photo from the server on HttpClientManager.httpExecutor and returns the
     * server's state string, or null on a non-200 status or any exception.
     */
    private class LoadSimpleUserInfoTask extends AsyncTask<String, Void, String> {
        private String huanxinId;
        private CommonCallback mCallback;

        public LoadSimpleUserInfoTask(String huanxinId, CommonCallback callback) {
            this.huanxinId = huanxinId;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // The chat id is sent as the form field "name".
            String URL = HttpClientManager.URL + "/Home/Doctor/getNameandPhoto";

            RequestBody formBody = new FormEncodingBuilder()
                    .add("name", huanxinId)
                    .build();
            Request request = new Request.Builder()
                    .post(formBody)
                    .url(URL)
                    .build();

            try {
                Call call = HttpClientManager.getInstance().getClient().newCall(request);
                Response response = call.execute();
                if (200 == response.code()) {
                    String result = response.body().string();
                    JSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");
                    if ("0".equals(state)) {
                        // "data" holds a nested object, so getString yields its JSON text, which
                        // is then parsed again.
                        JSONObject js_data = new SupportJSONObject(js.getString("data"));
                        SimpleUserInfo info = new SimpleUserInfo(huanxinId);
                        info.setName(js_data.getString("name"));
                        info.setPhoto(js_data.getString("photo"));
                        // Storing happens on the background thread, before onPostExecute, so the
                        // entry is readable when the callback fires.
                        addSimpleUserInfo(info);
                    }
                    return state;
                }
                // Reached only for non-200 responses; a 200 body is consumed by string() instead.
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (mCallback != null) {
                if ("0".equals(result)) {
                    mCallback.onSuccess();
                } else {
                    mCallback.onError(result);
                }
            }
        }
    }

    private void initCaches() {
        // Mode 0 is Context.MODE_PRIVATE.
        mDatabase = UbreathApplication.getInstance().openOrCreateDatabase(DB_SIMPLE_USER, 0, null);

        // huanxin_id is the primary key, so the REPLACE in generateUserInfoInsertSql overwrites an
        // existing row for the same id.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_SIMPLE_USER + " ("
                + "huanxin_id TEXT PRIMARY KEY,"
                + "name TEXT,"
                + "photo TEXT,"
                + "refresh_time INTEGER"
                + ")";
        mDatabase.execSQL(sql);
    }

    private void loadSimpleUserInfosFromDB() {
        try {
            mWriteLock.lock();
            // There is no ORDER BY, so which rows fill the 200 slots follows SQLite's row order,
            // not recency.
            String sql = "SELECT * FROM simpleUser";
            Cursor cursor = mDatabase.rawQuery(sql, null);

            mUserInfos.clear();
            while (cursor.moveToNext()) {
                if (mUserInfos.size() >= MAX_CACHES) {
                    break;
                }

                String huanxinId = cursor.getString(cursor.getColumnIndex("huanxin_id"));
                SimpleUserInfo simpleUserInfo = new SimpleUserInfo(huanxinId);
                simpleUserInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                simpleUserInfo.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                simpleUserInfo.setRefreshTime(cursor.getLong(cursor.getColumnIndex("refresh_time")));
                mUserInfos.add(simpleUserInfo);
            }
            cursor.close();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * String.valueOf turns a null id into the text "null", which then becomes the key that is
     * looked up.
     */
    private SimpleUserInfo loadSimpleUserInfoFromDB(String huanxinId) {
        String sql = "SELECT * FROM simpleUser WHERE huanxin_id = ?";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(huanxinId)});

        SimpleUserInfo simpleUserInfo = null;
        if (cursor.moveToNext()) {
            simpleUserInfo = new SimpleUserInfo(huanxinId);
            simpleUserInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            simpleUserInfo.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            simpleUserInfo.setRefreshTime(cursor.getLong(cursor.getColumnIndex("refresh_time")));

            addSimpleUserInfoWithoutSaveToDB(simpleUserInfo);
        }
        cursor.close();

        return simpleUserInfo;
    }

    /**
     * The SQL does not depend on the argument; values are bound from generateUserInfoInsertArgs.
     */
    private String generateUserInfoInsertSql(SimpleUserInfo user) {
        return "REPLACE INTO " + "simpleUser"
                + " (huanxin_id, name, photo, refresh_time)"
                + " VALUES" + "(?,?,?,?)";
    }

    // Bound values for generateUserInfoInsertSql; nulls are stored as NULL
    private Object[] generateUserInfoInsertArgs(SimpleUserInfo user) {
        return new Object[]{user.getHuanxinId(), user.getName(), user.getPhoto(), user.getRefreshTime()};
    }

    /**
     * Empties the table, then rewrites at most the first 200 cached entries, newest first.
     */
    private void saveUserInfosToDB() {
        try {
            clearDB();
            mReadLock.lock();
            for (int i = 0; i < mUserInfos.size(); i++) {
                if (i >= 200) {
                    break;
                }

                SimpleUserInfo userInfo = mUserInfos.get(i);
                String insertSql = generateUserInfoInsertSql(userInfo);
                mDatabase.execSQL(insertSql, generateUserInfoInsertArgs(userInfo));
            }
        } finally {
            mReadLock.unlock();
        }
    }

    private void saveUserInfoToDB(SimpleUserInfo user) {
        String insertSql = generateUserInfoInsertSql(user);
        mDatabase.execSQL(insertSql, generateUserInfoInsertArgs(user));

        // Rows sorted oldest first, so a position counts from the oldest refresh_time.
        String sql = "SELECT * FROM simpleUser ORDER BY refresh_time";
        Cursor cursor = mDatabase.rawQuery(sql, null);

        // Once the table exceeds 2000 rows it drops more than the excess: with 2001 rows overCount
        // is 1, the cursor moves to index 501, and every row older than that row's refresh_time
        // (about 501 rows; ties kept) is deleted. When overCount is positive, index overCount +
        // 500 is always below the row count.
        int overCount = cursor.getCount() - 2000;
        if (overCount > 0 && cursor.moveToPosition(overCount + 500)) {
            long time = cursor.getLong(cursor.getColumnIndex("refresh_time"));
            sql = "DELETE FROM simpleUser WHERE refresh_time < " + "'" + time + "'";
            mDatabase.execSQL(sql);
        }

        cursor.close();
    }

    private void deleteUserInfoFromDB(String huanxinId) {
        String sql = "DELETE FROM simpleUser WHERE huanxin_id = ?";
        mDatabase.execSQL(sql, new Object[]{String.valueOf(huanxinId)});
    }

    private void clearDB() {
        String sql = "DELETE FROM simpleUser";
        mDatabase.execSQL(sql);
    }
}
