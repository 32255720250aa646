/*
 * Covers registration and the service agreement screen. One test types a phone, requests an SMS
 * code, reads that code from BackendServer.state(), and submits a wrong code, then a short
 * password, then valid data, waiting for the matching toast each time. The login screen that
 * opened registration is reused afterwards to log the new account in. The other test checks that
 * the agreement WebView loads a backend URL, fetches that URL directly and checks the page text.
 */
package com.sydenix.ubreath.doctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.backend.BackendServer;

/** Register with an SMS code, read the service agreement. */
public class RegisterTest extends AppHarness {
    /**
     * The number the first test registers; registration has to succeed for it.
     */
    private static final String NEW_PHONE = "13800000031";

    /**
     * Opens registration from the login screen's register link and returns the started
     * RegisterActivity.
     */
    private static RegisterActivity openRegister(LoginActivity login) {
        click(login, R.id.tv_register);
        return next(login, RegisterActivity.class);
    }

    /**
     * Sets only the code and password; the phone typed earlier stays in its field across repeated
     * submits.
     */
    private static void submit(RegisterActivity register, String code, String password) {
        ((EditText) register.findViewById(R.id.et_phone_code)).setText(code);
        ((DeleteEditText) register.findViewById(R.id.det_password)).setText(password);
        click(register, R.id.tv_register);
    }

    @Test
    public void registerWithSmsCodeThenLogIn() {
        LoginActivity login = start(LoginActivity.class);
        RegisterActivity register = openRegister(login);
        ((DeleteEditText) register.findViewById(R.id.det_phone)).setText(NEW_PHONE);
        click(register, R.id.tv_get_phonecode);
        waitForToast("验证码发送成功，请注意查收");
        TextView send = register.findViewById(R.id.tv_get_phonecode);
        // Waits rather than asserts at once, since the countdown text appears after the send
        // succeeds.
        waitUntil("countdown", () -> send.getText().toString().matches("\\d+秒后重发"));
        assertFalse(send.isEnabled());

        String code = BackendServer.state().smsCode(NEW_PHONE);
        // A code that surely differs from the real one, paired with a valid password so that only
        // the code check can fail.
        submit(register, "000000".equals(code) ? "111111" : "000000", "newpw3");
        waitForToast("验证码验证失败");
        // Correct code but "abc" (3 characters) is too short, so the password rule toast is
        // expected.
        submit(register, code, "abc");
        waitForToast("密码必需是6-20位的字母或者数字");
        submit(register, code, "newpw3");
        waitForToast("注册成功");
        // Registration finishes its screen, and the earlier LoginActivity is used again to log in.
        assertTrue(register.isFinishing());

        // The new account logs in; not verified yet, so the verification profile follows.
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(NEW_PHONE);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText("newpw3");
        click(login, R.id.tv_login);
        next(login, AuthenticationInfoActivity.class);
    }

    @Test
    public void serviceAgreementLoadsFromBackend() throws Exception {
        RegisterActivity register = openRegister(start(LoginActivity.class));
        click(register, R.id.ll_service_agreement);
        ServiceAgreementActivity agreement = next(register, ServiceAgreementActivity.class);
        // The WebView's last loaded URL must equal HttpClientManager.URL plus this path exactly.
        String url = HttpClientManager.URL + "/index.php/Home/Index/fuwuxieyi.html";
        assertEquals(url, shadowOf((WebView) agreement.findViewById(R.id.wb_service_agreement)).getLastLoadedUrl());
        // Fetches the same URL over the network and checks that the served page contains the
        // agreement title text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("服务协议"));
        }
        click(agreement, R.id.ll_back);
        assertTrue(agreement.isFinishing());
    }
}
