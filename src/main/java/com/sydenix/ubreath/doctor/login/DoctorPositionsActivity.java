/*
 * Lets the user pick a doctor position from a list and returns the chosen id to the calling
 * activity. onCreate builds the views, then the listeners, then the data, so the adapter already
 * exists when rows arrive. The list is first filled from what ClientManager already holds, then a
 * reload starts, and its success runs the same refresh path with the new data. mPostions is the
 * one backing list shared by the adapter, the click handler and setUpView, and the id passed in
 * under "position_id" decides which row shows a check mark.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.DoctorPositionInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 医师职务选择
 */
public class DoctorPositionsActivity extends BaseActivity {
	private View backLayout;
	private ListView positionsListView;
	private ProgressBar waittingProgressBar;
	/**
	 * Backing list for the adapter and the click handler; setUpView refills it in place, so the
	 * adapter keeps reading the same object.
	 */
	private List<DoctorPositionInfo> mPostions = new ArrayList<DoctorPositionInfo>();
	/**
	 * Id of the currently chosen position from the starting intent; when null no row is checked,
	 * since equals(null) is false.
	 */
	private String mCurrentPostionId;
	private PositionsAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_positions);
		initView();
		initOnAction();
		initData();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		backLayout = findViewById(R.id.ll_back);
		positionsListView = (ListView) findViewById(R.id.lv_positions);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		mAdapter = new PositionsAdapter();
		positionsListView.setAdapter(mAdapter);
	}
	
	/**
	 * 初始化事件
	 */
	private void initOnAction(){
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoctorPositionsActivity.this.finish();
				DoctorPositionsActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
		positionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent data = new Intent();
				// The clicked index maps straight into mPostions, the same list and order getView
				// draws from, and the id goes back under the key this screen reads on start.
				data.putExtra("position_id", mPostions.get(position).getId());
				DoctorPositionsActivity.this.setResult(Activity.RESULT_OK,data);
				DoctorPositionsActivity.this.finish();
				DoctorPositionsActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		mCurrentPostionId = getIntent().getStringExtra("position_id");
		// Cached positions are shown at once so the list is not empty while the network reload
		// runs.
		setUpView(ClientManager.getInstance().getDoctorPositions());
		loadPostions();
	}
	
	
	/**
	 * 加载医师职务列表
	 */
	private synchronized void loadPostions(){
		// A visible progress bar serves as the in-flight flag: a second call during a pending load
		// only shows a busy toast.
		if(waittingProgressBar.getVisibility() == View.VISIBLE){
			Toast.makeText(this.getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
		}else{
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadDoctorPositions(new CommonCallback() {
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					setUpView(ClientManager.getInstance().getDoctorPositions());
				}
				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state,getBaseContext());
				}
			});
		}
	}
	
	/**
	 * 配置视图
	 * @param postions
	 */
	private synchronized void setUpView(List<DoctorPositionInfo> postions){
		// If the caller passes this very list, clear would also empty the source and addAll would
		// copy zero rows; the identity check skips the copy and only notifies.
		if(postions != mPostions){
			mPostions.clear();
			mPostions.addAll(postions);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 
	 * 职务列表适配器
	 *
	 */
	private class PositionsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPostions.size();
		}
		@Override
		public Object getItem(int position) {
			return mPostions.get(position);
		}
		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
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

			DoctorPositionInfo doctorPosition = mPostions.get(position);
			holder.contentTextView.setText(doctorPosition.getName());
			// Only the row whose id equals the passed-in id shows the check image; with current id
			// "3", every other row hides it.
			if(doctorPosition.getId().equals(mCurrentPostionId)){
				holder.checkImageView.setVisibility(View.VISIBLE);
			}else{
				holder.checkImageView.setVisibility(View.GONE);
			}
			
			// Rows are recycled, so both branches must set visibility, or a reused first-row view
			// would carry its divider into later rows.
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
			public View splitView;
		}
	}
}
