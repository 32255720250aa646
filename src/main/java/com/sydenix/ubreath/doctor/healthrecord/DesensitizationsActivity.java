/*
 * Shows a patient's desensitization injections in a list. onCreate inflates the layout, wires the
 * back button, and then looks up the patient by the "user_id" extra through PatientDetailsManager.
 * setUpView copies the patient's injections into mDesensis, sorts them, and tells DesensisAdapter
 * to redraw; the adapter reads mDesensis directly.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.PatientDetailsManager;
import com.sydenix.ubreath.doctor.core.data.DesensitizationInfo;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists every desensitization injection of the patient named by the "user_id" extra, newest
 * first. It closes itself when no patient matches.
 */
public class DesensitizationsActivity extends BaseActivity {

    private LinearLayout backLayout;

    /**
     * Built in initView and read by setUpView, so initView must run first.
     */
    private DesensisAdapter mAdapter;

    /**
     * Set only when the lookup finds a patient; setUpView reads it and assumes it is not null.
     */
    private PatientDetailsInfo mPatientDetailsInfo;

    /**
     * A sorted copy, so the list held by the patient details keeps its order.
     */
    private List<DesensitizationInfo> mDesensis = new ArrayList<DesensitizationInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desensitizations);
        initView();
        initAction();
        // Must come after initView, because setUpView calls notifyDataSetChanged on the adapter
        // that initView creates.
        initData();
    }

    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        ListView desensiListView = (ListView) findViewById(R.id.lv_desensitizations);
        mAdapter = new DesensisAdapter();
        desensiListView.setAdapter(mAdapter);
    }

    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData() {
        // A missing extra gives null, and the lookup result then decides whether the screen stays
        // open.
        String userId = getIntent().getStringExtra("user_id");
        PatientDetailsInfo patient = PatientDetailsManager.getInstance().getPatientInfo(userId);
        if (patient == null) {
            finish();
            // Uses the same back animation as the back button, so closing for lack of data looks
            // like a normal return.
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            mPatientDetailsInfo = patient;
            setUpView();
        }
    }

    /**
     * Clears the copy before refilling it, so calling it again reloads the list instead of
     * appending duplicates.
     */
    private synchronized void setUpView() {
        mDesensis.clear();
        mDesensis.addAll(mPatientDetailsInfo.getDesensitizations());
        // Newest first by injection time.
        Collections.sort(mDesensis, new Comparator<DesensitizationInfo>() {
            @Override
            public int compare(DesensitizationInfo lhs, DesensitizationInfo rhs) {
                // Compares explicitly instead of subtracting, which could overflow when narrowed
                // to int. For example, times 100 and 200 give 1, so 200 comes first; equal times
                // give 0 and keep their relative order.
                return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    private class DesensisAdapter extends BaseAdapter {

        /**
         * "EE" adds the short weekday in the default locale, between the date and the time.
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日  EE  HH:mm");

        @Override
        public int getCount() {
            return mDesensis.size();
        }

        @Override
        public Object getItem(int position) {
            return mDesensis.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the entry's hashCode, so two entries can share an id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent means the root layout params of the row layout are
                // not applied.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_desensitization, null);
                holder = new ViewHolder();
                holder.numTextView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.bottleTextView = (TextView) convertView.findViewById(R.id.tv_bottle);
                holder.doseTextView = (TextView) convertView.findViewById(R.id.tv_dosage);
                holder.splitEndView = convertView.findViewById(R.id.v_split_end);
                holder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DesensitizationInfo desensi = mDesensis.get(position);
            // Shows the injection number inside the ordinal label; for example, injection number 3
            // gives 第3针.
            holder.numTextView.setText("第" + desensi.getInjectNumber() + "针");
            // The stored time is in seconds; for example, 1500000000 becomes 1500000000000 ms
            // before formatting.
            holder.timeTextView.setText(mFormat.format(desensi.getTime() * 1000L));
            holder.bottleTextView.setText(desensi.getBottleNumber() + "号瓶");
            holder.doseTextView.setText(desensi.getDose() + " ml");
            // The last row closes the list with the full-width divider.
            if (getCount() - 1 == position) {
                holder.splitMiddleView.setVisibility(View.GONE);
                holder.splitEndView.setVisibility(View.VISIBLE);
            } else {
                holder.splitMiddleView.setVisibility(View.VISIBLE);
                // Both dividers are set on every row, because a recycled row may come from the
                // last position with the end divider still visible.
                holder.splitEndView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView numTextView;
            public TextView timeTextView;
            public TextView bottleTextView;
            public TextView doseTextView;
            public View splitEndView;
            public View splitMiddleView;
        }
    }
}
