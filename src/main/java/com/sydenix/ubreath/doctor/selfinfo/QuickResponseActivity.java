/*
 * Shows the user's quick replies, highest id first, in one of two roles chosen by the boolean
 * "select" extra. As a picker it returns the tapped reply's text to the caller. Otherwise it opens
 * QuickResponseEditActivity to edit the tapped reply, or to create one from the add button. The
 * list shown is a local copy that setUpView rebuilds from ClientManager's stored replies after
 * each load, delete or successful edit. Loading and deleting share the progress bar as a busy
 * flag, so only one such request runs at a time.
 */
package com.sydenix.ubreath.doctor.selfinfo;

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
import com.sydenix.ubreath.doctor.core.data.QuickResponseInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuickResponseActivity extends BaseActivity {

	private static final int REQ_CODE_EDIT = 1; // 编辑请求
	
	private ImageView backImageView;
	private TextView addTextView;
	private ListView quickResponsesListView;
	private ProgressBar waittingProgressBar;
	private QuickResponsesAdapter mAdapter;
	
	/**
	 * Sorted copy backing the adapter; ListView positions index straight into this list.
	 */
	private List<QuickResponseInfo> mQuickResponses = new ArrayList<QuickResponseInfo>();
	/**
	 * True when the caller opened this screen to pick a reply rather than to manage them.
	 */
	private boolean mSelect = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_response);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		addTextView = (TextView) findViewById(R.id.tv_add);
		quickResponsesListView = (ListView) findViewById(R.id.lv_quick_responses);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		
		mAdapter = new QuickResponsesAdapter();
		quickResponsesListView.setAdapter(mAdapter);
	}
	
	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		addTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), QuickResponseEditActivity.class);
				startActivityForResult(intent, REQ_CODE_EDIT);
			}
		});
		
		quickResponsesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				QuickResponseInfo response = mQuickResponses.get(position);
				// In picker mode the content goes back under the same "select" key with RESULT_OK
				// and the screen closes. Otherwise the id is passed as "response_id" so the editor
				// loads that reply.
				if (mSelect) {
					Intent data = new Intent();
					data.putExtra("select", response.getContent());
					setResult(RESULT_OK, data);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				} else {
					Intent intent = new Intent(getBaseContext(), QuickResponseEditActivity.class);
					intent.putExtra("response_id", response.getId());
					startActivityForResult(intent, REQ_CODE_EDIT);
				}
			}
		});
	}
	
	private void initData() {
		// setUpView runs first to show what ClientManager already holds, then
		// refreshQuickResponses fetches again and renders a second time on success.
		mSelect = getIntent().getBooleanExtra("select", false);
		setUpView();
		refreshQuickResponses();
	}
	
	/**
	 * 拉取快捷回复列表
	 */
	private synchronized void refreshQuickResponses() {
		// Unlike delete, a load requested while busy is dropped silently rather than reported with
		// a toast.
		if (waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadQuickResponse(new CommonCallback() {
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					setUpView();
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
	 * 界面渲染
	 */
	private synchronized void setUpView() {
		// Clearing and refilling keeps the same list instance that the adapter reads.
		mQuickResponses.clear();
		mQuickResponses.addAll(ClientManager.getInstance().getQuickResponses());
		Collections.sort(mQuickResponses, new Comparator<QuickResponseInfo>() {
			@Override
			public int compare(QuickResponseInfo lhs, QuickResponseInfo rhs) {
				// Ids are parsed as ints and sorted numerically, largest first. For example, ids
				// "3", "10", "7" come out as 10, 7, 3, where a descending string comparison would
				// put "7" first.
				int lId = Integer.valueOf(lhs.getId());
				int rId = Integer.valueOf(rhs.getId());
				
				return lId > rId ? -1 : (lId < rId ? 1 : 0);
			}
		});
		
		mAdapter.notifyDataSetChanged();
	}
	
	private synchronized void deleteQuickResponse(String responseId) {
		if (waittingProgressBar.getVisibility() == View.VISIBLE) {
			Toast.makeText(getBaseContext(), "系统繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		
		waittingProgressBar.setVisibility(View.VISIBLE);
		ClientManager.getInstance().deleteQuickResponse(responseId, new CommonCallback() {
			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				Toast.makeText(getBaseContext(), "删除成功", Toast.LENGTH_SHORT).show();
				setUpView();
			}
			
			@Override
			public void onError(String state) {
				waittingProgressBar.setVisibility(View.GONE);
				StateCodeUtils.alert(state, getBaseContext());
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK from the editor triggers a re-render; any other result leaves the list
		// as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQ_CODE_EDIT:
					setUpView();
					break;
				default:
					break;
			}
		}
	}
	
	private class QuickResponsesAdapter extends BaseAdapter {

		private DeleteClickListener mDeleteClickListener = new DeleteClickListener();
		
		@Override
		public int getCount() {
			return mQuickResponses.size();
		}

		@Override
		public Object getItem(int position) {
			return mQuickResponses.get(position);
		}

		/**
		 * The row id is the item's hashCode, not the string returned by getId().
		 */
		@Override
		public long getItemId(int position) {
			QuickResponseInfo response = (QuickResponseInfo) getItem(position);
			return response.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			// Rows are recycled: a new row finds its views and gets the shared delete listener
			// once, and later binds reuse the ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_quick_response, null);
				viewHolder = new ViewHolder();
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.tv_delete);
				viewHolder.deleteTextView.setOnClickListener(mDeleteClickListener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			QuickResponseInfo response = mQuickResponses.get(position);
			viewHolder.contentTextView.setText(response.getContent());
			// The tag is reset on every bind, so a recycled delete button always refers to the
			// reply now shown in its row.
			viewHolder.deleteTextView.setTag(response);
			
			return convertView;
		}
		
		private class ViewHolder {
			public TextView contentTextView;
			public TextView deleteTextView;
		}
		
		private class DeleteClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				// Requires the delete button's direct parent in listitem_quick_response to be a
				// SlideView. The slide is closed before the delete request is made.
				SlideView slideView = (SlideView) view.getParent();
				slideView.hideSlide();
				
				QuickResponseInfo response = (QuickResponseInfo) view.getTag();
				deleteQuickResponse(response.getId());
			}
		}
		
	}
	
}
