/*
 * Exercises doctor 1's one-to-one chat against the relay. Each test opens a chat through the app's
 * own screens, drives it with taps, raw touches and activity results, then checks both the relay's
 * message log and the message list. Helpers search the view tree by predicate, find a message's
 * row through its EMMessage, and scan the log for what doctor_1 sent. Tests that change shared
 * state (the static server URL, the clinic hours, the key-patient flag) put it back in finally
 * blocks so later tests start from the seed data.
 */
package com.sydenix.ubreath.doctor.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.QuickResponseInfo;
import com.sydenix.ubreath.doctor.healthrecord.HealthRecordActivity;
import com.sydenix.ubreath.doctor.knowledge.KnowledgeDetailsActivity;
import com.sydenix.ubreath.doctor.patients.DoctorDetailsActivity;
import com.sydenix.ubreath.doctor.questionnaire.QuestionnaireResultActivity;
import com.sydenix.ubreath.doctor.selfinfo.ClinicTimeActivity;
import com.sydenix.ubreath.doctor.selfinfo.QuickResponseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import standin.backend.BackendServer;

/**
 * The one-to-one chat's jobs, in doctor 1's chats opened from the patients tab.
 * Patient 101 sends through the relay's test API; what the doctor sends is read from the relay.
 */
public class ChatJobsTest extends AppHarness {

    /** Doctor 1's chat with patient 101, opened from the patients tab. */
    private static ChatActivity patientChat() {
        // Logs in with the shared test phone and opens patient 101's chat from the patients tab.
        // It returns only after the IM client has a current user, so every send in the tests
        // happens after the IM login.
        ChatActivity chat = openPatientChat(loginToMain(PHONE), "101");
        waitUntil("IM login", () -> EMClient.getInstance().getCurrentUser() != null);
        return chat;
    }

    /**
     * The chat's message list, under which row lookups and shows() checks search.
     */
    private static View list(Activity chat) {
        return chat.findViewById(R.id.message_list);
    }

