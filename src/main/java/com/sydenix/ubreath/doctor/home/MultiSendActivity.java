/*
 * Sends one typed text to several chat contacts. Tapping send checks that the text is not blank
 * and opens FriendsChooseActivity. onActivityResult takes the chosen ids and calls
 * multiSendMessage, which runs MultiSendTask. The task sends one text message per id through the
 * chat SDK on a background thread, and then the activity closes. The progress bar's visibility is
 * the busy flag checked before starting either step.
 */
package com.sydenix.ubreath.doctor.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.patients.FriendsChooseActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.List;

public class MultiSendActivity extends BaseActivity {

    /**
     * Request code for the contact picker; onActivityResult matches on it before reading the
     * selected ids.
     */
    private static final int REQ_CODE_CHOOSE_FRIEND = 1;

    private LinearLayout backLayout;
    private EditText inputEditText;
    private TextView sendTextView;
    private ProgressBar waittingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_send);
        initView();
        initAction();
    }

    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        inputEditText = (EditText) findViewById(R.id.edt_input);
        sendTextView = (TextView) findViewById(R.id.tv_send);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
    }

    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress bar means a send task is still running, so this tap only
                // shows a toast and opens no picker.
                if (waittingProgressBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    String content = inputEditText.getText().toString().trim();
                    if (content.length() == 0) {
                        Toast.makeText(getBaseContext(), "输入的内容不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        // The extra "from" = "select" is passed to the picker, which is expected
                        // to return the chosen ids under "selected".
                        Intent intent = new Intent(getBaseContext(), FriendsChooseActivity.class);
                        intent.putExtra("from", "select");
                        startActivityForResult(intent, REQ_CODE_CHOOSE_FRIEND);
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                }
            }
        });
    }

    private synchronized void multiSendMessage(String msgContent, List<String> huanxinIds) {
        // The busy flag and blank check are repeated here because this runs on the picker's
        // return, not on the send tap, and the state may have changed in between.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            if (msgContent.length() == 0) {
                Toast.makeText(getBaseContext(), "输入的内容不能为空", Toast.LENGTH_SHORT).show();
            } else {
                waittingProgressBar.setVisibility(View.VISIBLE);
                // The input is locked so the text shown matches the text being sent while the task
                // runs.
                inputEditText.setEnabled(false);
                MultiSendTask task = new MultiSendTask(msgContent, huanxinIds);
                // Runs on HttpClientManager's shared executor rather than AsyncTask's default
                // serial executor.
                task.executeOnExecutor(HttpClientManager.httpExecutor);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_CHOOSE_FRIEND:
                    List<String> huanxinIds = data.getStringArrayListExtra("selected");
                    // The content is read again from the field, so what is sent is whatever the
                    // field holds when the picker returns.
                    String msgContent = inputEditText.getText().toString().trim();
                    multiSendMessage(msgContent, huanxinIds);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the content and recipient list for one batch send; the execute params are not used.
     */
    private class MultiSendTask extends AsyncTask<String, Void, String> {

        private String msgContent;
        private List<String> huanxinIds;

        public MultiSendTask(String content, List<String> huanxinIds) {
            msgContent = content;
            this.huanxinIds = huanxinIds;
        }

        @Override
        protected String doInBackground(String... params) {
            // One text message is created and sent for each id, in list order; an empty list sends
            // nothing and goes straight to onPostExecute.
            for (int i = 0; i < huanxinIds.size(); i++) {
                EMMessage message = EMMessage.createTxtSendMessage(msgContent, huanxinIds.get(i));
                EMClient.getInstance().chatManager().sendMessage(message);
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread once the loop ends. It clears the busy flag, then shows a
            // toast and closes the activity with the back animation.
            waittingProgressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        }
    }
}
