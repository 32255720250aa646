/*
 * Tests the single-line and multi-line text input screens opened from rows of
 * AuthenticationInfoActivity. The test registers and logs in its own account, waits for the
 * profile to load, then opens the name row and the introduction row in turn. For each screen,
 * checkInput submits whitespace (expecting the empty toast) and then padded text. It checks that
 * the trimmed text comes back as the "input" extra and lands in the caller's row once the result
 * is delivered by hand.
 */
package com.sydenix.ubreath.doctor.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.junit.Test;


import standin.backend.BackendServer;

/** Enter a text value: single-line and multi-line input screens, reached from the verification profile. */
public class TextInputTest extends AppHarness {
    /**
     * Phone of the account registered and used only by this test.
     */
    private static final String OWN_PHONE = "13800000131";

    /** Types the text and taps ok. */
    private static void submit(Activity input, String text) {
        // The single-line screen uses a DeleteEditText with id det_input and the multi-line screen
        // a plain EditText with id et_input, so the field is chosen by screen type.
        if (input instanceof SingleLineTextInputActivity) {
            ((DeleteEditText) input.findViewById(R.id.det_input)).setText(text);
        } else {
            ((EditText) input.findViewById(R.id.et_input)).setText(text);
        }
        click(input, R.id.tv_ok);
    }

    /** Checks the empty toast, then returns the trimmed text to the caller and checks its row. */
    private static void checkInput(AuthenticationInfoActivity caller, Activity input, String empty, int rowText) {
        // Two spaces count as empty after trimming, so the screen shows the caller-specific empty
        // toast instead of returning.
        submit(input, "  ");
        waitForToast(empty);
        submit(input, " 李四 ");
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("李四", shadowOf(input).getResultIntent().getStringExtra("input"));
        // Robolectric does not route results between activities, so the input screen's result is
        // delivered to the caller to make it update its row.
        shadowOf(caller).receiveResult(input.getIntent(), Activity.RESULT_OK, shadowOf(input).getResultIntent());
        assertEquals("李四", ((TextView) caller.findViewById(rowText)).getText().toString());
    }

    @Test
    public void inputScreensCheckLengthAndReturnText() {
        ClientManager cm = ClientManager.getInstance();
        // The account is created through ClientManager; both calls must report "0".
        assertEquals("0", call(cb -> cm.getPhoneCodeRegister(OWN_PHONE, cb)));
        String code = BackendServer.state().smsCode(OWN_PHONE);
        assertEquals("0", call(cb -> cm.register(OWN_PHONE, CommonUtils.generatePassword(PASSWORD), code, cb)));
        LoginActivity login = start(LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(OWN_PHONE);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        AuthenticationInfoActivity info = next(login, AuthenticationInfoActivity.class);
        // Rows are tapped only after the loading indicator is hidden, once the profile has been
        // filled in.
        waitUntil("profile", () -> info.findViewById(R.id.pb_waitting).getVisibility() != android.view.View.VISIBLE);

        click(info, R.id.rl_name);
        SingleLineTextInputActivity name = next(info, SingleLineTextInputActivity.class);
        DeleteEditText nameText = name.findViewById(R.id.det_input);
        // The typed text has 22 characters; the field keeps only the first 20, which the next line
        // checks.
        nameText.setText("一二三四五六七八九十一二三四五六七八九十多余");
        assertEquals(20, nameText.getText().length());
        checkInput(info, name, "输入不能为空", R.id.tv_name);

        click(info, R.id.rl_introduce);
        TextInputActivity intro = next(info, TextInputActivity.class);
        assertEquals("简介", ((TextView) intro.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) intro.findViewById(R.id.et_input)).setText("哮喘");
        // The counter shows typed length over 200: two characters give "2/200".
        assertEquals("2/200", ((TextView) intro.findViewById(R.id.tv_counter)).getText().toString());
        // The multi-line screen uses its own empty-input toast text, different from the name
        // screen's.
        checkInput(info, intro, "输入内容不能为空", R.id.tv_brief);
    }
}
