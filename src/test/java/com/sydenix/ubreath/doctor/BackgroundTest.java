/*
 * Each test logs a doctor in through the login screen, causes an event from outside the app and
 * waits on the main looper for the app's answer. The events are an IM disconnect, an expired
 * session, an incoming message or another doctor's group edits. They arrive either through the
 * ImRelay kept in the backend's state or through plain HTTP posts that act as a second device with
 * its own session cookie. Tests that change backend data (a password, a group mute, a group) undo
 * it in finally, so later tests in the same run see that data unchanged.
 */
package com.sydenix.ubreath.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.login.LoginActivity;
import com.sydenix.ubreath.doctor.selfinfo.ClinicTimeActivity;
import com.sydenix.ubreath.doctor.selfinfo.DoctorBaseInfoActivity;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;
import standin.backend.ImRelay;

/**
 * Forced logout, IM reconnect, session expiry, new-message notifications, group list refresh: what the application does in the background while a doctor is logged in.
 */
public class BackgroundTest extends AppHarness {
    /**
     * A third doctor's account, used only by the test that changes a password, so the PHONE
     * account the other tests share keeps PASSWORD.
     */
    private static final String PHONE_3 = "13800000003";
    /**
     * Group chat id that messages are delivered to and whose notifications the muting test turns
     * off and back on.
     */
    private static final String GROUP = "200000000001";

    /**
     * The relay through which tests push IM events (disconnects, messages) to the app's IM client.
     */
    private static ImRelay im() {
        return BackendServer.state().im();
    }

    /**
     * Unlike loginToMain, the next activity is never started; its intent only shows that the login
     * call finished.
     */
    private static void login(String phone) {
        LoginActivity login = start(LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(phone);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        waitUntil("login", () -> shadowOf(login).getNextStartedActivity() != null);
    }

    /** Waits until something (the application here) opens the login screen. */
    private static void waitForLoginScreen() {
        // Polls the application rather than an activity because the app opens the login screen
        // itself; each poll takes one started intent, so other screens started meanwhile are
        // skipped.
        waitUntil("login screen", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return intent != null && LoginActivity.class.getName().equals(intent.getComponent().getClassName());
        });
    }

    /** Sets a doctor's password the way another device would: SMS code and reset. */
    private static void resetPassword(String phone, String password) {
        // The SMS code is read back from the backend's state, and the new password is sent hashed
        // by generatePassword, the same form the login post below uses.
        assertEquals("0", call(cb -> ClientManager.getInstance().getPhoneCodePasswd(phone, cb)));
        String code = BackendServer.state().smsCode(phone);
        assertEquals("0", call(cb -> ClientManager.getInstance().resetPasswd(phone,
                CommonUtils.generatePassword(password), code, cb)));
    }

    @Test
    public void imLoginElsewhereForcesLogout() {
        login(PHONE);
        // The relay must accept a disconnect for doctor_1, the IM account that the PHONE login
        // uses.
        assertTrue(im().queueDisconnect("doctor_1"));
        waitForToast("您的账号在其他设备上登录");
        waitForLoginScreen();
        // After the forced logout the client manager must no longer count the doctor as logged in.
        assertFalse(ClientManager.getInstance().isLogin());
    }

