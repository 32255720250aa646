/*
 * Shows a patient's diagnosis records as a list, newest first, each row with its illness, date,
 * hospital, note and a grid of photo thumbnails. onCreate binds the views, wires the back button,
 * then reads the user_id extra, looks the patient up through PatientDetailsManager and copies and
 * sorts that patient's records into mDiagnosisList, the list DiagnosisAdapter reads. Each row
 * keeps one PhotosAdapter that is pointed at the row's current record. Tapping a thumbnail opens
 * ImageActivity read-only with every image of that record, starting at the tapped one.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.PatientDetailsManager;
import com.sydenix.ubreath.doctor.core.data.HealthRecordInfo.DiagnosisRecordInfo;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.sydenix.ubreath.doctor.utils.ImageViewLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiagnosisRecordsActivity extends BaseActivity{
	private LinearLayout backLayout;
	private ListView diagnosisListView;
	private DiagnosisAdapter mAdapter;
	private PatientDetailsInfo mPatientInfo;
	/**
	 * Local copy of the patient's records that the list adapter reads; setUpView refills it in
	 * place so the adapter keeps the same list object.
	 */
	private List<DiagnosisRecordInfo> mDiagnosisList = new ArrayList<DiagnosisRecordInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnosis_records);
		initView();
		initAction();
		// Must run after initView, because setUpView notifies mAdapter, which initView creates.
		initData();
	}

	private void initView(){
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		diagnosisListView = (ListView) findViewById(R.id.lv_diagnosis);
		mAdapter = new DiagnosisAdapter();
		diagnosisListView.setAdapter(mAdapter);
		
	}
	
	private void initAction(){
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	
	private void initData(){
		String userId = getIntent().getStringExtra("user_id");
		// Without a user id there is nothing to show, so the screen closes at once with the back
		// animation.
		if(userId == null){
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
			return;
		}
		mPatientInfo = PatientDetailsManager.getInstance().getPatientInfo(userId);
		setUpView();
	}
	
	private synchronized void setUpView(){
		// A patient that is not found leaves the list empty, as it was created.
		if(mPatientInfo == null)
			return;
		List<DiagnosisRecordInfo> recordInfos = mPatientInfo.getDiagnosisRecords();
		mDiagnosisList.clear();
		mDiagnosisList.addAll(recordInfos);
		// Orders by time, largest first: records with times 100 and 200 compare as 1, so 200 comes
		// first; equal times return 0, and Collections.sort keeps their incoming order.
		Collections.sort(mDiagnosisList, new Comparator<DiagnosisRecordInfo>() {
			@Override
			public int compare(DiagnosisRecordInfo lhs, DiagnosisRecordInfo rhs) {
				return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
			}
		});
		mAdapter.notifyDataSetChanged();
	}
	
	private class DiagnosisAdapter extends BaseAdapter{
		/**
		 * Formats as four-digit year, month and day with Chinese unit characters between them; one
		 * instance serves all rows.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		/**
		 * One listener is shared by every photo grid; it finds the clicked record through the
		 * grid's own adapter rather than through a row position.
		 */
		private OnPhotoItemClickedListener mOnItemClickListener = new OnPhotoItemClickedListener();
		
		@Override
		public int getCount() {
			return mDiagnosisList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDiagnosisList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the record's hashCode, not its position.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row builds its holder and its own PhotosAdapter once; a recycled row reuses
			// both, so only the binding below runs on each call.
			if(convertView == null){
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_diagnosisrecord, null);
				holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.hospitalTextView = (TextView) convertView.findViewById(R.id.tv_hospital);
				holder.noteTextView = (TextView) convertView.findViewById(R.id.tv_note);
				holder.photosGridView = (GridView) convertView.findViewById(R.id.gv_photo);
				holder.splitLayout = (LinearLayout) convertView.findViewById(R.id.ll_split);
				holder.photosAdapter = new PhotosAdapter();
				holder.photosGridView.setAdapter(holder.photosAdapter);
				holder.photosGridView.setOnItemClickListener(mOnItemClickListener);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			DiagnosisRecordInfo record = mDiagnosisList.get(position);
			// Points the row's photo adapter at this row's record, which also refreshes the
			// thumbnail grid.
			holder.photosAdapter.setDiagnosisRecord(record);
			holder.splitLayout.setVisibility(View.VISIBLE);
			// The stored time is multiplied by 1000 before formatting because
			// SimpleDateFormat.format takes a Number as milliseconds; a value of 1 becomes 1000
			// ms.
			holder.timeTextView.setText(dateFormat.format(record.getTime()*1000L));
			holder.titleTextView.setText(record.getIllness());
			holder.hospitalTextView.setText(record.getHospital());
			holder.noteTextView.setText(record.getText());
			return convertView;
		}
		
		private class ViewHolder{
			public TextView titleTextView;
			public TextView timeTextView;
			public TextView hospitalTextView;
			public TextView noteTextView;
			public GridView photosGridView;
			public LinearLayout splitLayout;
			public PhotosAdapter photosAdapter;
		}
		
		private class OnPhotoItemClickedListener implements AdapterView.OnItemClickListener{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every grid gets a PhotosAdapter in getView, so this cast holds and its record is
				// the one the grid is showing now.
				PhotosAdapter adapter = (PhotosAdapter) ((GridView)parent).getAdapter();
				DiagnosisRecordInfo record = adapter.record;
				ArrayList<String> imageKeys = new ArrayList<String>();
				ArrayList<String> imageUrls = new ArrayList<String>();
				// Builds two parallel lists: entry i of imageKeys is the raw image name, and entry
				// i of imageUrls is HttpClientManager.URL, a slash and that same name, so
				// ImageActivity can match them by index.
				for(int i=0;i<record.getImageCount();i++){
					imageKeys.add(record.getImage(i));
					imageUrls.add(HttpClientManager.URL+"/"+record.getImage(i));
				}
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), ImageActivity.class);
				intent.putStringArrayListExtra("image_keys", imageKeys);
				intent.putStringArrayListExtra("image_urls", imageUrls);
				// The tapped thumbnail's position becomes the first image shown; editable false
				// hides the delete button there.
				intent.putExtra("index", position);
				intent.putExtra("editable", false);
				intent.putExtra("title", "图片");
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Feeds one record's image names to a photo grid; getCount stays 0 until setDiagnosisRecord is
	 * called.
	 */
	private class PhotosAdapter extends BaseAdapter{
		private DiagnosisRecordInfo record;
		
		public void setDiagnosisRecord(DiagnosisRecordInfo record){
			this.record = record;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return record == null ? 0 : record.getImageCount();
		}

		@Override
		public Object getItem(int position) {
			return record.getImage(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_photo, null);
				viewHolder = new ViewHolder();
				viewHolder.photoImageView = (ImageView) convertView.findViewById(R.id.iv_photo);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Binds this cell's image view to the key at this position at 200 by 200, through the
			// shared HTTP client and with a token, each time the cell is shown or reused.
			ImageViewLoader.with(getBaseContext())
					.client(HttpClientManager.getInstance().getClient())
					.size(200, 200)
					.localize()
					.withToken()
					.key(record.getImage(position))
					.into(viewHolder.photoImageView);
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView photoImageView;
		}
	}
}
