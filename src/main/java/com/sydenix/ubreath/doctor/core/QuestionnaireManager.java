/*
 * Keeps a per-user cache of questionnaire templates and per-template fill statistics, stored in
 * two SQLite tables and refreshed from the server by background tasks. The singleton's constructor
 * opens the current user's database, creates both tables and loads them into memory, so the
 * getters return cached data before any download has run. Each public load or send method starts
 * an AsyncTask on the shared HTTP executor. Its doInBackground makes the request, parses the JSON
 * when the state is "0" and, for templates and statistics, updates the in-memory list under the
 * write lock and rewrites the matching table. Its onPostExecute then reports the outcome to the
 * callback. Every read or write of the two cached lists goes through one read/write lock.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.core.data.QuestionnaireInfo;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireModel;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireStatisticalInfo;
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

/**
 * <p/>
 * 问卷管理器，目前负责下载问卷题库、问卷统计、我的问卷管理等功能
 * </p>
 */
public class QuestionnaireManager {

    /**
     * Log tag; the same interned string constant is also the monitor that guards creating and
     * releasing the singleton.
     */
    private static final String TAG = "QuestionnaireManager";
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed manager
     * published by another thread.
     */
    private static volatile QuestionnaireManager mManager;
    private static final String TABLE_MODELS = "questionnaire_model";
    private static final String TABLE_STATISTICS = "questionnaire_statistics";
    /**
     * REPLACE INTO overwrites any existing row with the same primary-key id, so saving a model
     * twice leaves one row; the four placeholders bind positionally to id, name, time and is_mine
     * in table order.
     */
    private static final String MODEL_INSERT_SQL = "REPLACE INTO " + TABLE_MODELS + " VALUES(?,?,?,?)";
    /**
     * Binds positionally to id, name, write and unwrite; a row with the same id is replaced rather
     * than duplicated.
     */
    private static final String STATISTIC_INSERT_SQL = "REPLACE INTO " + TABLE_STATISTICS + " VALUES(?,?,?,?)";

    /**
     * Cached templates, both "mine" and repertory, kept as one list with at most one entry per id
     * because addQuestionnaireModel removes the old entry before adding.
     */
    private List<QuestionnaireModel> mQuestionnaireModels = new ArrayList<QuestionnaireModel>();
    private List<QuestionnaireStatisticalInfo> mQuestionnaireStatisticals = new ArrayList<QuestionnaireStatisticalInfo>();

    /**
     * Guards both cached lists; reentrant, so a thread holding the write lock may also take the
     * read lock or the write lock again, which the nested calls below rely on.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock mReadLock = lock.readLock();
    private ReentrantReadWriteLock.WriteLock mWriteLock = lock.writeLock();

    private String mUserId;
    private SQLiteDatabase mDatabase;

    /**
     * Double-checked locking: the fast path returns without locking, and the second check inside
     * the monitor stops two threads that both saw null from each building a manager.
     */
    public static QuestionnaireManager getInstance() {
        if (mManager != null) {
            return mManager;
        } else {
            synchronized (TAG) {
                if (mManager != null) {
                    return mManager;
                } else {
                    // Construction opens the database and loads cached rows, so the first call on
                    // any thread pays that cost.
                    mManager = new QuestionnaireManager();
                    return mManager;
                }
            }
        }
    }

    /**
     * Only drops the reference; the next getInstance builds a new manager, which reads the user id
     * from LoginManager again, so call this when the logged-in user changes.
     */
    public static void releaseInstance() {
        synchronized (TAG) {
            mManager = null;
        }
    }

    /**
     * Hands the user's database back to DatabaseManager when the manager is garbage collected;
     * this runs at an unpredictable time, possibly after a new manager has opened the same user's
     * database.
     */
    @Override
    public void finalize() {
        DatabaseManager.getInstance().releaseDatabase(mUserId);
    }