    /** Posts a form to the backend as another device would, with that device's session cookie. */
    private static HttpURLConnection post(String path, String form, String cookie) throws Exception {
        // Goes to BackendServer.url() directly, past the app's HTTP client; the connection is
        // returned so callers can read its headers or its body.
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; anything but 200 fails the test here.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    /**
     * The whole body is read as one JSON object.
     */
    private static JSONObject reply(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void imDisconnectOtherThanLoginElsewhereLogsInAgain() throws Exception {
        login(PHONE);
        // The IM server forgets the session: the IM client reports a disconnect other than 206.
        Method token = EMClient.class.getDeclaredMethod("getToken");
        token.setAccessible(true);
        post("/im/logout", "token=" + token.invoke(EMClient.getInstance()), null);
        // Checked before waiting so that being online again later can only come from the app's own
        // reconnect.
        assertFalse(im().isOnline("doctor_1"));
        waitUntil("IM login again", () -> im().isOnline("doctor_1"));
        assertTrue(ClientManager.getInstance().isLogin());
        // No toast: this disconnect is handled silently, unlike the forced logout above.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionLogsInAgainUnlessPasswordChanged() {
        login(PHONE_3);
        // With every session expired, the clinic-time screen's first load is refused and its
        // progress bar is hidden.
        BackendServer.state().expireSessions();
        ClinicTimeActivity clinic = start(ClinicTimeActivity.class);
        waitUntil("load refused", () -> clinic.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        // The manager call is repeated on each poll until the re-login done in the background lets
        // it answer "0".
        waitUntil("session back", () -> "0".equals(call(cb -> ClientManager.getInstance().loadClinicTime(cb))));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Once the password has changed elsewhere, the saved one can no longer log in again, so
        // the app has to send the doctor back to the login screen.
        resetPassword(PHONE_3, "other1");
        try {
            BackendServer.state().expireSessions();
            start(DoctorBaseInfoActivity.class);
            waitForToast("密码被修改,请重新登录");
            waitForLoginScreen();
        } finally {
            // Puts PASSWORD back even when the checks fail, so later tests can still log in as
            // PHONE_3.
            resetPassword(PHONE_3, PASSWORD);
        }
    }

    private static String notificationText() {
        // Text of the first posted notification, or null when none is posted; the test clears all
        // notifications between checks so that the first one is the one it waits for.
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void newMessagesNotifyExceptInMutedGroups() throws Exception {
        login(PHONE);
        // A copy-on-write list lets waitUntil read the ids on the test thread while the listener
        // may add to it from another thread.
        List<String> received = new CopyOnWriteArrayList<>();
        EMMessageListener recorder = new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> list) {
                for (EMMessage message : list) {
                    received.add(message.getMsgId());
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> list) {
            }

            @Override
            public void onMessageReadAckReceived(List<EMMessage> list) {
            }

            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> list) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }
        };
        // A muted message posts no notification, so this listener is the only sign that it has
        // arrived.
        EMClient.getInstance().chatManager().addMessageListener(recorder);
        try {
            im().deliverText("user_101", "doctor_1", "Chat", "医生您好");
            waitUntil("notification", () -> "医生您好".equals(notificationText()));

            // Muting comes first and cancelAll second, so the notification left by the first
            // message cannot be read as one for the muted group.
            ClientManager.getInstance().setChatGroupNotNotified(GROUP, true);
            ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            String muted = im().deliverText("user_101", GROUP, "GroupChat", "大家好");
            waitUntil("muted message", () -> received.contains(muted));
            // The muted message was received, yet nothing was posted.
            assertNull(notificationText());

            // A remind attribute naming doctor_1 still notifies inside the muted group, with the
            // message text as the notification text.
            JSONObject remind = new JSONObject().put("remind_id", new JSONArray().put("doctor_1"))
                    .put("group_id", "1").put("group", "哮喘交流群").put("nick", "小明妈妈");
            im().deliver("user_101", new JSONObject().put("to", GROUP).put("chatType", "GroupChat").put("type", "TXT")
                    .put("attributes", new JSONObject().put("remind", remind))
                    .put("body", new JSONObject().put("message", "@王明 请看一下")));
            waitUntil("remind notification", () -> "@王明 请看一下".equals(notificationText()));
        } finally {
            EMClient.getInstance().chatManager().removeMessageListener(recorder);
            // Unmuting in finally keeps the group notifying for later tests.
            ClientManager.getInstance().setChatGroupNotNotified(GROUP, false);
        }
    }

    @Test
    public void otherDoctorsGroupChangesReloadChatGroups() throws Exception {
        login(PHONE);
        // Doctor 2, on her own device, creates a group with doctor 1, removes her and adds her again.
        String cookie = post("/Home/Doctorlogin/login", "phone=13800000002&password="
                + CommonUtils.generatePassword(PASSWORD), null).getHeaderField("Set-Cookie").split(";")[0];
        // The new group's id comes from the addChatGroup reply; doctor=1 makes doctor 1 a member.
        String id = reply(post("/Home/Doctor/addChatGroup", "name=" + URLEncoder.encode("会诊群", "UTF-8")
                + "&doctor=1", cookie)).getString("id");
        try {
            waitUntil("new group listed", () -> ClientManager.getInstance().getChatGroup(id) != null);
            // member_id=1 is doctor 1, the logged-in doctor, so the app must drop the group from
            // its list.
            assertEquals("0", reply(post("/Home/Doctor/DeleteChatGroupMember", "id=" + id + "&member_id=1&type=1",
                    cookie)).getString("state"));
            waitUntil("group gone", () -> ClientManager.getInstance().getChatGroup(id) == null);
            assertEquals("0", reply(post("/Home/Doctor/addChatGroupMember", "id=" + id + "&member_id=1&type=1",
                    cookie)).getString("state"));
            waitUntil("group back", () -> ClientManager.getInstance().getChatGroup(id) != null);
        } finally {
            // Called with the new group's id so the group does not stay in the backend for later
            // tests.
            BackendServer.state().restore("chat_groups", id, null);
        }
    }
}
