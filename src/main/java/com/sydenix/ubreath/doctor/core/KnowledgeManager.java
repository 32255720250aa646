/*
 * Caches one user's knowledge entries in memory and mirrors them into that user's SQLite table.
 * The constructor reads the user id from LoginManager, borrows the user's database from
 * DatabaseManager, creates the table if needed and fills the list from it; finalize gives the
 * borrowed database back. Each network operation runs as an AsyncTask on the shared HTTP executor,
 * posts a form to the server, merges the parsed entries through addKnowledge and writes them to
 * the table. It then reports to a CommonCallback in onPostExecute. A read-write lock guards the
 * list, and an entry's "mine" flag survives later merges.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.core.data.KnowledgeInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeManager {
    private static final String TAG = "KnowledgeManager";

    // Singleton object
    private static volatile KnowledgeManager mManager = null;

    private static final String TABLE_KNOWLEGES = "knowledges";

    /**
     * Holds at most one entry per id, because addKnowledge removes the old entry before adding the
     * new one. Reads take mReadLock and changes take mWriteLock.
     */
    private List<KnowledgeInfo> mKnowledges = new ArrayList<KnowledgeInfo>();

    /**
     * Reentrant, so a thread that holds the write lock can also take the read lock. addKnowledge
     * relies on this when it calls getKnowledge.
     */
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock mReadLock = mLock.readLock();
    private ReentrantReadWriteLock.WriteLock mWriteLock = mLock.writeLock();
    /**
     * Stays null when the user id is null, because getOrCreateDatabase then returns null. Every
     * database helper checks for null first and skips its work.
     */
    private SQLiteDatabase mDatabase;
    private String mUserId;

    public static KnowledgeManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            }
            mManager = new KnowledgeManager();
            return mManager;
        }
    }

    /**
     * The next getInstance builds a fresh manager for whichever user is logged in at that point.
     * The dropped instance gives back its database reference only when its finalize runs.
     */
    public static void releaseInstance() {
        synchronized (TAG) {
            mManager = null;
        }
    }

    private KnowledgeManager() {
        LoginManager loginMgr = LoginManager.getInstance();
        setCurrentUserId(loginMgr.getUserId());
        Log.e(TAG, "userId = " + mUserId);
    }

    /**
     * Gives back the reference that setCurrentUserId took. This happens only when the collector
     * finalizes the object. With a null user id, releaseDatabase finds no entry and does nothing.
     */
    @Override
    public void finalize() {
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        dbMgr.releaseDatabase(mUserId);
    }

    public void clearCaches() {
        try {
            // The write lock keeps readers from seeing an empty list while the table is still
            // full, or the reverse.
            mWriteLock.lock();
            mKnowledges.clear();
            clearKnowledgesDB();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Get my knowledges of patient from server.
     * @param callback
     */
    public void loadMyKnowledges(@NonNull CommonCallback callback) {
        // Type 0 asks the server for the user's own entries, and LoadKnowledgesTask marks each
        // result as mine.
        LoadKnowledgesTask task = new LoadKnowledgesTask(0, callback);
        task.executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Get all knowledges of patient from server.
     */
    public void loadAllKnowledges(@NonNull CommonCallback callback) {
        // Runs the type 0 load and then the type 1 load on one worker thread, and calls the
        // callback once for both.
        LoadAllKnowledgesTask task = new LoadAllKnowledgesTask(callback);
        task.executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Add my knowledge of patient on server.
     * @param knowledgeId
     * @param callback
     */
    public void addMyKnowledge(@NonNull String knowledgeId, @NonNull CommonCallback callback) {
        AddMyPatientKnowledgeTask task = new AddMyPatientKnowledgeTask(knowledgeId, callback);
        task.executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Get specified knowledge of patient by ID.
     * @param knowledgeId, ID of knowledge.
     * @return
     */
    public KnowledgeInfo getKnowledge(String knowledgeId) {
        if (knowledgeId == null) {
            return null;
        }
        try {
            mReadLock.lock();
            for (int i = 0; i < mKnowledges.size(); i++) {
                KnowledgeInfo knowledge = mKnowledges.get(i);
                // Returns the first match, which is the cached object itself. A caller that
                // changes it therefore changes the cache too, as AddMyPatientKnowledgeTask does
                // with setIsMine.
                if (knowledgeId.equals(knowledge.getId())) {
                    return knowledge;
                }
            }
        } finally {
            mReadLock.unlock();
        }
        return null;
    }

    /**
     * Get current all 'My' knowledges of patient.
     * @return
     */
    public List<KnowledgeInfo> getMyKnowledges() {
        List<KnowledgeInfo> myKnowledges;
        try {
            mReadLock.lock();
            // Each call returns a new list, so callers can change the list without touching the
            // cache, though its elements are the shared objects.
            myKnowledges = new ArrayList<>();
            for (int i = 0; i < mKnowledges.size(); i++) {
                KnowledgeInfo knowledge = mKnowledges.get(i);
                if (knowledge.isMine()) {
                    myKnowledges.add(knowledge);
                }
            }
        } finally {
            mReadLock.unlock();
        }
        return myKnowledges;
    }

    /**
     * Get all current knowledges of patient.
     * @return
     */
    public List<KnowledgeInfo> getKnowledges() {
        List<KnowledgeInfo> all;
        try {
            mReadLock.lock();
            all = new ArrayList<>();
            all.addAll(mKnowledges);
        } finally {
            mReadLock.unlock();
        }
        return all;
    }

    /**
     * Add a knowledge of patient into the memory cache.
     * @param knowledge
     */
    private void addKnowledge(KnowledgeInfo knowledge) {
        try {
            mWriteLock.lock();
            // Takes the read lock inside the write lock. This works only because the lock is
            // reentrant and lets a write holder also read.
            KnowledgeInfo oldKnowledge = getKnowledge(knowledge.getId());
            boolean isMine = false;
            if (oldKnowledge != null) {
                isMine = oldKnowledge.isMine();
                mKnowledges.remove(oldKnowledge);
            }
            // Once an entry is mine, it stays mine: a cached entry with true, replaced by one from
            // the type 1 load with false, ends as true | false = true. The replacement goes to the
            // end of the list.
            knowledge.setIsMine(knowledge.isMine() | isMine);
            mKnowledges.add(knowledge);
        } finally {
            mWriteLock.unlock();
        }
    }

    private void setCurrentUserId(String userId) {
        mUserId = userId;
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        // The database must be set before initDB and loadKnowledgesFromDB, which both skip their
        // work when it is null.
        mDatabase = dbMgr.getOrCreateDatabase(userId);
        initDB();
        loadKnowledgesFromDB();
    }

    private void initDB() {
        if (mDatabase != null) {
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_KNOWLEGES +
                         " (id TEXT PRIMARY KEY," +
                         "title TEXT," +
                         "time INTEGER," +
                         "used_times INTEGER," +
                         "name TEXT," +
                         "hospital TEXT," +
                         "department TEXT," +
                         "position TEXT," +
                         "is_mine INTEGER)";
            mDatabase.execSQL(sql);
        }
    }

    /**
     * The table's primary key is id, so each row becomes a separate entry. addKnowledge still
     * merges each row with any entry already cached.
     */
    private void loadKnowledgesFromDB() {
        if (mDatabase != null) {
            String SQL = "SELECT * FROM " + TABLE_KNOWLEGES;
            Cursor cursor = mDatabase.rawQuery(SQL, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                KnowledgeInfo knowledge = new KnowledgeInfo(id);
                knowledge.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                knowledge.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                knowledge.setUsedTimes(cursor.getInt(cursor.getColumnIndex("used_times")));
                knowledge.setName(cursor.getString(cursor.getColumnIndex("name")));
                knowledge.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
                knowledge.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
                knowledge.setPosition(cursor.getString(cursor.getColumnIndex("position")));
                // The value was written as the text "1" or "0". The INTEGER column stores it as a
                // number, so reading it back and comparing with 1 works.
                knowledge.setIsMine(cursor.getInt(cursor.getColumnIndex("is_mine")) == 1);
                addKnowledge(knowledge);
            }
            cursor.close();
        }
    }

    private String generateKnowledgeInsertSql(KnowledgeInfo knowledge) {
        // REPLACE removes any row with the same primary key id and then inserts the new one. The
        // nine placeholders follow the column order of the CREATE TABLE statement in initDB.
        String sql = "REPLACE INTO " + TABLE_KNOWLEGES + " VALUES(?,?,?,?,?,?,?,?,?)";
        return sql;
    }

    private Object[] generateKnowledgeInsertArgs(KnowledgeInfo knowledge) {
        Object[] values = {
                knowledge.getId(), knowledge.getTitle(), knowledge.getTime(),
                knowledge.getUsedTimes(), knowledge.getName(), knowledge.getHospital(),
                knowledge.getDepartment(), knowledge.getPosition(), (knowledge.isMine()?"1":"0")
        };
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // null values and "null" strings are stored as SQL NULL
            String value = String.valueOf(values[i]);
            // Numbers also become text, for example a time of 1700 becomes "1700". The INTEGER
            // columns turn such text back into numbers when it is stored.
            args[i] = "null".equals(value) ? null : value;
        }
        return args;
    }

    private void saveKnowledgeToDB(KnowledgeInfo knowledge) {
        if (mDatabase != null) {
            String sql = generateKnowledgeInsertSql(knowledge);
            mDatabase.execSQL(sql, generateKnowledgeInsertArgs(knowledge));
        }
    }

    /**
     * Rewrites the whole table from the list: it deletes every row and then inserts each entry.
     * The read lock lets readers continue while blocking addKnowledge until the rewrite ends.
     */
    private void saveKnowledgesToDB() {
        if (mDatabase != null) {
            try {
                mReadLock.lock();
                clearKnowledgesDB();
                for (int i = 0; i < mKnowledges.size(); i++) {
                    KnowledgeInfo knowledge = mKnowledges.get(i);
                    String sql = generateKnowledgeInsertSql(knowledge);
                    mDatabase.execSQL(sql, generateKnowledgeInsertArgs(knowledge));
                }
            } finally {
                mReadLock.unlock();
            }
        }
    }

    private void deleteKnowledgeFromDB(String knowlegeId) {
        if (mDatabase != null) {
            String SQL = "DELETE FROM " + TABLE_KNOWLEGES + " WHERE id = ?";
            mDatabase.execSQL(SQL, new Object[]{String.valueOf(knowlegeId)});
        }
    }

    private void clearKnowledgesDB() {
        if (mDatabase != null) {
            // Called under the write lock from clearCaches and under the read lock from
            // saveKnowledgesToDB.
            String sql = "DELETE FROM " + TABLE_KNOWLEGES;
            mDatabase.execSQL(sql);
        }
    }

    private class LoadAllKnowledgesTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadAllKnowledgesTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            //Load my knowledges
            LoadKnowledgesTask myKnowledgeTask = new LoadKnowledgesTask(0,null);
            // Calling doInBackground directly runs the load on this same worker thread, so the two
            // loads run in order. Their onPostExecute never runs, which is why their callbacks can
            // be null. The second load runs only when the first returns state "0".
            result = myKnowledgeTask.doInBackground();
            if ("0".equals(result)) {
                //Load all knowledges
                LoadKnowledgesTask allKnowledgeTask = new LoadKnowledgesTask(1,null);
                result = allKnowledgeTask.doInBackground();
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                // Gets null after an HTTP or parsing failure, or the server's own state string
                // when it is not "0".
                mCallback.onError(result);
            }
        }
    }

    private class LoadKnowledgesTask extends AsyncTask<String, Void, String> {
        private int type;
        private CommonCallback mCallback;

        public LoadKnowledgesTask(int type,CommonCallback callback) {
            this.type = type;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... urls) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/getPatientKnowledge";

            // Sends the type as a form field: 0 asks for the user's entries and 1 asks for all of
            // them.
            RequestBody formBody = new FormEncodingBuilder()
                    .add("type", String.valueOf(type))
                    .build();

            Request request = new Request.Builder()
                    .post(formBody)
                    .url(url)
                    .build();

            try {
                HttpClientManager manager = HttpClientManager.getInstance();
                Response response = manager.getClient().newCall(request).execute();

                // The body is closed before returning so the connection can be reused. Returning
                // null makes onPostExecute call onError(null).
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                // A missing field throws JSONException, which the catch blocks below turn into a
                // null result.
                String state = js.getString("state");

                if ("0".equals(state)) {
                    JSONArray ja_knowledges = js.getJSONArray("article");
                    for (int i = 0; i < ja_knowledges.length(); i++) {
                        // Each array element is read as a string and parsed again as its own
                        // object.
                        JSONObject js_knowledge = new SupportJSONObject(ja_knowledges.getString(i));
                        KnowledgeInfo knowledge = new KnowledgeInfo(js_knowledge.getString("id"));
                        knowledge.setTitle(js_knowledge.getString("title"));
                        knowledge.setTime(js_knowledge.getLong("time"));
                        knowledge.setUsedTimes(js_knowledge.getInt("num"));
                        knowledge.setName(js_knowledge.getString("name"));
                        knowledge.setHospital(js_knowledge.getString("hospital_name"));
                        knowledge.setDepartment(js_knowledge.getString("department_name"));
                        knowledge.setPosition(js_knowledge.getString("position_name"));
                        // Type 1 results keep their default flag, and addKnowledge keeps any
                        // "mine" flag already cached for the same id.
                        if (type == 0) {
                            knowledge.setIsMine(true);
                        }
                        addKnowledge(knowledge);
                    }
                    // The table is written once, after every item is merged. If a later item fails
                    // to parse, the earlier items stay in memory but the table is not rewritten.
                    saveKnowledgesToDB();
                }

                // Returns the server's state unchanged. Any value other than "0" goes to onError
                // as it is.
                return state;
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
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

    private class AddMyPatientKnowledgeTask extends AsyncTask<String, Void, String> {
        private String knowledgeId;
        private CommonCallback mCallback;

        public AddMyPatientKnowledgeTask(String knowledgeId, CommonCallback callback) {
            this.knowledgeId = knowledgeId;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... voids) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/addMyPatientKnowledge";
            RequestBody formBody = new FormEncodingBuilder()
                    .add("id", knowledgeId)
                    .build();
            Request request = new Request.Builder()
                    .post(formBody)
                    .url(url)
                    .build();

            String result;
            try {
                HttpClientManager manager = HttpClientManager.getInstance();
                Response response = manager.getClient().newCall(request).execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // Updates only an entry that is already cached. If it is not cached, the
                    // server call still counts as a success, but nothing changes locally.
                    KnowledgeInfo knowledge = getKnowledge(knowledgeId);
                    if (knowledge != null) {
                        knowledge.setIsMine(true);
                        // Writes only this one row, using REPLACE, instead of rewriting the whole
                        // table.
                        saveKnowledgeToDB(knowledge);
                    }
                }
                return state;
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
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                // Receives null after a non-200 response or any exception, or else the server's
                // non-zero state.
                mCallback.onError(result);
            }
        }
    }
}