    private QuestionnaireManager() {
        // Binds the manager to whoever is logged in at construction; the id is never updated
        // afterwards.
        setCurrentUserId(LoginManager.getInstance().getUserId());
    }

    /**
     * 清除本地数据
     */
    public void clearCaches() {
        // Empties memory and both tables under one write lock, so no reader sees cleared memory
        // paired with old table rows.
        try {
            mWriteLock.lock();
            mQuestionnaireModels.clear();
            mQuestionnaireStatisticals.clear();
            clearModelDB();
            clearStatisticDB();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * 加载问卷统计
     */
    public void loadQuestionnaireStatisticals(@NonNull CommonCallback callback) {
        // Loads the fill statistics from the server and, on success, replaces both the cached list
        // and the statistics table.
        new LoadQuestionnaireStatisticals(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载我的问卷
     */
    public void loadMyQuestionnaires(@NonNull CommonCallback callback) {
        // Type 0 asks the server for the doctor's own questionnaires; each one returned is marked
        // as mine before it is merged into the cache.
        new LoadQuestionnairesTask(0, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载问卷库
     */
    public void loadQuestionnaireRepertory(@NonNull CommonCallback callback) {
        // Type 1 asks for the shared repertory; these models keep whatever "mine" flag an existing
        // cached entry already had.
        new LoadQuestionnairesTask(1, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载所有问卷
     */
    public void loadAllQuestionnaires(@NonNull CommonCallback callback) {
        // Fetches "mine" first and the repertory only if that succeeds, all on one background
        // thread, so the callback fires once.
        new LoadAllQuestionnairesTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 添加到我的问卷
     *
     * @param questionnaireId 问卷ID
     */
    public void addMyQuestionnaire(@NonNull String questionnaireId, @NonNull CommonCallback callback) {
        // On success the cached model with this id, if any, is flagged as mine and its row
        // rewritten; an id not in the cache changes nothing locally.
        new AddMyQuestionnaireTask(questionnaireId, callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载指定问卷填写结果
     *
     * @param questionnaireId 问卷模板ID
     * @param callback        回调
     */
    public void loadQuestionnaireResults(@NonNull String questionnaireId,
                                         @NonNull ParametersCallback<List<QuestionnaireInfo>> callback) {
        // Results are not cached; they go straight to the callback as a new list.
        new LoadQuestionnaireResultsTask(questionnaireId, callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 下发问卷
     *
     * @param questionnaire 问卷模板
     * @param userId        用户ID
     * @param callback      回调
     */
    public void sendQuestionnaireId(@NonNull QuestionnaireModel questionnaire, @NonNull String userId,
                                    @NonNull ParametersCallback<QuestionnaireInfo> callback) {
        // Delivers a new QuestionnaireInfo whose id comes from the server and whose model id is
        // the template's id.
        new SendQuestionnaireTask(questionnaire, userId, callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Sends to the users one at a time in list order and stops at the first failure; an empty user
     * list succeeds with an empty id list.
     */
    public void multiSendQuestionnaire(@NonNull QuestionnaireModel questionnaire, @NonNull List<String> userIds,
                                   @NonNull ParametersCallback<List<String>> callback){
        new MultiSendQuestionnaireTask(questionnaire, userIds, callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 获取问卷统计
     */
    public List<QuestionnaireStatisticalInfo> getmQuestionnaireStatisticals() {
        // Returns a new list, so callers may modify it without touching the cache, though its
        // elements are the cached objects themselves.
        try {
            mReadLock.lock();
            List<QuestionnaireStatisticalInfo> statisticals = new ArrayList<>();
            statisticals.addAll(mQuestionnaireStatisticals);
            return statisticals;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 获取问卷模板
     *
     * @param id 问卷模板ID
     */
    public QuestionnaireModel getQuestionnaireFromRepertory(String id) {
        // A null id returns null before the lock is taken; otherwise this is a linear scan
        // returning the first model whose id matches, or null.
        if (id == null) return null;
        try {
            mReadLock.lock();
            for (int i = 0; i < mQuestionnaireModels.size(); i++) {
                QuestionnaireModel model = mQuestionnaireModels.get(i);
                if (id.equals(model.getId()))
                    return model;
            }
            return null;
        } finally {
            mReadLock.unlock();
        }

    }

    /**
     * 获取我的问卷题库
     */
    public List<QuestionnaireModel> getMyQuestionnaires() {
        // Filters to the models whose mine flag is set, returning a new list; an empty cache gives
        // an empty list.
        try {
            mReadLock.lock();
            List<QuestionnaireModel> questionnaires = new ArrayList<QuestionnaireModel>();
            for (int i = 0; i < mQuestionnaireModels.size(); i++) {
                if (mQuestionnaireModels.get(i).isMine()) {
                    questionnaires.add(mQuestionnaireModels.get(i));
                }
            }
            return questionnaires;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 获取问卷题库
     */
    public List<QuestionnaireModel> getQuestionnairesFromRepertory() {
        // Returns every cached template, mine and repertory alike, as a new list.
        try {
            mReadLock.lock();
            List<QuestionnaireModel> questionnaires = new ArrayList<>();
            questionnaires.addAll(mQuestionnaireModels);
            return questionnaires;
        } finally {
            mReadLock.unlock();
        }

    }

    /**
     * 刷新问卷统计
     */
    private void refreshQuestionnaireStatisticals(List<QuestionnaireStatisticalInfo> statisticals) {
        // Replaces the whole list in one write-locked step, so readers see either the old set or
        // the new one, never a partial mix.
        try {
            mWriteLock.lock();
            mQuestionnaireStatisticals.clear();
            mQuestionnaireStatisticals.addAll(statisticals);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Merges one model into the cache: an entry with the same id is replaced, but its mine flag is
     * carried over.
     */
    private void addQuestionnaireModel(QuestionnaireModel questionnaire) {
        try {
            mWriteLock.lock();
            boolean isMyQuestionnaire = false;
            // Takes the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock allows.
            QuestionnaireModel oldQuestionnaire = getQuestionnaireFromRepertory(questionnaire.getId());
            if (oldQuestionnaire != null) {
                isMyQuestionnaire = oldQuestionnaire.isMine();
                mQuestionnaireModels.remove(oldQuestionnaire);
            }
            // ORs the flags so a mine model stays mine: an old entry with true plus an incoming
            // type-1 entry with false stores true, while an incoming type-0 entry with true always
            // stores true.
            questionnaire.setIsMine(questionnaire.isMine() | isMyQuestionnaire);
            mQuestionnaireModels.add(questionnaire);
        } finally {
            mWriteLock.unlock();
        }


    }

    /**
     * Order matters: the database must be open before initDB creates the tables, and the tables
     * must exist before the two loads query them.
     */
    private void setCurrentUserId(String userId) {
        mUserId = userId;
        mDatabase = DatabaseManager.getInstance().getOrCreateDatabase(userId);
        initDB();
        loadModelsFromDB();
        loadStatisticsFromDB();
    }

    private void initDB() {
        // Every database helper checks for null, so with no database the manager keeps working on
        // memory only.
        if (mDatabase != null) {
            // Columns are declared in the order the REPLACE statements bind their four values.
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_MODELS + " (id TEXT PRIMARY KEY,name TEXT,time INTEGER,is_mine INTEGER)";
            mDatabase.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS " + TABLE_STATISTICS + " (id TEXT PRIMARY KEY,name TEXT,write INTEGER,unwrite INTEGER)";
            mDatabase.execSQL(sql);
        }
    }

    private void loadModelsFromDB() {
        if (mDatabase != null) {
            try {
                // Held across the whole cursor scan; addQuestionnaireModel takes the write lock
                // again inside, which is allowed because the lock is reentrant.
                mWriteLock.lock();
                String sql = "SELECT * FROM " + TABLE_MODELS;
                Cursor cursor = mDatabase.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    QuestionnaireModel model = new QuestionnaireModel(id);
                    model.setName(cursor.getString(cursor.getColumnIndex("name")));
                    model.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    // The flag is stored as "1" or "0"; INTEGER column affinity in SQLite turns
                    // that text into a number, so it reads back as 1 or 0.
                    model.setIsMine(cursor.getInt(cursor.getColumnIndex("is_mine")) == 1);
                    // Going through addQuestionnaireModel keeps one entry per id, even if the
                    // table held rows that matched the cache.
                    addQuestionnaireModel(model);
                }
                cursor.close();
            } finally {
                mWriteLock.unlock();
            }


        }
    }

    /**
     * 生成插入语句的绑定参数，与 MODEL_INSERT_SQL 的占位符一一对应
     */
    private Object[] generateModelInsertArgs(QuestionnaireModel model) {
        // Booleans become "1" or "0" strings, which loadModelsFromDB reads back with getInt and
        // compares to 1.
        return new Object[]{model.getId(), model.getName(), model.getTime(), model.isMine() ? "1" : "0"};
    }

    /**
     * Writes a single row without locking the list, for a model whose fields were just changed.
     */
    private void saveModelToDB(QuestionnaireModel model) {
        if (mDatabase != null) {
            Object[] args = generateModelInsertArgs(model);
            mDatabase.execSQL(MODEL_INSERT_SQL, args);
        }

    }

    /**
     * Rewrites the table to match memory exactly: all rows are deleted, then each cached model is
     * inserted, so a model dropped from memory also disappears from disk.
     */
    private void saveModelsToDB() {
        if (mDatabase != null) {
            try {
                // The read lock stops other writers from changing the list during the rewrite, but
                // it still lets other readers in.
                mReadLock.lock();
                clearModelDB();
                for (int i = 0; i < mQuestionnaireModels.size(); i++) {
                    QuestionnaireModel model = mQuestionnaireModels.get(i);
                    Object[] args = generateModelInsertArgs(model);
                    mDatabase.execSQL(MODEL_INSERT_SQL, args);
                }
            } finally {
                mReadLock.unlock();
            }

        }
    }

    /**
     * Deletes a single row by id; no cached list is touched.
     */
    private void deleteModelFromDB(String modelId) {
        if (mDatabase != null) {
            String sql = "DELETE FROM " + TABLE_MODELS + " WHERE id = ?";
            mDatabase.execSQL(sql, new Object[]{modelId});
        }
    }

    private void clearModelDB() {
        if (mDatabase != null) {
            String sql = "DELETE FROM " + TABLE_MODELS;
            mDatabase.execSQL(sql);
        }
    }


    /**
     * Builds the rows into a local list first and then swaps it in through
     * refreshQuestionnaireStatisticals, so the lock is held only for the swap and not during the
     * query.
     */
    private void loadStatisticsFromDB() {
        if (mDatabase != null) {

            String sql = "SELECT * FROM " + TABLE_STATISTICS;
            Cursor cursor = mDatabase.rawQuery(sql, null);
            List<QuestionnaireStatisticalInfo> statistics = new ArrayList<>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                QuestionnaireStatisticalInfo statistic = new QuestionnaireStatisticalInfo(id);
                statistic.setName(cursor.getString(cursor.getColumnIndex("name")));
                statistic.setWriteNumber(cursor.getInt(cursor.getColumnIndex("write")));
                statistic.setUnWriteNumber(cursor.getInt(cursor.getColumnIndex("unwrite")));
                statistics.add(statistic);
            }
            cursor.close();
            refreshQuestionnaireStatisticals(statistics);
        }
    }

    /**
     * 生成插入语句的绑定参数，与 STATISTIC_INSERT_SQL 的占位符一一对应
     */
    private Object[] generateStatisticInsertArgs(QuestionnaireStatisticalInfo statistic) {
        // The write and unwrite counts bind to the INTEGER columns of the same names, matching the
        // order of the placeholders.
        return new Object[]{statistic.getId(), statistic.getName(),
                statistic.getWriteNumber(), statistic.getUnWriteNumber()};
    }

    private void saveStatisticToDB(QuestionnaireStatisticalInfo statistic) {
        if (mDatabase != null) {
            Object[] args = generateStatisticInsertArgs(statistic);
            mDatabase.execSQL(STATISTIC_INSERT_SQL, args);
        }

    }

    /**
     * Same delete-then-reinsert rewrite as saveModelsToDB, keeping the table equal to the
     * in-memory statistics.
     */
    private void saveStatisticsToDB() {
        if (mDatabase != null) {
            try {
                mReadLock.lock();
                clearStatisticDB();
                for (int i = 0; i < mQuestionnaireStatisticals.size(); i++) {
                    QuestionnaireStatisticalInfo statistic = mQuestionnaireStatisticals.get(i);
                    Object[] args = generateStatisticInsertArgs(statistic);
                    mDatabase.execSQL(STATISTIC_INSERT_SQL, args);
                }
            } finally {
                mReadLock.unlock();
            }

        }
    }

    private void clearStatisticDB() {
        if (mDatabase != null) {
            String sql = "DELETE FROM " + TABLE_STATISTICS;
            mDatabase.execSQL(sql);
        }
    }

    /**
     * Background load of per-template fill counts; the state string it returns is "0" on success,
     * the server's state on a server error, or null on a transport failure or a parse failure.
     */
    private class LoadQuestionnaireStatisticals extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadQuestionnaireStatisticals(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // A plain GET; unlike the template calls it sends no form parameters.
            String url = HttpClientManager.URL + "/Home/Doctor/getAllPatientQuestionnaire";
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try {
                Response response = HttpClientManager.getInstance().getClient()
                        .newCall(request).execute();
                // Any non-200 status closes the body to free the connection and reports null,
                // which onPostExecute passes to onError.
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // Only a "0" state touches the cache; any other state is returned as is and leaves
                // the old statistics in place.
                if ("0".equals(state)) {
                    JSONArray ja_data = js.getJSONArray("data");
                    List<QuestionnaireStatisticalInfo> statisticals = new ArrayList<>();
                    for (int i = 0; i < ja_data.length(); i++) {
                        // Each array element is read as a string and parsed again as an object
                        // before its fields are read.
                        JSONObject js_data = new SupportJSONObject(ja_data.getString(i));
                        String id = js_data.getString("id");
                        QuestionnaireStatisticalInfo statistical = new QuestionnaireStatisticalInfo(id);
                        statistical.setName(js_data.getString("name"));
                        statistical.setWriteNumber(js_data.getInt("write_num"));
                        statistical.setUnWriteNumber(js_data.getInt("unwrite_num"));
                        statisticals.add(statistical);
                    }
                    // Memory is updated before the table, and saveStatisticsToDB then copies
                    // exactly what was just installed.
                    refreshQuestionnaireStatisticals(statisticals);
                    saveStatisticsToDB();
                }
                return state;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // The result can be null, so the constant is compared against the result rather than
            // the other way round; null and every non-"0" state both go to onError.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * Shared by the "mine" and repertory loads and, with a null callback, by
     * LoadAllQuestionnairesTask, which calls doInBackground directly so this onPostExecute never
     * runs there.
     */
    private class LoadQuestionnairesTask extends AsyncTask<String, Void, String> {

        private int type;
        private CommonCallback mCallback;

        public LoadQuestionnairesTask(int type, CommonCallback callback) {
            this.type = type;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctor/getQuestionnaire";
            // The type is sent as the form field "type": "0" for mine, "1" for the repertory.
            RequestBody body = new FormEncodingBuilder()
                    .add("type", String.valueOf(type))
                    .build();
            Request request = new Request.Builder()
                    .post(body)
                    .url(url)
                    .build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    JSONArray ja_questionnaires = js.getJSONArray("questionnaire");
                    for (int i = 0; i < ja_questionnaires.length(); i++) {
                        JSONObject js_questionnaire = new SupportJSONObject(ja_questionnaires.getString(i));
                        QuestionnaireModel questionnaire = new QuestionnaireModel(js_questionnaire.getString("id"));
                        questionnaire.setName(js_questionnaire.getString("name"));
                        questionnaire.setTime(js_questionnaire.getLong("time"));
                        // Only type 0 sets the flag; for type 1 the flag keeps its default and the
                        // merge decides the final value.
                        if (type == 0) {
                            questionnaire.setIsMine(true);
                        }
                        // Each model is merged under its own write lock, so a reader can see a
                        // load that is partly merged.
                        addQuestionnaireModel(questionnaire);
                    }
                    // Persists the whole merged cache, not just this response; models from an
                    // earlier load that are missing from this response stay in memory and on disk.
                    saveModelsToDB();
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
                mCallback.onError(result);
            }
        }
    }

    private class LoadAllQuestionnairesTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadAllQuestionnairesTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Calls doInBackground directly, so both requests run one after the other on this
            // task's own background thread and the inner tasks' null callbacks are never used.
            String state = new LoadQuestionnairesTask(0, null).doInBackground();
            // A failed first load skips the repertory load, and its state or null is passed on to
            // onError.
            if ("0".equals(state)) {
                state = new LoadQuestionnairesTask(1, null).doInBackground();
            }
            return state;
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

    private class AddMyQuestionnaireTask extends AsyncTask<String, Void, String> {
        private String id;
        private CommonCallback mCallback;

        public AddMyQuestionnaireTask(String id, CommonCallback callback) {
            this.id = id;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            String url = HttpClientManager.URL + "/Home/Doctor/addMyQuestionnaire";
            RequestBody body = new FormEncodingBuilder()
                    .add("id", id)
                    .build();
            Request request = new Request.Builder()
                    .post(body)
                    .url(url)
                    .build();
            try {
                Response response = HttpClientManager.getInstance().getClient()
                        .newCall(request).execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // The server has already accepted the add; if the id is not cached, the call still
                // reports success without changing anything locally.
                if ("0".equals(state)) {
                    QuestionnaireModel questionnaire = getQuestionnaireFromRepertory(id);
                    if (questionnaire != null) {
                        questionnaire.setIsMine(true);
                        // Rewrites just this one row rather than the whole table.
                        saveModelToDB(questionnaire);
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
                mCallback.onError(result);
            }
        }
    }

    private class LoadQuestionnaireResultsTask extends AsyncTask<String, Void, String> {

        /**
         * Set only after a "0" state, which is the only case where onPostExecute passes it on.
         */
        private List<QuestionnaireInfo> questionnaires;
        private String questionnaireId;
        private ParametersCallback<List<QuestionnaireInfo>> mCallback;

        public LoadQuestionnaireResultsTask(String questionnaireId, ParametersCallback<List<QuestionnaireInfo>> callback) {
            this.questionnaireId = questionnaireId;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctor/getQuestionnaireResult";
            RequestBody body = new FormEncodingBuilder()
                    .add("id", questionnaireId)
                    .build();
            Request request = new Request.Builder()
                    .post(body)
                    .url(url)
                    .build();
            try {
                Response response = HttpClientManager.getInstance().getClient()
                        .newCall(request).execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    JSONArray ja_data = js.getJSONArray("data");
                    // A fresh list per task; an empty data array yields an empty list, not null.
                    questionnaires = new ArrayList<>();
                    for (int i = 0; i < ja_data.length(); i++) {
                        JSONObject js_que = new SupportJSONObject(ja_data.getString(i));
                        QuestionnaireInfo que = new QuestionnaireInfo(js_que.getString("id"));
                        que.setUserName(js_que.getString("name"));
                        que.setUserId(js_que.getString("user_id"));
                        que.setUserSex(js_que.getInt("sex"));
                        // Birth, create and write times are read as longs, exactly as the server
                        // sends them.
                        que.setUserBirth(js_que.getLong("birth"));
                        que.setUserIllness(js_que.getString("illness"));
                        que.setModelId(js_que.getString("questionnaire_id"));
                        que.setCreateTime(js_que.getLong("create_time"));
                        que.setWriteTime(js_que.getLong("write_time"));
                        questionnaires.add(que);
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
                mCallback.onSuccess(questionnaires);
            } else {
                mCallback.onError(result);
            }
        }
    }

    private class SendQuestionnaireTask extends AsyncTask<String, Void, String> {

        private QuestionnaireModel questionnaireModel;
        private String userId;
        /**
         * Written only on a "0" state; MultiSendQuestionnaireTask reads it right after calling
         * doInBackground directly.
         */
        private QuestionnaireInfo questionnaire;
        private ParametersCallback<QuestionnaireInfo> mCallback;

        private SendQuestionnaireTask(QuestionnaireModel questionnaireModel, String userId, ParametersCallback<QuestionnaireInfo> callback) {
            this.questionnaireModel = questionnaireModel;
            this.userId = userId;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctor/sendQuestionnaire";
            // The user id travels as a one-element JSON array string, for example user id u1 is
            // sent as ["u1"], the same field format that lists of several users would use.
            JSONArray ja_userId = new JSONArray();
            ja_userId.put(userId);
            RequestBody body = new FormEncodingBuilder()
                    .add("id", questionnaireModel.getId())
                    .add("user_id", ja_userId.toString())
                    .build();
            Request request = new Request.Builder()
                    .post(body)
                    .url(url)
                    .build();
            try {
                Response response = HttpClientManager.getInstance().getClient()
                        .newCall(request).execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                // Logs the raw response body at error level on every send.
                Log.e(TAG, "send questionnaire = " + result);
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // The id in the response names the newly issued questionnaire instance, not
                    // the template.
                    questionnaire = new QuestionnaireInfo(js.getString("id"));
                    questionnaire.setModelId(questionnaireModel.getId());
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
                mCallback.onSuccess(questionnaire);
            } else {
                mCallback.onError(result);
            }
        }
    }

    private class MultiSendQuestionnaireTask extends AsyncTask<String, Void, String> {

        private QuestionnaireModel questionnaireModel;
        private List<String> userIds;
        /**
         * Collects one issued id per successful send, in the same order as userIds.
         */
        private List<String> questionnaireIds = new ArrayList<>();
        private ParametersCallback<List<String>> mCallback;

        public MultiSendQuestionnaireTask(QuestionnaireModel model,List<String> userIds,
                                          ParametersCallback<List<String>> callback){
            questionnaireModel = model;
            this.userIds = userIds;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts as "0" so that an empty user list skips the loop and reports success.
            String state = "0";
            for (int n = 0; n < userIds.size() && "0".equals(state); n++) {
                // Runs each send synchronously on this thread with a null callback; the inner
                // task's onPostExecute never runs, so that callback is never used.
                SendQuestionnaireTask task = new SendQuestionnaireTask(questionnaireModel,userIds.get(n),null);
                state = task.doInBackground();
                if ("0".equals(state)) {
                    // Reads the field the inner task set; it is non-null here because the state
                    // was "0".
                    questionnaireIds.add(task.questionnaire.getId());
                }else{
                   // The loop stops at the first failed user; the ids already issued are not
                   // reported, because onError receives only the state.
                   break;
                }
            }
            return state;
        }

        @Override
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.onSuccess(questionnaireIds);
            } else {
                mCallback.onError(result);
            }
        }

    }

}
