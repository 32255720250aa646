/*
 * Shows a patient request, looked up by the "request_id" intent extra, with the requester's
 * nickname, avatar, sex, height, weight, allergy, illness and note, and lets the doctor accept or
 * ignore it. Accept and ignore both go through ClientManager with a CommonCallback, and the
 * progress bar's visibility serves as the shared busy flag between them. Success returns RESULT_OK
 * and closes the screen, while an error leaves it open for another try.
 */
package com.sydenix.ubreath.doctor.patients;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.BaseRequestInfo;
import com.sydenix.ubreath.doctor.core.data.PatientRequestInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;

public class FriendRequestDetailsActivity extends BaseActivity {

    private ImageView avatarImgView;
    private TextView nameTextView;
    private TextView sexTextView;

    private TextView heightTextView;
    private TextView weightTextView;
    private TextView allergyTextView;
    private TextView illnessTextView;
    private TextView noteTextView;

    /**
     * Set once in initData from ClientManager's request cache, and null when the id is not found.
     */
    private PatientRequestInfo mRequest;
    private TextView ignoreTextView;
    private TextView acceptTextView;

    private View backLayout;

    /**
     * Its VISIBLE state also marks a call in flight, and both acceptRequest and ignoreRequest
     * check it before sending anything.
     */
    private ProgressBar waittingProgressBar;
    /**
     * Holds the accept and ignore buttons, which setUpView shows only for requests still waiting.
     */
    private View operationLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request_details);
        // initView must run first, because initAction and initData use the view fields it assigns
        // and would otherwise hit null.
        initView();
        initAction();
        initData();
    }

    private void initView() {
        backLayout = findViewById(R.id.ll_back);
        ignoreTextView = (TextView) findViewById(R.id.tv_ignore);
        acceptTextView = (TextView) findViewById(R.id.tv_accept);

        avatarImgView = (ImageView) findViewById(R.id.iv_avatar);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        sexTextView = (TextView) findViewById(R.id.tv_sex);
        heightTextView = (TextView) findViewById(R.id.tv_height);
        weightTextView = (TextView) findViewById(R.id.tv_weight);
        allergyTextView = (TextView) findViewById(R.id.tv_allergy);
        illnessTextView = (TextView) findViewById(R.id.tv_illness);
        noteTextView = (TextView) findViewById(R.id.tv_note);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        operationLayout = findViewById(R.id.ll_operation);
    }

    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Runs right after finish so that the backin/backout pair replaces the default
                // close animation, and every exit path uses the same pair.
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        ignoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreRequest();
            }
        });

        acceptTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRequest();
            }
        });
    }

    private void initData() {
        String requestId = getIntent().getStringExtra("request_id");
        mRequest = (PatientRequestInfo) ClientManager.getInstance().getFriendRequest(requestId);
        if (mRequest == null) {
            // finish only schedules the close, so execution still reaches setUpView below, and
            // that method's null check is what stops it from reading mRequest.
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        }
        setUpView();
    }

    private void setUpView() {
        if (mRequest != null) {

            // The loader is keyed "user_" plus the user id (id 42 gives "user_42") and is given
            // both the avatar view and the name view to fill.
            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .key("user_" + mRequest.getUserId()).avatar(avatarImgView).into(nameTextView);
            // A sex code of 0 shows 男, 1 shows 女, and any other value leaves the field blank.
            switch (mRequest.getSex()) {
                case 0:
                    sexTextView.setText("男");
                    break;
                case 1:
                    sexTextView.setText("女");
                    break;
                default:
                    sexTextView.setText("");
                    break;
            }
            // Units are appended as text, so a height of 170 shows as "170 cm".
            heightTextView.setText(mRequest.getHeight() + " cm");
            weightTextView.setText(mRequest.getWeight() + " kg");
            allergyTextView.setText(mRequest.getAllergy());
            illnessTextView.setText(mRequest.getIllness());
            noteTextView.setText(mRequest.getDescription());

            // Any state other than WAITTING hides the bar with GONE, so it also takes no layout
            // space.
            if (mRequest.getState() == BaseRequestInfo.RequestState.WAITTING) {
                operationLayout.setVisibility(View.VISIBLE);
            } else {
                operationLayout.setVisibility(View.GONE);
            }
        }
    }

    private synchronized void acceptRequest() {
        // A visible bar means an accept or ignore call is still pending, so a second tap on either
        // button only shows the busy toast.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            // Set before the call starts, so any tap that follows hits the guard above.
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().acceptFriendRequest(mRequest, new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "已接受", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    // Hiding the bar clears the busy flag so the doctor can tap again, and the
                    // returned state string goes to StateCodeUtils.alert.
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }

    }

    /**
     * Follows acceptRequest step for step, but calls refuseFriendRequest and toasts 已忽略, so a
     * change to one usually belongs in both.
     */
    private synchronized void ignoreRequest() {
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().refuseFriendRequest(mRequest, new CommonCallback() {

                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "已忽略", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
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

}
