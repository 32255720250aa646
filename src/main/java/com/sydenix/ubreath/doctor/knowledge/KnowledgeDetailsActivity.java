/*
 * Shows a knowledge item's web page with one action button whose job depends on ownership. The
 * item is looked up in ClientManager's cache by the "knowledge_id" intent extra. If the item is
 * not the doctor's own, the button adds it to the doctor's list and finishes with RESULT_OK. If it
 * is the doctor's own, the button opens PatientChooseActivity. The chosen patient ids come back
 * through onActivityResult, and the item is then sent to each of them as a chat message on a
 * background task. A visible progress bar marks a request in flight and blocks repeats.
 */
package com.sydenix.ubreath.doctor.knowledge;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.KnowledgeInfo;
import com.sydenix.ubreath.doctor.patients.PatientChooseActivity;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.List;

public class KnowledgeDetailsActivity extends BaseActivity{

    /**
     * Links the patient-chooser launch to its result in onActivityResult.
     */
    private static final int REQ_CODE_MULTI_SEND = 1;

    private ImageView backImageview;

    private WebView knowledgeWebView;

    private TextView addMyKnowledgeTextView;

    private ProgressBar waittingProgressBar;

    private KnowledgeInfo mKnowledge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_details);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backImageview = (ImageView) findViewById(R.id.iv_back);
        knowledgeWebView = (WebView) findViewById(R.id.wv_knowledge);
        addMyKnowledgeTextView = (TextView) findViewById(R.id.tv_add_myknowledge);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
    }

    private void initOnAction(){
        backImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KnowledgeDetailsActivity.this.finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        addMyKnowledgeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mKnowledge is non-null here, because initData hides the button when the lookup
                // fails.
                if (mKnowledge.isMine()){
                    Intent intent = new Intent(KnowledgeDetailsActivity.this.getBaseContext(), PatientChooseActivity.class);
                    KnowledgeDetailsActivity.this.startActivityForResult(intent, REQ_CODE_MULTI_SEND);
                } else {
                    addMyKnowledge();
                }
            }
        });
    }

    private void initData(){
        // load webview
        String knowledgeId = getIntent().getStringExtra("knowledge_id");
        mKnowledge = ClientManager.getInstance().getKnowledge(knowledgeId);
        String url = HttpClientManager.URL + "/Home/Index/knowledge?id=" + knowledgeId;
        knowledgeWebView.loadUrl(url);
        // If the item is unknown, the button is hidden. If it is not the doctor's own, the button
        // keeps the layout's label. If it is the doctor's own, the label switches to the
        // group-send text.
        if (mKnowledge == null){
            addMyKnowledgeTextView.setVisibility(View.GONE);
        } else if (mKnowledge.isMine()){
            addMyKnowledgeTextView.setText("群发患教知识");
        }
    }

    private synchronized void addMyKnowledge(){
        // A visible bar means an add request is already running, so further taps are ignored. Both
        // callbacks hide the bar again.
        if (waittingProgressBar.getVisibility() != View.VISIBLE){
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().addMyKnowledge(mKnowledge.getId(), new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
                    // Returns RESULT_OK to the launching activity before closing.
                    setResult(RESULT_OK);
                    KnowledgeDetailsActivity.this.finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }

    private synchronized void multiSendKnowledges(List<String> userIds){
        if (waittingProgressBar.getVisibility() != View.VISIBLE){
            waittingProgressBar.setVisibility(View.VISIBLE);
            new MultiSendKnowledgesTask(userIds).executeOnExecutor(HttpClientManager.httpExecutor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case REQ_CODE_MULTI_SEND:
                    // The chooser returns the selected user ids under "selected"; a null or empty
                    // list sends nothing.
                    List<String> userIds = data.getStringArrayListExtra("selected");
                    if (userIds != null && userIds.size() != 0){
                        multiSendKnowledges(userIds);
                    }
                    break;
            }
        }
    }

    private class MultiSendKnowledgesTask extends AsyncTask<String, Void, String> {

        private List<String> userIds;

        public MultiSendKnowledgesTask(List<String> userIds){
            this.userIds = userIds;
        }

        @Override
        protected String doInBackground(String... params) {
            EMMessage message;
            for (int i=0;i<userIds.size();i++){
                // Each user id becomes the chat id "user_" plus the id, so "42" gives "user_42".
                String huanxinId = "user_" + userIds.get(i);
                String url = HttpClientManager.URL + "/Home/Index/knowledge?id=" + mKnowledge.getId();
                // The message text is the item's title. The "huanjiao_zhishi" attribute carries
                // the same knowledge page URL that initData loads.
                message = EMMessage.createTxtSendMessage(mKnowledge.getTitle(), huanxinId);
                message.setAttribute("huanjiao_zhishi", url);
                EMClient.getInstance().chatManager().sendMessage(message);
            }
            // The returned value is not read by onPostExecute.
            return "0";
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread once every message has been handed to the chat manager. Hiding
            // the bar lets a new send start.
            waittingProgressBar.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), "发送成功", Toast.LENGTH_SHORT).show();
        }

    }

}
