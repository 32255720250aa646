/*
 * Fills a TextView with a user's name and an ImageView with their avatar, keyed by a user id
 * string. Callers chain with(), the optional avatar(), key() or url(), then into(); avatar() must
 * come before into() because into() reads iv_avatar at once. Keys starting with "server_" get a
 * fixed name and drawable with no lookup. Any other key is looked up through ClientManager, and
 * both the immediate result and a second lookup made on success go through setUpView. setUpView
 * writes the name and then passes the photo key to ImageCacheUtils for a round avatar.
 */
package com.sydenix.ubreath.doctor.utils;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.squareup.okhttp.OkHttpClient;

/**
 * 加载 用户头像和 昵称
 */
public class UserNickandAvatarLoader extends ViewLoader<TextView,String>{

	private TextView mView;
	private ImageView iv_avatar;
	public UserNickandAvatarLoader(Context context) {
		super(context);
	}
	
	public static UserNickandAvatarLoader with(Context context){
		return new UserNickandAvatarLoader(context);
	}
	@Override
	public void into(TextView view) {
		// Nothing is done unless a context and at least one target view exist.
		if((view == null && iv_avatar == null) || mContext == null){
			return;
		}
		
		// url() is only a fallback key, so key("a") wins over url("b").
		if(mKey == null){
			mKey = mUrl;
		}
		
		if(mKey == null){
			return ;
		}
		
		mView = view;
		if(mView != null){
			mView.setText("");
			// The tag records which key this TextView now belongs to. A later into() for another
			// key on the same view overwrites it, so setUpView drops a late result for this key.
			mView.setTag(mKey);
		}
		
		if(mKey.startsWith("server_")){
			if(mView != null){
				mView.setText("\u4f18\u547c\u5438\u5ba2\u670d");
			}
			if(iv_avatar != null){
				iv_avatar.setImageResource(com.sydenix.ubreath.doctor.R.drawable.default_server_woman);
			}
		}else{
			SimpleUserInfo user = ClientManager.getInstance().getSimpleUserInfo(mKey, new CommonCallback() {
				@Override
				public void onSuccess() {
					// Looks the user up again with no callback, now that loading succeeded, and
					// fills the views from that result.
					SimpleUserInfo user = ClientManager.getInstance().getSimpleUserInfo(mKey, null);
					setUpView(user);
				}
				
				@Override
				public void onError(final String state) {
				}
			});
			// The immediate result may be null when the user is not loaded yet; setUpView then
			// does nothing and the callback above fills the views later.
			setUpView(user);
		}
		
		
	}
	
	public UserNickandAvatarLoader avatar(ImageView view){
		this.iv_avatar = view;
		return this;
	}
	
	public UserNickandAvatarLoader url(String url) {
		super.url(url);
		return this;
	}
	
	public UserNickandAvatarLoader client(OkHttpClient client) {
		super.client(client);
		return this;
	}

	public UserNickandAvatarLoader holdDefault(int resourceId) {
		super.holdDefault(resourceId);
		return this;
	}

	public UserNickandAvatarLoader key(String key) {
		super.key(key);
		return this;
	}


	/**
	 * 设置基础信息
	 * @param user
	 */
	private void setUpView(SimpleUserInfo user){
		//昵称
		if(user != null){
			if(mView != null){
				// When the tag no longer matches, the avatar is skipped as well; with no TextView
				// the avatar is always loaded.
				if(mKey.equals(mView.getTag())){
					mView.setText(user.getName());
				}else{
					return ;
				}
			}
			loadAvatar(user);
		}
	}
	
	/**
	 * 加载头像
	 * @param user
	 */
	private void loadAvatar(SimpleUserInfo user){
		String key = null;
		if(user != null){
			key = user.getPhoto();
		}
		// Keys starting with "doctor_" get the doctor placeholder and every other key gets the
		// user one; a null photo key is still passed on to ImageCacheUtils.
		int defaultProtrait = com.sydenix.ubreath.doctor.R.drawable.default_user_man;
		
		if(this.mKey.startsWith("doctor_")){
			defaultProtrait = com.sydenix.ubreath.doctor.R.drawable.default_doctor_man;
		}
		
	
		ImageCacheUtils.with(mContext).localize().size(200, 200)
		.client(mClient)
		.key(key)
		.circle().holdDefault(defaultProtrait).into(iv_avatar);
		
	}

}
