/*
 * A reusable single-line text prompt started for a result. The caller passes the extras hint,
 * default, max_length, min_length and nullable, and on confirm gets the trimmed text back in the
 * "input" extra with RESULT_OK. Cancel finishes without calling setResult, so the caller receives
 * RESULT_CANCELED.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

/**
 * 单行文本输入
 */
public class SingleLineTextInputActivity extends BaseActivity {
    /**
     * Defaults apply when an extra is absent: input must be non-empty, and a length of 0 means no
     * limit.
     */
    private boolean mNullable = false;
    private int mMaxLength = 0;
    private int mMinLength= 0;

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

        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void initOnAction() {
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleLineTextInputActivity.this.finish();
                SingleLineTextInputActivity.this.overridePendingTransition(R.anim.backin,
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
        String hint = intent.getStringExtra("hint");
        mMaxLength = intent.getIntExtra("max_length", 0);
        mMinLength = intent.getIntExtra("min_length", 0);
        mNullable = intent.getBooleanExtra("nullable", false);

        inputEditText.setText(intent.getStringExtra("default"));
        inputEditText.setHint(hint);

        // The maximum is enforced while typing through setMaxLength and only when positive; 0
        // leaves input unlimited, and submit does not recheck it.
        if (mMaxLength > 0) {
            inputEditText.setMaxLength(mMaxLength);
        }
    }

    private synchronized void submit() {
        // The text is trimmed before any check and is returned trimmed, so whitespace-only input
        // counts as empty.
        String result = inputEditText.getText().trim();

        if (! mNullable && result.length() == 0) {
            Toast.makeText(getBaseContext(), "输入不能为空", Toast.LENGTH_SHORT).show();
        } else if (mMinLength > 0 && result.length() < mMinLength) {
            Toast.makeText(getBaseContext(), "小于" + mMinLength + "个字符", Toast.LENGTH_SHORT).show();
        } else {
            Intent data = new Intent();
            data.putExtra("input", result);
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        }
    }
}
