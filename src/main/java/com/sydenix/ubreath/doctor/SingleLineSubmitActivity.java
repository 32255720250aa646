/*
 * A one-line text screen whose OK button sends the trimmed text through ClientManager instead of
 * handing it back to the caller. onCreate runs initView, initOnAction and initData in that order;
 * initData must come after initView because it fills the input field found there. The screen
 * closes only on a successful request.
 */
package com.sydenix.ubreath.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

/**
 * 单行文本输入并提交
 * Like login/SingleLineTextInputActivity, but OK submits the text itself. Extras: "hint",
 * "default", "from" (FROM_GROUP_NAME = 1: the name of the chat group "group_id") and "group_id".
 * On success the result is RESULT_OK and the screen closes; errors go through StateCodeUtils.
 */
public class SingleLineSubmitActivity extends BaseActivity {

    public static final int FROM_GROUP_NAME = 1;

    /**
     * 0 unless the caller passes "from"; only FROM_GROUP_NAME has an action in submit.
     */
    private int mFrom = 0;
    private String mGroupId;

    private TextView cancelTextView;
    private TextView okTextView;
    private DeleteEditText inputEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_line_text_input);

        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_ignore);
        okTextView = (TextView) findViewById(R.id.tv_ok);
        inputEditText = (DeleteEditText) findViewById(R.id.det_input);

        // Set in code, so it overrides any input type declared in the layout.
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void initOnAction() {
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets no result, so the caller sees RESULT_CANCELED.
                SingleLineSubmitActivity.this.finish();
                SingleLineSubmitActivity.this.overridePendingTransition(R.anim.backin,
                        R.anim.backout);
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        mFrom = intent.getIntExtra("from", 0);
        mGroupId = intent.getStringExtra("group_id");

        inputEditText.setText(intent.getStringExtra("default"));
        inputEditText.setHint(intent.getStringExtra("hint"));
    }

    /**
     * The trimmed text must not be empty. For FROM_GROUP_NAME it is sent as the group's new name.
     */
    private synchronized void submit() {
        String result = inputEditText.getText().trim();

        // Example: "  " trims to "" and only shows the toast; no request is sent.
        if (result.length() == 0) {
            Toast.makeText(getBaseContext(), "输入不能为空", Toast.LENGTH_SHORT).show();
        } else if (mFrom == FROM_GROUP_NAME) {
            ClientManager.getInstance().changeChatGroupName(mGroupId, result, new CommonCallback() {
                @Override
                public void onSuccess() {
                    // Reached only after the server accepts the name; on error the screen stays
                    // open with the text still in the field.
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }
}
