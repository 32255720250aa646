/*
 * Shows every knowledge entry in a list, newest first, opens a tapped entry in a detail screen,
 * and closes itself with a success result when that screen returns success. onCreate binds the
 * views, wires the listeners, then fills the list from ClientManager's cached entries before
 * asking it to reload them. Both the cached and the reloaded data pass through setUpView, which
 * replaces the mKnowledges list that the adapter reads directly. The progress bar's visibility
 * serves as the flag that only one reload runs at a time.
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

public class KnowledgeRepertoryActivity extends BaseActivity {

	/**
	 * Matched in onActivityResult; it only has to differ from this activity's other request codes.
	 */
	private static final int REQ_CODE_KNOWLEDGE_DETAILS = 1;

	private List<KnowledgeInfo> mKnowledges = new ArrayList<KnowledgeInfo>();

	private ImageView backImageView;
	private ListView knowledgesListView;

	private ProgressBar waittingProgressBar;

	private KnowledgesAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_repertory);

		initView();

		initOnAction();

		initData();
	}

	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		knowledgesListView = (ListView) findViewById(R.id.lv_knowledges);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);


		// This spacer header takes list position 0, so every click position is one ahead of its
		// index in mKnowledges.
		View headerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listheader_gap, null);

		knowledgesListView.addHeaderView(headerView);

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
		knowledgesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// position 0 is the header view
				if (position != 0) {
					// Undoes the header shift: clicking position 3 opens mKnowledges.get(2).
					KnowledgeInfo knowledge = mKnowledges.get(position - 1);
					Intent intent = new Intent(getBaseContext(), KnowledgeDetailsActivity.class);
					intent.putExtra("knowledge_id", knowledge.getId());
					startActivityForResult(intent, REQ_CODE_KNOWLEDGE_DETAILS);
				}
			}

		});
	}

	private void initData() {
		// Cached entries are shown first so the list is filled while the reload is still running.
		setUpView(ClientManager.getInstance().getKnowledges());

		refreshView();
	}

	private synchronized void refreshView() {
		// A visible bar means a load is in flight, so a second call made during it does nothing.
		if (waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadAllKnowledges(new CommonCallback() {

				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					// The callback carries no data, so the list is rebuilt from the cache the load
					// has just refreshed.
					setUpView(ClientManager.getInstance().getKnowledges());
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
		// Sorts by getTime descending: times 5 and 9 come out as 9 then 5. Equal times return 0,
		// and Collections.sort is stable, so such entries keep their order from the source list.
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
			case REQ_CODE_KNOWLEDGE_DETAILS:
				// Passes the detail screen's success up to this activity's caller and closes this
				// screen with it.
				setResult(RESULT_OK);
				finish();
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
			// The ListView hands this id to the click listener, which ignores it and works from
			// the position.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_knowledge, null);
				viewHolder = new ViewHolder();

				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.usedTimesTextView = (TextView) convertView.findViewById(R.id.tv_usedtimes);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// ListView gives the adapter positions that already exclude the header, so no offset
			// is needed here, unlike in the click listener.
			KnowledgeInfo knowledge = mKnowledges.get(position);
			viewHolder.titleTextView.setText(knowledge.getTitle());
			// Missing parts are skipped: name "A", no position and hospital "H" give "A H", while
			// name "A", position "P" and no hospital give "A P | ".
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

			return convertView;
		}

		private class ViewHolder {
			public TextView titleTextView;
			public TextView contentTextView;
			public TextView usedTimesTextView;
		}
	}
}
