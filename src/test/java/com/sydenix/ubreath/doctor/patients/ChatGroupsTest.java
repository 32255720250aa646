/*
 * Tests the chat group screens reached from the patients tab and the multi-send recipient picker.
 * After loginToMain, the tests check group rows for role, member count and names, and check the
 * intent extras used to open a group chat. They also create a group from picked contacts and then
 * remove the new row from the backend, and read the recipient ids returned to MultiSendActivity.
 */
package com.sydenix.ubreath.doctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.home.MultiSendActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import standin.backend.BackendServer;

/**
 * My chat groups, creating one, picking recipients for a multi-send. Adding members from the
 * group details' add tile through FriendsChooseActivity is conversation/GroupMembersTest#addPatientFromDetailsAddTile.
 */
public class ChatGroupsTest extends PatientsHarness {

    /**
     * Finds the "我的群组" row first so the patients tab has built its list before ll_my_chat_group is
     * clicked.
     */
    private static ChatGroupsActivity openChatGroups(MainActivity main) {
        row(patientsTab(main), "我的群组");
        click(main, R.id.ll_my_chat_group);
        return next(main, ChatGroupsActivity.class);
    }

    @Test
    public void chatGroupsListedByOwnerAndOpened() {
        ChatGroupsActivity groups = openChatGroups(loginToMain(PHONE));
        View mine = row(groups, R.id.lv_groups, "哮喘交流群");
        // An owned group shows the owner label, members over the limit (4/200) and the member
        // names.
        assertTrue(shows(mine, "您创建的群组") && shows(mine, "4/200") && shows(mine, "王明") && shows(mine, "李华 ")); // owner, other doctors
        assertTrue(shows(row(groups, R.id.lv_groups, "脱敏治疗群"), "您加入的群组"));
        tap(groups.findViewById(R.id.lv_groups), "哮喘交流群");
        ChatActivity chat = next(groups, ChatActivity.class);
        // A group chat opens with the group's id as userId and chatType 2.
        assertEquals("200000000001", chat.getIntent().getStringExtra("userId"));
        assertEquals(2, chat.getIntent().getIntExtra("chatType", 0));
    }

    @Test
    public void createChatGroupFromPickedContacts() {
        // Predicts the new group's id as row count plus one, e.g. 3 rows give "4"; the finally
        // block removes that row by passing null.
        String before = String.valueOf(BackendServer.state().rows("chat_groups").size() + 1);
        try {
            ChatGroupsActivity groups = openChatGroups(loginToMain(PHONE));
            click(groups, R.id.iv_create_chatgroup);
            FriendsChooseActivity choose = next(groups, FriendsChooseActivity.class);
            View list = choose.findViewById(R.id.lv_friends);
            tap(list, "李华");
            tap(list, "周小乐");
            // The ok button counts the selections: two taps give "确定(2)".
            assertTrue(shows(choose.findViewById(R.id.tv_ok), "确定(2)"));
            click(choose, R.id.tv_ok);
            waitForToast("创建聊天群成功");
            JSONObject group = BackendServer.state().row("chat_groups", before);
            assertEquals("王明的群聊", group.optString("name"));
            // Three members: the two picked contacts plus the creating doctor.
            assertEquals(3, group.optJSONArray("members").length());
            // The chat opened after creation uses the new group's huanxin_id as its userId.
            assertEquals(group.optString("huanxin_id"), next(choose, ChatActivity.class).getIntent().getStringExtra("userId"));
        } finally {
            BackendServer.state().restore("chat_groups", before, null);
        }
    }

    @Test
    public void pickRecipientsForMultiSend() {
        MainActivity main = loginToMain(PHONE);
        waitUntil("home page", () -> main.findViewById(R.id.ll_multi_sent) != null);
        // The chooser lists only contacts loaded earlier, so pending loads must finish first.
        waitForLoads(); // the chooser lists the contacts loaded at the start
        click(main, R.id.ll_multi_sent);
        MultiSendActivity send = next(main, MultiSendActivity.class);
        ((EditText) send.findViewById(R.id.edt_input)).setText("明天停诊一天");
        click(send, R.id.tv_send);
        FriendsChooseActivity choose = next(send, FriendsChooseActivity.class);
        tap(choose.findViewById(R.id.lv_friends), "李华");
        tap(choose.findViewById(R.id.lv_friends), "陈小雨");
        click(choose, R.id.tv_ok);
        // The result does not follow tap order: 陈小雨 (user_102) comes before 李华 (doctor_2).
        assertEquals(Arrays.asList("user_102", "doctor_2"), shadowOf(choose).getResultIntent().getStringArrayListExtra("selected"));
    }
}
