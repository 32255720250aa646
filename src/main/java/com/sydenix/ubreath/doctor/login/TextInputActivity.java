/*
 * A multi-line text prompt that adds a title and a live "current/max" counter to the single-line
 * prompt's contract. It reads the same extras plus title and returns the trimmed text in "input"
 * with RESULT_OK. The counter is visible only when max_length is positive. submit() checks
 * emptiness, the minimum and the maximum against the trimmed text.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;

/**
 * 多行文本输入
 */
public class TextInputActivity extends BaseActivity {
    private boolean mNullable = false;
    /**
     * Both default to 0 through getIntExtra; 0 turns off the counter and the maximum check.
     */
    private int mMaxLength;
    private int mMinLength;
    private TextView cancelTextView;
    private TextView okTextView;
    private TextView titleTextView;
    private TextView counterTextView;
    private EditText inputEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);

        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_ignore);
        okTextView = (TextView) findViewById(R.id.tv_ok);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        inputEditText = (EditText) findViewById(R.id.et_input);
        counterTextView = (TextView) findViewById(R.id.tv_counter);
    }

    private void initOnAction() {
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputActivity.this.finish();
                TextInputActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the untrimmed length while submit compares the trimmed length,
                // so trailing spaces raise the counter but do not count toward the limit.
                if (mMaxLength > 0) {
                    counterTextView.setText(String.format("%d/%d", s.length(), mMaxLength));
                }
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        final String hint = intent.getStringExtra("hint");
        mMaxLength = intent.getIntExtra("max_length", 0);
        mMinLength = intent.getIntExtra("min_length", 0);
        mNullable = intent.getBooleanExtra("nullable", false);

        inputEditText.setText(intent.getStringExtra("default"));
        titleTextView.setText(intent.getStringExtra("title"));
        inputEditText.setHint(hint);

        // Draws the counter for the default text and sets its visibility. For example, a default
        // of "abc" with max_length 100 shows 3/100.
        if (mMaxLength > 0) {
            counterTextView.setText(inputEditText.getText().length() + "/" + mMaxLength);
            counterTextView.setVisibility(View.VISIBLE);
        } else {
            counterTextView.setVisibility(View.GONE);
        }
    }

    private synchronized void submit() {
        String result = inputEditText.getText().toString().trim();

        if (! mNullable && result.length() == 0) {
            Toast.makeText(getBaseContext(), "输入内容不能为空", Toast.LENGTH_SHORT).show();
        } else if (result.length() < mMinLength) {
            Toast.makeText(getBaseContext(), "输入内容少于" + mMinLength + "个字符",
                    Toast.LENGTH_SHORT).show();
        } else if (mMaxLength > 0 && result.length() > mMaxLength) {
            Toast.makeText(getBaseContext(), "输入内容超过" + mMaxLength + "个字符",
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent data = new Intent();
            data.putExtra("input", result);
            // Only this path sets a result; cancel finishes without one, so the caller sees
            // RESULT_CANCELED.
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        }
    }
}
