/*
 * Lets the user choose a hospital from a list and returns its id to the caller under
 * "hospital_id". The list is shown at once from ClientManager's current hospitals, then reloaded,
 * and a successful reload passes the new list through refreshHospitals, which rewrites mHospitals
 * in place and notifies the adapter. The adapter, the item click handler and the refresh share
 * mHospitals by index, and mCurrentHospitalId decides which row carries a check mark.
 */
package com.sydenix.ubreath.doctor.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.HospitalInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 医院选择
 */
public class HospitalsActivity extends BaseActivity {
	private LinearLayout backLayout;
	private ListView hospitalListView;
	/**
	 * Refilled in place by refreshHospitals, so the adapter keeps pointing at the same list
	 * object.
	 */
	private List<HospitalInfo> mHospitals = new ArrayList<HospitalInfo>();
	private ProgressBar waittingProgressBar;
	/**
	 * Null when the caller passed no id; then no row shows a check mark.
	 */
	private String mCurrentHospitalId;
	private HospitalsAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospitals);
		initView();
		initAction();
		initData();
	}
	/**
	 * 初始化视图
	 */
	private void initView(){
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		hospitalListView = (ListView) findViewById(R.id.lv_hospital);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		mAdapter = new HospitalsAdapter();
		hospitalListView.setAdapter(mAdapter);
	}
	
	/**
	 * 初始化事件
	 */
	private void initAction(){
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
		hospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent data = new Intent();
				// The position indexes mHospitals directly, the same list and order the adapter
				// draws from.
				data.putExtra("hospital_id", mHospitals.get(position).getId());
				setResult(Activity.RESULT_OK,data);
				finish();
				overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		//获取当前选择的医院ID
		mCurrentHospitalId = getIntent().getStringExtra("hospital_id");
		refreshHospitals(ClientManager.getInstance().getHospitals());
		// The reload runs after the cached list is shown, so a failed reload still leaves the
		// earlier rows visible.
		loadHospitals();
	}
	
	
	/**
	 * 加载医院列表数据
	 */
	private synchronized void loadHospitals(){
		// A visible progress bar means a load is running; a repeated call shows a busy toast and
		// starts nothing.
		if(waittingProgressBar.getVisibility() == View.VISIBLE){
			Toast.makeText(getBaseContext(), "系统繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
		}else{
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadHospitals(new CommonCallback() {
				
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					refreshHospitals(ClientManager.getInstance().getHospitals());
				}
				
				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, getBaseContext());
				}
			});
		}
	}
	
	/**
	 * 刷新界面
	 * @param hospitals
	 */
	private synchronized  void refreshHospitals(List<HospitalInfo> hospitals){
		// Skips the copy when handed mHospitals itself, since clear followed by addAll of the same
		// list would leave zero rows.
		if(hospitals != mHospitals){
			mHospitals.clear();
			mHospitals.addAll(hospitals);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * 医院列表适配器
	 */
	private class HospitalsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mHospitals.size();
		}

		@Override
		public Object getItem(int position) {
			return mHospitals.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids come from each HospitalInfo's hashCode.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New row views are inflated and tagged with a ViewHolder; recycled ones reuse the tag
			// and skip findViewById.
			if(convertView == null){
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_checkable,null);
				holder = new ViewHolder();
				holder.contentTextView = ((TextView)convertView.findViewById(R.id.tv_content));
				holder.checkImageView = ((ImageView)convertView.findViewById(R.id.iv_check));
				holder.splitView = convertView.findViewById(R.id.v_split);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			HospitalInfo hospitalInfo = mHospitals.get(position);
			holder.contentTextView.setText(hospitalInfo.getName());
			if(hospitalInfo.getId().equals(mCurrentHospitalId)){
				holder.checkImageView.setVisibility(View.VISIBLE);
			}else{
				holder.checkImageView.setVisibility(View.GONE);
			}
			
			// Only the first row shows the top divider; the else branch resets recycled views that
			// were once row 0.
			if(position == 0){
				holder.splitView.setVisibility(View.VISIBLE);
			}else{
				holder.splitView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * 视图持有者
		 */
		private class ViewHolder{
			public ImageView checkImageView;
			public TextView contentTextView;
			private View splitView;
		}
	}
}
