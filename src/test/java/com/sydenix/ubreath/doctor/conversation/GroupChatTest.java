/*
 * Drives doctor 1's group chats through the patients tab, the group list, the group chat and the
 * group details screen. Results are checked in the relay's message log, the backend's chat_groups
 * rows and the app's managers. openGroups and openGroupChat reach a chat by its IM group id, and
 * openDetails waits for pending loads before opening the details. Tests that change a group row
 * copy it first and restore it in finally, because the backend state is shared.
 */
package com.sydenix.ubreath.doctor.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.SingleLineSubmitActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.FriendManager;
import com.sydenix.ubreath.doctor.core.RemindMessageManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.RemindMessageInfo;
import com.sydenix.ubreath.doctor.patients.ChatGroupsActivity;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;
import standin.backend.ImRelay;

/**
 * Group chats and the group's details screen, from the patients tab's "我的群组". Creating a chat
 * group through the app's screens is patients/ChatGroupsTest#createChatGroupFromPickedContacts.
 */
public class GroupChatTest extends AppHarness {

    /** Patients tab → 我的群组. */
    private static ChatGroupsActivity openGroups(MainActivity main) {
        click(main, R.id.tv_tab_patients);
        // Waits until the row is in the layout before tapping it.
        waitUntil("我的群组 row", () -> main.findViewById(R.id.ll_my_chat_group) != null);
        click(main, R.id.ll_my_chat_group);
        return next(main, ChatGroupsActivity.class);
    }

