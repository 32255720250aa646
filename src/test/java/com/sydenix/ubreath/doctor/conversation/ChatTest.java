/*
 * Walks the basic chat path from the splash screen through login to patient 101's chat from the
 * patients tab. Two texts are sent, and the relay must show both going from doctor_1 to user_101.
 * A reply is then delivered from the patient, and all three texts must appear in the message list.
 */
package com.sydenix.ubreath.doctor.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.SplashActivity;
import com.sydenix.ubreath.doctor.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;

import standin.backend.BackendServer;

/** Open a chat with a patient and read it, send texts; the patient's reply shows. */
public class ChatTest extends AppHarness {

    @Test
    public void chatWithPatientFromPatientsTab() {
        // Checks that the splash moves on to the login screen before logging in.
        next(start(SplashActivity.class), LoginActivity.class);
        // The patients tab lists patient 101 (刘小宝); tapping the row opens the chat.
        ChatActivity chat = openPatientChat(loginToMain(PHONE), "101");
        // The title is filled with the patient's name.
        waitUntil("chat title", () -> "刘小宝".equals(text(chat, R.id.tv_title)));
        waitUntil("IM login", () -> EMClient.getInstance().getCurrentUser() != null);

        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.setText("你好，孩子最近咳嗽吗？");
        click(chat, R.id.btn_send);
        input.setText("请按时用药");
        click(chat, R.id.btn_send);
        // The input is emptied after each send.
        assertEquals("", input.getText().toString());
        waitUntil("both texts relayed to user_101", () -> relayed("doctor_1", "user_101", "你好，孩子最近咳嗽吗？")
                && relayed("doctor_1", "user_101", "请按时用药"));

        BackendServer.state().im().deliverText("user_101", "doctor_1", "Chat", "好多了，谢谢医生");
        View list = chat.findViewById(R.id.message_list);
        // The patient's reply reaches the list through the relay's delivery to doctor_1.
        waitUntil("reply in the chat", () -> shows(list, "好多了，谢谢医生"));
        assertTrue(shows(list, "你好，孩子最近咳嗽吗？"));
        assertTrue(shows(list, "请按时用药"));
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Fails at once if the id is not in the activity's layout.
        assertNotNull(view);
        return view.getText().toString();
    }

    /**
     * Matches sender, recipient and body.message. Log entries without a body object are skipped.
     */
    private static boolean relayed(String from, String to, String text) {
        for (JSONObject m : BackendServer.state().im().messages()) {
            JSONObject body = m.optJSONObject("body");
            if (from.equals(m.optString("from")) && to.equals(m.optString("to"))
                    && body != null && text.equals(body.optString("message"))) {
                return true;
            }
        }
        return false;
    }
}
