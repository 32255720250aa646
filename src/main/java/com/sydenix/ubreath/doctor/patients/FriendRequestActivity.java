/*
 * Shows a doctor's incoming patient, doctor and group-join requests in a pull-to-refresh list, and
 * lets each one be accepted, ignored or opened in detail. The request data lives in ClientManager,
 * and every load, accept or refuse call goes through it. On success, setUpView copies
 * ClientManager's current list into mFriendRequests, sorts it and tells the adapter to redraw. The
 * progress bar's visibility doubles as a busy flag, so this screen starts only one network call at
 * a time. Whenever a request is handled here or in a detail screen, the activity sets RESULT_OK so
 * its caller can tell that something changed.
 */
package com.sydenix.ubreath.doctor.patients;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.BaseRequestInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorRequestInfo;
import com.sydenix.ubreath.doctor.core.data.GroupRequestInfo;
import com.sydenix.ubreath.doctor.core.data.PatientRequestInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 新的朋友
 *
 */
public class FriendRequestActivity extends BaseActivity {

    /**
     * Request code used for all three detail screens; onActivityResult only reacts to RESULT_OK
     * returned under this code.
     */
    private static final int REQ_CODE_TREAT_REQUEST = 1;  // 处理请求的请求码

    private LinearLayout backImageView;
    /**
     * Its visibility is the busy flag: VISIBLE means a load, accept or refuse call is in flight,
     * and all three methods check it before starting another.
     */
    private ProgressBar waittingProgressBar;
    private ImageView addFriendImageView;
    /**
     * Pull-down triggers onPullHeaderReleased and pull-up triggers onPullFooterReleased; item
     * clicks treat position 0 as not being a request and subtract one from the rest.
     */
    private Pull2LoadListView requestListView;