    /** Taps the row of the group with this IM id; returns its chat. */
    private static ChatActivity openGroupChat(ChatGroupsActivity groups, String huanxinId) {
        ListView list = (ListView) groups.findViewById(R.id.lv_groups);
        int[] row = {-1};
        waitUntil("group " + huanxinId + " listed", () -> {
            // Position 0 is skipped. Positions from 1 on are checked for a GroupInfo with this IM
            // id.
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
        // Keeps the last match, so the newest message to that id is returned, or null if there is
        // none.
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
        // Typing "@" opens the member chooser.
        input.append("@");
        GroupMemberChooseActivity choose = next(chat, GroupMemberChooseActivity.class);
        ListView members = (ListView) choose.findViewById(R.id.lv_group_members);
        waitUntil("members loaded", () -> members.getCount() == 3); // doctor 2, patients 101, 102
        int row = -1;
        // row ends as the last position holding user_102, and stays -1 if that member is absent.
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
        waitUntil("sent to the group", () -> lastSent("200000000001") != null
                && lastSent("200000000001").toString().contains("请今天复诊"));
        // The remind attribute is turned into text and parsed again, so it reads the same whether
        // it was stored as a JSON object or as a string.
        JSONObject remind = new JSONObject(lastSent("200000000001").getJSONObject("attributes").get("remind").toString());
        // remind_id lists only the chosen member's IM id, and group_id names this group.
        assertEquals("[\"user_102\"]", remind.getJSONArray("remind_id").toString());
        assertEquals("200000000001", remind.getString("group_id"));
    }

    @Test
    public void newestNoticePopsUpUntilRead() {
        ChatGroupsActivity groups = openGroups(loginToMain(PHONE));
        ChatActivity chat = openGroupChat(groups, "200000000001");
        // Opening the group chat pops up the group's newest notice.
        waitUntil("notice pop-up", () -> latestPopup() != null && latestPopup().isShowing());
        View pop = latestPopup().getContentView();
        assertEquals("入群须知", ((TextView) pop.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("请家长在群内文明交流，急症请直接就医。", ((TextView) pop.findViewById(R.id.tv_content)).getText().toString());
        pop.findViewById(R.id.tv_ok).performClick();
        assertFalse(latestPopup().isShowing());
        chat.finish();
        // The reopened chat gets a second of looper time in which a pop-up could appear. The
        // notice was acknowledged, so none may be showing.
        openGroupChat(groups, "200000000001");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse("read notice shown again", latestPopup().isShowing());
    }

    @Test
    public void remindsRevokesAndFriendUpdatesArriveInTheBackground() throws Exception {
        ChatActivity chat = openGroupChat(openGroups(loginToMain(PHONE)), "200000000001");
        // A remind addressed to doctor_1 for group 200000000001, attached to a message from
        // doctor_2.
        JSONObject remind = new JSONObject().put("remind_id", new JSONArray().put("doctor_1"))
                .put("group_id", "200000000001").put("group", "哮喘交流群").put("nick", "2").put("real_name", "2");
        String id = im().deliver("doctor_2", new JSONObject().put("to", "200000000001").put("chatType", "GroupChat")
                .put("type", "TXT").put("attributes", new JSONObject().put("remind", remind))
                .put("body", new JSONObject().put("message", "@王明 这个病例请看一下")));
        View list = chat.findViewById(R.id.message_list);
        waitUntil("remind shown", () -> shows(list, "@王明 这个病例请看一下"));
        // Exactly one remind is stored under the group and sender, holding the relayed message's
        // id.
        List<RemindMessageInfo> stored = RemindMessageManager.getInstance().getRemindMessages("200000000001", "doctor_2");
        assertEquals(1, stored.size());
        assertEquals(id, stored.get(0).getMessageId());

        im().deliver("doctor_2", new JSONObject().put("to", "200000000001").put("chatType", "GroupChat").put("type", "CMD")
                .put("attributes", new JSONObject().put("msgId", id)).put("body", new JSONObject().put("action", "revoke")));
        // After the revoke, the message leaves the list and the group has no stored reminds left.
        waitUntil("revoked message gone", () -> !shows(list, "@王明 这个病例请看一下"));
        assertTrue(RemindMessageManager.getInstance().getRemindMessages("200000000001", null).isEmpty());

        // With the friend caches cleared first, getDoctorFriend("2") becomes non-null only after
        // the newFriend message has made the app reload its doctor friends.
        FriendManager.getInstance().clearCaches();
        im().deliver("doctor_2", new JSONObject().put("to", "doctor_1").put("chatType", "Chat").put("type", "TXT")
                .put("attributes", new JSONObject().put("newFriend", "newFriend"))
                .put("body", new JSONObject().put("message", "我已经通过您的医生验证信息！可以开启在线问诊啦~")));
        waitUntil("doctor friends reloaded", () -> ClientManager.getInstance().getDoctorFriend("2") != null);
    }

    /** The chat's group-info icon → the group's details, members loaded. */
    private static ChatGroupDetailsActivity openDetails(ChatActivity chat) {
        waitForLoads(); // the details keep the group they open with: the start's reloads of the list end first
        click(chat, R.id.iv_menu);
        ChatGroupDetailsActivity details = next(chat, ChatGroupDetailsActivity.class);
        // The details' progress bar is gone once the member list has loaded.
        waitUntil("members loaded", () -> details.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        return details;
    }

    @Test
    public void groupDetailsShowNameNoticeAndMembers() {
        ChatGroupDetailsActivity details = openDetails(openGroupChat(openGroups(loginToMain(PHONE)), "200000000001"));
        View root = details.getWindow().getDecorView();
        // The counts of 4 are the two doctors plus the two patients.
        for (String shown : new String[]{"群组信息 (4)", "哮喘交流群", "入群须知", "全部成员(4)", "王明", "李华", "刘小宝", "陈小雨"}) {
            assertTrue(shown, shows(root, shown));
        }
        assertEquals(3, ((GridView) details.findViewById(R.id.gv_doctors)).getCount()); // two doctors and the add tile
        assertEquals(View.VISIBLE, details.findViewById(R.id.ll_remove_member).getVisibility()); // doctor 1 owns it
    }

    @Test
    public void ownerRenamesGroup() {
        // A copy of the seed row, used to put the name back afterwards.
        JSONObject group = BackendServer.state().row("chat_groups", "1");
        ChatActivity chat = openGroupChat(openGroups(loginToMain(PHONE)), "200000000001");
        ChatGroupDetailsActivity details = openDetails(chat);
        click(details, R.id.ll_group_name);
        SingleLineSubmitActivity rename = next(details, SingleLineSubmitActivity.class);
        DeleteEditText name = (DeleteEditText) rename.findViewById(R.id.det_input);
        assertEquals("哮喘交流群", name.getText());
        // A blank name (two spaces here) is refused with a toast and the screen stays open.
        name.setText("  ");
        click(rename, R.id.tv_ok);
        waitForToast("输入不能为空");
        name.setText("哮喘病友群");
        click(rename, R.id.tv_ok);
        try {
            waitUntil("renamed", rename::isFinishing);
            // By the time the input screen is finishing, the backend row already holds the new
            // name.
            assertEquals("哮喘病友群", BackendServer.state().row("chat_groups", "1").optString("name"));
            // The new name travels back as results: from the input screen to the details, then
            // from the details to the chat's title.
            returnResult(rename, details);
            waitUntil("details renamed", () -> "哮喘病友群".equals(((TextView) details.findViewById(R.id.tv_group_name)).getText().toString()));
            returnResult(details, chat);
            waitUntil("chat renamed", () -> "哮喘病友群".equals(((TextView) chat.findViewById(R.id.tv_title)).getText().toString()));
        } finally {
            BackendServer.state().restore("chat_groups", "1", group);
        }
    }

    @Test
    public void groupQrCodeOpensTheGroupsPage() throws Exception {
        ChatGroupDetailsActivity details = openDetails(openGroupChat(openGroups(loginToMain(PHONE)), "200000000001"));
        click(details, R.id.ll_qrcode);
        QRCodeGroupActivity qr = next(details, QRCodeGroupActivity.class);
        assertEquals("哮喘交流群", ((TextView) qr.findViewById(R.id.tv_group_name)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row, which is the layout RGBLuminanceSource reads for
        // the same width and height.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, with no other content
        // around it.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                code.getWidth(), code.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The decoded URL is fetched directly. Its HTML must name the group, the owner and the
        // member count of 4.
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("哮喘交流群") && html.contains("群主: 王明") && html.contains("4人"));
        }
    }

    @Test
    public void mutedGroupRaisesNoNotification() {
        ChatGroupDetailsActivity details = openDetails(openGroupChat(openGroups(loginToMain(PHONE)), "200000000001"));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Before muting, a group message raises a notification. cancelAll clears it so the later
        // check starts from none.
        im().deliverText("user_101", "200000000001", "GroupChat", "医生在吗");
        waitUntil("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        notifications.cancelAll();

        // Ticking the silence box mutes this group.
        click(details, R.id.cb_group_silence);
        assertTrue(((CheckBox) details.findViewById(R.id.cb_group_silence)).isChecked());
        String id = im().deliverText("user_101", "200000000001", "GroupChat", "孩子又咳嗽了");
        // Waits until the message is in the local conversation, then idles a second so any
        // notification would already have been posted.
        waitUntil("message received", () -> EMClient.getInstance().chatManager().getConversation("200000000001").getMessage(id, false) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void clearGroupHistory() {
        ChatGroupsActivity groups = openGroups(loginToMain(PHONE));
        ChatActivity chat = openGroupChat(groups, "200000000001");
        im().deliverText("user_101", "200000000001", "GroupChat", "上次的化验单");
        waitUntil("message shown", () -> shows(chat.findViewById(R.id.message_list), "上次的化验单"));
        ChatGroupDetailsActivity details = openDetails(chat);
        click(details, R.id.ll_delete_conversation);
        // Deleting the history first asks for confirmation in a pop-up box.
        View box = latestPopup().getContentView();
        assertTrue(shows(box, "确定删除群聊天记录吗?"));
        box.findViewById(R.id.tv_ok).performClick();
        waitForToast("清除成功");
        // Both screens are finished, and the chat is reopened from the same list to show that the
        // local history stays cleared.
        details.finish();
        chat.finish();
        ChatActivity again = openGroupChat(groups, "200000000001");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shows(again.findViewById(R.id.message_list), "上次的化验单"));
    }

    @Test
    public void leaveJoinedGroup() {
        // A copy of group 2's row, restored in finally because leaving changes its members.
        JSONObject group = BackendServer.state().row("chat_groups", "2");
        MainActivity main = loginToMain(PHONE);
        ChatActivity chat = openGroupChat(openGroups(main), "200000000002");
        ChatGroupDetailsActivity details = openDetails(chat);
        assertEquals(View.GONE, details.findViewById(R.id.ll_remove_member).getVisibility()); // doctor 2 owns it
        click(details, R.id.ll_delete_and_quit);
        try {
            waitForToast("退群成功");
            // Doctor 1's id no longer appears as a member_id in group 2's row.
            assertFalse(BackendServer.state().row("chat_groups", "2").toString().contains("\"member_id\":\"1\""));
            returnResult(details, chat);
            // The details' result makes the chat finish as well.
            assertTrue(chat.isFinishing());
            ChatGroupsActivity groups = openGroups(main);
            // The reopened list must keep group 1 and no longer show group 2.
            waitUntil("groups loaded", () -> groups.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
            ListView list = (ListView) groups.findViewById(R.id.lv_groups);
            assertTrue(shows(list, "哮喘交流群") && !shows(list, "脱敏治疗群"));
        } finally {
            BackendServer.state().restore("chat_groups", "2", group);
        }
    }

    @Test
    public void pullRefreshShowsGroupsChangedElsewhere() throws Exception {
        JSONObject group = BackendServer.state().row("chat_groups", "2");
        ChatGroupsActivity groups = openGroups(loginToMain(PHONE));
        ListView list = (ListView) groups.findViewById(R.id.lv_groups);
        waitUntil("groups loaded", () -> groups.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        assertTrue(shows(list, "脱敏治疗群"));
        // doctor 2 (the owner) renames it on another device
        BackendServer.state().restore("chat_groups", "2", new JSONObject(group.toString()).put("name", "脱敏治疗交流群"));
        try {
            // Event times are offsets from t. DOWN is at y=20, MOVEs step 60 px at a time to y=600
            // with matching millisecond offsets, and UP comes at 700 ms, making a downward pull of
            // 580 px.
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
            for (int y = 60; y <= 600; y += 60) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
            // The changed name shows only after the refresh that the pull starts.
            waitUntil("renamed group after the pull", () -> shows(list, "脱敏治疗交流群"));
        } finally {
            BackendServer.state().restore("chat_groups", "2", group);
        }
    }

    private static ImRelay im() {
        return BackendServer.state().im();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
