package com.sydenix.ubreath.doctor.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.SplashActivity;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.login.LoginActivity;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONObject;
import org.junit.Test;

import standin.backend.BackendServer;

/** C1 open a chat with a patient and read it, C2 send texts; the patient's reply shows. */
public class ChatTest extends AppHarness {

    @Test
    public void chatWithPatientFromPatientsTab() {
        LoginActivity login = next(start(SplashActivity.class), LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(PHONE);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        MainActivity main = next(login, MainActivity.class);
        click(main, R.id.tv_tab_patients);

        // The patients tab lists patient 101 (刘小宝); tapping the row opens the chat.
        ExpandableListView patients = (ExpandableListView) main.findViewById(R.id.lv_patients);
        int[] row = new int[2];
        waitUntil("patient 101 in the list", () -> findPatient(patients.getExpandableListAdapter(), "101", row));
        patients.expandGroup(row[0]);
        int flat = patients.getFlatListPosition(ExpandableListView.getPackedPositionForChild(row[0], row[1]));
        patients.performItemClick(null, flat, 0);
        ChatActivity chat = next(main, ChatActivity.class);
        waitUntil("chat title", () -> "刘小宝".equals(text(chat, R.id.tv_title)));
        waitUntil("IM login", () -> EMClient.getInstance().getCurrentUser() != null);

        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.setText("你好，孩子最近咳嗽吗？");
        click(chat, R.id.btn_send);
        input.setText("请按时用药");
        click(chat, R.id.btn_send);
        assertEquals("", input.getText().toString());
        waitUntil("both texts relayed to user_101", () -> relayed("doctor_1", "user_101", "你好，孩子最近咳嗽吗？")
                && relayed("doctor_1", "user_101", "请按时用药"));

        BackendServer.state().im().deliverText("user_101", "doctor_1", "Chat", "好多了，谢谢医生");
        View list = chat.findViewById(R.id.message_list);
        waitUntil("reply in the chat", () -> shows(list, "好多了，谢谢医生"));
        assertTrue(shows(list, "你好，孩子最近咳嗽吗？"));
        assertTrue(shows(list, "请按时用药"));
    }

    private static boolean findPatient(ExpandableListAdapter adapter, String id, int[] row) {
        if (adapter == null) {
            return false;
        }
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                if (child instanceof PatientInfo && id.equals(((PatientInfo) child).getId())) {
                    row[0] = g;
                    row[1] = c;
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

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

    /** Whether a shown view under root has this text. */
    private static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