    /** Opens the "+" menu and taps the item with that name. */
    private static void extendItem(ChatActivity chat, String name) {
        // The "+" button reveals the extend menu. Each item's label is a TextView whose parent is
        // the clickable cell, so the click goes to the parent.
        click(chat, R.id.btn_more);
        View item = find(chat.findViewById(R.id.input_menu), v -> v instanceof TextView && name.equals(((TextView) v).getText().toString()));
        ((View) item.getParent()).performClick();
        // Idling the main looper lets the item's handler run (starting an activity or asking for a
        // permission) before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first pre-order search. The root is tested before its children, and children are
     * searched in index order, so the first match in layout order wins. Returns null when nothing
     * matches.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown row of the first message that passes the test. */
    private static EaseChatRow row(Activity chat, Predicate<EMMessage> test) {
        // The one-element array lets the polled lambda hand back the row it found. The search is
        // redone on every poll because rows only exist once the list has bound them.
        View[] found = new View[1];
        waitUntil("message row", () -> (found[0] = find(list(chat),
                v -> v instanceof EaseChatRow && test.test(((EaseChatRow) v).getMessage()))) != null);
        return (EaseChatRow) found[0];
    }

    private static Predicate<EMMessage> text(String text) {
        // Matches only TXT messages whose body text equals the given string. Image and voice
        // messages never match.
        return m -> m.getType() == EMMessage.Type.TXT && text.equals(((EMTextMessageBody) m.getBody()).getMessage());
    }

    /** Long-presses the message's bubble and taps the menu item. */
    private static void menu(Activity chat, Predicate<EMMessage> message, int item) {
        // A long press on the bubble opens the message's menu as a PopupWindow. The application's
        // latest popup is that menu, and it must be showing.
        row(chat, message).findViewById(R.id.bubble).performLongClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // The item id selects the action, for example R.id.ll_copy, R.id.ll_forward or
        // R.id.ll_revoke. Idling afterwards lets the action's handler finish.
        pop.getContentView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest message that doctor_1 sent to `to` through the relay and that passes the test, or null. */
    private static JSONObject sent(String to, Predicate<JSONObject> test) {
        // found is overwritten on every match, so the last match in the relay's log (the newest)
        // is returned.
        JSONObject found = null;
        for (JSONObject m : BackendServer.state().im().messages()) {
            if ("doctor_1".equals(m.optString("from")) && to.equals(m.optString("to")) && test.test(m)) {
                found = m;
            }
        }
        return found;
    }

    private static Predicate<JSONObject> type(String type) {
        return m -> type.equals(m.optString("type"));
    }

    private static boolean sentText(String text) {
        // Looks for a text sent to patient 101's IM id, user_101, with exactly this body message.
        return sent("user_101", m -> text.equals(m.optJSONObject("body").optString("message"))) != null;
    }

    private static Intent started(Activity from) {
        Intent[] intent = new Intent[1];
        // Polls until the activity has recorded a started intent. getNextStartedActivity removes
        // the intent it returns, so each intent is read once.
        waitUntil("started activity", () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    private static byte[] png() throws Exception {
        // The app's own drawable serves as picture bytes, so its base64 form can be compared with
        // the data field the relay stored.
        return Files.readAllBytes(Paths.get("src/main/res/drawable/image_alt.png"));
    }

    @Test
    public void pictureFromGalleryAndCamera() throws Exception {
        ChatActivity chat = patientChat();
        // The log size is taken first so the final count only looks at messages added by this
        // test.
        int before = BackendServer.state().im().messages().size();
        extendItem(chat, "图片");
        // The gallery item starts an ACTION_PICK intent. The test answers it with a content Uri
        // whose stream it has registered itself.
        Intent pick = started(chat);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(chat.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        extendItem(chat, "拍照"); // asks for the camera first
        // The camera permission is not granted yet, so the first tap produces a permission request
        // rather than a capture intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(chat).getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is made in the shadow application and also reported to the activity with the
        // request's own code, as Android does after the dialog.
        chat.onRequestPermissionsResult(shadowOf(chat).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // External storage starts unmounted, so even with the permission this attempt ends with
        // the toast. Mounting storage lets the second tap go on to the capture intent.
        waitForToast("SD卡不存在，不能拍照");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        extendItem(chat, "拍照");
        Intent capture = started(chat);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app chooses the output file. The test writes the picture to that path, then returns
        // RESULT_OK with no data, as a camera does when EXTRA_OUTPUT is set.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(png());
        }
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

        // NO_WRAP leaves out line breaks, so the string can equal the relay's data field exactly.
        String data = Base64.encodeToString(png(), Base64.NO_WRAP);
        // Exactly two IMAGE messages with these bytes are expected, one from the gallery and one
        // from the camera, counted only among messages after `before`.
        waitUntil("two pictures relayed", () -> BackendServer.state().im().messages().stream().skip(before)
                .filter(m -> "IMAGE".equals(m.optString("type")) && data.equals(m.optJSONObject("body").optString("data"))).count() == 2);
        // The image row's bubble must contain an ImageView that has a drawable, which shows the
        // thumbnail was loaded.
        assertNotNull(find(row(chat, m -> m.getType() == EMMessage.Type.IMAGE).findViewById(R.id.bubble),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
    }

    private static void touch(View button, int action, float y) {
        // x is fixed at 10 and y is chosen by the caller. A negative y places the event above the
        // button's top edge.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        button.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceClipHeldAndCappedAt60Seconds() throws Exception {
        ChatActivity chat = patientChat();
        // RECORD_AUDIO is granted up front so that pressing the button records instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Switches the input bar to voice mode, which brings up the press-to-speak button.
        click(chat, R.id.btn_set_mode_voice);
        View talk = chat.findViewById(R.id.btn_press_to_speak);
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // Releasing at once gives a clip that is too short. The too-short toast shows and this
        // clip is expected to send nothing.
        touch(talk, MotionEvent.ACTION_UP, 10);
        waitForToast("录音时间太短");
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        touch(talk, MotionEvent.ACTION_UP, -50); // released above the button: discarded
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        long start = System.currentTimeMillis();
        // Holds the button for more than 1.3 s of wall-clock time so the clip lasts at least a
        // second.
        waitUntil("over a second of talk", () -> System.currentTimeMillis() - start > 1300);
        touch(talk, MotionEvent.ACTION_UP, 10);
        waitUntil("voice relayed", () -> sent("user_101", type("VOICE")) != null);
        // length is the clip's duration in seconds. A data string of more than 1000 characters
        // shows that audio bytes were attached.
        JSONObject body = sent("user_101", type("VOICE")).optJSONObject("body");
        int seconds = body.optInt("length");
        assertTrue(seconds >= 1 && body.optString("data").length() > 1000);
        // The row label is "语音 " followed by the seconds and a double quote, so a one-second clip
        // reads 语音 1".
        waitUntil("voice row", () -> shows(list(chat), "语音 " + seconds + "\""));

        // The 60 s cap: two seconds before it, the countdown replaces the mic, then the clip goes by itself.
        LimitedVoiceRecorderView recorder = (LimitedVoiceRecorderView) chat.findViewById(R.id.voice_recorder);
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // Setting the private mCount to 2 by reflection puts the recorder at the state the comment
        // above describes, so the test does not have to hold the button for a minute.
        Field count = LimitedVoiceRecorderView.class.getDeclaredField("mCount");
        count.setAccessible(true);
        count.set(recorder, 2);
        // The countdown digit "1" appears inside the recorder view, and the mic image is hidden.
        waitUntil("countdown", () -> shows(recorder, "1"));
        assertEquals(View.GONE, recorder.findViewById(R.id.mic_image).getVisibility());
        // The capped clip, with length 60, is relayed while the finger is still down.
        waitUntil("capped clip relayed", () -> sent("user_101", m -> m.optJSONObject("body").optInt("length") == 60) != null);
        // The later release sends nothing new. The count of 2 is the earlier one-second clip plus
        // the capped one, taken over the whole relay log.
        touch(talk, MotionEvent.ACTION_UP, 10);
        waitUntil("capped voice row", () -> shows(list(chat), "语音 60\""));
        assertEquals(2, BackendServer.state().im().messages().stream().filter(type("VOICE")).count());
    }

    @Test
    public void quickReplyFromExtendMenu() {
        ChatActivity chat = patientChat();
        extendItem(chat, "快捷回复");
        // The extend item opens the quick-reply list, which returns its choice to the chat.
        QuickResponseActivity replies = next(chat, QuickResponseActivity.class);
        ListView list = (ListView) replies.findViewById(R.id.lv_quick_responses);
        waitUntil("quick replies", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The first reply's content is kept so the sent text can be matched against the relay and
        // the list.
        String content = ((QuickResponseInfo) list.getAdapter().getItem(0)).getContent();
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // Choosing a row finishes the list screen, and returnResult delivers its result back to
        // the chat, which then sends the content.
        assertTrue(replies.isFinishing());
        returnResult(replies, chat);
        waitUntil("reply relayed", () -> sentText(content));
        waitUntil("reply shown", () -> shows(list(chat), content));
    }

    private static void pickClinicHours(ChatActivity chat) {
        extendItem(chat, "门诊时间");
        ClinicTimeActivity clinic = next(chat, ClinicTimeActivity.class);
        // Waits for the progress bar to go away, so the hours have loaded before the taps.
        waitUntil("clinic hours", () -> clinic.findViewById(R.id.pb_waitting).getVisibility() != View.VISIBLE);
        click(clinic, R.id.fl_tue_am); // read-only when picking
        // Saving finishes the screen with the chosen hours as its result, and returnResult hands
        // that result to the chat.
        click(clinic, R.id.tv_save);
        returnResult(clinic, chat);
    }

    @Test
    public void clinicHoursFromExtendMenu() {
        ChatActivity chat = patientChat();
        pickClinicHours(chat);
        // Doctor 1's seed hours "110000011000000000000": Monday AM and PM, Wednesday PM and evening.
        String hours = "星期一 上午 下午 \r\n星期三 下午 晚上 ";
        waitUntil("hours relayed", () -> sentText(hours));

        // The current hours are saved first so that the finally block restores them even if an
        // assertion fails.
        String before = BackendServer.state().doctorByPhone(PHONE).optString("clinichours");
        try {
            // With every slot cleared on the server (the call's reply must be "0"), the next pick
            // shows the not-set toast instead of sending hours.
            assertEquals("0", call(cb -> ClientManager.getInstance().submitClinicTime("000000000000000000000", cb)));
            pickClinicHours(chat);
            waitForToast("门诊时间未设置");
        } finally {
            call(cb -> ClientManager.getInstance().submitClinicTime(before, cb));
        }
    }

    @Test
    public void cardsOpenFromTheirBubbles() throws Exception {
        ChatActivity chat = patientChat();
        // Each card is a text whose attribute name marks the kind of card and whose value is the
        // page's absolute URL.
        deliverCard("哮喘患儿的家庭护理", "huanjiao_zhishi", "/Home/Index/knowledge?id=1");
        deliverCard("儿童哮喘控制测试", "survey_wenjuan", "/Home/Index/interview_write?id=1");
        // The list shows each card under a label for its kind, one for knowledge and one for
        // questionnaires.
        waitUntil("cards shown", () -> shows(list(chat), "环教知识") && shows(list(chat), "问卷调查"));
        // Tapping a card's bubble opens the matching activity, whose WebView must have loaded
        // exactly the URL from the attribute.
        row(chat, text("哮喘患儿的家庭护理")).findViewById(R.id.bubble).performClick();
        KnowledgeDetailsActivity knowledge = next(chat, KnowledgeDetailsActivity.class);
        assertEquals(HttpClientManager.URL + "/Home/Index/knowledge?id=1",
                shadowOf((WebView) knowledge.findViewById(R.id.wv_knowledge)).getLastLoadedUrl());
        row(chat, text("儿童哮喘控制测试")).findViewById(R.id.bubble).performClick();
        QuestionnaireResultActivity result = next(chat, QuestionnaireResultActivity.class);
        assertEquals(HttpClientManager.URL + "/Home/Index/interview_write?id=1",
                shadowOf((WebView) result.findViewById(R.id.wv_questionnaire)).getLastLoadedUrl());
    }

    /** A card from patient 101: a text whose attribute holds the page's URL. */
    private static void deliverCard(String title, String attribute, String page) throws Exception {
        // Delivered as sent by user_101, with the card fields in attributes and the title as the
        // text body.
        BackendServer.state().im().deliver("user_101", new JSONObject().put("to", "doctor_1").put("type", "TXT")
                .put("attributes", new JSONObject().put(attribute, HttpClientManager.URL + page))
                .put("body", new JSONObject().put("message", title)));
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        click(chat, R.id.btn_send);
    }

    @Test
    public void failedMessageResent() {
        ChatActivity chat = patientChat();
        // The real URL is kept, then the static URL is pointed at port 1 on the loopback address
        // so the send fails.
        String server = HttpClientManager.URL;
        HttpClientManager.URL = "http://127.0.0.1:1"; // the network drops
        try {
            send(chat, "明天复诊");
            // The row's status view becomes visible once the send has failed.
            View failed = row(chat, text("明天复诊")).findViewById(R.id.msg_status);
            waitUntil("failed mark", () -> failed.getVisibility() == View.VISIBLE);
        } finally {
            // Restored in finally so the resend below, and later tests, reach the server again.
            HttpClientManager.URL = server;
        }
        // For a failed message, the long-press menu offers to resend.
        assertEquals(View.VISIBLE, resendItem(chat).getVisibility());
        // Tapping the failed mark resends the message. The toast, the relay entry and the hidden
        // mark confirm it.
        row(chat, text("明天复诊")).findViewById(R.id.msg_status).performClick();
        waitForToast("已重发");
        waitUntil("resent message relayed", () -> sentText("明天复诊"));
        waitUntil("failed mark gone", () -> row(chat, text("明天复诊")).findViewById(R.id.msg_status).getVisibility() == View.GONE);
        // The same menu, now for a delivered message, no longer offers to send it again.
        assertEquals(View.GONE, resendItem(chat).getVisibility());
    }

    /** The resend item of the menu that a long press on "明天复诊" opens; the menu is closed again. */
    private static View resendItem(ChatActivity chat) {
        // The menu is dismissed before the item is read. Its content view can still be queried
        // afterwards, so the item's visibility is checked with no popup left open.
        row(chat, text("明天复诊")).findViewById(R.id.bubble).performLongClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.dismiss();
        return pop.getContentView().findViewById(R.id.ll_resent);
    }

    @Test
    public void textCopied() {
        ChatActivity chat = patientChat();
        // deliverText takes the sender's IM id, the recipient, the chat type and the text.
        BackendServer.state().im().deliverText("user_101", "doctor_1", "Chat", "孩子体温38度");
        menu(chat, text("孩子体温38度"), R.id.ll_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("孩子体温38度", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Pasted over a selection, the copy takes its place; an empty clipboard pastes nothing.
        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.setText("体温多少");
        // The selection 0 to 2 covers 体温, the first two characters. Pasting replaces them, giving
        // 孩子体温38度 followed by 多少.
        input.setSelection(0, 2);
        input.onTextContextMenuItem(android.R.id.paste);
        assertEquals("孩子体温38度多少", input.getText().toString());
        clipboard.clearPrimaryClip();
        // With the clipboard cleared, the paste leaves the text unchanged.
        input.onTextContextMenuItem(android.R.id.paste);
        assertEquals("孩子体温38度多少", input.getText().toString());
    }

    @Test
    public void pictureForwardedToDoctor() throws Exception {
        ChatActivity chat = patientChat();
        String data = Base64.encodeToString(png(), Base64.NO_WRAP);
        // An IMAGE message carries its bytes as base64 in body.data next to a fileName.
        BackendServer.state().im().deliver("user_101", new JSONObject().put("to", "doctor_1").put("type", "IMAGE")
                .put("body", new JSONObject().put("fileName", "rash.png").put("data", data)));

        menu(chat, msg -> msg.getType() == EMMessage.Type.IMAGE, R.id.ll_forward);
        SearchFriendsAndGroupsActivity search = next(chat, SearchFriendsAndGroupsActivity.class);
        ListView friends = (ListView) search.findViewById(R.id.lv_friends);
        // at[0] stays -1 until doctor 2 shows up. The adapter can be null or empty while the
        // friend list loads, so both cases are checked on each poll.
        int[] at = {-1};
        waitUntil("doctor 2 listed", () -> {
            for (int i = 0; friends.getAdapter() != null && i < friends.getAdapter().getCount(); i++) {
                if (friends.getAdapter().getItem(i) instanceof DoctorInfo
                        && "2".equals(((DoctorInfo) friends.getAdapter().getItem(i)).getId())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Picking doctor 2 finishes the search with a result. Once the result is back, the chat
        // forwards the picture and shows the success toast.
        friends.performItemClick(null, at[0], 0);
        returnResult(search, chat);
        waitForToast("转发成功");
        // The forwarded copy goes to doctor_2's IM id and carries the same base64 data.
        waitUntil("picture forwarded", () -> sent("doctor_2", m -> data.equals(m.optJSONObject("body").optString("data"))) != null);
    }

    @Test
    public void sentMessageRevokedWithinTwoMinutes() throws Exception {
        ChatActivity chat = patientChat();
        send(chat, "这条发错了");
        waitUntil("sent", () -> sentText("这条发错了"));
        // The local message id is what the revoke command has to name.
        String id = row(chat, text("这条发错了")).getMessage().getMsgId();
        menu(chat, text("这条发错了"), R.id.ll_revoke);
        // A revoke is a CMD message to the patient whose attributes carry the msgId and whose body
        // action is "revoke".
        waitUntil("revoke relayed", () -> sent("user_101", m -> "CMD".equals(m.optString("type"))
                && id.equals(m.optJSONObject("attributes").optString("msgId"))
                && "revoke".equals(m.optJSONObject("body").optString("action"))) != null);
        waitUntil("gone here", () -> !shows(list(chat), "这条发错了"));

        // The other side's revoke removes its message here.
        String theirs = BackendServer.state().im().deliverText("user_101", "doctor_1", "Chat", "发错了，请忽略");
        waitUntil("their message", () -> shows(list(chat), "发错了，请忽略"));
        // The same CMD shape, sent by the patient, removes the patient's message from this chat.
        JSONObject cmd = new JSONObject().put("to", "doctor_1").put("type", "CMD")
                .put("attributes", new JSONObject().put("msgId", theirs)).put("body", new JSONObject().put("action", "revoke"));
        BackendServer.state().im().deliver("user_101", cmd);
        waitUntil("their message revoked", () -> !shows(list(chat), "发错了，请忽略"));

        // After two minutes a message stays.
        send(chat, "两分钟前的话");
        // Backdating the message by two minutes plus one second (now minus 121000 ms) puts it past
        // the revoke limit.
        row(chat, text("两分钟前的话")).getMessage().setMsgTime(System.currentTimeMillis() - 2 * 60 * 1000 - 1000);
        menu(chat, text("两分钟前的话"), R.id.ll_revoke);
        waitForToast("发送时间超过2分钟的消息,不能被撤回");
        assertTrue(shows(list(chat), "两分钟前的话"));
    }

    @Test
    public void messageDeletedLocally() {
        ChatActivity chat = patientChat();
        send(chat, "仅本地删除");
        waitUntil("sent", () -> sentText("仅本地删除"));
        // Local deletion is chosen from the same long-press menu.
        menu(chat, text("仅本地删除"), R.id.ll_delete);
        waitUntil("gone", () -> !shows(list(chat), "仅本地删除"));
        // The message is gone from the local conversation but still in the relay, so the deletion
        // only affects this device.
        assertTrue(EMClient.getInstance().chatManager().getConversation("user_101").getAllMessages().stream()
                .noneMatch(text("仅本地删除")));
        assertTrue(sentText("仅本地删除"));
    }

    private static boolean important(String patientId) {
        // Scans the backend's friends rows for the pairing of doctor 1 and this patient. If there
        // is no such row, the method throws and the test fails.
        for (JSONObject f : BackendServer.state().rows("friends").values()) {
            if ("1".equals(f.optString("doctor_id")) && patientId.equals(f.optString("patient_id"))) {
                return f.optBoolean("is_important");
            }
        }
        throw new AssertionError("no friend " + patientId);
    }

    private static boolean banner(String text) {
        // True only while the latest popup is showing and contains the text.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return pop != null && pop.isShowing() && shows(pop.getContentView(), text);
    }

    @Test
    public void keyPatientMarkedAndUnmarked() {
        // The chat takes the patient from the contacts as they are when it opens; the tab's first
        // load (which empties them while it runs) has to end first.
        MainActivity main = loginToMain(PHONE);
        click(main, R.id.tv_tab_patients);
        waitForLoads();
        // Once getPatient finds patient 102, the contacts have been filled and the chat will pick
        // the patient up.
        waitUntil("contacts loaded", () -> ClientManager.getInstance().getPatient("102") != null);
        ChatActivity chat = openPatientChat(main, "102");
        // The seed data starts with patient 102 unmarked, which the finally block relies on to
        // restore.
        assertFalse(important("102"));
        try {
            click(chat, R.id.iv_important);
            waitUntil("marked banner", () -> banner("已设置为重点患者"));
            assertTrue(important("102"));
            // Marking the patient also sets the chat's result to RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
            click(chat, R.id.iv_important);
            waitUntil("unmarked banner", () -> banner("已取消"));
            assertFalse(important("102"));
        } finally {
            // Clears the mark through the client if an assertion stopped the test while it was
            // still set.
            if (important("102")) {
                call(cb -> ClientManager.getInstance().setPatientImportant("102", false, cb));
            }
        }
    }

    @Test
    public void partnerProfilesOpen() {
        MainActivity main = loginToMain(PHONE);
        ChatActivity chat = openPatientChat(main, "101");
        // For a patient chat, the menu icon opens the health record with the patient id passed as
        // user_id.
        click(chat, R.id.iv_menu);
        HealthRecordActivity record = next(chat, HealthRecordActivity.class);
        assertEquals("101", record.getIntent().getStringExtra("user_id"));

        // Doctor 2 from the doctor team of the same patients tab.
        ExpandableListView contacts = (ExpandableListView) main.findViewById(R.id.lv_patients);
        // at holds the group index and child index of doctor 2 within the expandable list.
        int[] at = new int[2];
        waitUntil("doctor 2 listed", () -> {
            for (int g = 0; g < contacts.getExpandableListAdapter().getGroupCount(); g++) {
                for (int c = 0; c < contacts.getExpandableListAdapter().getChildrenCount(g); c++) {
                    Object child = contacts.getExpandableListAdapter().getChild(g, c);
                    if (child instanceof DoctorInfo && "2".equals(((DoctorInfo) child).getId())) {
                        at[0] = g;
                        at[1] = c;
                        return true;
                    }
                }
            }
            return false;
        });
        // The group is expanded first because a child of a collapsed group has no flat row to
        // click.
        contacts.expandGroup(at[0]);
        contacts.performItemClick(null, contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);
        ChatActivity doctorChat = next(main, ChatActivity.class);
        // The doctor chat's title is doctor 2's name.
        waitUntil("doctor title", () -> "李华".equals(((TextView) doctorChat.findViewById(R.id.tv_title)).getText().toString()));
        click(doctorChat, R.id.iv_menu);
        DoctorDetailsActivity details = next(doctorChat, DoctorDetailsActivity.class);
        // For a doctor chat, the same icon opens the doctor details, with doc_id set and from_chat
        // true.
        assertEquals("2", details.getIntent().getStringExtra("doc_id"));
        assertTrue(details.getIntent().getBooleanExtra("from_chat", false));
    }
}