    /**
     * 请求列表
     */
    private List<BaseRequestInfo> mFriendRequests = new ArrayList<BaseRequestInfo>();
    /**
     * The adapter holds no data of its own and reads mFriendRequests directly, so that list is
     * only changed inside setUpView, which calls notifyDataSetChanged afterwards.
     */
    private FriendRequestsAdapter mAdapter;
    /**

     * 当前请求页数
     */
    private int mPage = 2;
    /**
     * 单页请求数
     */
    private int mPageNumber = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request);
        // Order matters: initAction attaches listeners to the views looked up by initView, and
        // initData calls setUpView, which needs the mAdapter created in initView.
        initView();
        initAction();
        initData();
    }

    /**
     * 初始化变量
     */
    private void initView() {
        backImageView = (LinearLayout)findViewById(R.id.ll_back);
        waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);
        addFriendImageView = (ImageView)findViewById(R.id.iv_add_friends);
        requestListView = (Pull2LoadListView)findViewById(R.id.lv_requests);
        mAdapter = new FriendRequestsAdapter();
        requestListView.setAdapter(mAdapter);
    }

    /**
     * 初始化事件监听
     */
    private void initAction() {
        // 返回事件监听
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 添加医生好友
        addFriendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FriendRequestActivity.this,
                        AddDoctorFriendsActivity.class));
            }
        });
        // 下拉刷新, 上拉加载更多
        requestListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                // Pull-down reloads page 1; a page of 1 never advances mPage, so a later pull-up
                // continues from the page it had reached.
                loadMoreFriendRequests(1);
            }

            @Override
            public void onPullFooterReleased() {
                // Pull-up asks for the next page not yet loaded. mPage starts at 2 because
                // initData fetches page 1, and it only advances after a successful load, e.g. 2,
                // then 3 once page 2 arrives; a failed load asks for the same page again next
                // time.
                loadMoreFriendRequests(mPage);
            }
        });
        // 响应消息
        requestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is ignored, and every other position is one past its index in
                // mFriendRequests, e.g. position 3 opens mFriendRequests.get(2).
                if (position != 0) {
                    position--;
                    Intent intent = null;
                    BaseRequestInfo request = mFriendRequests.get(position);
                    // getItemViewType returns only these three types, so intent is always set
                    // before startActivityForResult.
                    switch (mAdapter.getItemViewType(position)) {
                        case FriendRequestsAdapter.TYPE_PATIENT:
                            intent = new Intent(getBaseContext(), FriendRequestDetailsActivity.class);
                            intent.putExtra("request_id", request.getId());
                            break;
                        case FriendRequestsAdapter.TYPE_DOCTOR:
                            intent = new Intent(getBaseContext(), DoctorRequestDetailsActivity.class);
                            intent.putExtra("request_id", request.getId());
                            break;
                        case FriendRequestsAdapter.TYPE_GROUP:
                            intent = new Intent(getBaseContext(), GroupRequestDetailsActivity.class);
                            intent.putExtra("request_id", request.getId());
                            break;
                    }

                    // Started for a result so that a change made in the detail screen can refresh
                    // this list in onActivityResult.
                    startActivityForResult(intent, REQ_CODE_TREAT_REQUEST);
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Shows whatever ClientManager already holds straight away, before the first network page
        // arrives.
        setUpView(ClientManager.getInstance().getFriendRequests());
        loadMoreFriendRequests(1);
    }

    /**
     * 更多好友申请
     * @param page 页数
     */
    private void loadMoreFriendRequests(final int page) {
        // A visible progress bar means another call is still running; then no request is sent and
        // only the pull header and footer are closed, so the list is not left in its loading
        // state.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().loadFriendRequests(page, mPageNumber,
                    new CommonCallback() {
                        @Override
                        public void onSuccess() {
                            waittingProgressBar.setVisibility(View.GONE);
                            // Both header and footer are closed whichever one started the load,
                            // because the callback does not know which pull triggered it.
                            requestListView.finishLoadingHeader();
                            requestListView.finishLoadingFooter();
                            // Rebuilds from the whole list ClientManager holds after the load, not
                            // just the newly fetched page.
                            setUpView(ClientManager.getInstance().getFriendRequests());
                            // Only footer loads move the page counter; a header reload of page 1
                            // leaves it alone.
                            if (page > 1) {
                                mPage++;
                            }
                        }

                        @Override
                        public void onError(String state) {
                            waittingProgressBar.setVisibility(View.GONE);
                            requestListView.finishLoadingHeader();
                            requestListView.finishLoadingFooter();
                            // The state string goes to StateCodeUtils for the alert; mPage is
                            // unchanged, so the same page is requested on the next pull-up.
                            StateCodeUtils.alert(state, getBaseContext());
                        }
                    }
            );
        } else {
            requestListView.finishLoadingHeader();
            requestListView.finishLoadingFooter();
        }
    }

    /**
     * 刷新消息列表
     * @param requests 消息列表
     */
    private synchronized void setUpView(List<BaseRequestInfo> requests) {

        // The copy is skipped when the caller passes this very list, because clearing it first
        // would empty the source before addAll reads it.
        if (mFriendRequests != requests) {
            mFriendRequests.clear();
            mFriendRequests.addAll(requests);
        }

        // 排序
        Collections.sort(mFriendRequests, new Comparator<BaseRequestInfo>() {
            // Sorts pending requests before all others, then newer before older by getTime.
            // Example: a pending request at time 100 and an accepted one at time 200 puts the
            // pending one first; two accepted ones at 300 and 200 put 300 first.
            @Override
            public int compare(BaseRequestInfo lhs, BaseRequestInfo rhs) {
                // 未接受的排在前面
                if (lhs.getState() != rhs.getState()) {
                    // The states differ here, so at most one side is WAITTING; if neither is, both
                    // checks fail and the time comparison decides.
                    if (lhs.getState() == BaseRequestInfo.RequestState.WAITTING) {
                        return -1;
                    } else if (rhs.getState() == BaseRequestInfo.RequestState.WAITTING) {
                        return 1;
                    }
                }
                // 按时间降序排列
                if (lhs.getTime() > rhs.getTime()) {
                    return -1;
                } else if (lhs.getTime() < rhs.getTime()) {
                    return 1;
                }

                // Same pending group and same time compare equal; Collections.sort is stable, so
                // such rows keep the order they had in the copied list.
                return 0;
            }
        });

        // Sorting moves rows around, so the whole list is redrawn rather than single rows.
        refreshView();
    }

    /**
     * 刷新消息列表
     */
    private synchronized void refreshView() {
        // Makes the list query getCount, getItemViewType and getView again against the current
        // mFriendRequests.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 接受好友请求
     * @param request 好友请求
     */
    private synchronized void acceptFriendRequest(final BaseRequestInfo request) {
        // A null request is dropped silently; the request comes from the button tag set in the
        // adapter's row binding.
        if (request != null) {
            // Same busy check as for loading, but here the user is told to try again later instead
            // of the action being silently dropped.
            if (waittingProgressBar.getVisibility() == View.VISIBLE) {
                Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
            } else {
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getInstance().acceptFriendRequest(request,
                        new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                waittingProgressBar.setVisibility(View.GONE);
                                Toast.makeText(getBaseContext(), "已接受", Toast.LENGTH_SHORT).show();
                                // Marks the result so the caller of this activity knows a request
                                // was handled.
                                setResult(RESULT_OK);
                                // Rebuilds the rows from ClientManager's list, so the request's
                                // state there decides its place in the sort and whether its accept
                                // button still shows.
                                setUpView(ClientManager.getInstance().getFriendRequests());
                            }

                            @Override
                            public void onError(String state) {
                                waittingProgressBar.setVisibility(View.GONE);
                                StateCodeUtils.alert(state, getBaseContext());
                            }
                        });
            }
        }
    }
    
    /**
     * 忽略好友请求
     * @param request 好友请求
     */
    private synchronized void refuseFriendRequest(final BaseRequestInfo request) {
        // Mirrors acceptFriendRequest using the refuse call: the same null check, busy check,
        // result flag and refresh on success.
        if (request != null) {
            if (waittingProgressBar.getVisibility() == View.VISIBLE) {
                Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
            } else {
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getInstance().refuseFriendRequest(request,
                        new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                waittingProgressBar.setVisibility(View.GONE);
                                Toast.makeText(getBaseContext(), "已忽略", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                setUpView(ClientManager.getInstance().getFriendRequests());
                            }

                            @Override
                            public void onError(String state) {
                                waittingProgressBar.setVisibility(View.GONE);
                                StateCodeUtils.alert(state, getBaseContext());
                            }
                        });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from a detail screen started with REQ_CODE_TREAT_REQUEST refreshes the
        // list; any other result changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_TREAT_REQUEST:
                    // Rebuilds from ClientManager, since the detail screen acted on the request
                    // outside this activity.
                    setUpView(ClientManager.getInstance().getFriendRequests());
                    // 设置返回标识
                    setResult(RESULT_OK);
                    break;
            }
        }
    }

    /**
     * 好友请求列表适配器类
     */
    private class FriendRequestsAdapter extends BaseAdapter
            implements View.OnClickListener {

        /**
         * 病人
         */
        private static final int TYPE_PATIENT = 0;
        /**
         * 医生
         */
        private static final int TYPE_DOCTOR = 1;
        /**
         * 群聊
         */
        private static final int TYPE_GROUP = 2;
        /**
         * View类型总数量
         */
        private static final int TYPE_COUNT = 3;

        @Override
        public int getCount() {
            // Rows map one to one onto mFriendRequests entries, in the sorted order.
            return mFriendRequests.size();
        }

        @Override
        public Object getItem(int position) {
            return mFriendRequests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the request's hashCode, so they are only as stable and distinct as
            // BaseRequestInfo.hashCode makes them.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // Three view types let the list hand back a recycled row only to a row of the same
            // layout, which keeps the ViewHolder casts in the row builders valid.
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Any request that is neither a DoctorRequestInfo nor a GroupRequestInfo counts as a
            // patient request and is later cast to PatientRequestInfo.
            int type = TYPE_PATIENT;
            BaseRequestInfo request = mFriendRequests.get(position);
            if (request instanceof DoctorRequestInfo) {
                type = TYPE_DOCTOR;
            } else if (request instanceof GroupRequestInfo) {
                type = TYPE_GROUP;
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, it was built by this same branch, because recycled
            // views are handed back by type.
            switch (getItemViewType(position)) {
                case TYPE_PATIENT:
                    convertView = getPatientRequestView(position, convertView, parent);
                    break;
                case TYPE_DOCTOR:
                    convertView = getDoctorRequestView(position, convertView, parent);
                    break;
                case TYPE_GROUP:
                    convertView = getGroupRequestView(position, convertView, parent);
                    break;
            }

            return convertView;
        }

        /**
         * 获取病人申请View
         * @param position List元素序号
         * @param convertView 对应View
         * @param parent 对应View的父View
         * @return 对应View
         */
        private View getPatientRequestView(int position, View convertView, ViewGroup parent) {
            PatientViewHolder viewHolder;
            // A new row inflates the patient layout once, caches its children in a holder stored
            // as the view's tag, and wires both buttons to the adapter's onClick; a recycled row
            // reuses that holder unchanged.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_patient_request, null);
                viewHolder = new PatientViewHolder();
                viewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
                viewHolder.noteTextView = (TextView)convertView.findViewById(R.id.tv_note);
                viewHolder.acceptTextView = (TextView)convertView.findViewById(R.id.tv_accept);
                viewHolder.acceptedTextView = (TextView)convertView.findViewById(R.id.tv_accepted);
                viewHolder.splitFirstView = convertView.findViewById(R.id.v_split_first);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.ignoreTextView = (TextView)convertView.findViewById(R.id.tv_ignore);
                viewHolder.acceptTextView.setOnClickListener(this);
                viewHolder.ignoreTextView.setOnClickListener(this);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PatientViewHolder)convertView.getTag();
            }

            PatientRequestInfo request = (PatientRequestInfo) getItem(position);

            // The buttons carry the request they act on. The tag is rewritten on every bind, so a
            // recycled row never acts on the request it showed before.
            viewHolder.acceptTextView.setTag(request);
            viewHolder.ignoreTextView.setTag(request);

            // Patient and group rows look up name and avatar with a "user_" key, while doctor rows
            // use "doctor_".
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("user_" + request.getUserId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            StringBuilder contentBuilder = new StringBuilder();
            // Sex 0 adds 男, 1 adds 女, and any other value adds nothing before the age.
            switch (request.getSex()) {
                case 0:
                    contentBuilder.append("男 ");
                    break;
                case 1:
                    contentBuilder.append("女 ");
                    break;
            }
            // Birth is multiplied by a long literal, so the product is computed as a long; e.g.
            // 700000000 times 1000 would overflow an int.
            int age = CommonUtils.getAge(request.getBirth() * 1000L);
            contentBuilder.append(age).append("岁 ");
            // Allergy and illness are skipped when null, but an empty string still adds its label,
            // e.g. "女 35岁 过敏源: X 患病史: Y ".
            if (request.getAllergy() != null) {
                contentBuilder.append("过敏源: ").append(request.getAllergy()).append(" ");
            }
            if (request.getIllness() != null) {
                contentBuilder.append("患病史: ").append(request.getIllness()).append(" ");
            }
            viewHolder.contentTextView.setText(contentBuilder.toString());

            viewHolder.noteTextView.setText(request.getDescription());

            // Only pending rows show the accept button and can slide open; handled rows show the
            // accepted label instead and are locked. These casts need the inflated layout's root
            // to be a SlideView.
            if (request.getState() == BaseRequestInfo.RequestState.WAITTING) {
                viewHolder.acceptTextView.setVisibility(View.VISIBLE);
                viewHolder.acceptedTextView.setVisibility(View.GONE);
                ((SlideView) convertView).setSlidable(true);
            } else {
                viewHolder.acceptTextView.setVisibility(View.GONE);
                viewHolder.acceptedTextView.setVisibility(View.VISIBLE);
                ((SlideView) convertView).setSlidable(false);
            }

            // The first divider is always hidden. The last row shows the end divider and every
            // other row shows the middle one, e.g. with 4 rows only position 3 gets the end
            // divider.
            viewHolder.splitFirstView.setVisibility(View.GONE);
            if (getCount() - 1 == position) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * 获取医生申请View
         * @param position List元素序号
         * @param convertView 对应View
         * @param parent 对应View的父View
         * @return 对应View
         */
        private View getDoctorRequestView(int position, View convertView, ViewGroup parent) {
            DoctorViewHolder viewHolder;
            // Uses the same holder pattern as the patient row, with department and hospital fields
            // in place of content and note.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_doctor_request, null);
                viewHolder = new DoctorViewHolder();
                viewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
                viewHolder.departmentTextView = (TextView)convertView.findViewById(R.id.tv_department);
                viewHolder.hospitalTextView = (TextView)convertView.findViewById(R.id.tv_hospital);
                viewHolder.acceptTextView = (TextView)convertView.findViewById(R.id.tv_accept);
                viewHolder.acceptedTextView = (TextView)convertView.findViewById(R.id.tv_accepted);
                viewHolder.splitFirstView = convertView.findViewById(R.id.v_split_first);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.ignoreTextView = (TextView)convertView.findViewById(R.id.tv_ignore);
                viewHolder.acceptTextView.setOnClickListener(this);
                viewHolder.ignoreTextView.setOnClickListener(this);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DoctorViewHolder)convertView.getTag();
            }

            // Reads mFriendRequests directly, where the patient row goes through getItem; both
            // return the same entry.
            DoctorRequestInfo request = (DoctorRequestInfo) mFriendRequests.get(position);

            viewHolder.acceptTextView.setTag(request);
            viewHolder.ignoreTextView.setTag(request);

            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + request.getDoctorId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            viewHolder.departmentTextView.setText("科室: " + request.getDepartment());
            viewHolder.hospitalTextView.setText(request.getHospital());

            // Uses the same pending rule as the patient row: the accept button and sliding only
            // while the request is WAITTING.
            if (request.getState() == BaseRequestInfo.RequestState.WAITTING) {
                viewHolder.acceptTextView.setVisibility(View.VISIBLE);
                viewHolder.acceptedTextView.setVisibility(View.GONE);
                ((SlideView) convertView).setSlidable(true);
            } else {
                viewHolder.acceptTextView.setVisibility(View.GONE);
                viewHolder.acceptedTextView.setVisibility(View.VISIBLE);
                ((SlideView) convertView).setSlidable(false);
            }

            viewHolder.splitFirstView.setVisibility(View.GONE);
            // Uses the same divider rule as the patient row, keyed on the last position.
            if (getCount() - 1 == position) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * 获取群聊申请View
         * @param position List元素序号
         * @param convertView 对应View
         * @param parent 对应View的父View
         * @return 对应View
         */
        private View getGroupRequestView(int position, View convertView, ViewGroup parent) {
            // Group rows reuse PatientViewHolder, looking up the same child ids in their own
            // layout; apart from the layout, the note text and the cast to GroupRequestInfo,
            // binding matches the patient row.
            PatientViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_group_request, null);
                viewHolder = new PatientViewHolder();
                viewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
                viewHolder.noteTextView = (TextView)convertView.findViewById(R.id.tv_note);
                viewHolder.acceptTextView = (TextView)convertView.findViewById(R.id.tv_accept);
                viewHolder.acceptedTextView = (TextView)convertView.findViewById(R.id.tv_accepted);
                viewHolder.splitFirstView = convertView.findViewById(R.id.v_split_first);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.ignoreTextView = (TextView)convertView.findViewById(R.id.tv_ignore);
                viewHolder.acceptTextView.setOnClickListener(this);
                viewHolder.ignoreTextView.setOnClickListener(this);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PatientViewHolder)convertView.getTag();
            }

            GroupRequestInfo request = (GroupRequestInfo) mFriendRequests.get(position);

            viewHolder.acceptTextView.setTag(request);
            viewHolder.ignoreTextView.setTag(request);

            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("user_" + request.getUserId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            StringBuilder contentBuilder = new StringBuilder();
            switch (request.getSex()) {
                case 0:
                    contentBuilder.append("男 ");
                    break;
                case 1:
                    contentBuilder.append("女 ");
                    break;
            }
            int age = CommonUtils.getAge(request.getBirth() * 1000L);
            contentBuilder.append(age).append("岁 ");
            if (request.getAllergy() != null) {
                contentBuilder.append("过敏源: ").append(request.getAllergy()).append(" ");
            }
            if (request.getIllness() != null) {
                contentBuilder.append("患病史: ").append(request.getIllness()).append(" ");
            }
            viewHolder.contentTextView.setText(contentBuilder.toString());

            // The note names the chat group the person asks to join, in place of the patient row's
            // description.
            viewHolder.noteTextView.setText("申请加入“" + request.getChatGroupName() + "”");

            if (request.getState() == BaseRequestInfo.RequestState.WAITTING) {
                viewHolder.acceptTextView.setVisibility(View.VISIBLE);
                viewHolder.acceptedTextView.setVisibility(View.GONE);
                ((SlideView) convertView).setSlidable(true);
            } else {
                viewHolder.acceptTextView.setVisibility(View.GONE);
                viewHolder.acceptedTextView.setVisibility(View.VISIBLE);
                ((SlideView) convertView).setSlidable(false);
            }

            viewHolder.splitFirstView.setVisibility(View.GONE);
            if (getCount() - 1 == position) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the request this row showed when it was last bound in getView.
            BaseRequestInfo request = (BaseRequestInfo)v.getTag();
            if (v.getId() == R.id.tv_accept) {
                acceptFriendRequest(request);
            } else if (v.getId() == R.id.tv_ignore) {
                ((SlideView)v.getParent()).hideSlide();
                refuseFriendRequest(request);
            }
        }

        /**
         * 医生view缓存类
         */
        private class DoctorViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView departmentTextView;
            public TextView hospitalTextView;
            public TextView acceptTextView;
            public TextView acceptedTextView;
            /**
             * Looked up in every row, but each bind hides it.
             */
            public View splitFirstView;
            public View splitMiddleView;
            public View splitEndView;
            public TextView ignoreTextView;
        }

        /**
         * 病人view缓存类
         */
        private class PatientViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView contentTextView;
            public TextView noteTextView;
            public TextView acceptTextView;
            public TextView acceptedTextView;
            public View splitFirstView;
            public View splitMiddleView;
            public View splitEndView;
            public TextView ignoreTextView;
        }

    }

}
