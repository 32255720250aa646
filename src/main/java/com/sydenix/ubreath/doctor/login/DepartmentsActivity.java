/*
 * Lets the user pick one department from a list and returns its id to the caller as the activity
 * result. The rows come from ClientManager: initData first shows the departments it already holds,
 * then asks it to reload and redraws on success. setUpView copies each list into mDepartments, the
 * one list that both the adapter and the click handler read, so rows and click positions stay in
 * step. The id passed in under "department_id" marks the current choice with a check image.
 */
package com.sydenix.ubreath.doctor.login;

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
import com.sydenix.ubreath.doctor.core.data.DepartmentInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

import java.util.ArrayList;
import java.util.List;

public class DepartmentsActivity extends BaseActivity {
    private View                 backLayout;
    private ListView             departmentsListView;
    private ProgressBar          waittingProgressBar;
    private DepartmentsAdapter mAdapter;
    /**
     * Backing list shared by the adapter and the item click handler; it is refilled in place
     * rather than replaced, so the adapter always reads the same object.
     */
    private List<DepartmentInfo> mDepartments = new ArrayList<DepartmentInfo>();
    /**
     * Id received from the caller; the row whose department id equals it shows the check mark.
     * When the caller passed none it is null and no row matches.
     */
    private String               mCurrentDepartmentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departments);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backLayout = findViewById(R.id.ll_back);
        departmentsListView = (ListView) findViewById(R.id.lv_departments);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        mAdapter = new DepartmentsAdapter();
        departmentsListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        departmentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The clicked position indexes mDepartments directly, which holds because the
                // adapter serves rows from the same list in the same order.
                data.putExtra("department_id", mDepartments.get(position).getId());
                // The caller reads the chosen id from the "department_id" extra; leaving through
                // the back button sets no result.
                setResult(RESULT_OK, data);
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData() {
        mCurrentDepartmentId = getIntent().getStringExtra("department_id");
        // Cached departments are shown at once so the list is not blank while the network reload
        // runs.
        setUpView(ClientManager.getInstance().getDepartments());
        loadDepartments();
    }

    private synchronized void loadDepartments() {
        // The visible progress bar doubles as the in-flight flag: while a load is pending, a
        // second request only shows a busy toast.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().loadDepartments(new CommonCallback() {
                @Override
                public void onSuccess() {
                    // Both callbacks hide the bar, which clears the busy flag so a later load can
                    // start.
                    waittingProgressBar.setVisibility(View.GONE);
                    setUpView(ClientManager.getInstance().getDepartments());
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }

    private synchronized void setUpView(List<DepartmentInfo> departments) {
        // If the caller passes mDepartments itself, clearing it first would also empty the source
        // and leave the list blank, so the copy is skipped and only a redraw happens.
        if (departments != mDepartments) {
            mDepartments.clear();
            mDepartments.addAll(departments);
        }
        mAdapter.notifyDataSetChanged();
    }

    private class DepartmentsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDepartments.size();
        }

        @Override
        public Object getItem(int position) {
            return mDepartments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the item's hashCode rather than its position.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder kept in the view tag, so the child views are
            // looked up only once per inflated row.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_checkable, null);
                holder = new ViewHolder();
                holder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                holder.checkImageView = (ImageView) convertView.findViewById(R.id.iv_check);
                holder.splitView = convertView.findViewById(R.id.v_split);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DepartmentInfo department = mDepartments.get(position);
            holder.contentTextView.setText(department.getName());
            // Both branches set visibility because a recycled row may still carry the check state
            // of the department it showed before.
            if (department.getId().equals(mCurrentDepartmentId)) {
                holder.checkImageView.setVisibility(View.VISIBLE);
            } else {
                holder.checkImageView.setVisibility(View.GONE);
            }
            // Only the first row shows the split view; every other row hides it, again because
            // rows are recycled.
            if (position == 0) {
                holder.splitView.setVisibility(View.VISIBLE);
            } else {
                holder.splitView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView  contentTextView;
            public ImageView checkImageView;
            public View      splitView;
        }
    }
}
