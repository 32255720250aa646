/*
 * Shows ClientManager's recommended doctors as a list sorted by first letter, without the
 * signed-in user's own entry. initData first shows the cached list and then reloads it from the
 * server. A pull on the list header reloads it again. setUpView copies the new list into mDoctors,
 * removes the current user, sorts, and notifies DoctorsTeamAdapter. Tapping a row opens
 * DoctorDetailsActivity, and a RESULT_OK from it re-sorts and redraws the existing list instead of
 * fetching again.
 */
package com.sydenix.ubreath.doctor.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.patients.DoctorDetailsActivity;
import com.sydenix.ubreath.doctor.utils.FirstLetterUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoctorTeamActivity extends BaseActivity {

    /**
     * Request code for the doctor details screen; onActivityResult matches on it before redrawing.
     */
    private static final int REQ_CODE_DOCTOR_DETAILS = 1;

    private LinearLayout backLayout;
    private Pull2LoadListView doctorsListView;

    /**
     * The adapter's only data source. Its contents are always replaced through setUpView, never by
     * assigning a new list, so the adapter keeps the same reference.
     */
    private List<DoctorInfo> mDoctors = new ArrayList<DoctorInfo>();
    private DoctorsTeamAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_team);
        initView();
        initAction();
        initData();
    }

    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        doctorsListView = (Pull2LoadListView) findViewById(R.id.lv_doctors);
        // pull mode 2: header refresh only
        doctorsListView.setPullMode(2);
        mAdapter = new DoctorsTeamAdapter();
        doctorsListView.setAdapter(mAdapter);
    }

    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        doctorsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped and every other position is shifted down by one to index
                // mDoctors; for example, position 3 opens the doctor at index 2.
                if (position != 0) {
                    Intent intent = new Intent(getBaseContext(), DoctorDetailsActivity.class);
                    intent.putExtra("doc_id", mDoctors.get(position - 1).getId());
                    startActivityForResult(intent, REQ_CODE_DOCTOR_DETAILS);
                }
            }
        });

        doctorsListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                refreshRecommendDoctors();
            }

            @Override
            public void onPullFooterReleased() {
            }
        });
    }

    /**
     * The cached list is drawn at once so the screen is not empty while the network refresh runs.
     */
    private void initData() {
        setUpView(ClientManager.getInstance().getRecommendDoctors());
        refreshRecommendDoctors();
    }

    /**
     * Both callbacks call finishLoadingHeader, so the pull-to-refresh header stops loading whether
     * the reload succeeds or fails.
     */
    private synchronized void refreshRecommendDoctors() {
        ClientManager.getInstance().loadRecommendDoctors(new CommonCallback() {
            @Override
            public void onSuccess() {
                doctorsListView.finishLoadingHeader();
                setUpView(ClientManager.getInstance().getRecommendDoctors());
            }

            @Override
            public void onError(String state) {
                doctorsListView.finishLoadingHeader();
                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }

    private synchronized void setUpView(List<DoctorInfo> doctors) {
        // When onActivityResult passes mDoctors itself, the copy is skipped, because clearing the
        // list would also empty the source and lose every entry.
        if (doctors != mDoctors) {
            mDoctors.clear();
            mDoctors.addAll(doctors);

            for (int i = 0; i < mDoctors.size(); i++) {
                // Removes the signed-in user from the list. It stops at the first match, so only
                // one entry with that id is dropped, and breaking out straight after remove avoids
                // walking indices that the removal has shifted.
                if (ClientManager.getInstance().getUserId().equals(mDoctors.get(i).getId())) {
                    mDoctors.remove(i);
                    break;
                }
            }
        }

        // Orders by the first-letter index only. For example, indices 3 and 7 make the comparator
        // return -1, so the first doctor comes first. Collections.sort is stable, so doctors with
        // the same index keep the order they had before.
        Collections.sort(mDoctors, new Comparator<DoctorInfo>() {
            @Override
            public int compare(DoctorInfo lhs, DoctorInfo rhs) {
                int lIndex = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                int rIndex = FirstLetterUtils.getFirstLetterIndex(rhs.getName());

                if (lIndex > rIndex) {
                    return 1;
                } else if (lIndex < rIndex) {
                    return -1;
                }
                return 0;
            }
        });

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_DOCTOR_DETAILS:
                    // Redraws and re-sorts the existing list in place; no new request is made.
                    setUpView(mDoctors);
                    break;
                default:
                    break;
            }
        }
    }

    private class DoctorsTeamAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDoctors.size();
        }

        @Override
        public Object getItem(int position) {
            return mDoctors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the DoctorInfo object's hashCode, not from its position.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The usual holder pattern: views are looked up once when a row is inflated, then
            // reused from the tag when the row is recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_doctor_team, null);
                holder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.departTextView = (TextView) convertView.findViewById(R.id.tv_depart);
                holder.hospitalTextView = (TextView) convertView.findViewById(R.id.tv_hospital);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.divMiddleView = convertView.findViewById(R.id.v_split_middle);
                holder.divEndView = convertView.findViewById(R.id.v_split_end);
                holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DoctorInfo doctorInfo = mDoctors.get(position);
            // The name and avatar are filled by the loader using the key "doctor_" plus the id,
            // not from doctorInfo's fields, so nameTextView is set only by that loader here.
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + doctorInfo.getId())
                    .avatar(holder.avatarImageView)
                    .into(holder.nameTextView);

            holder.departTextView.setText(doctorInfo.getDepartment());
            holder.hospitalTextView.setText(doctorInfo.getHospital());

            // Only the first row shows the title block. Because rows are recycled, every other row
            // must hide it explicitly.
            if (position == 0) {
                holder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                holder.titleLayout.setVisibility(View.GONE);
            }

            // The last row swaps the middle divider for the end divider. With a single doctor,
            // that row shows both the title block and the end divider.
            if (position == getCount() - 1) {
                holder.divMiddleView.setVisibility(View.GONE);
                holder.divEndView.setVisibility(View.VISIBLE);
            } else {
                holder.divMiddleView.setVisibility(View.VISIBLE);
                holder.divEndView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView departTextView;
            public TextView hospitalTextView;
            public TextView titleTextView;
            public View divMiddleView;
            public View divEndView;
            public LinearLayout titleLayout;
        }
    }
}
