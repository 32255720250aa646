/*
 * Shows how the patients sent one questionnaire template have responded, split into an answered
 * tab and an unanswered tab. The template id comes from the launching intent and drives a single
 * load through ClientManager. setUpView partitions the results into two shared lists, newest
 * first, and two adapters render those lists. From a row the doctor can open a questionnaire's
 * result or chat with its patient. The remind action sends each distinct unanswered patient a chat
 * message that links to their questionnaire. Loading and reminding share the progress bar's
 * visibility as a busy flag, so only one of them runs at a time.
 */
package com.sydenix.ubreath.doctor.questionnaire;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireInfo;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireModel;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 问卷回复情况统计页面
 *
 */
public class QuestionnaireStatisticActivity extends BaseActivity {
    private ImageView backImageView;
    private TextView responsedTextView;
    private TextView unresponseTextView;
    private View responsedLayout;
    private ListView responsedListView;
    private View unresponseLayout;
    private ListView unresponseListView;
    private TextView remindTextView;
    /**
     * Underline beneath the two tab labels; changeIndicator slides it by half the window width to
     * mark the selected tab.
     */
    private View indicatorView;

    /**
     * Besides showing progress, its visibility acts as the busy flag: refreshQuestionnaires and
     * remindQuestionnaires start work only when it is not VISIBLE, and every completion path sets
     * it back to GONE.
     */
    private ProgressBar waittingProgressBar;

    //指示标签当前所在位置   0:已回复标签    1:未回复标签
    private int mIndicatorIndex = 0;

