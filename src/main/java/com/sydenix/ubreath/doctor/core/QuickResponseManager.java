/*
 * Keeps the signed-in user's quick responses (an id plus a content string each) in an in-memory
 * list backed by a per-user SQLite table, and keeps them in step with the server. The private
 * constructor opens that user's database, creates the table and fills the list from it. The public
 * load, add, edit and delete methods each start a background task on the shared HTTP executor.
 * When the server reply's state is "0", the task updates the list and the table, then reports
 * through a CommonCallback on the main thread. A read-write lock guards the list, and
 * getQuickResponses hands out copies.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.doctor.core.data.QuickResponseInfo;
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

public class QuickResponseManager {
    private static final String TAG = "QuickResponseManager";

    private static final String TABLE_QUICK_RESPONSE = "quick_response";
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance that
     * another thread published.
     */
    private static volatile QuickResponseManager mManager;

    /**
     * Cached responses: in server order after a reload; an edited entry moves to the end because
     * the private addQuickResponse removes it and then appends it.
     */
    private List<QuickResponseInfo> mQuickResponses = new ArrayList<>();
    /**
     * Null when DatabaseManager returns no database for the user; the DB helpers other than
     * insertResponseDB return early in that case, so the cache still works without persistence.
     */
    private SQLiteDatabase mDatabase;
    private String mUserId;

    /**
     * Guards mQuickResponses; a thread holding the write lock may also take the read lock, which
     * is what lets the private add and delete methods call getQuickResponse without deadlocking.
     */
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock mReadLock = mLock.readLock();
    private ReentrantReadWriteLock.WriteLock mWriteLock = mLock.writeLock();

    private QuickResponseManager() {
        // Binds the instance to whoever is logged in at construction time; a later user change
        // needs releaseInstance and a new getInstance.
        setCurrentUserId(LoginManager.getInstance().getUserId());
    }

    /**
     * Double-checked locking on the TAG constant, the same monitor releaseInstance uses, so at
     * most one manager is built per release cycle.
     */
    public static QuickResponseManager getInstance() {
        if(mManager != null) {
            return mManager;
        }
        synchronized (TAG) {
            if(mManager != null) {
                return mManager;
            }

            mManager = new QuickResponseManager();
            return mManager;
        }
    }

    /**
     * Only drops the reference; the next getInstance builds a fresh manager that reloads from the
     * then-current user's table.
     */
    public static void releaseInstance() {
        synchronized(TAG) {
            mManager = null;
        }
    }

    @Override
    public void finalize() {
        // Hands the user's database back to DatabaseManager when the manager is garbage collected.
        DatabaseManager.getInstance().releaseDatabase(mUserId);
    }

    /**
     * Empties the list and the table together under the write lock, so no reader sees the list
     * part-way through the clear.
     */
    public void clearCaches() {
        try {
            mWriteLock.lock();
            mQuickResponses.clear();
            clearQuickResponsesDB();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * The callback must not be null, because onPostExecute calls it unconditionally on the main
     * thread.
     */
    public void loadQuickResponses(@NonNull CommonCallback callback) {
        new LoadQuickResponsesTask(callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void addQuickResponse(@NonNull String content, @NonNull CommonCallback callback) {
        // Uses the placeholder id "0"; on success the task does not store this object but
        // re-downloads the whole list.
        QuickResponseInfo quickResponse = new QuickResponseInfo("0");
        quickResponse.setContent(content);

        new AddEditOrDeleteQuickResponseTask(AddEditOrDeleteQuickResponseTask.SAVE_QUICK_RESPONSE_TYPE_ADD,
                quickResponse, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void editQuickResponse(@NonNull String quickResponseId, @NonNull String content,
                                  @NonNull CommonCallback callback) {
        QuickResponseInfo quickResponse = new QuickResponseInfo(quickResponseId);
        quickResponse.setContent(content);

        new AddEditOrDeleteQuickResponseTask(AddEditOrDeleteQuickResponseTask.SAVE_QUICK_RESPONSE_TYPE_EDIT,
                quickResponse, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void deleteQuickResponse(@NonNull String quickResponseId, @NonNull CommonCallback callback) {
        QuickResponseInfo quickResponse = new QuickResponseInfo(quickResponseId);
        // Delete sends a single space as the text field; locally only the id is used to remove the
        // entry.
        quickResponse.setContent(" ");

        new AddEditOrDeleteQuickResponseTask(AddEditOrDeleteQuickResponseTask.SAVE_QUICK_RESPONSE_TYPE_DELETE,
                quickResponse, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock; the QuickResponseInfo
     * objects inside are still the shared ones.
     */
    public List<QuickResponseInfo> getQuickResponses() {
        List<QuickResponseInfo> groups;

        try {
            mReadLock.lock();
            groups = new ArrayList<>();
            groups.addAll(mQuickResponses);
        } finally {
            mReadLock.unlock();
        }

        return groups;
    }

    /**
     * Linear scan by id under the read lock; a null id returns null without locking, and so does
     * an id that is not found.
     */
    public QuickResponseInfo getQuickResponse(String quickResponseId) {
        if(quickResponseId == null) {
            return null;
        }

        QuickResponseInfo quickResponse;

        try {
            mReadLock.lock();

            for(int i = 0; i < mQuickResponses.size(); i++) {
                quickResponse = mQuickResponses.get(i);
                if(quickResponseId.equals(quickResponse.getId())) {
                    return quickResponse;
                }
            }

        } finally {
            mReadLock.unlock();
        }

        return null;
    }

    /**
     * Replaces the whole list in one write-locked step, so readers see either the old list or the
     * new one.
     */
    private void refreshQuickResponses(List<QuickResponseInfo> quickResponses) {
        try {
            mWriteLock.lock();
            mQuickResponses.clear();
            mQuickResponses.addAll(quickResponses);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Upsert by id: for example, editing id "7" removes the cached "7" and appends the new object,
     * so the list never holds the id twice.
     */
    private void addQuickResponse(QuickResponseInfo quickResponse) {
        try {
            mWriteLock.lock();

            QuickResponseInfo oldQuickResponse = getQuickResponse(quickResponse.getId());
            if(oldQuickResponse != null) {
                mQuickResponses.remove(oldQuickResponse);
            }

            mQuickResponses.add(quickResponse);
        } finally {
            mWriteLock.unlock();
        }
    }

    private void deleteQuickResponse(String quickResponseId) {
        try {
            mWriteLock.lock();

            QuickResponseInfo quickResponse = getQuickResponse(quickResponseId);
            if(quickResponse != null) {
                mQuickResponses.remove(quickResponse);
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Order matters: the database has to be opened before initDB creates the table, and the table
     * has to exist before the load reads it.
     */
    private void setCurrentUserId(String userId) {
        this.mUserId = userId;

        mDatabase = DatabaseManager.getInstance().getOrCreateDatabase(mUserId);
        initDB();
        loadQuickResponsesFromDB();
    }

    private void initDB() {
        if(mDatabase == null) {
            return;
        }

        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_QUICK_RESPONSE + " (" +
                "id TEXT PRIMARY KEY," +
                "content TEXT" +
                ")";
        mDatabase.execSQL(sql);
    }

    private void loadQuickResponsesFromDB() {
        if(mDatabase == null) {
            return;
        }

        String sql = "SELECT * FROM " + TABLE_QUICK_RESPONSE;
        // Each row goes through the locking upsert, so rows become list entries keyed by id.
        Cursor cursor = mDatabase.rawQuery(sql, null);

        QuickResponseInfo info;
        while(cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            info = new QuickResponseInfo(id);
            info.setContent(cursor.getString(cursor.getColumnIndex("content")));
            addQuickResponse(info);
        }

        cursor.close();
    }

    // Values are bound as arguments so quotes in the content can't break the statement
    private void insertResponseDB(QuickResponseInfo response) {
        // REPLACE overwrites any row with the same primary key; the two positional values must
        // follow the table's id, content column order. There is no null check here, so callers
        // check mDatabase first.
        mDatabase.execSQL("REPLACE INTO " + TABLE_QUICK_RESPONSE + " VALUES(?,?)",
                new Object[]{response.getId(), response.getContent()});
    }

    private void saveQuickResponseToDB(QuickResponseInfo response) {
        if(mDatabase == null) {
            return;
        }

        insertResponseDB(response);
    }

    /**
     * Rewrites the table from the cache by deleting every row and inserting each entry again. The
     * read lock keeps the list from changing between the delete and the inserts.
     */
    private void saveQuickResponsesToDB() {
        if(mDatabase == null){
            return;
        }

        try {
            mReadLock.lock();
            clearQuickResponsesDB();
            QuickResponseInfo response;
            for(int i = 0; i < mQuickResponses.size(); i++) {
                response = mQuickResponses.get(i);
                insertResponseDB(response);
            }
        } finally {
            mReadLock.unlock();
        }
    }

    private void deleteQuickResponseFromDB(String quickResponseId) {
        if(mDatabase == null) {
            return;
        }

        String sql = "DELETE FROM " + TABLE_QUICK_RESPONSE +
                " WHERE id = ?";
        mDatabase.execSQL(sql, new Object[]{quickResponseId});
    }

    private void clearQuickResponsesDB() {
        if(mDatabase == null) {
            return;
        }

        String sql = "DELETE FROM " + TABLE_QUICK_RESPONSE;
        mDatabase.execSQL(sql);
    }

    /**
     * Downloads the full list, replaces the cache and the table with it, and returns the server's
     * state string for onPostExecute.
     */
    private class LoadQuickResponsesTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadQuickResponsesTask(CommonCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/getShortcut";
            Request request = new Request.Builder().url(url).build();

            try {
                // Blocking call; this runs on the executor thread, or on the caller's thread when
                // another task calls doInBackground directly.
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 == response.code()) {
                    String result = response.body().string();
                    JSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");
                    // State "0" is the only success value the code checks; any other state is
                    // returned unchanged and reaches onError.
                    if("0".equals(state)) {
                        JSONArray ja_data = js.getJSONArray("data");
                        List<QuickResponseInfo> quickResponses = new ArrayList<>();

                        JSONObject js_response;
                        QuickResponseInfo quickResponse;
                        for(int i = 0; i < ja_data.length(); i++) {
                            // Each array element is read as a string and then parsed again into
                            // its own object before id and content are taken from it.
                            js_response = new SupportJSONObject(ja_data.getString(i));

                            quickResponse = new QuickResponseInfo(js_response.getString("id"));
                            quickResponse.setContent(js_response.getString("content"));

                            quickResponses.add(quickResponse);
                        }

                        // Refresh has to come first, because saveQuickResponsesToDB writes
                        // whatever the cache holds.
                        refreshQuickResponses(quickResponses);
                        saveQuickResponsesToDB();
                    }
                    return state;
                }
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on a non-200 status or any exception, so the callback's onError receives
            // null.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * Sends one add, edit or delete to the same endpoint, telling them apart by the numeric type
     * field (0, 1 or 2). On success it applies the matching local change.
     */
    private class AddEditOrDeleteQuickResponseTask extends AsyncTask<String, Void, String> {
        public static final int SAVE_QUICK_RESPONSE_TYPE_ADD = 0;
        public static final int SAVE_QUICK_RESPONSE_TYPE_EDIT = 1;
        public static final int SAVE_QUICK_RESPONSE_TYPE_DELETE = 2;

        private int type;
        private QuickResponseInfo quickResponse;
        private CommonCallback mCallback;

        public AddEditOrDeleteQuickResponseTask(int type, QuickResponseInfo quickResponse, CommonCallback callback) {
            this.type = type;
            this.quickResponse = quickResponse;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/addShortcut";

            // Form fields: type as its decimal code, id ("0" for add) and the content as text.
            RequestBody body = new FormEncodingBuilder()
                    .add("type", String.valueOf(type))
                    .add("id", quickResponse.getId())
                    .add("text", quickResponse.getContent())
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 == response.code()) {
                    String result = response.body().string();
                    JSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");
                    if("0".equals(state)) {
                        switch (type) {
                            case SAVE_QUICK_RESPONSE_TYPE_ADD:
                                // Calling doInBackground directly runs the reload synchronously on
                                // this thread. That task's onPostExecute never runs, so its null
                                // callback is never touched. Its state is ignored, and this task
                                // reports only the add's own state.
                                LoadQuickResponsesTask task = new LoadQuickResponsesTask(null);
                                task.doInBackground();
                                break;

                            case SAVE_QUICK_RESPONSE_TYPE_EDIT :
                                // Edit is applied as an upsert in the cache and a REPLACE in the
                                // table, with no reload.
                                addQuickResponse(quickResponse);
                                saveQuickResponseToDB(quickResponse);
                                break;

                            case SAVE_QUICK_RESPONSE_TYPE_DELETE:
                                // Removes the entry from the cache and then from the table by id;
                                // an id missing from either is simply left alone.
                                deleteQuickResponse(quickResponse.getId());
                                deleteQuickResponseFromDB(quickResponse.getId());
                                break;
                        }
                    }

                    return state;
                }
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
            if("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }
}
