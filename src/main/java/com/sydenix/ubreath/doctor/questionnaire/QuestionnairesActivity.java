/*
 * Shows the doctor's questionnaires newest first, and either returns a picked questionnaire's id
 * to the caller or opens a popup to preview it, view its statistics or send it to several
 * patients. The list is filled from the ClientManager cache, then reloaded from the server, and
 * the repertory screen's OK result re-reads the cache. The clicked item is kept in
 * mCurrentQuestionnaire so that the popup handler and the patient-chooser result can both reach
 * it. Sending takes two steps: the server returns one questionnaire id per patient, then a
 * background task sends each patient a chat message with a link to that id. The progress bar's
 * visibility doubles as a busy flag that blocks overlapping loads and sends.
 */
package com.sydenix.ubreath.doctor.questionnaire;

import android.content.Intent;
import android.os.AsyncTask;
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
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireModel;
import com.sydenix.ubreath.doctor.patients.PatientChooseActivity;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.popwindow.BasePopwindow;
import com.sydenix.ubreath.doctor.widget.popwindow.QuestionnairePopwindow;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuestionnairesActivity extends BaseActivity {

    private static final int REQ_CODE_QUESTIONNAIRE_REPERTORY = 1;

    private static final int REQ_CODE_MULTI_SEND = 2;

    /**
     * Static, so it outlives this instance. It is set on each item click and read by the popup
     * actions and the multi-send result. It is cleared after a send starts and in onDestroy.
     */
    private static QuestionnaireModel mCurrentQuestionnaire;

    private ImageView backImageView;

    private View repertoryLayout;

    private ListView questionnairesListView;

    private BasePopwindow questionnairePop;

    private ProgressBar waittingProgressBar;

    private QuestionnairesAdapter mAdapter;

    /**
     * Local sorted copy that backs the adapter; its positions match the list rows, so item clicks
     * index it directly.
     */
    private List<QuestionnaireModel> mMyQuestionnaires = new ArrayList<>();

    /**
     * Set from the "select" intent extra; when true, a row click ends the screen with the chosen
     * id instead of showing the popup.
     */
    private boolean mSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnnaires);
        // initView must run first, because the listeners and setUpView both use the views and
        // adapter it creates.
        initView();
        initOnAction();
        initData();
        initPop();
    }

    @Override
    public void onDestroy() {
        mCurrentQuestionnaire = null;
        super.onDestroy();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        repertoryLayout = findViewById(R.id.ll_repertory);
        questionnairesListView = (ListView) findViewById(R.id.lv_questionnaires);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        mAdapter = new QuestionnairesAdapter();
        questionnairesListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        repertoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionnairesActivity.this.getBaseContext(), QuestionnaireRepertoryActivity.class);
                QuestionnairesActivity.this.startActivityForResult(intent, REQ_CODE_QUESTIONNAIRE_REPERTORY);
            }
        });

        questionnairesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes mMyQuestionnaires directly, since the adapter draws its
                // rows from that same list.
                mCurrentQuestionnaire = mMyQuestionnaires.get(i);
                if (mSelect) {
                    //选择模式
                    Intent data = new Intent();
                    // The caller reads the chosen id under "questionnaire_id" from the OK result.
                    data.putExtra("questionnaire_id", mCurrentQuestionnaire.getId());
                    setResult(RESULT_OK, data);
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                } else {
                    // The popup reports its choice to the listener set in initPop, which acts on
                    // mCurrentQuestionnaire.
                    questionnairePop.show(null, getWindow().getDecorView());
                }
            }
        });
    }

    private void initData() {
        // Defaults to false, so a plain launch opens the popup on a click.
        mSelect = getIntent().getBooleanExtra("select", false);
        // Cached questionnaires are shown at once, so the list is filled while the refresh below
        // runs.
        setUpView(ClientManager.getInstance().getMyQuestionnaires());
        refreshQuestionnaires();
    }

    private void initPop() {
        questionnairePop = new QuestionnairePopwindow(this.getBaseContext());
        questionnairePop.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String newSelected) {
                Intent intent;
                // Keys are the strings the popup passes back; any other key, and a cancel, do
                // nothing.
                switch (newSelected) {
                    case "preview":
                        intent = new Intent(QuestionnairesActivity.this.getBaseContext(), QuestionnaireDetailsActivity.class);
                        intent.putExtra("questionnaire_id", mCurrentQuestionnaire.getId());
                        QuestionnairesActivity.this.startActivity(intent);
                        break;
                    case "statistic":
                        intent = new Intent(QuestionnairesActivity.this.getBaseContext(), QuestionnaireStatisticActivity.class);
                        intent.putExtra("questionnaire_id", mCurrentQuestionnaire.getId());
                        QuestionnairesActivity.this.startActivity(intent);
                        break;
                    case "multi_send":
                        intent = new Intent(getBaseContext(), PatientChooseActivity.class);
                        // The patient choice comes back through onActivityResult, which then
                        // starts the send for mCurrentQuestionnaire.
                        startActivityForResult(intent, REQ_CODE_MULTI_SEND);
                        break;
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private synchronized void refreshQuestionnaires() {
        // A visible bar means a load or send is already in flight, so this call is dropped, not
        // queued.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().loadMyQuestionnaires(new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    // On success the freshly loaded cache replaces the shown list; on error the
                    // old list stays and only an alert is shown.
                    setUpView(ClientManager.getInstance().getMyQuestionnaires());
                }

                @Override
                public void onError(String returnCode) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(returnCode, getBaseContext());
                }
            });
        }
    }

    private synchronized void setUpView(List<QuestionnaireModel> questionnaires) {
        // The list is cleared and refilled in place because the adapter reads this same object.
        mMyQuestionnaires.clear();
        mMyQuestionnaires.addAll(questionnaires);
        Collections.sort(mMyQuestionnaires, new Comparator<QuestionnaireModel>() {
            @Override
            public int compare(QuestionnaireModel lhs, QuestionnaireModel rhs) {
                // Sorts by getTime in descending order: times 5 and 3 compare as -1, so 5 comes
                // first. Equal times give 0 and keep their order, since Collections.sort is
                // stable.
                return lhs.getTime() > rhs.getTime() ? -1 :
                        (lhs.getTime() < rhs.getTime() ? 1 : 0);
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    private synchronized void multiSendQuestionnaires(final QuestionnaireModel model, final List<String> userIds) {
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            // The server first returns one questionnaire id per patient; the bar stays visible
            // until the background task finishes.
            ClientManager.getInstance().multiSendQuestionnaire(model, userIds, new ParametersCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> questionnaireIds) {
                    // The chat sends run on the shared HTTP executor, off the main thread.
                    new MultiSendQuestionnairesTask(model, userIds, questionnaireIds).executeOnExecutor(HttpClientManager.httpExecutor);
                }

                @Override
                public void onError(String returnCode) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(returnCode, getBaseContext());
                }
            });
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Results from cancelled child screens are ignored.
        if (resCode == RESULT_OK) {
            switch (reqCode) {
                case REQ_CODE_QUESTIONNAIRE_REPERTORY:
                    // After the repertory screen returns OK, the list is rebuilt from the cache
                    // without a server call.
                    setUpView(ClientManager.getInstance().getMyQuestionnaires());
                    break;
                case REQ_CODE_MULTI_SEND:
                    // "selected" holds the chosen patient ids; nothing is sent if it is missing or
                    // empty, or if no questionnaire is current.
                    List<String> selected = data.getStringArrayListExtra("selected");
                    if (selected != null && selected.size() != 0 && mCurrentQuestionnaire != null) {
                        multiSendQuestionnaires(mCurrentQuestionnaire, selected);
                        // Cleared so that a later result cannot send the same questionnaire again.
                        mCurrentQuestionnaire = null;
                    }
                    break;
            }
        }
    }

    private class QuestionnairesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMyQuestionnaires.size();
        }

        @Override
        public Object getItem(int i) {
            return mMyQuestionnaires.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids come from the item's hashCode, not its position.
            return getItem(i).hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_questionnaire, null);
                holder = new ViewHolder();
                holder.titleLayout = view.findViewById(R.id.ll_title);
                holder.titleTextView = (TextView) view.findViewById(R.id.tv_title);
                holder.nameTextView = (TextView) view.findViewById(R.id.tv_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            QuestionnaireModel questionnaire = mMyQuestionnaires.get(i);
            holder.nameTextView.setText(questionnaire.getName());
            // Only row 0 shows the title header. The else branch is needed because a recycled view
            // may still carry a visible header from row 0.
            if (i == 0) {
                holder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                holder.titleLayout.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {

            public View titleLayout;

            public TextView titleTextView;

            public TextView nameTextView;
        }
    }

    private class MultiSendQuestionnairesTask extends AsyncTask<String, Void, String> {

        private QuestionnaireModel questionnaireModel;

        private List<String> userIds;

        private List<String> questionnaireIds;

        public MultiSendQuestionnairesTask(QuestionnaireModel questionnaireModel, List<String> userIds, List<String> questionnaireIds) {
            this.questionnaireModel = questionnaireModel;
            this.userIds = userIds;
            this.questionnaireIds = questionnaireIds;
        }

        @Override
        protected String doInBackground(String... strings) {
            String content;
            // A null model falls back to a fixed text as the message body.
            if (questionnaireModel == null) {
                content = "问卷调查";
            } else {
                content = questionnaireModel.getName();
            }
            // userIds and questionnaireIds are paired by index, so questionnaireIds needs at least
            // as many entries as userIds.
            for (int i = 0; i < userIds.size(); i++) {
                // Chat accounts are the patient id with a "user_" prefix; for example, patient 42
                // becomes user_42.
                String targetId = "user_" + userIds.get(i);
                // Each patient's link points at that patient's own questionnaire id from the
                // server.
                String url = HttpClientManager.URL + "/Home/Index/interview_write?id=" + questionnaireIds.get(i);
                EMMessage emMessage = EMMessage.createTxtSendMessage(content, "user_" + userIds.get(i));
                // The link travels as the "survey_wenjuan" attribute, alongside the questionnaire
                // name as the text.
                emMessage.setAttribute("survey_wenjuan", url);
                emMessage.setTo(targetId);
                EMClient.getInstance().chatManager().sendMessage(emMessage);
            }
            // The result is not checked: onPostExecute always hides the bar and shows the success
            // toast.
            return "0";
        }

        @Override
        public void onPostExecute(String result) {
            waittingProgressBar.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), "发送成功", Toast.LENGTH_SHORT).show();
        }
    }
}
