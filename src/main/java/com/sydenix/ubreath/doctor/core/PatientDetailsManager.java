/*
 * Fetches one patient's full record from the server, parses the JSON reply into a
 * PatientDetailsInfo with its diagnosis, desensitization, medicine and PEF review data, and keeps
 * the three most recently loaded patients in an in-memory cache guarded by a read/write lock.
 * loadPatientDetails starts a LoadPatientDetailsTask on the HTTP executor. Its background step
 * posts the id, parses the reply and stores the result through addPatientInfo. Its UI-thread step
 * then reports success or failure to the callback. getPatientInfo reads only that cache, so it
 * finds a patient only after a successful load and while that patient is still among the three
 * newest.
 */
package com.sydenix.ubreath.doctor.core;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.core.data.DesensitizationInfo;
import com.sydenix.ubreath.doctor.core.data.HealthRecordInfo;
import com.sydenix.ubreath.doctor.core.data.MedicineRecordInfo;
import com.sydenix.ubreath.doctor.core.data.PEFReviewInfo;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientDetailsManager {

    private static final String TAG = "PatientDetailsManager";

    /**
     * Cache ordered newest first, holding at most three entries; every access goes through
     * mReadLock or mWriteLock.
     */
    private LinkedList<PatientDetailsInfo> mPatients;
    /**
     * Several threads may hold the read lock at once, while the write lock excludes all others;
     * both views below come from this one lock.
     */
    private ReentrantReadWriteLock mLock;
    private ReentrantReadWriteLock.ReadLock mReadLock;
    private ReentrantReadWriteLock.WriteLock mWriteLock;

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed manager.
     */
    private static volatile PatientDetailsManager mManager = null;

    private PatientDetailsManager() {
        mPatients = new LinkedList<>();
        mLock = new ReentrantReadWriteLock();
        mReadLock = mLock.readLock();
        mWriteLock = mLock.writeLock();
    }

    /**
     * Double-checked creation: the first test skips locking once the instance exists, and the
     * second test inside the lock stops two racing threads from both constructing a manager.
     */
    public static PatientDetailsManager getInstance() {
        if(null != mManager) {
            return mManager;
        } else {

            // The monitor is the TAG string constant; only the thread that holds it may create the
            // instance.
            synchronized (TAG) {

                if(null != mManager) {
                    return mManager;
                } else {

                    mManager = new PatientDetailsManager();
                    return mManager;
                }
            }
        }
    }

    /**
     * Returns at once; the result arrives later through the callback on the main thread. The task
     * runs on HttpClientManager.httpExecutor rather than on AsyncTask's default executor.
     */
    public void loadPatientDetails(@NonNull String patientId, @NonNull final ParametersCallback<PatientDetailsInfo> callback) {
        new LoadPatientDetailsTask(patientId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Linear scan under the read lock that returns the first cached entry whose id matches. A null
     * id, or an id not in the cache, yields null.
     */
    public PatientDetailsInfo getPatientInfo(String patientId) {
        if (null == patientId) {
            return null;
        }
        try {

            mReadLock.lock();

            PatientDetailsInfo pInfo;
            for (int i = 0; i < mPatients.size(); i++) {
                pInfo = mPatients.get(i);
                if (patientId.equals(pInfo.getId())) {

                    return pInfo;
                }
            }

        } finally {
            mReadLock.unlock();
        }
        return null;
    }

    /**
     * Replaces any cached entry with the same id, puts the new one at the head and trims to three.
     * Example: cache [B, A, C] plus a new A gives [A, B, C]; then adding D gives [D, A, B, C], and
     * removeLast drops C.
     */
    private void addPatientInfo(PatientDetailsInfo patientInfo) {

        try {
            mWriteLock.lock();

            // getPatientInfo takes the read lock while this thread already holds the write lock;
            // ReentrantReadWriteLock allows the write-lock holder to take the read lock, so this
            // call does not deadlock.
            PatientDetailsInfo old = getPatientInfo(patientInfo.getId());
            if (old != null) {
                mPatients.remove(old);
            }
            mPatients.addFirst(patientInfo);

            // The limit is checked after each insert, so the list never stays above three entries.
            if (mPatients.size() > 3) {

                mPatients.removeLast();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Inner, not static, so the background step can store into the outer manager's cache. The
     * patientInfo field carries the parsed result from doInBackground to onPostExecute.
     */
    private class LoadPatientDetailsTask extends AsyncTask<String, Void, String> {

        private String patientId;
        private PatientDetailsInfo patientInfo;
        private ParametersCallback<PatientDetailsInfo> mCallback;

        public LoadPatientDetailsTask(String patientId, ParametersCallback<PatientDetailsInfo> callback) {

            this.patientId = patientId;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {

            // POST with a single form field, id, set to the requested patient id.
            String url = HttpClientManager.URL + "/Home/Doctor/getPatientInfo";
            RequestBody body = new FormEncodingBuilder()
                    .add("id", this.patientId)
                    .build();
            Request request = new Request.Builder()
                    .post(body)
                    .url(url)
                    .build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                // Any status other than 200 closes the body unread and returns null, which
                // onPostExecute passes to onError.
                if (200 == response.code()) {
                    String strResponse = response.body().string();
                    Log.e(TAG, "LOAD PATIENT DETAILS, length = " + strResponse.length());

                    JSONObject json = new SupportJSONObject(strResponse);
                    // A state of "0" means success and triggers parsing. Any other state is
                    // returned unparsed and reaches the callback's onError.
                    String state = json.getString("state");
                    if ("0".equals(state)) {

                        // Nested objects are fetched as text with getString and parsed again with
                        // SupportJSONObject; the arrays below are handled the same way.
                        JSONObject js_userinfo = new SupportJSONObject(json.getString("user_info"));

                        patientInfo = new PatientDetailsInfo(js_userinfo.getString("user_id"));
                        patientInfo.setName(js_userinfo.getString("name"));
                        patientInfo.setSex(js_userinfo.getInt("sex"));
                        patientInfo.setPhoto(js_userinfo.getString("photo"));
                        patientInfo.setBirth(js_userinfo.getLong("birth"));
                        patientInfo.setHeight(js_userinfo.getInt("height"));
                        patientInfo.setWeight(js_userinfo.getInt("weight"));
                        patientInfo.setIllness(js_userinfo.getString("illness"));
                        patientInfo.setAllergy(js_userinfo.getString("allergy"));
                        patientInfo.setNickName(js_userinfo.getString("nickname"));
                        patientInfo.setDiagnosed(js_userinfo.getString("diagnosed"));
                        patientInfo.setDiagnosedDetails(js_userinfo.getString("diagnosed_detail"));

                        // Only the id of each group entry is kept.
                        JSONArray ja_groups = js_userinfo.getJSONArray("group");
                        for(int i = 0; i < ja_groups.length(); i++) {
                            JSONObject js_group = new SupportJSONObject(ja_groups.getString(i));
                            patientInfo.addGroupId(js_group.getString("id"));
                        }

                        // The record arrays are top-level fields of the reply, siblings of
                        // user_info, not members of it.
                        JSONArray ja_diagnosis = json.getJSONArray("diagnosis_record");
                        for(int i = 0; i < ja_diagnosis.length(); i++) {
                            JSONObject js_diagnosis = new SupportJSONObject(ja_diagnosis.getString(i));
                            HealthRecordInfo.DiagnosisRecordInfo record = new HealthRecordInfo.DiagnosisRecordInfo(js_diagnosis.getString("id"));
                            record.setTime(js_diagnosis.getLong("time"));
                            record.setText(js_diagnosis.getString("text"));
                            record.setHospital(js_diagnosis.getString("hospital"));
                            record.setIn_time(js_diagnosis.getLong("in_time"));
                            record.setIllness(js_diagnosis.getString("illness"));

                            // Only the url of each image entry is attached to the diagnosis
                            // record.
                            JSONArray ja_imglist = js_diagnosis.getJSONArray("imglist");
                            for(int j = 0; j < ja_imglist.length(); j++) {
                                JSONObject js_image = new SupportJSONObject(ja_imglist.getString(j));
                                record.addImage(js_image.getString("url"));
                            }

                            patientInfo.addDiagnosisRecord(record);
                        }

                        JSONArray ja_desensitization = json.getJSONArray("desensitization_record");
                        for(int i = 0; i < ja_desensitization.length(); i++) {
                            JSONObject js_desens = new SupportJSONObject(ja_desensitization.getString(i));
                            DesensitizationInfo record = new DesensitizationInfo(js_desens.getString("id"));
                            record.setInjectNumber(js_desens.getInt("inject_num"));
                            record.setDose(js_desens.getString("inject_dose"));
                            record.setNotice(js_desens.getBoolean("is_remind"));
                            record.setNote(js_desens.getString("note"));
                            record.setTime(js_desens.getLong("inject_time"));

                            patientInfo.addDesensitization(record);
                        }

                        JSONArray ja_medicines = json.getJSONArray("medicine_record");
                        for(int i = 0; i < ja_medicines.length(); i++) {
                            JSONObject js_medicine = new SupportJSONObject(ja_medicines.getString(i));
                            MedicineRecordInfo record = new MedicineRecordInfo(js_medicine.getString("id"));
                            record.setStartTime(js_medicine.getLong("time"));
                            record.setEndTime(js_medicine.getLong("end_time"));
                            record.setMedicine(js_medicine.getString("medicine"));
                            record.setDose(js_medicine.getString("dose"));
                            record.setUnit(js_medicine.getString("unit"));
                            record.setTimes(js_medicine.getString("times"));
                            record.setRate(js_medicine.getString("rate"));
                            record.setNote(js_medicine.getString("note"));

                            patientInfo.addMedicineRecord(record);
                        }

                        // The PEF review combines six symptom counts with a list of dated pairs of
                        // PEF readings.
                        PEFReviewInfo pefReviewInfo = new PEFReviewInfo();
                        JSONObject js_pefrecord = new SupportJSONObject(json.getString("pef_record"));
                        pefReviewInfo.setWakeup(js_pefrecord.getInt("wakeup"));
                        pefReviewInfo.setEmergencyMedicine(js_pefrecord.getInt("emergencymedicine"));
                        pefReviewInfo.setActivityLimited(js_pefrecord.getInt("activitylimited"));
                        pefReviewInfo.setBreathing(js_pefrecord.getInt("breathing"));
                        pefReviewInfo.setCough(js_pefrecord.getInt("cough"));
                        pefReviewInfo.setDyspnea(js_pefrecord.getInt("dyspnea"));
                        JSONObject js_pefs = new SupportJSONObject(js_pefrecord.getString("pef"));
                        String pefStr;
                        // PEF entries sit under the keys "0" to "27" and are read in that order,
                        // so at most 28 are added. The loop stops early at the first key for which
                        // getString yields null.
                        for(int i = 0; i < 28; i++) {

                            pefStr = js_pefs.getString(String.valueOf(i));
                            if(null == pefStr) {
                                break;
                            }

                            JSONObject js_pef = new SupportJSONObject(pefStr);
                            PEFReviewInfo.BriefPEFInfo pef = new PEFReviewInfo.BriefPEFInfo();
                            pef.setTime(js_pef.getLong("time"));
                            pef.setPef1(js_pef.getInt("pef1"));
                            pef.setPef2(js_pef.getInt("pef2"));

                            pefReviewInfo.addPEF(pef);
                        }

                        // The patient is cached only after every section has parsed; a missing key
                        // or a type mismatch anywhere throws first and skips caching.
                        patientInfo.setPEFReview(pefReviewInfo);

                        // add the patient to cache
                        addPatientInfo(patientInfo);
                    }

                    // Returns the server's state string so that onPostExecute can tell success
                    // from a server-side refusal.
                    return state;
                } else {
                    response.body().close();
                    return null;
                }
            } catch (IOException e) {
                // Every failure, whether network, JSON or any other exception, falls through to
                // return null, and onPostExecute reports that null to onError. Any partly filled
                // patientInfo is then never delivered.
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

            // Runs on the main thread once doInBackground has finished.
            Log.e(TAG, "result = " + result);

            // Only "0" counts as success and hands over the parsed patient. onError receives
            // either the server's nonzero state or null, for an HTTP or parsing failure.
            if("0".equals(result)) {
                mCallback.onSuccess(patientInfo);
            } else {
                mCallback.onError(result);
            }
        }
    }
}
