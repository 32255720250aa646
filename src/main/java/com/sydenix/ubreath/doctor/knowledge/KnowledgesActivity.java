/*
 * Lists the user's own knowledge entries, newest first, either to browse them or, when started
 * with the boolean extra "select", to pick one and return its id. Loading follows a
 * cache-then-reload path: initData shows ClientManager's cached entries, then refreshMyKnowledges
 * fetches them again. Both paths end in setUpView, which replaces the mKnowledges list that the
 * adapter reads. A tap on the repertory row opens the full catalogue, and a successful return from
 * it redraws the list from the cache. The progress bar's visibility keeps reloads from
 * overlapping.
 */
package com.sydenix.ubreath.doctor.knowledge;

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
import com.sydenix.ubreath.doctor.core.data.KnowledgeInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KnowledgesActivity extends BaseActivity {

	private static final int REQ_CODE_REPERTORY = 1;
	private static final int REQ_CODE_CREATE = 2;

	/**
	 * When true, tapping a row returns its id to the caller instead of opening the details screen.
	 */
	private boolean mSelect = false;

	private List<KnowledgeInfo> mKnowledges = new ArrayList<KnowledgeInfo>();

	private ImageView backImageView;
	private View createKnowledgeLayout;
	private View repertoryLayout;
	private ListView knowledgesListView;

	private ProgressBar waittingProgressBar;

	private KnowledgesAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledges);

		initView();

		initOnAction();

		initData();
	}

	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		createKnowledgeLayout = findViewById(R.id.ll_create_knowledge);
		repertoryLayout = findViewById(R.id.ll_repertory);
		knowledgesListView = (ListView) findViewById(R.id.lv_knowledges);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

		mAdapter = new KnowledgesAdapter();
		knowledgesListView.setAdapter(mAdapter);
	}

	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		repertoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), KnowledgeRepertoryActivity.class);
				startActivityForResult(intent, REQ_CODE_REPERTORY);
			}
		});
		knowledgesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// This list has no header view, so the click position maps straight to an index in
				// mKnowledges.
				KnowledgeInfo knowledge = mKnowledges.get(position);
				if (mSelect) {
					Intent data = new Intent();
					data.putExtra("knowledge_id", knowledge.getId());
					// The caller reads the chosen entry from the "knowledge_id" extra of this
					// result.
					setResult(RESULT_OK, data);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				} else {
					Intent intent = new Intent(getBaseContext(), KnowledgeDetailsActivity.class);
					intent.putExtra("knowledge_id", knowledge.getId());
					// Started without a request code, because browsing expects no result back.
					startActivity(intent);
				}
			}

		});
	}

	private void initData() {
		// If the extra is absent, the screen opens in browse mode.
		mSelect = getIntent().getBooleanExtra("select", false);

		setUpView(ClientManager.getInstance().getMyKnowledges());

		refreshMyKnowledges();
	}

	private synchronized void refreshMyKnowledges() {
		// A visible bar means a load is in flight, so repeated calls made during it are ignored.
		if (waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadMyKnowledges(new CommonCallback() {

				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					// The callback carries no list, so the rows are rebuilt from the cache this
					// load refreshed.
					setUpView(ClientManager.getInstance().getMyKnowledges());
				}

				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, getBaseContext());
				}
			});
		}
	}

	private synchronized void setUpView(List<KnowledgeInfo> knowledges) {
		this.mKnowledges.clear();
		this.mKnowledges.addAll(knowledges);
		// Newest first by getTime: times 3 and 7 sort as 7 then 3. Ties return 0 and keep their
		// source order, because Collections.sort is stable.
		Collections.sort(this.mKnowledges, new Comparator<KnowledgeInfo>() {

			@Override
			public int compare(KnowledgeInfo lhs, KnowledgeInfo rhs) {
				return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
			}
		});
		// Needed after each change to mKnowledges, because the adapter reads that list directly.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_REPERTORY:
				// The repertory screen reports success only after one of its detail screens did.
				// The list is rebuilt from the current cache without starting a new load.
				setUpView(ClientManager.getInstance().getMyKnowledges());
				break;
			}
		}
	}

	private class KnowledgesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mKnowledges.size();
		}

		@Override
		public Object getItem(int position) {
			return mKnowledges.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The click listener ignores this id and reads the entry by position instead.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_knowledge, null);
				viewHolder = new ViewHolder();

				// Only this screen binds the group heading from the row layout; the repertory list
				// leaves it as inflated.
				viewHolder.groupLayout = (View) convertView.findViewById(R.id.ll_group);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.usedTimesTextView = (TextView) convertView.findViewById(R.id.tv_usedtimes);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			KnowledgeInfo knowledge = mKnowledges.get(position);
			viewHolder.titleTextView.setText(knowledge.getTitle());
			StringBuilder contentBuilder = new StringBuilder();
			if (knowledge.getName() != null) {
				contentBuilder.append(knowledge.getName()).append(" ");
			}
			if (knowledge.getPosition() != null) {
				contentBuilder.append(knowledge.getPosition()).append(" | ");
			}
			if (knowledge.getHospital() != null) {
				contentBuilder.append(knowledge.getHospital());
			}
			viewHolder.contentTextView.setText(contentBuilder.toString());
			viewHolder.usedTimesTextView.setText(String.valueOf(knowledge.getUsedTimes()));

			// only the first item shows the group heading
			if (position == 0) {
				viewHolder.groupLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.groupLayout.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			public View groupLayout;
			public TextView titleTextView;
			public TextView contentTextView;
			public TextView usedTimesTextView;
		}
	}
}
