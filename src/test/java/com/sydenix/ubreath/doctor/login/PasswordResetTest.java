/*
 * Walks a doctor through the forgotten-password flow end to end against the BackendServer state.
 * The test first registers its own account through ClientManager, then drives the LoginActivity,
 * the first step (phone plus SMS code) and the second step (new password) with toasts as
 * checkpoints. The SMS code is read back from BackendServer.state(), so a wrong code and the right
 * one can both be tried. The original LoginActivity instance is reused at the end to show that the
 * old password fails and the new one logs in.
 */
package com.sydenix.ubreath.doctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.junit.Test;


import standin.backend.BackendServer;

/** Reset a forgotten password in two steps. */
public class PasswordResetTest extends AppHarness {
    /**
     * Phone number used only here, so resetting its password cannot affect accounts other tests
     * log in with.
     */
    private static final String OWN_PHONE = "13800000051";

    /**
     * Fills both login fields and taps login on an already started LoginActivity; the test calls
     * it twice on the same instance.
     */
    private static void typeLogin(LoginActivity login, String password) {
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(OWN_PHONE);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(password);
        click(login, R.id.tv_login);
    }

    @Test
    public void resetPasswordThenLogInWithIt() {
        // An account of its own, so no other test loses its password.
        ClientManager cm = ClientManager.getInstance();
        // Registration bypasses the UI: request a code, read it from the backend state, then
        // register with PASSWORD run through CommonUtils.generatePassword; each call must report
        // "0".
        assertEquals("0", call(cb -> cm.getPhoneCodeRegister(OWN_PHONE, cb)));
        String regCode = BackendServer.state().smsCode(OWN_PHONE);
        assertEquals("0", call(cb -> cm.register(OWN_PHONE, CommonUtils.generatePassword(PASSWORD), regCode, cb)));

        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_forget_passwd);
        FindPasswdFirstStepActivity first = next(login, FindPasswdFirstStepActivity.class);
        ((DeleteEditText) first.findViewById(R.id.det_phone)).setText(OWN_PHONE);
        // The code must be requested before the countdown checks: afterwards the send button is
        // disabled and shows a seconds countdown.
        click(first, R.id.tv_get_phonecode);
        waitForToast("验证码已发送,请注意查收");
        TextView send = first.findViewById(R.id.tv_get_phonecode);
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().matches("\\d+秒后重发"));

        String code = BackendServer.state().smsCode(OWN_PHONE);
        EditText codeText = first.findViewById(R.id.et_phone_code);
        // Picks a code guaranteed to differ from the real one, e.g. real "482913" gives "000000",
        // real "000000" gives "111111", so the failure toast is certain.
        codeText.setText("000000".equals(code) ? "111111" : "000000");
        click(first, R.id.tv_next);
        waitForToast("验证码验证失败");
        codeText.setText(code);
        click(first, R.id.tv_next);
        FindPasswdSecondStepActivity second = next(first, FindPasswdSecondStepActivity.class);
        // The second step gets the phone and the verified code as intent extras from the first
        // step.
        assertEquals(OWN_PHONE, second.getIntent().getStringExtra("phone"));
        assertEquals(code, second.getIntent().getStringExtra("phonecode"));

        DeleteEditText password = second.findViewById(R.id.det_password);
        // "short" has 5 characters, one below the 6 minimum, so the length toast appears; "newpw5"
        // has exactly 6 and is accepted.
        password.setText("short");
        click(second, R.id.tv_finish);
        waitForToast("密码必需是6-20位的字母或数字");
        password.setText("newpw5");
        click(second, R.id.tv_finish);
        waitForToast("修改密码成功");

        // After the reset, the registration password must be rejected and only "newpw5" reaches
        // AuthenticationInfoActivity.
        typeLogin(login, PASSWORD);
        waitForToast("密码错误");
        typeLogin(login, "newpw5");
        next(login, AuthenticationInfoActivity.class);
    }
}
