/*
 * Signs a user in by phone and password and then sends them to the screen that matches their
 * authentication status. onCreate looks up the views, attaches the click handlers and fills in the
 * phone number stored by ClientManager. A login tap checks that both fields are non-empty. login()
 * then shows the progress bar, which also acts as the busy flag, and sends the phone and a
 * password transformed by CommonUtils.generatePassword through ClientManager.login. Each callback
 * moves to the UI thread and hides the bar. On success it routes on getIsAuthenticate(); on error
 * it alerts the code and may open verification.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.RemindMessageManager;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

/**
 * 登入
 */
public class LoginActivity extends BaseActivity {
    // 是否登录成功,防止重复调用
    private boolean mLoginSuccess = false;

    private DeleteEditText phoneEditText;
    private DeleteEditText passwordEditText;
    private TextView loginButton;
    private TextView registerTextView;
    private TextView forgetPasswdTextView;
    /**
     * Visible while a login request is waiting for its callback; login() reads this visibility to
     * refuse a second request, so both callbacks must hide it again.
     */
    private ProgressBar waittingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Order matters: initOnAction and initData dereference the view fields that initView
        // assigns, and would throw NullPointerException if run first.
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        phoneEditText = (DeleteEditText) findViewById(R.id.det_phone);
        passwordEditText = (DeleteEditText) findViewById(R.id.det_password);
        loginButton = (TextView) findViewById(R.id.tv_login);
        registerTextView = (TextView) findViewById(R.id.tv_register);
        forgetPasswdTextView = (TextView) findViewById(R.id.tv_forget_passwd);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        phoneEditText.setHint("请输入手机号码");
        // Phone input type brings up a numeric keypad; the hint and type are set in code rather
        // than taken from the layout.
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private void initOnAction() {
        registerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        forgetPasswdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), FindPasswdFirstStepActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, and the else-if chain
                // reports only the first empty field, phone before password.
                if (phoneEditText.getText().trim().length() == 0) {
                    Toast.makeText(getBaseContext(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (passwordEditText.getText().trim().length() == 0) {
                    Toast.makeText(getBaseContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                } else
                    login();
            }
        });
    }

    private void initData() {
        // Pre-fills the field with whatever phone ClientManager currently holds, so a returning
        // user only needs to type the password.
        phoneEditText.setText(ClientManager.getInstance().getPhone());
    }

    private void autoLogin() {
        boolean auto = ClientManager.getInstance().tryAutoLogin(new CommonCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String code) {
                StateCodeUtils.alert(code, getBaseContext());
                handleUnVerified(code);

            }
        });
        if (auto) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
        phoneEditText.setText(ClientManager.getInstance().getPhone());
    }

    /**
     * The visibility check rejects taps while an earlier request is still pending; the bar becomes
     * visible before the network call and is hidden only inside the callbacks.
     */
    private synchronized void login() {
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后", Toast.LENGTH_SHORT).show();
            return;
        }

        final String phone = phoneEditText.getText().trim();
        // The password is trimmed before hashing, so " abc " and "abc" produce the same generated
        // password.
        String passwd = passwordEditText.getText().trim();

        waittingProgressBar.setVisibility(View.VISIBLE);

        // The server receives the output of generatePassword, not the typed text; RegisterActivity
        // applies the same transform, so the two must stay in step or registered accounts stop
        // matching.
        ClientManager.getInstance().login(phone, CommonUtils.generatePassword(passwd),
                new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        // Both callbacks touch views, so they post to the UI thread whichever
                        // thread ClientManager calls them on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waittingProgressBar.setVisibility(View.GONE);
                                handleLoginSuccess();
                            }
                        });
                    }

                    @Override
                    public void onError(final String code) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waittingProgressBar.setVisibility(View.GONE);
                                StateCodeUtils.alert(code, getBaseContext());
                                // Runs after the generic alert, so the user sees the error message
                                // and may also be taken to the verification screen.
                                handleUnVerified(code);
                            }
                        });
                    }
                });
    }

    /**
     * mLoginSuccess makes the routing run at most once per activity instance, even if the success
     * path is reached twice; the flag is set only after the new screen has been started.
     */
    private synchronized void handleLoginSuccess() {
        if (!mLoginSuccess) {
            boolean forceVerify = false;
            if (forceVerify) {
                Intent intent = new Intent(getBaseContext(), AuthenticationInfoActivity.class);
                startActivity(intent);
            } else {
                ClientManager.getInstance().releaseAllManagers();
                RemindMessageManager.getInstance().init();

                // Routing by status: 0 prompts for authentication info, 1 opens the main screen, 2
                // reports a rejection and reopens authentication info, and 3 shows the in-progress
                // screen. For example, a status of 2 shows the rejection toast and then starts
                // AuthenticationInfoActivity.
                int status = ClientManager.getInstance().getIsAuthenticate();
                Intent intent = null;
                switch (status) {
                    case 0:
                        // Uses the application context so the toast outlives this activity, which
                        // finishes a moment later.
                        Toast.makeText(getApplicationContext(), "请填写认证信息",
                                Toast.LENGTH_SHORT).show();
                        intent = new Intent(getBaseContext(), AuthenticationInfoActivity.class);
                        break;
                    case 1:
                        intent = new Intent(getBaseContext(), MainActivity.class);
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "认证未通过,请重新填写认证信息",
                                Toast.LENGTH_SHORT).show();
                        intent = new Intent(getBaseContext(), AuthenticationInfoActivity.class);
                        break;
                    case 3:
                        intent = new Intent(getBaseContext(), VerifyInProgressActivity.class);
                        break;
                }

                startActivity(intent);
                // Finishing removes the login screen from the back stack, so Back from the next
                // screen does not return here.
                finish();
            }

            mLoginSuccess = true;
        }
    }

    /**
     * Only the exact string "30000" opens VerifiyActivity. The login screen is not finished, so
     * the user comes back to it after verifying.
     */
    private void handleUnVerified(String code) {
        if ("30000".equals(code)) {
            Intent intent = new Intent(getBaseContext(), VerifiyActivity.class);
            startActivity(intent);
        }
    }
}
