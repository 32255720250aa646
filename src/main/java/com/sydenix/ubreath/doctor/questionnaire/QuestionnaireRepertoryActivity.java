/*
 * Lists the questionnaire repository newest first, opens a details screen for a tapped entry, and
 * passes a successful add back to its own caller. It first shows whatever ClientManager already
 * holds, then reloads from the server and redraws on success. mQuestionnaires is the adapter's
 * backing list and is rebuilt by setUpView. A header gap view sits at list position 0, so click
 * positions run one ahead of indexes into mQuestionnaires.
 */
package com.sydenix.ubreath.doctor.questionnaire;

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

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireModel;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuestionnaireRepertoryActivity extends BaseActivity{

	//请求码---问卷详情界面
	private static final int REQ_CODE_QUESTIONNAIRE_DETAILS = 1;
	
	//响应返回按钮
	private ImageView backImageView;	
	
	//响应问卷列表控件
	private ListView questionnairesListView;
	private QuestionnairesAdapter mAdapter;
	
	//响应预加载进度条
	private ProgressBar waittingProgressBar;
		
	/**
	 * Backing list for QuestionnairesAdapter; only setUpView replaces its contents, and it then
	 * notifies the adapter.
	 */
	private List<QuestionnaireModel> mQuestionnaires = new ArrayList<QuestionnaireModel>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_repertory);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		
		questionnairesListView = (ListView) findViewById(R.id.lv_questionnaires);
		
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
	
		//顶部留白处理
		View headerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listheader_gap, null);
		// The header shifts click positions by one; see the offset in onItemClick.
		questionnairesListView.addHeaderView(headerView);
		
		mAdapter = new QuestionnairesAdapter();
		questionnairesListView.setAdapter(mAdapter);
	}

	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		questionnairesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header gap, which has no questionnaire behind it.
				if(position == 0) {
					return;
				}
				Intent intent = new Intent(getBaseContext(), QuestionnaireDetailsActivity.class);
				// For example, tapping list position 3 opens mQuestionnaires.get(2).
				intent.putExtra("questionnaire_id", mQuestionnaires.get(position - 1).getId());
				startActivityForResult(intent, REQ_CODE_QUESTIONNAIRE_DETAILS);
			}
			
		});
	}

	private void initData() {
		// Shows the cached list at once; refreshQuestionnaires then reloads and redraws it.
		setUpView();
		refreshQuestionnaires();
	}
	
	private synchronized void refreshQuestionnaires() {
		// A visible progress bar marks a load in flight, so a second call while it shows does
		// nothing; both callbacks hide it again.
		if(waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadAllQuestionnaires(new CommonCallback() {
				
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					setUpView();
				}
				
				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, QuestionnaireRepertoryActivity.this.getBaseContext());
				}
			});
		}
	}

	private synchronized void setUpView() {
		mQuestionnaires.clear();
		mQuestionnaires.addAll(ClientManager.getInstance().getQuestionnairesFromRepertory());
		
		Collections.sort(mQuestionnaires, new Comparator<QuestionnaireModel>() {

			@Override
			public int compare(QuestionnaireModel lhs, QuestionnaireModel rhs) {
				// Sorts by descending time: comparing times 9 and 5 gives -1, which puts 9 first,
				// so the newest entries lead; equal times return 0 and keep their order.
				return lhs.getTime() > rhs.getTime() ? -1 : lhs.getTime() < rhs.getTime() ? 1 : 0; 
			}
			
		});
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_QUESTIONNAIRE_DETAILS:
				// Passes on the RESULT_OK that the details screen sets after adding a
				// questionnaire, so this screen's caller also learns of the add.
				setResult(RESULT_OK);
				break;
			}
		}
	}
	
	
	private class QuestionnairesAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mQuestionnaires.size();
		}

		@Override
		public Object getItem(int position) {
			// The ListView does not count the header here, so adapter positions index
			// mQuestionnaires directly.
			return mQuestionnaires.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row only when no recycled one is given; recycled rows reuse the
			// ViewHolder in their tag and skip findViewById.
			if(convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_questionnaire, null);
				viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			QuestionnaireModel questionnaire = mQuestionnaires.get(position);
			viewHolder.nameTextView.setText(questionnaire.getName());
			
			return convertView;
		}
		
		private class ViewHolder{
			public TextView nameTextView;
		}
		
	}
	
}
