/*
 * Registers a new account from a phone number, an SMS code and a password. The get-code button
 * asks ClientManager.getPhoneCodeRegister to send a code. On success it starts a 60-second
 * countdown: a Timer thread decrements mTimeCount once a second and posts a message to mHandler,
 * which redraws the button on the thread that created the activity. The register button validates
 * all three fields and the password format, then calls ClientManager.register and finishes on
 * success. onDestroy cancels any countdown still running.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity {
    private static final int REQ_CODE_TAKE_PHOTO = 1;
    private static final int REQ_CODE_SELECT_PHOTO = 2;
    /**
     * The what value for the countdown-tick messages handled by mHandler.
     */
    private static final int MSG_TYPE_TIME_COUNT = 1;

    private ImageView backImageView;
    private DeleteEditText phoneEditText;
    private DeleteEditText passwordEditTextView;
    private EditText phoneCodeEditText;
    private TextView getPhoneCodeButton;
    private TextView registerButton;
    private View agreementLayout;

    /**
     * These are filled from the fields on each tap; register() re-reads the phone, so it sends the
     * field's current text.
     */
    private String mPhone;
    private String mPhoneCode;
    private String mPassword;

    private Timer mTimer;
    /**
     * Seconds left before another code may be requested; 0 means idle. The timer thread writes it
     * and the UI thread reads it.
     */
    private int mTimeCount = 0;
    /**
     * Created while the activity is constructed, so it processes messages on that thread's looper;
     * timer ticks reach the button only through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_TIME_COUNT:
                    // At 0 the button is re-enabled with its send label. Otherwise it stays
                    // disabled and shows the remaining seconds, e.g. 59 followed by the resend
                    // suffix.
                    if (mTimeCount == 0) {
                        getPhoneCodeButton.setEnabled(true);
                        getPhoneCodeButton.setText("发送验证码");
                    } else {
                        getPhoneCodeButton.setEnabled(false);
                        getPhoneCodeButton.setText(mTimeCount + "秒后重发");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initView();
        initOnAction();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads mTimer into a local because the timer thread may null the field between the null
        // check and the cancel call.
        Timer timer = mTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        phoneEditText = (DeleteEditText) findViewById(R.id.det_phone);
        passwordEditTextView = (DeleteEditText) findViewById(R.id.det_password);
        phoneCodeEditText = (EditText) findViewById(R.id.et_phone_code);
        getPhoneCodeButton = (TextView) findViewById(R.id.tv_get_phonecode);
        registerButton = (TextView) findViewById(R.id.tv_register);
        agreementLayout = findViewById(R.id.ll_service_agreement);

        phoneEditText.setHint("请输入手机号");
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
                RegisterActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        getPhoneCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a countdown is running, so no new code is requested until
                // mTimeCount reaches 0.
                if (mTimeCount <= 0) {
                    getPhoneCode();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        agreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ServiceAgreementActivity.class);
                startActivity(intent);
                RegisterActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }

    private void initData() {

    }

    private void getPhoneCode() {
        mPhone = phoneEditText.getText().trim();
        // Only emptiness is checked here; any rejection of the number by the server arrives as an
        // error code shown by StateCodeUtils.alert.
        if (mPhone.length() == 0) {
            Toast.makeText(getBaseContext(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            ClientManager.getInstance().getPhoneCodeRegister(mPhone, new CommonCallback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(getBaseContext(), "验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();

                    // The countdown starts only after a successful send, so a failed request can
                    // be retried at once.
                    startTimeCounter();
                }

                @Override
                public void onError(String code) {
                    StateCodeUtils.alert(code, getBaseContext());
                }
            });
        }
    }

    private void register() {
        mPhone = phoneEditText.getText().trim();
        mPhoneCode = phoneCodeEditText.getText().toString().trim();
        mPassword = passwordEditTextView.getText().trim();
        // Checks run in order and only the first failure is shown; the password format decision is
        // left to CommonUtils.checkPassword.
        if (mPhone.length() == 0) {
            Toast.makeText(getBaseContext(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
        } else if (mPhoneCode.length() == 0) {
            Toast.makeText(getBaseContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else if (mPassword.length() == 0) {
            Toast.makeText(getBaseContext(), "密码不以为空", Toast.LENGTH_SHORT).show();
        } else if (!CommonUtils.checkPassword(mPassword)) {
            Toast.makeText(getBaseContext(), "密码必需是6-20位的字母或者数字", Toast.LENGTH_SHORT).show();
        } else {
            // Sends the same generatePassword transform that LoginActivity uses, so the stored
            // credential matches what a later login sends; note the argument order phone,
            // password, code.
            ClientManager.getInstance().register(mPhone,
                    CommonUtils.generatePassword(mPassword), mPhoneCode,
                    new CommonCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getApplicationContext(),
                                    "注册成功",Toast.LENGTH_SHORT).show();
                            // On success the activity finishes and the previous screen reappears,
                            // with the same back animation as the back button.
                            RegisterActivity.this.finish();
                            RegisterActivity.this.overridePendingTransition(R.anim.backin,
                                    R.anim.backout);
                        }

                        @Override
                        public void onError(String code) {
                            StateCodeUtils.alert(code, getBaseContext());
                        }
                    });
        }
    }

    /**
     * The null check keeps a second successful send during a countdown from starting another
     * timer. Trace: the first message shows 60 at once, the first tick comes after one second and
     * shows 59, and the sixtieth tick reaches 0, stops the timer and re-enables the button.
     */
    private void startTimeCounter() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimeCount = 60;
            Message msg = new Message();
            msg.what = MSG_TYPE_TIME_COUNT;
            mHandler.sendMessage(msg);

            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimeCount--;
                    if (mTimeCount == 0) {
                        // Cancelling from inside a running TimerTask lets this run finish but
                        // schedules no more. Nulling the field lets the next successful send
                        // create a new timer.
                        mTimer.cancel();
                        mTimer = null;
                    }

                    Message msg = new Message();
                    msg.what = MSG_TYPE_TIME_COUNT;
                    mHandler.sendMessage(msg);
                }
            }, DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
