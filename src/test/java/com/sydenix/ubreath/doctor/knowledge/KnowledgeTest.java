/*
 * Robolectric tests of the knowledge screens, built on QuestionnaireTest's helpers for row texts,
 * row and extend-menu taps, patient choice and IM message checks. openKnowledges goes from the
 * home page's knowledge entry to KnowledgesActivity, and loaded waits until its spinner is gone.
 * list and button read the knowledge list and the details screen's action text, which tells an
 * owned item from a repertory one. The tests cover doctor 1's list, picking from a chat, reading
 * an item's web page, adding from the repertory and group-sending to chosen patients.
 */
package com.sydenix.ubreath.doctor.knowledge;

import static com.sydenix.ubreath.doctor.questionnaire.QuestionnaireTest.choosePatients;
import static com.sydenix.ubreath.doctor.questionnaire.QuestionnaireTest.waitForMessage;
import static com.sydenix.ubreath.doctor.questionnaire.QuestionnaireTest.loginWithPatients;
import static com.sydenix.ubreath.doctor.questionnaire.QuestionnaireTest.rowTexts;
import static com.sydenix.ubreath.doctor.questionnaire.QuestionnaireTest.tapExtendItem;
import static com.sydenix.ubreath.doctor.questionnaire.QuestionnaireTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.patients.PatientChooseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.backend.BackendServer;

/**
 * Patient-education knowledge: my list, picking one in a chat, reading one, adding
 * from the repertory (as doctor 3, whose knowledge no other test reads) and group-sending.
 */
public class KnowledgeTest extends AppHarness {

    /** The home page's knowledge entry, once the list has loaded. */
    static KnowledgesActivity openKnowledges(MainActivity main) {
        // The entry exists only once the home page has been laid out, so clicking earlier would
        // find no view.
        waitUntil("home page", () -> main.findViewById(R.id.ll_knowledge) != null);
        click(main, R.id.ll_knowledge);
        return loaded(next(main, KnowledgesActivity.class));
    }

    static KnowledgesActivity loaded(KnowledgesActivity mine) {
        // Loading counts as done only when the spinner is GONE; INVISIBLE would keep this waiting.
        waitUntil("my knowledge", () -> mine.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        return mine;
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lv_knowledges);
    }

    static String button(KnowledgeDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.tv_add_myknowledge)).getText().toString();
    }

    @Test
    public void browseMyKnowledge() {
        ListView mine = list(openKnowledges(loginToMain(PHONE)));
        // Doctor 1's item 1, written by doctor 1 (副主任医师, 第一人民医院), used 12 times.
        assertEquals(List.of("哮喘患儿的家庭护理"), rowTexts(mine, R.id.tv_title));
        assertEquals(List.of("王明 副主任医师 | 第一人民医院"), rowTexts(mine, R.id.tv_content));
        assertEquals(List.of("12"), rowTexts(mine, R.id.tv_usedtimes));
    }

    /** The chat's "环教知识" item picks an item and the chat sends it. */
    @Test
    public void h19c8PickKnowledgeInChat() {
        ChatActivity chat = openPatientChat(loginToMain(PHONE), "101");
        // The IM client must be logged in before the picked item can be sent as a message.
        waitUntil("IM login", () -> EMClient.getInstance().getCurrentUser() != null);
        tapExtendItem(chat, "环教知识");
        KnowledgesActivity mine = loaded(next(chat, KnowledgesActivity.class));
        tapRow(list(mine), R.id.tv_title, "哮喘患儿的家庭护理");
        // Picking a row returns RESULT_OK and finishes the list instead of opening the details.
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        assertTrue(mine.isFinishing());
        // Delivers the pick to the chat, which then sends it.
        returnResult(mine, chat);
        // One message from doctor_1 to user_101 with the item's title, the "huanjiao_zhishi" type
        // and the page URL for item id 1.
        waitForMessage("doctor_1", "user_101", "哮喘患儿的家庭护理", "huanjiao_zhishi",
                HttpClientManager.URL + "/Home/Index/knowledge?id=1");
    }

    @Test
    public void readKnowledge() {
        KnowledgesActivity mine = openKnowledges(loginToMain(PHONE));
        tapRow(list(mine), R.id.tv_title, "哮喘患儿的家庭护理");
        KnowledgeDetailsActivity details = next(mine, KnowledgeDetailsActivity.class);
        // The details WebView loads the page built from HttpClientManager.URL and the item id.
        assertEquals(HttpClientManager.URL + "/Home/Index/knowledge?id=1",
                shadowOf((WebView) details.findViewById(R.id.wv_knowledge)).getLastLoadedUrl());
        // An item already in my list offers group-send.
        assertEquals("群发患教知识", button(details));
    }

    @Test
    public void addFromRepertory() {
        KnowledgesActivity mine = openKnowledges(loginToMain("13800000003"));
        assertEquals(0, list(mine).getAdapter().getCount());
        click(mine, R.id.ll_repertory);
        KnowledgeRepertoryActivity repertory = next(mine, KnowledgeRepertoryActivity.class);
        // Waiting for the full count makes sure the three titles below are read from loaded data.
        waitUntil("the repertory", () -> list(repertory).getAdapter().getCount() == 4); // 3 and the header
        assertEquals(List.of("峰流速仪的使用方法", "脱敏治疗须知", "哮喘患儿的家庭护理"), rowTexts(list(repertory), R.id.tv_title));
        tapRow(list(repertory), R.id.tv_title, "峰流速仪的使用方法");
        KnowledgeDetailsActivity details = next(repertory, KnowledgeDetailsActivity.class);
        // A repertory item not yet mine offers a different action, and tapping it adds the item.
        assertNotEquals("群发患教知识", button(details));
        click(details, R.id.tv_add_myknowledge);
        waitForToast("添加成功");
        returnResult(details, repertory);
        // The repertory finishes once the details screen reports the add, and its result makes my
        // list show the new item.
        assertTrue(repertory.isFinishing());
        returnResult(repertory, mine);
        assertEquals(List.of("峰流速仪的使用方法"), rowTexts(list(mine), R.id.tv_title));
        // Checks the server side: doctor 3's knowledge array now holds the added item's id "3" as
        // a quoted string.
        assertTrue(BackendServer.state().row("doctors", "3").optJSONArray("knowledge").toString().contains("\"3\""));
    }

    /** The chooser refuses an empty pick; then each chosen patient gets the item as an IM message. */
    @Test
    public void groupSendKnowledge() throws Exception {
        KnowledgesActivity mine = openKnowledges(loginWithPatients(PHONE));
        tapRow(list(mine), R.id.tv_title, "哮喘患儿的家庭护理");
        KnowledgeDetailsActivity details = next(mine, KnowledgeDetailsActivity.class);
        // On an owned item the action button opens the patient chooser.
        click(details, R.id.tv_add_myknowledge);
        PatientChooseActivity chooser = next(details, PatientChooseActivity.class);
        // Confirming with nobody chosen shows a toast and leaves the chooser open.
        click(chooser, R.id.tv_ok);
        assertEquals("至少选择一个联系人", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        choosePatients(chooser, "102", "103");
        returnResult(chooser, details);
        waitForToast("发送成功");
        // Each chosen patient gets the same message.
        for (String user : new String[]{"user_102", "user_103"}) {
            waitForMessage("doctor_1", user, "哮喘患儿的家庭护理", "huanjiao_zhishi",
                    HttpClientManager.URL + "/Home/Index/knowledge?id=1");
        }
    }
}
