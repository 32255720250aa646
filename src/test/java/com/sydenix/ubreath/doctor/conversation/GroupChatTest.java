package com.sydenix.ubreath.doctor.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.patients.ChatGroupsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** C17-C25, C36, C37: group chats and the group's details screen, from the patients tab's "我的群组". */
public class GroupChatTest extends AppHarness {

    /** Patients tab → 我的群组. */
    private static ChatGroupsActivity openGroups(MainActivity main) {
        click(main, R.id.tv_tab_patients);
        waitUntil("我的群组 row", () -> main.findViewById(R.id.ll_my_chat_group) != null);
        click(main, R.id.ll_my_chat_group);
        return next(main, ChatGroupsActivity.class);
    }

    /** Taps the row of the group with this IM id; returns its chat. */
    private static ChatActivity openGroupChat(ChatGroupsActivity groups, String huanxinId) {
        ListView list = (ListView) groups.findViewById(R.id.lv_groups);
        int[] row = {-1};
        waitUntil("group " + huanxinId + " listed", () -> {
            for (int i = 1; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof GroupInfo && huanxinId.equals(((GroupInfo) item).getHuanxin_id())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.performItemClick(null, row[0], 0);
        return next(groups, ChatActivity.class);
    }

    /** The last message doctor_1 sent to this IM id. */
    private static JSONObject lastSent(String to) {
        JSONObject last = null;
        for (JSONObject m : BackendServer.state().im().messages()) {
            if ("doctor_1".equals(m.optString("from")) && to.equals(m.optString("to"))) {
                last = m;
            }
        }
        return last;
    }

    @Test
    public void mentionMemberByTypingAt() throws Exception {
        ChatActivity chat = openGroupChat(openGroups(loginToMain(PHONE)), "200000000001");
        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.append("@");
        GroupMemberChooseActivity choose = next(chat, GroupMemberChooseActivity.class);
        ListView members = (ListView) choose.findViewById(R.id.lv_group_members);
        waitUntil("members loaded", () -> members.getCount() == 3); // doctor 2, patients 101, 102
        int row = -1;
        for (int i = 0; i < members.getCount(); i++) {
            if ("user_102".equals(((GroupInfo.GroupMemberInfo) members.getItemAtPosition(i)).getHuanxinId())) {
                row = i;
            }
        }
        members.performItemClick(null, row, 0);
        returnResult(choose, chat);
        assertEquals("@陈小雨 ", input.getText().toString()); // the chip replaced the typed "@"
        input.append("请今天复诊");
        click(chat, R.id.btn_send);
        waitUntil("sent to the group", () -> lastSent("200000000001") != null);
        JSONObject remind = new JSONObject(lastSent("200000000001").getJSONObject("attributes").get("remind").toString());
        assertEquals("[\"user_102\"]", remind.getJSONArray("remind_id").toString());
        assertEquals("200000000001", remind.getString("group_id"));
    }

    @Test
    public void newestNoticePopsUpUntilRead() {
        ChatGroupsActivity groups = openGroups(loginToMain(PHONE));
        ChatActivity chat = openGroupChat(groups, "200000000001");
        waitUntil("notice pop-up", () -> latestPopup() != null && latestPopup().isShowing());
        View pop = latestPopup().getContentView();
        assertEquals("入群须知", ((TextView) pop.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("请家长在群内文明交流，急症请直接就医。", ((TextView) pop.findViewById(R.id.tv_content)).getText().toString());
        pop.findViewById(R.id.tv_ok).performClick();
        assertFalse(latestPopup().isShowing());
        chat.finish();
        openGroupChat(groups, "200000000001");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse("read notice shown again", latestPopup().isShowing());
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
