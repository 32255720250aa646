/*
 * Keeps the signed-in doctor's own profile and the reference lists used to fill it in. It fetches
 * them from the server, caches them in memory and also stores the profile in a per-user SQLite
 * table. One lazily created instance is bound at construction to the current login user's
 * database, and any saved profile is read back from it at once. Each public load or submit call
 * starts an AsyncTask on HttpClientManager.httpExecutor: the background step performs the HTTP
 * request, parses the JSON reply and updates shared fields, and onPostExecute reports to the
 * CommonCallback on the main thread, with success only when the reply's state is "0". The
 * hospital, department and position lists are replaced wholesale under a read-write lock, while
 * their getters hand out copies.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.core.data.DepartmentInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorPositionInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorRegisterInfo;
import com.sydenix.ubreath.doctor.core.data.HospitalInfo;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.sydenix.ubreath.doctor.utils.ImageViewLoader;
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

public class SelfInfoManager {
    private static final String TAG = "SelfInfoManager";
    /**
     * Volatile so that a thread reading it outside the synchronized block in getInstance sees a
     * fully assigned reference; releaseInstance sets it back to null.
     */
    private static volatile SelfInfoManager mManager;
    /**
     * Login user id captured at construction; it selects which database is opened, and finalize
     * releases the database for this same id.
     */
    private String mUserId;
    /**
     * Null when DatabaseManager returns no database; every table helper below then returns without
     * doing anything.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Profile taken from the stored table or from a successful ecard load; null until one of those
     * succeeds. It is written from background threads and is not guarded by mLock.
     */
    private DoctorRegisterInfo mDoctor;
    /**
     * Clinic-hours text; null until LoadClinicTimeTask succeeds or the server accepts a
     * SetClinicTimeTask submission.
     */
    private String mClinicTime;
    /**
     * The three reference lists are changed only inside the refresh methods under the write lock,
     * and are read only under the read lock.
     */
    private List<HospitalInfo> mHospitals;
    private List<DepartmentInfo> mDepartments;
    private List<DoctorPositionInfo> mDoctorPositions;

    /**
     * Lets several readers copy or search the lists at once, while a task's refresh waits for
     * exclusive access.
     */
    private ReentrantReadWriteLock mLock;
    private ReentrantReadWriteLock.ReadLock mReadLock;
    private ReentrantReadWriteLock.WriteLock mWriteLock;

    /**
     * Reached only from getInstance; the lists and the lock are created before setCurrentUserId
     * touches the database.
     */
    private SelfInfoManager() {
        mHospitals = new ArrayList<HospitalInfo>();
        mDepartments = new ArrayList<DepartmentInfo>();
        mDoctorPositions = new ArrayList<DoctorPositionInfo>();

        mLock = new ReentrantReadWriteLock();
        mReadLock = mLock.readLock();
        mWriteLock = mLock.writeLock();

        // The user id is read once here, so a different login needs releaseInstance before the
        // next getInstance builds an instance for the new id.
        setCurrentUserId(LoginManager.getInstance().getUserId());
    }

    /**
     * Double-checked creation: the unlocked check returns an existing instance quickly, and the
     * second check inside the lock stops two threads that both saw null from each building an
     * instance. The lock object is the TAG constant, which releaseInstance also uses.
     */
    public static SelfInfoManager getInstance() {
        if (mManager != null) {
            return mManager;
        } else {
            synchronized (TAG) {
                if (mManager != null) {
                    return mManager;
                } else {
                    mManager = new SelfInfoManager();
                    return mManager;
                }
            }
        }
    }

    /**
     * Drops the shared reference under the same lock as getInstance; the old instance's database
     * is released only when that instance is finalized, not here.
     */
    public static void releaseInstance() {
        synchronized (TAG) {
            mManager = null;
        }
    }

    @Override
    public void finalize() {
        // Hands the database for mUserId back to DatabaseManager when the garbage collector
        // finalizes this instance, so when that happens depends on the collector.
        DatabaseManager.getInstance().releaseDatabase(mUserId);
    }

    /**
     * 装载我的电子名片
     */
    public void loadMyEcard(@NonNull CommonCallback callback) {
        // Returns at once. The callback later fires on the main thread, and on success mDoctor has
        // already been replaced and saved to the table.
        new LoadEcardTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 装载我的电子名片
     *
     *在后台就直接同步执行
     */
    public void synicLoadMyEcard(){
        // Calls doInBackground directly on the calling thread, so the request blocks that thread
        // and onPostExecute never runs; that is why a null callback is accepted here. Call it off
        // the main thread, because Android throws NetworkOnMainThreadException for network work
        // there.
        new LoadEcardTask(null).doInBackground();
    }




    /**
     * 装载坐诊时间
     */
    public void loadClinicTime(@NonNull CommonCallback callback) {
        // On success getClinicTime returns the server's "time" value; on failure the earlier value
        // stays.
        new LoadClinicTimeTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 提交坐诊时间
     */
    public void submitClinicTime(@NonNull String clinicTime, @NonNull CommonCallback callback) {
        // The cached value changes only after the server answers with state "0", so a rejected
        // submission leaves getClinicTime unchanged.
        new SetClinicTimeTask(clinicTime, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 装载医院列表
     */
    public void loadHospitals(@NonNull CommonCallback callback) {
        // On success the cached list is replaced entirely, so a hospital missing from the new
        // reply also disappears from getHospital lookups.
        new LoadHospitalsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 装载科室列表
     */
    public void loadDepartments(@NonNull CommonCallback callback) {
        // Same wholesale replacement as loadHospitals, applied to the department list.
        new LoadDepartmentsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 装载医生职位列表
     */
    public void loadDoctorPositions(@NonNull CommonCallback callback) {
        // Unlike hospitals and departments, the position list is refreshed whenever the reply
        // contains a parsable "data" array, whatever its state is.
        new LoadDoctorPositionsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 提交医生认证注册信息
     */
    public void submitDoctorRegisterInfo(@NonNull DoctorRegisterInfo doctor,
                                         @NonNull CommonCallback callback) {
        // Sends the doctor's name, ids, sex and text fields. Neither mDoctor nor the stored row is
        // changed here; a later loadMyEcard brings in the server's view.
        new SubmitVerificationTask(doctor, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 提交医生头像
     */
    public void submitDoctorPotrait(@NonNull Bitmap bmp, @NonNull CommonCallback callback) {
        // Two steps: the server first returns an upload key and token, and only then is the bitmap
        // uploaded. After that, the cached simple info for the user's own chat id is removed.
        new SubmitPotraitTask(bmp, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 提交医生执业证照片
     */
    public void submitAuthenticatePhoto(@NonNull Bitmap bmp, @NonNull CommonCallback callback) {
        // Same two-step key, token and upload flow as the portrait, but against the authenticate
        // endpoint and without removing any cached user info.
        new SubmitAuthenticatePhotoTask(bmp, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 获取我的电子名片信息
     */
    public DoctorRegisterInfo getMyDoctorEcard() {
        // Returns the shared object itself rather than a copy; it is null before any profile has
        // been loaded.
        return mDoctor;
    }

    /**
     * 获取我的名字
     */
    public String getMyName() {
        // Returns null both when no profile is loaded and when the loaded profile has no name.
        return mDoctor == null ? null : mDoctor.getName();
    }

    /**
     * 获取坐诊时间
     */
    public String getClinicTime() {
        return mClinicTime;
    }

    /**
     * 获取医院列表
     */
    public List<HospitalInfo> getHospitals() {
        // Copies the list under the read lock, so the caller can iterate over or change the result
        // while a task replaces the cached list.
        try {
            mReadLock.lock();
            List<HospitalInfo> result = new ArrayList<HospitalInfo>();
            result.addAll(mHospitals);
            return result;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 获取科室列表
     */
    public List<DepartmentInfo> getDepartments() {
        // Same read-locked snapshot as getHospitals.
        try {
            mReadLock.lock();
            List<DepartmentInfo> result = new ArrayList<DepartmentInfo>();
            result.addAll(mDepartments);
            return result;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 获取医生职位列表
     */
    public List<DoctorPositionInfo> getDoctorPositions() {
        // Same read-locked snapshot as getHospitals.
        try {
            mReadLock.lock();
            List<DoctorPositionInfo> result = new ArrayList<DoctorPositionInfo>();
            result.addAll(mDoctorPositions);
            return result;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 根据id寻找医院
     */
    public HospitalInfo getHospital(String hospitalId) {
        // A null id returns null before the lock is taken. Otherwise a linear scan returns the
        // first entry whose id matches, or null, which is also the result before the list is
        // loaded.
        if (hospitalId == null) {
            return null;
        }

        try {
            mReadLock.lock();
            for (int i = 0; i < mHospitals.size(); i++) {
                HospitalInfo hospital = mHospitals.get(i);
                if (hospitalId.equals(hospital.getId())) {
                    return hospital;
                }
            }
            return null;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 根据id寻找科室
     */
    public DepartmentInfo getDepartment(String departmentId) {
        // Same null check and first-match linear scan as getHospital, over the department list.
        if (departmentId == null) {
            return null;
        }

        try {
            mReadLock.lock();
            for (int i = 0; i < mDepartments.size(); i++) {
                DepartmentInfo department = mDepartments.get(i);
                if (departmentId.equals(department.getId())) {
                    return department;
                }
            }
            return null;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * 根据id寻找医生职位
     */
    public DoctorPositionInfo getDoctorPosition(String positionId) {
        // Same null check and first-match linear scan as getHospital, over the position list.
        if (positionId == null) {
            return null;
        }

        try {
            mReadLock.lock();
            for (int i = 0; i < mDoctorPositions.size(); i++) {
                DoctorPositionInfo position = mDoctorPositions.get(i);
                if (positionId.equals(position.getId())) {
                    return position;
                }
            }
            return null;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Clearing and refilling happen under one write lock, so no reader sees a half-filled list.
     * For example, a reader arriving during a refresh to 30 hospitals waits and then sees all 30,
     * never 0.
     */
    private void refreshHospitals(List<HospitalInfo> hospitals) {
        try {
            mWriteLock.lock();
            mHospitals.clear();
            mHospitals.addAll(hospitals);
        } finally {
            mWriteLock.unlock();
        }

    }

    /**
     * Same single-lock clear-and-fill as refreshHospitals.
     */
    private void refreshDepartments(List<DepartmentInfo> departments) {
        try {
            mWriteLock.lock();
            mDepartments.clear();
            mDepartments.addAll(departments);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Same single-lock clear-and-fill as refreshHospitals.
     */
    private void refreshDoctorPositions(List<DoctorPositionInfo> positions) {
        try {
            mWriteLock.lock();
            mDoctorPositions.clear();
            mDoctorPositions.addAll(positions);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Order matters: the database must be obtained before initDB creates the table, and the table
     * must exist before loadDoctorRegisterFromDB queries it.
     */
    private void setCurrentUserId(String userId) {
        mUserId = userId;
        mDatabase = DatabaseManager.getInstance().getOrCreateDatabase(mUserId);
        initDB();
        loadDoctorRegisterFromDB();
    }

    private void initDB() {
        if (mDatabase == null) {
            return;
        }
        // Column order here must match the positional values in saveDoctorRegisterToDB, because
        // that REPLACE INTO names no columns. The id primary key lets REPLACE overwrite the row of
        // the same doctor.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_REGISTER_INFO + " ("
                + "id TEXT PRIMARY KEY," + "name TEXT," + "sex INTEGER," + "hospital TEXT,"
                + "hospital_id TEXT," + "department TEXT," + "department_id TEXT,"
                + "position TEXT," + "position_id TEXT," + "good_at TEXT,"
                + "is_verified INTEGER," + "introduce TEXT," + "photo TEXT" + ")";
        mDatabase.execSQL(sql);
    }

    private void loadDoctorRegisterFromDB() {
        if (mDatabase == null) {
            return;
        }

        // Reads every row. When several rows exist the last one visited becomes mDoctor, and with
        // none mDoctor stays null.
        String sql = "SELECT * FROM " + TABLE_REGISTER_INFO;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            DoctorRegisterInfo doctor = new DoctorRegisterInfo(id);
            doctor.setName(cursor.getString(cursor.getColumnIndex("name")));
            doctor.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
            doctor.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
            doctor.setHospitalId(cursor.getString(cursor.getColumnIndex("hospital_id")));
            doctor.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
            doctor.setDepartmentId(cursor.getString(cursor.getColumnIndex("department_id")));
            doctor.setPosition(cursor.getString(cursor.getColumnIndex("position")));
            doctor.setPositionId(cursor.getString(cursor.getColumnIndex("position_id")));
            doctor.setGoodAt(cursor.getString(cursor.getColumnIndex("good_at")));
            // saveDoctorRegisterToDB stores 1 or 0 here; any stored value other than 1 reads back
            // as false.
            doctor.setIsVerified(cursor.getInt(cursor.getColumnIndex("is_verified")) == 1);
            doctor.setIntroduce(cursor.getString(cursor.getColumnIndex("introduce")));
            doctor.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            mDoctor = doctor;
        }
        cursor.close();
    }

    private void saveDoctorRegisterToDB() {
        // Nothing is written while no profile is loaded.
        if (mDatabase == null || mDoctor == null) {
            return;
        }
        // 使用绑定参数写入，null 值直接存为 NULL
        String sql = "REPLACE INTO " + TABLE_REGISTER_INFO + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // is_verified is mapped to 1 or 0. A profile with id "d1" replaces any earlier row keyed
        // "d1", while rows with other ids stay.
        mDatabase.execSQL(sql, new Object[]{mDoctor.getId(), mDoctor.getName(), mDoctor.getSex(),
                mDoctor.getHospital(), mDoctor.getHospitalId(),
                mDoctor.getDepartment(), mDoctor.getDepartmentId(),
                mDoctor.getPosition(), mDoctor.getPositionId(),
                mDoctor.getGoodAt(), (mDoctor.isVerified() ? 1 : 0),
                mDoctor.getIntroduce(), mDoctor.getPhoto()});
    }

    /**
     * Removes every stored profile row but leaves mDoctor in memory as it is.
     */
    private void deleteDoctorRegisterFromDB() {
        if (mDatabase == null) {
            return;
        }

        String sql = "DELETE FROM " + TABLE_REGISTER_INFO;
        mDatabase.execSQL(sql);
    }

    /**
     * Obtains an upload key and token from the server, then uploads the practice certificate
     * bitmap with them.
     */
    private class SubmitAuthenticatePhotoTask extends AsyncTask<String, Void, String> {
        private Bitmap bmp;
        private CommonCallback mCallback;

        public SubmitAuthenticatePhotoTask(Bitmap bmp, CommonCallback callback) {
            this.bmp = bmp;
            this.mCallback = callback;

        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/authenticatePhoto";
            // The image is not part of this request; it is sent afterwards using the key and token
            // from the reply.
            RequestBody body = new FormEncodingBuilder().add("qiniu_photo", "1").build();
            Request request = new Request.Builder().post(body).url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                // A non-200 status closes the body to free the connection and yields null, which
                // onPostExecute passes to onError.
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }

                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");

                // Only with state "0" is the first token entry used; any other state is returned
                // as it is and becomes the onError argument.
                if ("0".equals(state)) {
                    JSONArray ja_tokens = js.getJSONArray("qiniu_token");
                    // An empty token array yields null instead of "0", so the caller gets onError
                    // even though the server reported success.
                    if (ja_tokens.length() == 0) {
                        return null;
                    }
                    // Each entry is read as a string and parsed again, so a JSON object entry and
                    // a string holding JSON both parse.
                    JSONObject js_token = new SupportJSONObject(ja_tokens.getString(0));
                    String key = js_token.getString("key");
                    String token = js_token.getString("token");
                    // Called on this background thread before the state is returned.
                    ImageViewLoader.uploadImage(bmp, key, token);
                }
                return state;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any caught exception, including one raised during the upload step, ends here as null
            // and so as onError(null).
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread; anything other than "0", null included, goes to onError.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * Same token-then-upload flow as SubmitAuthenticatePhotoTask, against the uploadPhoto
     * endpoint.
     */
    private class SubmitPotraitTask extends AsyncTask<String, Void, String> {
        private Bitmap bmp;
        private CommonCallback mCallback;

        public SubmitPotraitTask(Bitmap bmp, CommonCallback callback) {
            this.bmp = bmp;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/uploadPhoto";
            RequestBody body = new FormEncodingBuilder().add("qiniu_photo", "1").build();
            Request request = new Request.Builder().post(body).url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }

                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");

                if ("0".equals(state)) {
                    JSONArray ja_tokens = js.getJSONArray("qiniu_token");
                    if (ja_tokens.length() == 0) {
                        return null;
                    }
                    JSONObject js_token = new SupportJSONObject(ja_tokens.getString(0));
                    String key = js_token.getString("key");
                    String token = js_token.getString("token");
                    ImageViewLoader.uploadImage(bmp, key, token);

                    // 上传了自己的头像之后，自己的头像也需要刷新
                    SimpleUserInfoManager.getInstance().removeSimpleUserInfo(
                            LoginManager.getInstance().getHuanxinId());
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

    private class SubmitVerificationTask extends AsyncTask<String, Void, String> {
        private DoctorRegisterInfo doctor;
        private CommonCallback mCallback;

        public SubmitVerificationTask(DoctorRegisterInfo doctor, CommonCallback callback) {
            this.doctor = doctor;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/setDoctorInfo";
            // Ids rather than display names are sent for hospital, department and position, and
            // sex goes as decimal text, so 1 becomes "1".
            RequestBody body = new FormEncodingBuilder().add("name", doctor.getName())
                    .add("hospital", doctor.getHospitalId())
                    .add("department", doctor.getDepartmentId())
                    .add("position", doctor.getPositionId())
                    .add("sex", String.valueOf(doctor.getSex()))
                    .add("goodAt", doctor.getGoodAt())
                    .add("introduce", doctor.getIntroduce()).build();
            Request request = new Request.Builder().post(body).url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }

                // Both branches below return the parsed state, so the outcome depends only on
                // whether state equals "0".
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if (!"0".equals(result)) {
                    return state;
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
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * Fetches the doctor position list with a GET and refreshes the cache from it.
     */
    private class LoadDoctorPositionsTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadDoctorPositionsTask(CommonCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/getPosition";
            Request request = new Request.Builder().url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }

                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // The "data" array is read and the cache refreshed without checking state first. A
                // reply with no "data" key throws JSONException and leaves the cache untouched.
                JSONArray ja_positions = js.getJSONArray("data");
                List<DoctorPositionInfo> positions = new ArrayList<DoctorPositionInfo>();
                for (int i = 0; i < ja_positions.length(); i++) {
                    // Every entry needs "id" and "name"; one missing key throws and abandons the
                    // whole refresh, so the old list is kept.
                    JSONObject js_position = new SupportJSONObject(ja_positions.getString(i));
                    DoctorPositionInfo position = new DoctorPositionInfo(
                            js_position.getString("id"));
                    position.setName(js_position.getString("name"));
                    positions.add(position);
                }
                refreshDoctorPositions(positions);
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

    /**
     * Fetches the department list with a GET.
     */
    private class LoadDepartmentsTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadDepartmentsTask(CommonCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/getDepartment";
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // The cache is replaced only for state "0"; any other state leaves the previous
                // list in place.
                if ("0".equals(state)) {
                    JSONArray ja_departments = js.getJSONArray("data");
                    List<DepartmentInfo> departments = new ArrayList<DepartmentInfo>();
                    for (int i = 0; i < ja_departments.length(); i++) {
                        JSONObject js_department = new SupportJSONObject(ja_departments.getString(i));
                        // A missing "id" or "name" in any entry throws, so no partial list is ever
                        // stored.
                        DepartmentInfo department = new DepartmentInfo(
                                js_department.getString("id"));
                        department.setName(js_department.getString("name"));
                        departments.add(department);
                    }
                    refreshDepartments(departments);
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

    /**
     * Fetches the hospital list with a GET.
     */
    private class LoadHospitalsTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadHospitalsTask(CommonCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/getHospital";
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }
                String result = response.body().string();
                Log.e(TAG, "load hospitals = " + result);
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // As with departments, the list is replaced only when state is "0".
                if ("0".equals(state)) {
                    JSONArray ja_hospitals = js.getJSONArray("data");
                    List<HospitalInfo> hospitals = new ArrayList<HospitalInfo>();
                    for (int i = 0; i < ja_hospitals.length(); i++) {
                        JSONObject js_hospital = new SupportJSONObject(ja_hospitals.getString(i));
                        HospitalInfo hospital = new HospitalInfo(js_hospital.getString("id"));
                        hospital.setName(js_hospital.getString("name"));
                        // The JSON key is "provinces"; every entry must have it, or the refresh is
                        // abandoned and the old list stays.
                        hospital.setProvince(js_hospital.getString("provinces"));
                        hospitals.add(hospital);
                    }
                    refreshHospitals(hospitals);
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

    /**
     * Public, unlike the other tasks, but here it is built only by submitClinicTime.
     */
    public class SetClinicTimeTask extends AsyncTask<String, Void, String> {
        private String clinicTime;
        private CommonCallback mCallback;

        public SetClinicTimeTask(String clinicTime, CommonCallback callback) {
            this.clinicTime = clinicTime;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/setClinicHours";
            // The caller's text is sent unchanged as the "time" form field.
            RequestBody body = new FormEncodingBuilder().add("time", clinicTime).build();
            Request request = new Request.Builder().url(url).post(body).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }

                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // The submitted text becomes the cached value only after the server accepts
                    // it; this assignment runs on the background thread.
                    mClinicTime = clinicTime;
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

    private class LoadClinicTimeTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadClinicTimeTask(CommonCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // A GET whose reply carries the clinic time in its "time" field.
            String url = HttpClientManager.URL + "/Home/Doctorcommon/getClinicHours";
            Request request = new Request.Builder().url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }

                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // The reply's "time" overwrites the cache only when state is "0".
                    mClinicTime = js.getString("time");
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

    /**
     * Fetches the doctor's own profile, rebuilds mDoctor, records a simple user entry and stores
     * the profile in the table.
     */
    private class LoadEcardTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        private LoadEcardTask(CommonCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = HttpClientManager.URL + "/Home/Doctorcommon/doctorInfo";
            Request request = new Request.Builder().url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request)
                        .execute();
                if (200 != response.code()) {
                    response.body().close();
                    return null;
                }

                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    Log.e(TAG, "result = " + result);
                    // Every field must be present: a missing key throws JSONException, the task
                    // returns null, and both mDoctor and the stored row stay as before.
                    DoctorRegisterInfo doctor = new DoctorRegisterInfo(js.getString("id"));
                    doctor.setName(js.getString("name"));
                    doctor.setHospitalId(js.getString("hospital_id"));
                    doctor.setHospital(js.getString("hospital"));
                    doctor.setDepartmentId(js.getString("department_id"));
                    doctor.setDepartment(js.getString("department"));
                    doctor.setPositionId(js.getString("position_id"));
                    doctor.setPosition(js.getString("position"));
                    // The org.json getters also accept matching strings, so "1" works for sex and
                    // "true" for is_authenticate.
                    doctor.setSex(js.getInt("sex"));
                    doctor.setGoodAt(js.getString("good_at"));
                    doctor.setIsVerified(js.getBoolean("is_authenticate"));
                    doctor.setIntroduce(js.getString("introduce"));
                    doctor.setPhoto(js.getString("photo"));

                    // Built with a null constructor argument, keyed through the doctor id, and
                    // stamped with the current time in milliseconds.
                    SimpleUserInfo simpleUser = new SimpleUserInfo(null);
                    simpleUser.setDoctorId(doctor.getId());
                    simpleUser.setName(doctor.getName());
                    simpleUser.setPhoto(doctor.getPhoto());
                    simpleUser.setRefreshTime(System.currentTimeMillis());
                    SimpleUserInfoManager.getInstance().addSimpleUserInfo(simpleUser);
                    // mDoctor is replaced before the save, because saveDoctorRegisterToDB writes
                    // whatever mDoctor holds at that moment.
                    mDoctor = doctor;
                    saveDoctorRegisterToDB();
                }
                return state;
            } catch (IOException e) {
                // As in SubmitVerificationTask, only IOException and JSONException are caught, and
                // either one yields null.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Never reached through synicLoadMyEcard, which is the one path where mCallback is
            // null.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * A compile-time constant, so the methods above can use it even though it is declared last.
     */
    private static final String TABLE_REGISTER_INFO = "doctor_register";
}
