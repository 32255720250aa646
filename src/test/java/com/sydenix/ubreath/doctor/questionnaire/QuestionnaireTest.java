/*
 * Drives the questionnaire screens end to end against the in-process backend and its IM relay,
 * checking both what the screens show and the rows and messages the backend records. The list
 * helpers read rows through the adapter instead of laid-out children, so rows off screen count,
 * and tapRow finds a row by the text of one of its views. Sends are checked by taking sentCopies
 * before and after and removing the earlier ids, then waiting for an IM message per new copy whose
 * survey_wenjuan attribute is the interview_write URL with that copy's id. The tests that send
 * wait for an IM user to be logged in first, in loginWithPatients, openStatistic or inline.
 */
package com.sydenix.ubreath.doctor.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.patients.PatientChooseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/**
 * Questionnaires: my list, picking one in a chat, preview, adding from the repertory,
 * group-sending, the response statistics, a patient's answers, chatting and reminding.
 * Sending is done as doctor 2 and adding as doctor 3, whose questionnaire data no other test reads.
 */
public class QuestionnaireTest extends AppHarness {
    /**
     * Phones of doctors 2 and 3; the inherited PHONE logs in as doctor 1.
     */
    private static final String PHONE_2 = "13800000002";
    private static final String PHONE_3 = "13800000003";

    /** The texts of one view in each row of a list, as its adapter draws them. */
    public static List<String> rowTexts(ListView list, int id) {
        // Each row is built with getView(i, null, list), so a fresh view is made for every
        // position, including ones not on screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Positions whose view lacks the id, such as a header, add no text; in the repertory
            // the adapter counts 4 positions but 3 texts come back.
            if (row.findViewById(id) != null) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return texts;
    }

