/*
 * Keeps the doctor's login state in one process-wide instance and runs each account request
 * (login, logout, registration, verification codes, password reset and change) as an AsyncTask on
 * HttpClientManager.httpExecutor. Each task sends one request, a form POST or a plain GET for
 * logout and the chat-account fetch, and reads the JSON "state" field on the background thread.
 * Most tasks then map "0" to the caller's CommonCallback.onSuccess in onPostExecute, and anything
 * else to onError, including null for a non-200 reply or an exception. Phone, password, chat id,
 * chat password and the login flag live in fields the tasks share. They are mirrored to the
 * "login" SharedPreferences file, which is read once in the constructor and rewritten on login,
 * logout and password change.
 */
package com.sydenix.ubreath.doctor.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.UbreathApplication;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

	private static final String TAG = "LoginManager";

	/**
	 * Volatile so a thread that sees a non-null reference on the unlocked fast path also sees the
	 * fully constructed instance.
	 */
	private static volatile LoginManager mManager = null;

	private String mPhone;
	private String mPassword;
	private String mHuanxinId;
	private String mHuanxinPassword;
	/**
	 * Server flag from the last successful login reply; it is not saved to preferences, so it
	 * reads 0 after a restart until a login succeeds.
	 */
	private int mIsAuthenticate;
	/**
	 * True only after the chat-client login has also succeeded; persisted so tryAutoLogin can
	 * replay the stored credentials on the next start.
	 */
	private boolean mIsLogin;
	
	private SQLiteDatabase mDatabase;

	/**
	 * Private so getInstance is the only way to build it; persisted values are loaded before any
	 * getter can be called.
	 */
	private LoginManager() {
		loadDataFromPreference();
	}

	public static LoginManager getInstance() {
		if (mManager != null) {
			return mManager;
		}
		// Locks on the TAG string constant; the second null check stops two threads that both
		// passed the first check from creating two instances.
		synchronized (TAG) {
			// 双重加锁
			if (mManager != null) {
				return mManager;
			}
			mManager = new LoginManager();
			return mManager;
		}
	}

	/**
	 * Returns false without any network call when the saved flag says the user is not logged in;
	 * otherwise it starts a LoginTask with the stored phone and password, returns true and leaves
	 * the outcome to the callback.
	 */
	public boolean tryAutoLogin(@NonNull CommonCallback callback) {
		if (!mIsLogin) {
			return false;
		} else {
			login(mPhone, mPassword, callback);
			return true;
		}
	}
	
	/**
	 * Does not check or clear the current session; fields change only when the server replies with
	 * success.
	 */
	public void login(@NonNull String phone, @NonNull String passwd, @NonNull CommonCallback callback) {
		new LoginTask(phone, passwd, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	public void logout(@NonNull CommonCallback callback) {
		new LogoutTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public String getHuanxinId() {
		return mHuanxinId;
	}
	
	/**
	 * Strips the first seven characters of the chat id, which the unauthenticated branch of
	 * LoginTask builds as "doctor_" plus the server id: "doctor_42" gives "42", an id of exactly
	 * seven characters gives an empty string, and a shorter or null id gives null.
	 */
	public String getUserId() {
		if (mHuanxinId != null && mHuanxinId.length() >= 7) {
			return mHuanxinId.substring(7);
		} else {
			return null;
		}
	}
	
	public int getIsAuthenticate() {
		return mIsAuthenticate;
	}
	
	public boolean isLogin() {
		return mIsLogin;
	}

	public void getPhoneCodeRegister(@NonNull String phone, @NonNull CommonCallback callback) {
		new GetPhoneCodeRegisterTask(phone, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	public void register(@NonNull String phone, @NonNull String passwd, @NonNull String phoneCode, @NonNull CommonCallback callback) {
		new RegisterTask(phone, passwd, phoneCode, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}

	public void getPhoneCodePasswd(@NonNull String phone, @NonNull CommonCallback callback) {
		new GetPhoneCodePasswdTask(phone, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	public void checkPhoneCodePasswd(@NonNull String phone, @NonNull String phoneCode, @NonNull CommonCallback callback) {
		new CheckPhoneCodePasswdTask(phone, phoneCode, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	public void resetPasswd(@NonNull String phone, @NonNull String passwd, @NonNull String phoneCode, @NonNull CommonCallback callback) {
		new ResetPasswordTask(phone, passwd, phoneCode, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	public void changePassword(@NonNull String oldPasswd, @NonNull String newPasswd, @NonNull CommonCallback callback) {
		new ChangePasswordTask(oldPasswd, newPasswd, callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}
	
	/**
	 * Missing keys fall back to null or false, so a fresh install starts logged out with no stored
	 * credentials.
	 */
	private void loadDataFromPreference() {
		SharedPreferences sp = UbreathApplication.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
		mPhone = sp.getString("phone", null);
		mPassword = sp.getString("passwd", null);
		mHuanxinId = sp.getString("huanxinId", null);
		mHuanxinPassword = sp.getString("huanxinPasswd", null);
		mIsLogin = sp.getBoolean("isLogin", false);
	}
	
	/**
	 * Writes all five values every time, including the nulls left by logout; commit blocks until
	 * the file is written, and most callers run inside doInBackground.
	 */
	private void saveDataToPreference() {
		SharedPreferences sp = UbreathApplication.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("phone", mPhone); 
		editor.putString("passwd", mPassword); 
		editor.putString("huanxinId", mHuanxinId); 
		editor.putString("huanxinPasswd", mHuanxinPassword); 
		editor.putBoolean("isLogin", mIsLogin); 
		editor.commit();
	}
	
	/**
	 * Posts the old and new passwords; on state "0" it replaces the stored password so a later
	 * auto-login uses the new one.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, String> {
		private String oldPasswd;
		private String newPasswd;
		private CommonCallback mCallback;

		public ChangePasswordTask(String oldPasswd, String newPasswd, CommonCallback callback) {
			this.oldPasswd = oldPasswd;
			this.newPasswd = newPasswd;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorcommon/changePassword";
			RequestBody body = new FormEncodingBuilder()
					.add("oldpassword", oldPasswd)
					.add("newpassword", newPasswd)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				// A non-200 reply closes the body to release the connection and returns null,
				// which onPostExecute reports as onError(null).
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				// string() reads and closes the whole body; a reply without a "state" key throws
				// JSONException, which is caught below and turned into null.
				String result = response.body().string();
				String state = new SupportJSONObject(result).getString("state");
				//SUCCESS
				if ("0".equals(state)) {
					mPassword = newPasswd;
					saveDataToPreference();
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
		
		/**
		 * Runs on the main thread after doInBackground; anything other than "0" goes to onError
		 * with the server's state code as the message.
		 */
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
	 * Sends the phone, the new password and the SMS code in one request; stored credentials are
	 * left unchanged.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, String> {
		private String phone;
		private String passwd;
		private String phoneCode;
		private CommonCallback mCallback;

		public ResetPasswordTask(String phone, String passwd, String phoneCode, CommonCallback callback) {
			this.phone = phone;
			this.passwd = passwd;
			this.phoneCode = phoneCode;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorlogin/foundpassword_resetpassword";
			RequestBody body = new FormEncodingBuilder()
					.add("phone", phone)
					.add("password", passwd)
					.add("code", phoneCode)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				String state = new SupportJSONObject(result).getString("state");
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
	 * Only asks the server to validate the reset code; no field changes on success or failure.
	 */
	private class CheckPhoneCodePasswdTask extends AsyncTask<String, Void, String> {
		private String phone;
		private String phoneCode;
		private CommonCallback mCallback;

		public CheckPhoneCodePasswdTask(String phone, String phoneCode, CommonCallback callback) {
			this.phone = phone;
			this.phoneCode = phoneCode;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorlogin/foundpassword_checkcode";
			RequestBody body = new FormEncodingBuilder()
					.add("phone", phone)
					.add("code", phoneCode)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				String state = new SupportJSONObject(result).getString("state");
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
	 * Asks the server to send a password-reset code to the phone; the reply's state is passed
	 * straight through to the callback.
	 */
	private class GetPhoneCodePasswdTask extends AsyncTask<String, Void, String> {
		private String phone;
		private CommonCallback mCallback;

		public GetPhoneCodePasswdTask(String phone, CommonCallback callback) {
			this.phone = phone;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorlogin/foundpassword_getcode";
			RequestBody body = new FormEncodingBuilder()
					.add("phone", phone)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				String state = new SupportJSONObject(result).getString("state");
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
	 * Registration request with phone, SMS code and password; a successful reply neither logs the
	 * user in nor stores anything locally.
	 */
	private class RegisterTask extends AsyncTask<String, Void, String> {
		private String phone;
		private String passwd;
		private String phoneCode;
		private CommonCallback mCallback;

		public RegisterTask(String phone, String passwd, String phoneCode, CommonCallback callback) {
			this.phone = phone;
			this.passwd = passwd;
			this.phoneCode = phoneCode;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorlogin/reg";
			RequestBody body = new FormEncodingBuilder()
					.add("phone", phone)
					.add("code", phoneCode)
					.add("password", passwd)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				String state = new SupportJSONObject(result).getString("state");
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
	 * Asks for a registration code and maps state "0" to onSuccess, like the other single-request
	 * tasks.
	 */
	private class GetPhoneCodeRegisterTask extends AsyncTask<String, Void, String> {
		private String phone;
		private CommonCallback mCallback;

		public GetPhoneCodeRegisterTask(String phone, CommonCallback callback) {
			this.phone = phone;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorlogin/reg_getverify";
			RequestBody body = new FormEncodingBuilder()
					.add("phone", phone)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				String state = new SupportJSONObject(result).getString("state");
				//SUCCESS
				if ("0".equals(result)) {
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
	 * Local state is cleared only when the server confirms with "0", so a failed request leaves
	 * the user logged in locally.
	 */
	private class LogoutTask extends AsyncTask<String, Void, String> {
		private CommonCallback mCallback;

		public LogoutTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorlogin/logout";
			Request request = new Request.Builder().url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				String state = new SupportJSONObject(result).getString("state");
				//SUCCESS
				if ("0".equals(state)) {
					// Logs out of the chat client synchronously before the local fields are
					// cleared; mPhone is not cleared, so getPhone still returns the last number.
					int ret = EMClient.getInstance().logout(false);
					Log.e(TAG, "logout huanxin = " + ret);
					mPassword = null;
					mHuanxinId = null;
					mHuanxinPassword = null;
					mIsLogin = false;
					saveDataToPreference();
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
	 * Fetches the chat account name and password. LoginTask calls its doInBackground directly on
	 * its own worker thread and reads the results from the fields, so onPostExecute, with its null
	 * callback, never runs in that path.
	 */
	private class GetHuanxinTask extends AsyncTask<String, Void, String> {
		private String huanxinId;
		private String huanxinPasswd;
		private CommonCallback mCallback;

		public GetHuanxinTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctor/getHuanxin";
			Request request = new Request.Builder().url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				JSONObject json = new SupportJSONObject(result);
				String state = json.getString("state");
				// The fields stay null unless state is "0"; a reply missing username or password
				// throws JSONException and yields null.
				if ("0".equals(state)) {
					huanxinId = json.getString("username");
					huanxinPasswd = json.getString("password");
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
	 * Chains three steps on one background thread: the server login, the synchronous chat-account
	 * fetch, then an asynchronous chat-client login whose callback reports the final result.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		private String phone;
		private String passwd;
		private CommonCallback mCallback;

		public LoginTask(String phone, String passwd, CommonCallback callback) {
			this.phone = phone;
			this.passwd = passwd;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctorlogin/login";
			RequestBody body = new FormEncodingBuilder()
					.add("phone", phone)
					.add("password", passwd)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK != response.code()) {
					response.body().close();
					return null;
				}
				String result = response.body().string();
				JSONObject json = new SupportJSONObject(result);
				String state = json.getString("state");
				//SUCCESS
				if ("0".equals(state)) {
					// getInt throws if the field is missing, which ends the attempt with null and
					// onError(null).
					mIsAuthenticate = json.getInt("is_authenticate");
					// An account not yet authenticated skips the chat login. Only the chat id is
					// stored (server id 42 gives "doctor_42"), the login flag is cleared and "-1"
					// is returned, which onPostExecute reports as success; callers tell the two
					// cases apart with getIsAuthenticate.
					if (mIsAuthenticate != 1) {
						mHuanxinId = "doctor_" + json.getString("id");
						mIsLogin = false;
						saveDataToPreference();
						return "-1";
					}
					GetHuanxinTask ht = new GetHuanxinTask(null);
					// Called directly rather than executed, so the request runs synchronously on
					// this thread and its state is ready on the next line.
					state = ht.doInBackground();
					// Phone and password are stored only once the chat credentials arrive; any
					// other state falls through and is returned as the error.
					if ("0".equals(state)) {
						mPhone = phone;
						mPassword = passwd;
						mHuanxinId = ht.huanxinId;
						mHuanxinPassword = ht.huanxinPasswd;
						// The login flag is set and saved only in this callback, so if the app
						// stops before it fires, the next start is logged out; onError passes the
						// chat client's message, not a state code.
						EMClient.getInstance().login(mHuanxinId, mHuanxinPassword, new EMCallBack() {
							@Override
							public void onSuccess() {
								mIsLogin = true;
								saveDataToPreference();
								mCallback.onSuccess();
							}
							
							@Override
							public void onProgress(int progress, String status) {
								
							}
							
							@Override
							public void onError(int code, String message) {
								mCallback.onError(message);
							}
						});
						
						// Started alongside the chat login with empty callbacks, so its outcome
						// never reaches the caller.
						SelfInfoManager.getInstance().loadMyEcard(new CommonCallback() {
							@Override
							public void onSuccess() {
							}
							
							@Override
							public void onError(String state) {
							}
						});
						
						// Returning "0" keeps onPostExecute silent, which leaves the EMCallBack
						// above as the only path that calls mCallback.
						return state;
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

		/**
		 * Maps "-1" to onSuccess and skips "0" because the chat callback reports it; everything
		 * else, including null, goes to onError.
		 */
		@Override
		public void onPostExecute(String result) {
			if ("-1".equals(result)) {
				mCallback.onSuccess();
			} else if (!"0".equals(result)) {
				mCallback.onError(result);
			}
		}
	}
	
}