    /** 问卷模版ID */
    private String mQuestionnaireModelId;
    /** 已回复的问卷列表 */
    private List<QuestionnaireInfo> mResponsedQuestionnaires = new ArrayList<QuestionnaireInfo>();
    /** 未回复的问卷列表 */
    private List<QuestionnaireInfo> mUnResponseQuestionnaires = new ArrayList<QuestionnaireInfo>();
    /** 已回复列表适配器 */
    private ResponsedQuestionnairesAdapter mResponsedAdapter;
    /** 未回复列表适配器 */
    private UnresponseQuestionnairesAdapter mUnresponseAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire_statistic);
        initView();

        initOnAction();

        initData();
    }

    /**
     * The adapters read mResponsedQuestionnaires and mUnResponseQuestionnaires directly as fields,
     * so later changes to those lists reach the ListViews through notifyDataSetChanged.
     */
    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        responsedTextView = (TextView) findViewById(R.id.tv_responsed);
        unresponseTextView = (TextView) findViewById(R.id.tv_unresponsed);
        responsedLayout = findViewById(R.id.ll_responsed);
        unresponseLayout = findViewById(R.id.ll_unresponsed);
        responsedListView = (ListView) findViewById(R.id.lv_responsed);
        unresponseListView = (ListView) findViewById(R.id.lv_unresponsed);
        remindTextView = (TextView) findViewById(R.id.tv_remind);
        indicatorView = findViewById(R.id.v_indicator);

        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        mResponsedAdapter = new ResponsedQuestionnairesAdapter();
        responsedListView.setAdapter(mResponsedAdapter);
        mUnresponseAdapter = new UnresponseQuestionnairesAdapter();
        unresponseListView.setAdapter(mUnresponseAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Plays the backward transition after finish, matching the one in initData when
                // the activity closes for lack of an id.
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        responsedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResponsedList();
            }
        });

        unresponseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnresponsedList();
            }
        });

        responsedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes straight into the same sorted list the adapter
                // renders, so it matches the row the user tapped.
                QuestionnaireInfo que = mResponsedQuestionnaires.get(position);
                Intent intent = new Intent(getBaseContext(), QuestionnaireResultActivity.class);
                // Passes the single questionnaire's own id, not the template id, under the
                // "questionnaire_id" key.
                intent.putExtra("questionnaire_id", que.getId());
                startActivity(intent);
            }
        });

        unresponseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QuestionnaireInfo que = mUnResponseQuestionnaires.get(position);
                Intent intent = new Intent(getBaseContext(), QuestionnaireResultActivity.class);
                intent.putExtra("questionnaire_id", que.getId());
                startActivity(intent);
            }
        });

        remindTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no unanswered questionnaires the tap does nothing and shows no message.
                if (mUnResponseQuestionnaires.size() != 0) {
                    remindQuestionnaires();
                }
            }
        });
    }

    private void initData() {
        // The value read here is the template id whose results are listed; without it there is
        // nothing to show, so the activity closes.
        mQuestionnaireModelId = getIntent().getStringExtra("questionnaire_id");
        if (mQuestionnaireModelId == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
            // Returning stops refreshQuestionnaires from running with a null template id.
            return;
        }
        refreshQuestionnaires();
    }

    /**
     * 刷新问卷填写情况
     */
    private synchronized void refreshQuestionnaires() {
        // If the spinner is already visible, a load or a remind is in flight, and the call returns
        // without starting a second request.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().loadQuestionnaireResults(mQuestionnaireModelId, new ParametersCallback<List<QuestionnaireInfo>>() {
                @Override
                public void onSuccess(List<QuestionnaireInfo> result) {
                    // Both callbacks hide the spinner first, which clears the busy flag so a later
                    // refresh or remind can start.
                    waittingProgressBar.setVisibility(View.GONE);
                    setUpView(result);
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    // The server's state code goes to StateCodeUtils, and the lists keep whatever
                    // they held before.
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }

    private void setUpView(final List<QuestionnaireInfo> questionnaires) {
        // Both lists are cleared before refilling, so a repeated load replaces the old entries
        // instead of appending to them.
        mResponsedQuestionnaires.clear();
        mUnResponseQuestionnaires.clear();
        for (int i = 0; i < questionnaires.size(); i ++) {
            QuestionnaireInfo que = questionnaires.get(i);
            // isWritten decides the tab, and each returned record lands in exactly one of the two
            // lists.
            if (que.isWritten()) {
                mResponsedQuestionnaires.add(que);
            } else {
                mUnResponseQuestionnaires.add(que);
            }
        }

        // Sorts by write time, newest first, using explicit comparisons that return -1, 1 or 0.
        // For example, write times 100, 300 and 200 end up ordered 300, 200, 100.
        Collections.sort(mResponsedQuestionnaires, new Comparator<QuestionnaireInfo>() {
            @Override
            public int compare(QuestionnaireInfo lhs, QuestionnaireInfo rhs) {
                return (lhs.getWriteTime() > rhs.getWriteTime()) ? -1 : ((lhs.getWriteTime() < rhs.getWriteTime()) ? 1 : 0);
            }
        });

        // Sorts unanswered questionnaires by the time they were sent, newest first. The remind
        // task walks this order, so the newest questionnaire of each patient is the one linked.
        Collections.sort(mUnResponseQuestionnaires, new Comparator<QuestionnaireInfo>() {
            @Override
            public int compare(QuestionnaireInfo lhs, QuestionnaireInfo rhs) {
                return (lhs.getCreateTime() > rhs.getCreateTime()) ? -1 : ((lhs.getCreateTime() < rhs.getCreateTime()) ? 1 : 0);
            }
        });

        // Both adapters are notified only after both lists are filled and sorted.
        mResponsedAdapter.notifyDataSetChanged();
        mUnresponseAdapter.notifyDataSetChanged();
    }

    /** 显示已回复的问卷 */
    private synchronized void showResponsedList() {
        // Tapping the tab that is already selected does nothing, so the indicator is not animated
        // a second time.
        if (mIndicatorIndex != 0) {
            mIndicatorIndex = 0;

            responsedLayout.setVisibility(View.VISIBLE);
            unresponseLayout.setVisibility(View.GONE);

            // The selected tab label turns blue and the other turns gray.
            responsedTextView.setTextColor(getResources().getColor(R.color.wordblue));
            unresponseTextView.setTextColor(getResources().getColor(R.color.wordgray));

            changeIndicator(mIndicatorIndex);
        }
    }

    private synchronized void showUnresponsedList() {
        if (mIndicatorIndex != 1) {
            mIndicatorIndex = 1;

            unresponseLayout.setVisibility(View.VISIBLE);
            responsedLayout.setVisibility(View.GONE);

            responsedTextView.setTextColor(getResources().getColor(R.color.wordgray));
            unresponseTextView.setTextColor(getResources().getColor(R.color.wordblue));

            changeIndicator(mIndicatorIndex);
        }
    }

    /**
     * Moves the indicator by half the decor view's width. For a width of 1080, switching to index
     * 1 slides it from 0 to 540, and switching to index 0 slides it from 540 back to 0.
     */
    private void changeIndicator(int index) {
        Animation anim = null;
        switch (index) {
            case 0:
                anim = new TranslateAnimation(getWindow().getDecorView().getWidth() / 2, 0, 0, 0);
                break;
            case 1:
                anim = new TranslateAnimation(0, getWindow().getDecorView().getWidth() / 2, 0, 0);
                break;
            default:break;
        }
        anim.setDuration(300);
        // A TranslateAnimation does not move the view's layout position, so fillAfter is what
        // keeps the indicator under the chosen tab once the animation ends.
        anim.setFillAfter(true);
        indicatorView.startAnimation(anim);
    }

    /** 自定义适配器 */
    private class ResponsedQuestionnairesAdapter extends BaseAdapter {
        /**
         * Creation and write times are multiplied by 1000 before formatting, so the record holds
         * seconds while format treats a Number as milliseconds. For example, 1500000000 becomes
         * 1500000000000.
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * One listener serves every row; it finds the row's record through the chat icon's tag,
         * not the position.
         */
        private OnChatClickListener mListener = new OnChatClickListener();
        @Override
        public int getCount() {
            return mResponsedQuestionnaires.size();
        }

        @Override
        public Object getItem(int position) {
            return mResponsedQuestionnaires.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Child views are looked up once when the row is inflated and cached in the tag; a
            // recycled row reuses them through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_questionnaire_result, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.importantImageView = (ImageView) convertView.findViewById(R.id.iv_important);
                viewHolder.chatImageView = (ImageView) convertView.findViewById(R.id.iv_chat);
                viewHolder.createTimeTextView = (TextView) convertView.findViewById(R.id.tv_create_time);
                viewHolder.writeTimeTextView = (TextView) convertView.findViewById(R.id.tv_write_time);

                viewHolder.chatImageView.setOnClickListener(mListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            QuestionnaireInfo que = mResponsedQuestionnaires.get(position);

            // The tag is set on every bind, so a recycled row's chat icon always points to the
            // record it currently shows.
            viewHolder.chatImageView.setTag(que);

            // The loader key uses the same "user_" prefix as the chat id, so the name and avatar
            // belong to the patient that chat opens.
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(("user_" + que.getUserId()))
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            StringBuilder contentBuilder = new StringBuilder();
            // Sex code 0 adds "男 " and 1 adds "女 "; any other value adds nothing, and the age
            // follows directly.
            switch (que.getUserSex()) {
                case 0:
                    contentBuilder.append("男 ");break;
                case 1:
                    contentBuilder.append("女 ");break;
                default:
                    ;
            }
            // Birth is also stored in seconds and converted to milliseconds for
            // CommonUtils.getAge.
            int age = CommonUtils.getAge(que.getUserBirth() * 1000L);
            contentBuilder.append(age + "岁 ");
            // A null illness leaves the text as just the sex and age.
            if (que.getUserIllness() != null) {
                contentBuilder.append(que.getUserIllness());
            }
            viewHolder.contentTextView.setText(contentBuilder.toString());
            // Both branches set the visibility because rows are recycled; without the else, a
            // reused row would keep the previous patient's mark.
            if (que.isImportantUser()) {
                viewHolder.importantImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.importantImageView.setVisibility(View.GONE);
            }
            viewHolder.createTimeTextView.setText("发放时间: " + mFormat.format(que.getCreateTime() * 1000L));
            // The write time is shown only in this adapter, since only answered questionnaires
            // have one.
            viewHolder.writeTimeTextView.setText("填写时间: " + mFormat.format(que.getWriteTime() * 1000L));
            return convertView;
        }
    }

    private class UnresponseQuestionnairesAdapter extends BaseAdapter {
        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
        private OnChatClickListener mListener = new OnChatClickListener();
        @Override
        public int getCount() {
            return mUnResponseQuestionnaires.size();
        }

        @Override
        public Object getItem(int position) {
            return mUnResponseQuestionnaires.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_questionnaire_result, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.importantImageView = (ImageView) convertView.findViewById(R.id.iv_important);
                viewHolder.chatImageView = (ImageView) convertView.findViewById(R.id.iv_chat);
                viewHolder.createTimeTextView = (TextView) convertView.findViewById(R.id.tv_create_time);
                viewHolder.writeTimeTextView = (TextView) convertView.findViewById(R.id.tv_write_time);
                //由于是未填写的问卷，不显示填写时间
                viewHolder.writeTimeTextView.setVisibility(View.GONE);

                viewHolder.chatImageView.setOnClickListener(mListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            QuestionnaireInfo que = mUnResponseQuestionnaires.get(position);

            viewHolder.chatImageView.setTag(que);

            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(("user_" + que.getUserId()))
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            StringBuilder contentBuilder = new StringBuilder();
            switch (que.getUserSex()) {
                case 0:
                    contentBuilder.append("男 ");break;
                case 1:
                    contentBuilder.append("女 ");break;
                default:
                    ;
            }
            int age = CommonUtils.getAge(que.getUserBirth() * 1000L);
            contentBuilder.append(age + "岁 ");
            if (que.getUserIllness() != null) {
                contentBuilder.append(que.getUserIllness());
            }
            viewHolder.contentTextView.setText(contentBuilder.toString());
            if (que.isImportantUser()) {
                viewHolder.importantImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.importantImageView.setVisibility(View.GONE);
            }
            // Only the sent time is filled in for unanswered rows.
            viewHolder.createTimeTextView.setText("发放时间: " + mFormat.format(que.getCreateTime() * 1000L));
            return convertView;
        }
    }

    /**
     * Opens a chat with the patient of the record attached to the tapped chat icon. A view with no
     * tag is ignored.
     */
    private class OnChatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            QuestionnaireInfo que = (QuestionnaireInfo) v.getTag();
            if (que != null) {
                Intent intent = new Intent(getBaseContext(), ChatActivity.class);
                intent.putExtra("userId", "user_" + que.getUserId());
                startActivity(intent);
            }
        }
    }

    private class ViewHolder {
        /**
         * Child views of one list row, filled at inflation and reused when the row is recycled.
         */
        public ImageView avatarImageView;
        public TextView nameTextView;
        public TextView contentTextView;
        public ImageView importantImageView;
        public ImageView chatImageView;
        //发放时间
        public TextView createTimeTextView;
        //填写时间
        public TextView writeTimeTextView;
    }

    /**
     * 提醒未回复人员填写问卷
     */
    private synchronized void remindQuestionnaires() {
        // A running load or remind makes this call show a "busy, try later" toast and start
        // nothing.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,情稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            waittingProgressBar.setVisibility(View.VISIBLE);
            // Runs on HttpClientManager.httpExecutor; the spinner stays visible until
            // onPostExecute hides it.
            new RemindQuestionnairesTask().executeOnExecutor(HttpClientManager.httpExecutor);
        }
    }

    private class RemindQuestionnairesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The template supplies the message text; if no template is found for the id, the text
            // falls back to "问卷调查".
            QuestionnaireModel model = ClientManager.getInstance().getQuestionnaireFromRepertory(mQuestionnaireModelId);
            List<String> sentUserIds = new ArrayList<>();

            // Each patient gets at most one message even with several unanswered questionnaires,
            // and it links the first one in the list. For example, with [A for user 1, B for user
            // 2, C for user 1], messages go out for A and B, and C is skipped because "user_1" is
            // already in sentUserIds.
            for (int i = 0; i < mUnResponseQuestionnaires.size(); i ++) {
                QuestionnaireInfo questionnaire = mUnResponseQuestionnaires.get(i);
                String huanxinId = "user_" + questionnaire.getUserId();
                boolean hasContain = false;
                for (int j = 0; j < sentUserIds.size(); j ++) {
                    if (sentUserIds.get(j).equals(huanxinId)) {
                        hasContain = true;
                        break;
                    }
                }
                if (!hasContain) {
                    String content;
                    if (model != null) {
                        content = model.getName();
                    } else {
                        content = "问卷调查";
                    }
                    // The link carries this questionnaire's id and travels as the "survey_wenjuan"
                    // message attribute, not in the text body.
                    String url = HttpClientManager.URL + "/Home/Index/interview_write?id=" + questionnaire.getId();
                    EMMessage message = EMMessage.createTxtSendMessage(content, huanxinId);
                    message.setAttribute("survey_wenjuan", url);
                    EMClient.getInstance().chatManager().sendMessage(message);
                    // The id is recorded right after sending, which is what the duplicate check
                    // above relies on.
                    sentUserIds.add(huanxinId);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Hiding the spinner clears the busy flag, so refresh and remind can run again; the
            // success toast appears once the loop has finished.
            waittingProgressBar.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), "发送成功", Toast.LENGTH_SHORT).show();
        }
    }
}
