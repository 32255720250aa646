/*
 * Shows one patient's medication records as a single list: records still in use come first, then
 * stopped records grouped under month headers. onCreate builds the views and the adapter, wires
 * the back button, then looks up the patient by the "user_id" intent extra through
 * PatientDetailsManager. setUpView copies the patient's records into mRecords, sorts them and
 * notifies the adapter. The adapter reads mRecords directly, so the header logic in both row
 * builders depends on that sort order: active rows first, then stopped rows by end time.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.sydenix.ubreath.doctor.core.data.MedicineRecordInfo;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MedicineRecordsActivity extends BaseActivity {

    /**
     * Created in initView; setUpView calls notifyDataSetChanged on it, so initView must run before
     * initData.
     */
    private MedicineRecordAdapter mAdapter;

    private LinearLayout backLayout;

    /**
     * Stays null when no patient matches the id; setUpView then does nothing and the list stays
     * empty.
     */
    private PatientDetailsInfo mPatient;

    /**
     * Backing list shared with the adapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps reading the same object.
     */
    private List<MedicineRecordInfo> mRecords = new ArrayList<MedicineRecordInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_records);
        // Order matters: initView creates backLayout and mAdapter, which initAction and setUpView
        // then use.
        initView();
        initAction();
        initData();
    }

    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        ListView medicListView = (ListView) findViewById(R.id.lv_medic_record);
        mAdapter = new MedicineRecordAdapter();
        medicListView.setAdapter(mAdapter);
    }

    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Plays the back transition right after finish, the same pair the other
                // health-record screens use.
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData() {
        String userId = getIntent().getStringExtra("user_id");
        mPatient = PatientDetailsManager.getInstance().getPatientInfo(userId);

        setUpView();
    }

    private synchronized void setUpView() {
        if (mPatient != null) {
            List<MedicineRecordInfo> records = mPatient.getMedicineRecords();
            // Clearing before addAll keeps repeated calls from duplicating records.
            mRecords.clear();
            mRecords.addAll(records);
            // Active records first (newest start first), then stopped ones (newest end first)
            Collections.sort(mRecords, new Comparator<MedicineRecordInfo>() {
                @Override
                public int compare(MedicineRecordInfo lhs, MedicineRecordInfo rhs) {
                    // Two records of the same kind compare by one timestamp, descending; equal
                    // timestamps return 0 and keep their relative order, since Collections.sort is
                    // stable.
                    if (lhs.isStopped() == rhs.isStopped()) {
                        if (lhs.isStopped()) {
                            if (lhs.getEndTime() > rhs.getEndTime()) {
                                return -1;
                            } else if (lhs.getEndTime() < rhs.getEndTime()) {
                                return 1;
                            }
                        } else {
                            if (lhs.getStartTime() > rhs.getStartTime()) {
                                return -1;
                            } else if (lhs.getStartTime() < rhs.getStartTime()) {
                                return 1;
                            }
                        }
                    } else {
                        // Mixed pair: the stopped record sorts after the active one. Example:
                        // active starts 100 and 200, stopped ends 50 and 300 give the order start
                        // 200, start 100, end 300, end 50.
                        if (lhs.isStopped()) {
                            return 1;
                        } else if (rhs.isStopped()) {
                            return -1;
                        }
                    }
                    return 0;
                }
            });
            // Makes the ListView re-query getCount and getView against the newly sorted mRecords.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Serves two row types over the same layout. The ListView only hands back a convertView of the
     * type it was built for, so each builder's getTag cast receives its own holder class.
     */
    private class MedicineRecordAdapter extends BaseAdapter {

        private final static int TYPE_ACTIVED = 0;

        private final static int TYPE_STOPPED = 1;

        private final static int TYPE_COUNT = 2;

        /**
         * Timestamps in records are in seconds, so every use of these formats multiplies by 1000L
         * first. Both formats use the default time zone, which decides which day and month a
         * record falls in.
         */
        private  SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());

        private SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());

        @Override
        public int getCount() {
            return mRecords.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the record's hashCode, not from its position, so it follows the
            // record after re-sorting.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns (0 and 1).
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return mRecords.get(position).isStopped() ? TYPE_STOPPED : TYPE_ACTIVED;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItemViewType only returns the two types, so the default branch is never taken.
            switch (getItemViewType(position)) {
                case TYPE_ACTIVED:
                    convertView = getActivedView(position, convertView, parent);
                    break;
                case TYPE_STOPPED:
                    convertView = getStoppedView(position, convertView, parent);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        private View getActivedView(int position, View convertView, ViewGroup parent) {
            ActivedViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent; both row types use this same layout and differ only
                // in styling and which fields are filled.
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_medicine_record, null);
                holder = new ActivedViewHolder();
                holder.groupTitleLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_group_title);
                holder.groupTitleTextView = (TextView) convertView
                        .findViewById(R.id.tv_title_content);
                holder.medicineTextView = (TextView) convertView.findViewById(R.id.tv_medicine);
                holder.noteStoppedTextView = (TextView) convertView.findViewById(R.id.tv_not_stopped);
                holder.daysTextView = (TextView) convertView.findViewById(R.id.tv_days);
                holder.dosageAndTimesTextView = (TextView) convertView
                        .findViewById(R.id.tv_dosage_and_times);
                holder.startTimeTextView = (TextView) convertView
                        .findViewById(R.id.tv_start_time);
                // Styling is applied once at inflation because recycled views of this type keep
                // it.
                holder.noteStoppedTextView
                        .setBackgroundResource(R.drawable.shape_rround_blue_stroke_1);
                convertView.setTag(holder);
            } else {
                holder = (ActivedViewHolder) convertView.getTag();
            }
            MedicineRecordInfo curRecord = mRecords.get(position);

            holder.medicineTextView.setText(curRecord.getMedicine());
            holder.noteStoppedTextView.setText("用药中");
            StringBuilder builder = new StringBuilder();
            // Builds "dose + unit + three spaces + rate". Example: dose "2", unit "mg", rate "bid"
            // gives "2mg   bid". An empty or null dose drops the dose and unit part.
            if (curRecord.getDose() != null && curRecord.getDose().length() != 0) {
                builder.append(curRecord.getDose())
                        .append("")
                        .append(curRecord.getUnit())
                        .append("   ");
            }
            if (curRecord.getRate() != null && curRecord.getRate().length() != 0) {
                builder.append(curRecord.getRate());
            }

            // Start time is in seconds, hence ×1000. One is added to the daysBetween result
            // counted against now, and any negative result is clamped to 0 below.
            int days = CommonUtils.daysBetween(Calendar.getInstance().getTimeInMillis(),
                    curRecord.getStartTime() * 1000L) + 1;

            if (days < 0) {
                days = 0;
            }
            holder.daysTextView.setText(String.format("用药天数：%d天", days));
            holder.dosageAndTimesTextView.setText("用药方式：" + builder.toString());
            holder.startTimeTextView.setText("开始时间：" + mDateFormat.format(curRecord
                    .getStartTime() * 1000L));

            // Because sorting puts every active record first, the "current medication" header
            // appears once, on the first row.
            if (position == 0) {
                holder.groupTitleLayout.setVisibility(View.VISIBLE);
                holder.groupTitleTextView.setText("当前用药");
            } else {
                // Hiding must be explicit, since a recycled row may have been position 0 before.
                holder.groupTitleLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        private View getStoppedView(int position, View convertView, ViewGroup parent) {
            StoppedViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_medicine_record, null);
                holder = new StoppedViewHolder();
                holder.groupTitleLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_group_title);
                holder.groupTitleTextView = (TextView) convertView
                        .findViewById(R.id.tv_title_content);
                holder.medicineTextView = (TextView) convertView.findViewById(R.id.tv_medicine);
                holder.noteStoppedTextView = (TextView) convertView.findViewById(R.id.tv_not_stopped);
                holder.daysTextView = (TextView) convertView.findViewById(R.id.tv_days);
                holder.startTimeTextView = (TextView) convertView
                        .findViewById(R.id.tv_start_time);
                holder.endTimeTextView = (TextView) convertView.findViewById(R.id.tv_end_time);
                holder.dosageAndTimesTextView = (TextView) convertView
                        .findViewById(R.id.tv_dosage_and_times);
                // Gray text and border mark the row as finished; set once at inflation like the
                // blue style of active rows.
                holder.noteStoppedTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.wordlightgray));
                holder.noteStoppedTextView
                        .setBackgroundResource(R.drawable.shape_rround_gray_stroke1);
                convertView.setTag(holder);
            } else {
                holder = (StoppedViewHolder) convertView.getTag();
            }
            MedicineRecordInfo curRecord = mRecords.get(position);

            // The end-time month is both this row's header text and the key compared with the
            // previous row below.
            String monthStr = mMonthFormat.format(curRecord.getEndTime() * 1000L);

            holder.groupTitleTextView.setText(monthStr);
            holder.medicineTextView.setText(curRecord.getMedicine());

            StringBuilder builder = new StringBuilder();
            if (curRecord.getDose() != null && curRecord.getDose().length() != 0) {
                builder.append(curRecord.getDose())
                        .append("")
                        .append(curRecord.getUnit())
                        .append("   ");
            }
            if (curRecord.getRate() != null && curRecord.getRate().length() != 0) {
                builder.append(curRecord.getRate());
            }

            // Duration runs from start to end time rather than to now, plus one, clamped at zero
            // like active rows.
            int days = CommonUtils.daysBetween(curRecord.getEndTime() * 1000L,
                    curRecord.getStartTime() * 1000L) + 1;
            if (days < 0) {
                days = 0;
            }

            holder.noteStoppedTextView.setText("用药结束");
            holder.daysTextView.setText(String.format("用药天数：%d天", days));
            holder.dosageAndTimesTextView.setText("用药方式：" + builder.toString());
            // Made visible here; active rows never touch this field.
            holder.endTimeTextView.setVisibility(View.VISIBLE);
            holder.endTimeTextView.setText("结束时间：" + mDateFormat.format(curRecord
                    .getEndTime() * 1000L));
            holder.startTimeTextView.setText("开始时间：" + mDateFormat.format(curRecord
                    .getStartTime() * 1000L));

            // Show the month header only when this item starts a new month among stopped records
            String preMonthStr = null;
            // Formats the previous row's end month so it can be compared with this row's month.
            if (position > 0) {
                MedicineRecordInfo preRecord = mRecords.get(position -1);
                preMonthStr = mMonthFormat.format(preRecord.getEndTime() * 1000L);
            }
            // Header is hidden only when the previous row is also stopped and ended in the same
            // month. Sorting by end time descending keeps same-month rows adjacent. Example: ends
            // on Mar 20, Mar 5 and Feb 28 show a March header, none, then a February header.
            if (position != 0 &&
                    getItemViewType(position - 1) == TYPE_STOPPED &&
                    monthStr.equals(preMonthStr)) {
                holder.groupTitleLayout.setVisibility(View.GONE);
            } else {
                holder.groupTitleLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Caches the child views of an active row so that recycling skips findViewById.
         */
        private class ActivedViewHolder {
            public LinearLayout groupTitleLayout;
            public TextView groupTitleTextView;
            public TextView medicineTextView;
            public TextView noteStoppedTextView;
            public TextView daysTextView;
            public TextView dosageAndTimesTextView;
            public TextView startTimeTextView;
        }

        /**
         * Same as the active holder plus the end-time field, which only stopped rows fill.
         */
        private class StoppedViewHolder {
            public LinearLayout groupTitleLayout;
            public TextView groupTitleTextView;
            public TextView medicineTextView;
            public TextView noteStoppedTextView;
            public TextView daysTextView;
            public TextView startTimeTextView;
            public TextView endTimeTextView;
            public TextView dosageAndTimesTextView;
        }
    }
}
