/*
 * Robolectric tests of starting the app and logging in. A first start goes to login. A stored
 * login skips login until the server no longer knows the stored phone. The login form toasts for
 * an empty phone, an empty password and a wrong password. DatabaseManager keeps the logged-in
 * user's database open while other users' databases are opened and released. typeLogin fills both
 * fields, taps login and returns the same activity, so calls can chain.
 */
package com.sydenix.ubreath.doctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.SplashActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.DatabaseManager;
import com.sydenix.ubreath.doctor.core.LoginManager;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/** Start and automatic login, login with phone and password. */
public class LoginTest extends AppHarness {

    private static LoginActivity typeLogin(LoginActivity login, String phone, String password) {
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(phone);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(password);
        click(login, R.id.tv_login);
        return login;
    }

    @Test
    public void firstStartOpensLoginScreen() {
        SplashActivity splash = start(SplashActivity.class);
        next(splash, LoginActivity.class);
    }

    @Test
    public void storedLoginOpensMainScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        next(typeLogin(login, PHONE, PASSWORD), MainActivity.class);
        // A fresh process: the managers are gone, the stored login stays in the preferences.
        ClientManager.getInstance().releaseAllManagers();
        SplashActivity splash = start(SplashActivity.class);
        next(splash, MainActivity.class);
        // The stored flag is isLogin in the "login" preferences, read with false as the default.
        assertEquals(true, context().getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("isLogin", false));

        // The server no longer knows the stored phone (state 10006): the splash goes on to login.
        JSONObject doctor = BackendServer.state().row("doctors", "1");
        try {
            BackendServer.state().restore("doctors", "1", BackendServer.state().row("doctors", "1").put("phone", "13800009999"));
            // Clears the managers again, so the splash must check the stored login against the
            // server.
            ClientManager.getInstance().releaseAllManagers();
            next(start(SplashActivity.class), LoginActivity.class);
        } finally {
            // Restores doctor 1 so later tests can log in with PHONE.
            BackendServer.state().restore("doctors", "1", doctor);
        }
    }

    @Test
    public void loginChecksFieldsAndPassword() {
        LoginActivity login = start(LoginActivity.class);
        // The same activity is reused for all three cases, so each toast is awaited before the
        // next attempt.
        typeLogin(login, "", PASSWORD);
        waitForToast("手机号码不能为空");
        typeLogin(login, PHONE, "");
        waitForToast("密码不能为空");
        typeLogin(login, PHONE, "wrong1");
        waitForToast("密码错误");
    }

    @Test
    public void heldUserDatabaseStaysOpenPastThreeOthers() {
        loginToMain(PHONE);
        DatabaseManager databases = DatabaseManager.getInstance();
        String me = LoginManager.getInstance().getUserId();
        // Opens, or takes, the logged-in user's own database before any others.
        SQLiteDatabase mine = databases.getOrCreateDatabase(me);
        List<String> ids = List.of("901", "902", "903"); // as after three more logins on this phone
        List<SQLiteDatabase> others = new ArrayList<>();
        for (String id : ids) {
            others.add(databases.getOrCreateDatabase(id));
        }
        // Three other users' databases opening must not close the user's own.
        assertTrue(mine.isOpen());
        for (String id : ids) {
            databases.releaseDatabase(id);
        }
        databases.releaseDatabase(me);
        // Releasing another user's database once closes it.
        assertFalse(others.get(0).isOpen());
        // Releasing the user's own database once still leaves it open.
        assertTrue(mine.isOpen());
    }
}