    /** Taps the row of the list whose view `id` shows the text. */
    public static void tapRow(ListView list, int id, String text) {
        List<String> texts = rowTexts(list, id);
        // Maps the text's index among the texts to an adapter position by adding the header count;
        // with one header, index 2 becomes position 3.
        int position = texts.indexOf(text) + list.getHeaderViewsCount();
        // indexOf gives -1 for an absent text, which puts the position below the header count, so
        // the assertion fails and names the texts found.
        assertTrue(text + " in " + texts, position >= list.getHeaderViewsCount());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Idling the main looper runs what the click posted, such as starting the next activity or
        // showing the popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home page's questionnaire entry (or "more questionnaires"), once the page has drawn. */
    static QuestionnairesActivity openQuestionnaires(MainActivity main, int entryId) {
        // The entry view exists only once the home page has drawn, so the click must wait for it.
        waitUntil("home page", () -> main.findViewById(entryId) != null);
        click(main, entryId);
        QuestionnairesActivity mine = next(main, QuestionnairesActivity.class);
        // My list counts as loaded once its progress bar is gone.
        waitUntil("my questionnaires", () -> mine.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        return mine;
    }

    /** Taps a questionnaire of my list, then the popup's option. */
    static void popupOption(QuestionnairesActivity mine, String name, int optionId) {
        tapRow((ListView) mine.findViewById(R.id.lv_questionnaires), R.id.tv_name, name);
        // The options popup is reached through the application shadow's latest popup window, not
        // through the activity's views.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(optionId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the chat's extend menu and taps the item with this label. */
    public static void tapExtendItem(ChatActivity chat, String label) {
        click(chat, R.id.btn_more);
        // The grid is searched for from the window's decor view, and the first GridView in
        // depth-first order is taken as the menu.
        GridView menu = find(chat.getWindow().getDecorView(), GridView.class);
        // Items are matched by label rather than position; if no item shows the label, the test
        // fails with the label named.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (shows(item, label)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no extend-menu item " + label);
    }

    /**
     * Depth-first search: returns the root if it is of the type, otherwise the first match among
     * the children in order, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the IM server has relayed from → to a text message with this attribute value. */
    public static void waitForMessage(String from, String to, String text, String attribute, String value) {
        waitUntil("message " + text + " to " + to, () -> {
            // Every relayed message is scanned on each poll, so a matching message sent earlier
            // also satisfies the wait.
            for (JSONObject m : BackendServer.state().im().messages()) {
                JSONObject body = m.optJSONObject("body");
                if (from.equals(m.optString("from")) && to.equals(m.optString("to")) && body != null
                        && text.equals(body.optString("message"))
                        && value.equals(m.optJSONObject("attributes").optString(attribute))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Ids of questionnaire copies the doctor has sent of a model. */
    static List<String> sentCopies(String doctorId, String modelId) {
        List<String> ids = new ArrayList<>();
        // Filters all sent_questionnaires rows by doctor and model; callers compare the list
        // before and after a send to find the new copies.
        for (JSONObject s : BackendServer.state().rows("sent_questionnaires").values()) {
            if (doctorId.equals(s.optString("doctor_id")) && modelId.equals(s.optString("questionnaire_id"))) {
                ids.add(s.optString("id"));
            }
        }
        return ids;
    }

    /**
     * The patient chooser lists the patients the patients tab loads at the start; the IM login is
     * done too, as the sends need it.
     */
    public static MainActivity loginWithPatients(String phone) {
        MainActivity main = loginToMain(phone);
        // Waits, in order, for the loads started at login, a non-empty patient list in
        // ClientManager, and a logged-in IM user.
        waitForLoads();
        waitUntil("patients loaded", () -> !ClientManager.getInstance().getPatients(null).isEmpty());
        waitUntil("IM login", () -> EMClient.getInstance().getCurrentUser() != null);
        return main;
    }

    /** Ticks the patients in the chooser (each row holds its PatientInfo in the field "patient"). */
    public static void choosePatients(PatientChooseActivity chooser, String... ids) throws Exception {
        ListView list = (ListView) chooser.findViewById(R.id.lv_patients);
        for (String id : ids) {
            // Each id is checked against every row, so rows are ticked in the order the ids are
            // given.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                // The row's PatientInfo is read from its private field by reflection;
                // getDeclaredField throws if the row class has no field of that name, which fails
                // the test.
                Field patient = row.getClass().getDeclaredField("patient");
                patient.setAccessible(true);
                if (id.equals(((PatientInfo) patient.get(row)).getId())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                }
            }
        }
        // Confirms once all ids are ticked.
        click(chooser, R.id.tv_ok);
    }

    /** Home's first statistic row (儿童哮喘控制测试 of doctor 1) opens its statistics. */
    static QuestionnaireStatisticActivity openStatistic() {
        MainActivity main = loginToMain(PHONE);
        // The list must exist and have rows before tapRow can read its adapter.
        waitUntil("statistic rows", () -> main.findViewById(R.id.lv_questionnaire_statistic) != null
                && ((ListView) main.findViewById(R.id.lv_questionnaire_statistic)).getAdapter().getCount() > 0);
        tapRow((ListView) main.findViewById(R.id.lv_questionnaire_statistic), R.id.tv_title, "儿童哮喘控制测试");
        QuestionnaireStatisticActivity statistic = next(main, QuestionnaireStatisticActivity.class);
        // The statistics are ready once the progress bar is gone, and the chat and remind tests
        // also need the IM login.
        waitUntil("results and IM login", () -> statistic.findViewById(R.id.pb_waitting).getVisibility() == View.GONE
                && EMClient.getInstance().getCurrentUser() != null);
        return statistic;
    }

    @Test
    public void browseMyQuestionnaires() {
        QuestionnairesActivity mine = openQuestionnaires(loginToMain(PHONE), R.id.ll_questionnaire);
        // Doctor 1's questionnaires 1 and 2, newest first.
        assertEquals(List.of("过敏史调查", "儿童哮喘控制测试"),
                rowTexts((ListView) mine.findViewById(R.id.lv_questionnaires), R.id.tv_name));
        tapRow((ListView) mine.findViewById(R.id.lv_questionnaires), R.id.tv_name, "过敏史调查");
        // A tap on a row of my list opens the options popup rather than a details screen.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** The chat's "问卷调查" item picks a questionnaire and the chat sends it. */
    @Test
    public void h10c6PickQuestionnaireInChat() {
        ChatActivity chat = openPatientChat(loginToMain(PHONE_2), "102");
        waitUntil("IM login", () -> EMClient.getInstance().getCurrentUser() != null);
        tapExtendItem(chat, "问卷调查");
        QuestionnairesActivity mine = next(chat, QuestionnairesActivity.class);
        waitUntil("my questionnaires", () -> mine.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        // Copies of model 3 by doctor 2 before the pick, so the new copy can be told apart
        // afterwards.
        List<String> before = sentCopies("2", "3");
        tapRow((ListView) mine.findViewById(R.id.lv_questionnaires), R.id.tv_name, "用药依从性问卷");
        // Opened from a chat, the list returns the pick with RESULT_OK and finishes instead of
        // showing the popup.
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        assertTrue(mine.isFinishing());
        returnResult(mine, chat);

        // The chat sends once the result is returned; exactly one new copy is expected.
        waitUntil("a new copy for patient 102", () -> sentCopies("2", "3").size() == before.size() + 1);
        List<String> copies = sentCopies("2", "3");
        copies.removeAll(before);
        // The new copy is addressed to patient 102, whose chat is open.
        assertEquals("102", BackendServer.state().row("sent_questionnaires", copies.get(0)).optString("user_id"));
        // IM user names prefix the backend ids with doctor_ and user_.
        waitForMessage("doctor_2", "user_102", "用药依从性问卷", "survey_wenjuan",
                HttpClientManager.URL + "/Home/Index/interview_write?id=" + copies.get(0));
    }

    @Test
    public void previewQuestionnaire() {
        QuestionnairesActivity mine = openQuestionnaires(loginToMain(PHONE), R.id.ll_questionnaire);
        popupOption(mine, "过敏史调查", R.id.ll_preview);
        QuestionnaireDetailsActivity details = next(mine, QuestionnaireDetailsActivity.class);
        // Preview loads the model's page, interview with id 2, while a sent copy uses
        // interview_write.
        assertEquals(HttpClientManager.URL + "/Home/Index/interview?id=2",
                shadowOf((WebView) details.findViewById(R.id.wv_questionnaire)).getLastLoadedUrl());
        // Opened from my list, the details button offers the group send; from the repertory it
        // reads otherwise.
        assertEquals("群发问卷", ((TextView) details.findViewById(R.id.tv_add_myquestionnaire)).getText().toString());
    }

    @Test
    public void addFromRepertory() {
        QuestionnairesActivity mine = openQuestionnaires(loginToMain(PHONE_3), R.id.ll_questionnaire);
        // Doctor 3 starts with no questionnaires of its own.
        assertEquals(0, ((ListView) mine.findViewById(R.id.lv_questionnaires)).getAdapter().getCount());
        click(mine, R.id.ll_repertory);
        QuestionnaireRepertoryActivity repertory = next(mine, QuestionnaireRepertoryActivity.class);
        ListView all = (ListView) repertory.findViewById(R.id.lv_questionnaires);
        // The adapter counts the header as well as the three models.
        waitUntil("the repertory", () -> all.getAdapter().getCount() == 4); // 3 and the header
        assertEquals(List.of("用药依从性问卷", "过敏史调查", "儿童哮喘控制测试"), rowTexts(all, R.id.tv_name));
        tapRow(all, R.id.tv_name, "儿童哮喘控制测试");
        QuestionnaireDetailsActivity details = next(repertory, QuestionnaireDetailsActivity.class);
        assertNotEquals("群发问卷", ((TextView) details.findViewById(R.id.tv_add_myquestionnaire)).getText().toString());
        click(details, R.id.tv_add_myquestionnaire);
        waitForToast("添加成功");
        assertTrue(details.isFinishing());
        returnResult(details, repertory);
        returnResult(repertory, mine);
        // Back on my list, the added model is now its only row.
        assertEquals(List.of("儿童哮喘控制测试"), rowTexts((ListView) mine.findViewById(R.id.lv_questionnaires), R.id.tv_name));
        // The add is checked on the backend as model id 1 in doctor 3's questionnaires array.
        assertTrue(BackendServer.state().row("doctors", "3").optJSONArray("questionnaires").toString().contains("\"1\""));
    }

    /**
     * From home's "more questionnaires": the chooser refuses an empty pick; the send
     * makes a copy per patient with an IM message each, and returning home refreshes the counts.
     */
    @Test
    public void groupSendAndHomeCountsRefresh() throws Exception {
        MainActivity main = loginWithPatients(PHONE_2);
        ListView statistics = (ListView) waitFor(main, R.id.lv_questionnaire_statistic);
        List<String> before = sentCopies("2", "3");
        // Home's one statistic row shows the copies sent so far; with n earlier copies it must
        // read 发出: n份 before the send.
        waitUntil("home count", () -> rowTexts(statistics, R.id.tv_send).equals(List.of("发出: " + before.size() + "份")));
        QuestionnairesActivity mine = openQuestionnaires(main, R.id.ll_more_questionnaires);
        popupOption(mine, "用药依从性问卷", R.id.ll_multi_sent);
        PatientChooseActivity chooser = next(mine, PatientChooseActivity.class);
        // Confirming with nothing ticked shows a toast and keeps the chooser open.
        click(chooser, R.id.tv_ok);
        assertEquals("至少选择一个联系人", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        choosePatients(chooser, "102", "103");
        returnResult(chooser, mine);
        waitForToast("发送成功");

        List<String> copies = sentCopies("2", "3");
        copies.removeAll(before);
        // Two patients were ticked, so there must be exactly two new copies.
        assertEquals(2, copies.size());
        for (String copy : copies) {
            // Each copy's user_id gives the recipient the message must reach.
            String user = "user_" + BackendServer.state().row("sent_questionnaires", copy).optString("user_id");
            waitForMessage("doctor_2", user, "用药依从性问卷", "survey_wenjuan",
                    HttpClientManager.URL + "/Home/Index/interview_write?id=" + copy);
        }
        // Going back returns to home, whose count must rise by exactly the two new copies.
        click(mine, R.id.iv_back);
        returnResult(mine, main);
        waitUntil("home count refreshed", () -> rowTexts(statistics, R.id.tv_send).equals(List.of("发出: " + (before.size() + 2) + "份")));
    }

    /**
     * Waits until the view exists, then returns it.
     */
    static View waitFor(Activity activity, int id) {
        waitUntil("view " + id, () -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    @Test
    public void responseStatistics() {
        QuestionnaireStatisticActivity statistic = openStatistic();
        ListView answered = (ListView) statistic.findViewById(R.id.lv_responsed);
        ListView unanswered = (ListView) statistic.findViewById(R.id.lv_unresponsed);
        // Patient 101 is the only answered row and one other patient the only unanswered one.
        waitUntil("names", () -> rowTexts(answered, R.id.tv_name).equals(List.of("刘小宝"))
                && rowTexts(unanswered, R.id.tv_name).equals(List.of("陈小雨")));
        // The content starts with the patient's sex, and the fill time is checked by its prefix
        // only.
        assertTrue(rowTexts(answered, R.id.tv_content).get(0).startsWith("男 "));
        assertTrue(rowTexts(answered, R.id.tv_write_time).get(0).startsWith("填写时间: 2023-11-"));
        // Switching to the unanswered tab hides the answered section and shows the other.
        click(statistic, R.id.tv_unresponsed);
        assertEquals(View.GONE, statistic.findViewById(R.id.ll_responsed).getVisibility());
        assertEquals(View.VISIBLE, statistic.findViewById(R.id.ll_unresponsed).getVisibility());
    }

    @Test
    public void readFilledQuestionnaire() {
        QuestionnaireStatisticActivity statistic = openStatistic();
        ListView answered = (ListView) statistic.findViewById(R.id.lv_responsed);
        waitUntil("answered row", () -> rowTexts(answered, R.id.tv_name).contains("刘小宝"));
        tapRow(answered, R.id.tv_name, "刘小宝");
        QuestionnaireResultActivity result = next(statistic, QuestionnaireResultActivity.class);
        // The answered row opens its filled copy, copy 1, on the interview_write page.
        assertEquals(HttpClientManager.URL + "/Home/Index/interview_write?id=1",
                shadowOf((WebView) result.findViewById(R.id.wv_questionnaire)).getLastLoadedUrl());
    }

    @Test
    public void chatWithPatientOfRow() {
        QuestionnaireStatisticActivity statistic = openStatistic();
        ListView answered = (ListView) statistic.findViewById(R.id.lv_responsed);
        // The chat button is clicked on the laid-out child, not on a view built by getView, so its
        // listener is the one the list shows.
        waitUntil("answered row laid out", () -> answered.getChildCount() == 1);
        answered.getChildAt(0).findViewById(R.id.iv_chat).performClick();
        ChatActivity chat = next(statistic, ChatActivity.class);
        // The chat is keyed by the IM user name of patient 101.
        assertEquals("user_101", chat.getIntent().getStringExtra("userId"));
        waitUntil("chat title", () -> shows(chat.getWindow().getDecorView(), "刘小宝"));
    }

    @Test
    public void remindUnanswered() {
        QuestionnaireStatisticActivity statistic = openStatistic();
        // Counts the relayed messages first, so only later ones are checked.
        int before = BackendServer.state().im().messages().size();
        View remind = statistic.findViewById(R.id.tv_remind);
        remind.performClick();
        // The second tap lands while the first reminder is still running and is refused with the
        // busy toast.
        remind.performClick(); // before the first reminder's task has ended on the main thread
        assertEquals("系统繁忙,情稍后再试", ShadowToast.getTextOfLatestToast());
        waitForToast("发送成功");
        // One reminder, to patient 102 (copy 2); 101 has answered.
        List<JSONObject> sent = new ArrayList<>();
        waitUntil("the reminder relayed", () -> {
            sent.clear();
            List<JSONObject> all = BackendServer.state().im().messages();
            // Only messages relayed after the taps are read, keeping those from doctor 1.
            for (JSONObject m : all.subList(before, all.size())) {
                if ("doctor_1".equals(m.optString("from"))) {
                    sent.add(m);
                }
            }
            return !sent.isEmpty();
        });
        // Two taps give one reminder: the refused tap sends nothing and patient 101, who answered,
        // gets none.
        assertEquals(1, sent.size());
        assertEquals("user_102", sent.get(0).optString("to"));
        // The reminder links to copy 2's interview_write page.
        assertEquals(HttpClientManager.URL + "/Home/Index/interview_write?id=2", sent.get(0).optJSONObject("attributes").optString("survey_wenjuan"));
    }
}
