/*
 * Lets the user write a group notice, and on success returns the saved notice's id to the caller
 * as the notice_id extra with RESULT_OK. onCreate binds the views, wires cancel and save, then
 * reads the intent. The visible progress bar marks a save in flight and blocks repeat taps. The
 * trimmed title and content must both be at least three characters long, and the title field
 * accepts at most seven.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

/**
 * Form for a group notice. When notice_id matches a cached notice, its title and content prefill
 * the fields. Saving always submits a new GroupNoticeInfo built with a null id, for the group from
 * group_id. There is no update request, so an edited notice is replaced: once the new one is saved,
 * the original is deleted.
 */
public class GroupNoticeEditActivity extends BaseActivity {
    private TextView cancelTextView;
    private TextView saveTextView;
    private DeleteEditText titleEditText;
    private EditText contentEditText;
    private ProgressBar waittingProgressBar;
    
    private String mGroupId;
    private GroupNoticeInfo mGroupNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_edit);
        initView();
        initOnAction();
        initData();
    }
    
    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_ignore);
        saveTextView = (TextView) findViewById(R.id.tv_save);
        titleEditText = (DeleteEditText) findViewById(R.id.det_title);
        contentEditText = (EditText) findViewById(R.id.et_notice_content);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        // The hint, the seven-character cap and the minimum of three in addGroupNotice together
        // keep the title between 3 and 7 characters.
        titleEditText.setHint("标题 (3-7个字)");
        titleEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        titleEditText.setMaxLength(7);
    }
    
    private void initOnAction() {
        cancelTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupNoticeEditActivity.this.finish();
                GroupNoticeEditActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });
        saveTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addGroupNotice();
            }
        });
    }
    
    private void initData() {
        Intent intent = getIntent();
        String noticeId = intent.getStringExtra("notice_id");
        mGroupId = intent.getStringExtra("group_id");
        // When there is no matching cached notice, mGroupNotice stays null, the form stays blank
        // and saving becomes a plain add.
        mGroupNotice = ClientManager.getInstance().getGroupNotice(noticeId);
        setUpView();
    }

    private void setUpView() {
        if (mGroupNotice != null) {
            titleEditText.setText(mGroupNotice.getTitle());
            contentEditText.setText(mGroupNotice.getContent());
        }
    }
    
    private synchronized void addGroupNotice() {
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            // While a save or its follow-up delete is running, taps on save are ignored without
            // any message.
            return;
        }
        // The DeleteEditText getText result is trimmed directly, so a title of only spaces counts
        // as length 0.
        String title = titleEditText.getText().trim();
        String content = contentEditText.getText().toString().trim();
        if (title.length() < 3) {
            Toast.makeText(getBaseContext(), "标题长度不小于3", Toast.LENGTH_SHORT).show();
        } else if (content.length() < 3) {
            Toast.makeText(getBaseContext(), "内容长度不小于3", Toast.LENGTH_SHORT).show();
        } else {
            waittingProgressBar.setVisibility(View.VISIBLE);
            GroupNoticeInfo notice = new GroupNoticeInfo(null);
            notice.setTitle(title);
            notice.setContent(content);
            notice.setGroupId(mGroupId);
            ClientManager.getInstance().addGroupNotice(notice, new ParametersCallback<GroupNoticeInfo>() {
                @Override
                public void onSuccess(final GroupNoticeInfo notice) {
                    // 编辑：新公告保存后删除原公告，再返回
                    if (mGroupNotice != null) {
                        // Here this is the add callback itself. mGroupNotice is cleared before the
                        // delete, so calling saved.onSuccess again skips this branch and takes the
                        // finishing path below.
                        final ParametersCallback<GroupNoticeInfo> saved = this;
                        String originalId = mGroupNotice.getId();
                        mGroupNotice = null;
                        ClientManager.getInstance().deleteGroupNotice(originalId, new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                saved.onSuccess(notice);
                            }

                            @Override
                            public void onError(String state) {
                                StateCodeUtils.alert(state, getApplicationContext());
                                // The new notice is already stored, so even a failed delete of the
                                // original still ends as a successful save after the alert.
                                saved.onSuccess(notice);
                            }
                        });
                        return;
                    }
                    // The bar stays visible through the delete of the original, so save stays
                    // blocked until this point.
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    // A null notice still finishes with RESULT_OK, just without the notice_id
                    // extra.
                    if (notice != null) {
                        data.putExtra("notice_id", notice.getId());
                    }
                    GroupNoticeEditActivity.this.setResult(RESULT_OK, data);
                    GroupNoticeEditActivity.this.finish();
                    GroupNoticeEditActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    // On failure mGroupNotice is left as it was, so a retry adds again and still
                    // replaces the original afterwards.
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }
}
