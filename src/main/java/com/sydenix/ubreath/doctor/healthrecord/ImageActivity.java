/*
 * Full-screen viewer that pages through images passed in the intent, with an optional delete
 * button whose removals go back as the activity result. initData reads the parallel image_keys and
 * image_urls lists and a start index; setUpView shows the position counter and loads from the
 * network for http or https URLs, or from a local bitmap otherwise. Before a swipe, MyImageView
 * asks for the neighbouring image, which is taken only from the cache, full size first and then
 * thumbnail; after the swipe the index moves. Once anything is deleted, going back returns the
 * edited lists instead of just closing.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.utils.ImageCacheUtils;
import com.sydenix.ubreath.doctor.widget.MyImageView;

import java.util.ArrayList;

public class ImageActivity extends BaseActivity{
	private MyImageView iv_photo;
	private ImageView iv_back;
	private ImageView iv_delete;
	private TextView tv_title;
	private TextView tv_current_index;
	private ArrayList<String> mImageKeyList = new ArrayList<String>();
	private ArrayList<String> mImageUrlList = new ArrayList<String>();
	/**
	 * Keys removed by deleteImage, in deletion order, sent back as delete_keys.
	 */
	private ArrayList<String> mDeleteKeyList = new ArrayList<String>();
	private int mCurrentIndex;
	/**
	 * Set by the first delete; decides whether the back button returns a result or just closes.
	 */
	private boolean mModified = false;
	private Bitmap defaultBmp;
	/**
	 * Sizes passed to ImageCacheUtils for the thumbnail and full-size versions of the same key.
	 */
	private int thumbnailSize = 200;
	private int maxSize = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		defaultBmp = BitmapFactory.decodeResource(getResources(), R.drawable.image_alt);
		initView();
		initOnAction();
		initData();
	}

	private void initView(){
		iv_photo = (MyImageView) findViewById(R.id.iv_photo);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_current_index = (TextView) findViewById(R.id.tv_current_index);
	}
	
	private void initOnAction(){
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mModified == false){
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}else{
					//返回修改
					returnActivityResult();
				}
			}
		});
		iv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage();
			}
		});
		iv_photo.setOnRequestImageListener(new MyImageView.OnRequestImageListener(){
			@Override
			public void beforeRequestPrevious() {
				//加载上一张图片
				if(mCurrentIndex > 0){
					//如果大图已经加载完成，则加载大图，否则加载缩略图
					Bitmap bmp = ImageCacheUtils.with(null)
							.size(maxSize, maxSize)
							.key(mImageKeyList.get(mCurrentIndex-1))
							.loadFromCache();
					// Falls back to the cached thumbnail and then to the placeholder, so the swipe
					// preview never waits on the network.
					if(bmp == null){
						bmp = ImageCacheUtils.with(null)
								.size(thumbnailSize, thumbnailSize)
								.key(mImageKeyList.get(mCurrentIndex-1))
								.loadFromCache();
					}
					if(bmp != null)
						iv_photo.setNextBitmap(bmp);
					else
						iv_photo.setNextBitmap(defaultBmp);
				}else{
					// At index 0 there is no previous image, so null is passed instead of a
					// bitmap.
					iv_photo.setNextBitmap(null);
				}
			}
			
			@Override
			public void afterRequestPrevious() {
				// Repeats the bounds check from before the swipe; at the first image the index
				// stays and setUpView only redraws.
				if(mCurrentIndex > 0){
					mCurrentIndex--;
				}
				setUpView();
			}

			@Override
			public void beforeRequestNext() {
				//加载下一张图
				if(mCurrentIndex < mImageKeyList.size()-1){
					Bitmap bmp = ImageCacheUtils.with(null)
							.size(maxSize, maxSize)
							.key(mImageKeyList.get(mCurrentIndex+1))
							.loadFromCache();
					if(bmp == null){
						bmp = ImageCacheUtils.with(null)
								.size(thumbnailSize, thumbnailSize)
								.key(mImageKeyList.get(mCurrentIndex+1))
								.loadFromCache();
					}
					if(bmp != null)
						iv_photo.setNextBitmap(bmp);
					else
						iv_photo.setNextBitmap(defaultBmp);
				}else{
					// At the last image there is no next one, so null is passed.
					iv_photo.setNextBitmap(null);
				}
			}

			@Override
			public void afterRequestNext() {
				// At the last image the index stays put and setUpView only redraws.
				if(mCurrentIndex < mImageKeyList.size()-1){
					mCurrentIndex++;
				}
				setUpView();
			}
		});
	}
	
	private void initData(){
		// These replace the empty lists made at field init; either can be null when the extra is
		// absent, which the size check below and setUpView both handle.
		mImageKeyList = getIntent().getStringArrayListExtra("image_keys");
		mImageUrlList = getIntent().getStringArrayListExtra("image_urls");
		mCurrentIndex = getIntent().getIntExtra("index", 0);
		tv_title.setText(getIntent().getStringExtra("title"));
		// The delete button shows unless the caller passes editable false.
		if(getIntent().getBooleanExtra("editable", true)){
			iv_delete.setVisibility(View.VISIBLE);
		}else{
			iv_delete.setVisibility(View.GONE);
		}
		if(mImageKeyList == null || mImageKeyList.size() == 0){
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
			return;
		}
		setUpView();
	}
	
	private void setUpView(){
		// An out-of-range index, such as 5 for a 3-image list, resets to the first image.
		if(mCurrentIndex >= mImageKeyList.size() || mCurrentIndex < 0){
			mCurrentIndex = 0;
		}
		tv_current_index.setText(String.format("%d/%d", mCurrentIndex+1, mImageKeyList.size()));
		String key = mImageKeyList.get(mCurrentIndex);
		// Without a URL at this index the key itself is used, and that string decides below
		// between network and local loading.
		String url = mImageUrlList != null && mCurrentIndex < mImageUrlList.size()
				? mImageUrlList.get(mCurrentIndex) : key;
		if(url.startsWith("http://") || url.startsWith("https://")){
			//联网图片
			if(ImageCacheUtils.with(null)
				.size(maxSize, maxSize)
				.key(key)
				.loadFromCache() == null){
				Bitmap bmp = ImageCacheUtils.with(null)
						.size(thumbnailSize, thumbnailSize)
						.key(key).loadFromCache();
				iv_photo.setImageBitmap(bmp);
			}
			ImageCacheUtils.with(getBaseContext())
					.withToken()
					.size(maxSize, maxSize)
					.client(HttpClientManager.getInstance().getClient())
					.key(key)
					.url(url)
					.into(iv_photo);
		}else{
			//本地图片
			Bitmap bmp = ImageCacheUtils.getBitmap(key);
			if(bmp != null)
				iv_photo.setImageBitmap(bmp);
			else
				iv_photo.setImageResource(R.drawable.image_alt);
		}
	}
	
	private synchronized void deleteImage(){
		if(mCurrentIndex >= mImageKeyList.size() || mCurrentIndex < 0){
			return;
		}
		// The key is saved before removal so the caller learns what was deleted; the index is
		// kept, so the next image takes its place, and removing the last image makes setUpView
		// wrap to 0.
		mDeleteKeyList.add(mImageKeyList.get(mCurrentIndex));
		mImageKeyList.remove(mCurrentIndex);
		if(mImageUrlList != null && mCurrentIndex < mImageUrlList.size())
			mImageUrlList.remove(mCurrentIndex);
		mModified = true;
		// Deleting the only remaining image ends the viewer and returns the result straight away.
		if(mImageKeyList.size() == 0){
			//返回修改
			returnActivityResult();
		}else
			setUpView();
	}
	
	private void returnActivityResult(){
		Intent intent = new Intent();
		// The lists go back under the names they came in with, plus delete_keys; this is the only
		// place RESULT_OK is set.
		intent.putExtra("image_keys", mImageKeyList);
		intent.putExtra("image_urls", mImageUrlList);
		intent.putExtra("delete_keys", mDeleteKeyList);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
}
