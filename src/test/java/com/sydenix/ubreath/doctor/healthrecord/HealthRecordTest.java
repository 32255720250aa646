/*
 * Drives the doctor app's health-record screens through Robolectric against the BackendServer's
 * data, reaching each record the way a user would. Each test calls login first, which stores the
 * main activity in the shared static main; openRecord navigates from it, so it must come after
 * login. Checks read view text and visibility. The reminder and group tests also read the
 * backend's IM message log and table rows. changePatientGroups writes to the backend and restores
 * patient 102's groups in a finally block, so later tests see groups 1 and 2 again.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.conversation.ChatGroupDetailsActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.SimpleUserInfoManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.sydenix.ubreath.doctor.patients.ChatGroupsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.BackendServer;

/** A patient's health record and the screens it opens. Patient 101 is full, 102 empty. */
public class HealthRecordTest extends AppHarness {

    /**
     * Set by login and read by openRecord; it holds whichever main activity the latest login
     * produced.
     */
    private static MainActivity main;

    /** Logs in as doctor 1 on the login screen; the patients tab loads the contacts and patient groups. */
    private static void login() {
        main = loginToMain(PHONE);
        click(main, R.id.tv_tab_patients);
        // Blocks until the patients tab has filled the patient groups, so openRecord's lookups and
        // navigation don't run against empty caches.
        waitUntil("patient groups", () -> !ClientManager.getInstance().getPatientGroups().isEmpty());
    }

    /**
     * Opens the record the way the app does: from the chat with the patient (its menu), or, read-only,
     * from the patients grid of the group details of chat group 200000000001. A patient who is no
     * contact has written to the doctor: the chat opens from the message's notification.
     */
    private static HealthRecordActivity openRecord(String userId, boolean fromGroup) {
        ChatActivity chat;
        // Group route: patients tab, then my chat groups, then the first group row; that chat's
        // menu leads to the group details rather than straight to a record.
        if (fromGroup) {
            click(main, R.id.tv_tab_patients);
            main.findViewById(R.id.ll_my_chat_group).performClick();
            ChatGroupsActivity groups = next(main, ChatGroupsActivity.class);
            ListView list = groups.findViewById(R.id.lv_groups);
            waitUntil("chat groups", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
            // Position 1, not 0: the adapter is a HeaderViewListAdapter, so position 0 is the
            // header and 1 is the first chat group.
            list.performItemClick(null, 1, 0);
            chat = next(groups, ChatActivity.class);
        } else if (ClientManager.getInstance().getPatient(userId) == null) {
            NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clearing earlier notifications first makes get(0) below the one raised by this
            // delivery, not a leftover.
            manager.cancelAll();
            BackendServer.state().im().deliverText("user_" + userId, "doctor_1", "Chat", "医生您好");
            waitUntil("notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
            PendingIntent open = shadowOf(manager).getAllNotifications().get(0).contentIntent;
            // The PendingIntent is not sent; its saved Intent starts ChatActivity directly, with
            // the same extras the app put in the notification.
            chat = start(ChatActivity.class, shadowOf(open).getSavedIntent());
        } else {
            chat = openPatientChat(main, userId);
        }
        // The same menu button leads to the group details in a group chat and to the health record
        // in a one-to-one chat, as the two branches below expect.
        click(chat, R.id.iv_menu);
        HealthRecordActivity record;
        if (fromGroup) {
            ChatGroupDetailsActivity details = next(chat, ChatGroupDetailsActivity.class);
            GridView patients = details.findViewById(R.id.gv_patients);
            // Waits for the grid to hold more than one member before searching it; the search loop
            // has no bound and relies on the patient being listed.
            waitUntil("group patients", () -> patients.getAdapter().getCount() > 1);
            int position = 0;
            // Members are matched by IM id, built as "user_" plus the patient id; for example
            // patient 102 is user_102.
            while (!("user_" + userId).equals(((GroupInfo.GroupMemberInfo) patients.getAdapter().getItem(position)).getHuanxinId())) {
                position++;
            }
            patients.performItemClick(null, position, 0);
            record = next(details, HealthRecordActivity.class);
        } else {
            record = next(chat, HealthRecordActivity.class);
        }
        // The record is loaded once its progress bar pb_waitting is gone, so callers can read its
        // views straight away.
        waitUntil("record loaded", () -> record.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        return record;
    }

    /** Opens patient 101's record and follows the tap on `more` to the expected screen. */
    private static <T extends Activity> T openFromRecord(int more, Class<T> expected) {
        login();
        HealthRecordActivity record = openRecord("101", false);
        click(record, more);
        return next(record, expected);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * getView with a null convertView builds a fresh row view from the adapter, independent of
     * what the list has laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static LocalDate day(long seconds) {
        // Uses the system default zone, so the expected day is the same one the app shows on the
        // machine running the test.
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String date(long seconds) {
        // Year, two-digit month and two-digit day with the 年 月 日 markers, the format the record
        // screens show.
        return day(seconds).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
    }

    /** The IM messages relayed since `from` (an index into the relay's log) to that user. */
    private static List<JSONObject> messagesTo(String user, int from) {
        List<JSONObject> all = BackendServer.state().im().messages();
        List<JSONObject> list = new ArrayList<>();
        // from is a log size taken before the action, so subList skips everything relayed earlier;
        // if nothing new arrived the list is empty.
        for (JSONObject m : all.subList(from, all.size())) {
            // optString gives an empty string when "to" is missing, so such messages are skipped
            // instead of throwing.
            if (user.equals(m.optString("to"))) {
                list.add(m);
            }
        }
        return list;
    }

    @Test
    public void viewHealthRecord() {
        login();
        HealthRecordActivity record = openRecord("101", false);
        View root = record.getWindow().getDecorView();
        // Waits rather than asserts, since the name may still be filling in after openRecord
        // returns.
        waitUntil("real name", () -> "刘小宝".equals(text(root, R.id.tv_realname)));
        assertEquals("宝宝妈妈", text(root, R.id.tv_nick_name));
        assertEquals("男", text(root, R.id.tv_sex));
        // Age is the whole years from the birth timestamp to today, computed the same way here so
        // the check doesn't go stale as time passes.
        assertEquals(Period.between(day(1520000000L), LocalDate.now()).getYears() + "岁", text(root, R.id.tv_age));
        assertEquals("已确诊", text(root, R.id.tv_diagnosed));
        // Each group name is prefixed with a space, so one group gives " 哮喘随访" and two give " 哮喘随访
        // 脱敏治疗".
        assertEquals(" 哮喘随访", text(root, R.id.tv_patient_groups));
        // Complete record: no reminders.
        assertEquals(View.GONE, visibility(record, R.id.tv_remind_all));
        assertEquals(View.GONE, visibility(record, R.id.ll_remind_health_record));
        // The two newest injections, then the PEF chart.
        ViewGroup desensis = record.findViewById(R.id.ll_desensitization);
        // Three children: child 0 is not an injection row, and children 1 and 2 are the two newest
        // injections, newest (第3针) first.
        assertEquals(3, desensis.getChildCount());
        assertEquals("第3针", text(desensis.getChildAt(1), R.id.tv_title));
        assertEquals("1号瓶", text(desensis.getChildAt(1), R.id.tv_bottle));
        assertEquals("0.4 ml", text(desensis.getChildAt(1), R.id.tv_dosage));
        assertEquals("第2针", text(desensis.getChildAt(2), R.id.tv_title));
        assertEquals(View.VISIBLE, visibility(record, R.id.cv_pef));
        assertEquals(View.GONE, visibility(record, R.id.rl_remind_pef));
        // The ongoing medicine first, then the stopped one with its end and days.
        ViewGroup medicines = record.findViewById(R.id.ll_medicine_records);
        assertEquals(3, medicines.getChildCount());
        assertEquals("用药中", text(medicines.getChildAt(1), R.id.tv_not_stopped));
        assertEquals("用药方式: 1 ml  每日两次", text(medicines.getChildAt(1), R.id.tv_dosage_and_times));
        View stopped = medicines.getChildAt(2);
        assertEquals("用药结束", text(stopped, R.id.tv_not_stopped));
        assertEquals("结束时间: " + date(1692000000L), text(stopped, R.id.tv_end_time));
        // Days taken count both ends: whole days between the start and end days plus one, so
        // starting and stopping on the same day gives 1天.
        assertEquals("用药时间: " + (ChronoUnit.DAYS.between(day(1690000000L), day(1692000000L)) + 1) + "天",
                text(stopped, R.id.tv_days));
        // Only the newest diagnosis.
        ViewGroup diagnosis = record.findViewById(R.id.ll_diagnosis);
        // Two children: one non-record child and only the newest of the patient's two diagnoses,
        // which viewAllDiagnosisRecords lists in full.
        assertEquals(2, diagnosis.getChildCount());
        assertEquals("支气管哮喘急性发作", text(diagnosis.getChildAt(1), R.id.tv_title));
        assertEquals(date(1700000000L), text(diagnosis.getChildAt(1), R.id.tv_time));
        // Not this doctor's patient.
        openRecord("104", false);
        waitForToast("不是你的健康档案");
    }

    @Test
    public void remindPatientToCompleteRecord() {
        login();
        // Log size before any tap; messagesTo later reads only what was relayed after this index.
        int before = BackendServer.state().im().messages().size();
        // Read-only (opened from a group): no reminders offered, taps send nothing.
        HealthRecordActivity readOnly = openRecord("102", true);
        assertEquals(View.GONE, visibility(readOnly, R.id.tv_remind_all));
        assertEquals(View.VISIBLE, visibility(readOnly, R.id.tv_without_desensitization));
        assertEquals(View.GONE, visibility(readOnly, R.id.rl_patient_group));
        assertEquals("未知", text(readOnly.getWindow().getDecorView(), R.id.tv_patient_groups));
        // This tap must send nothing; otherwise the exact five-message list checked below would
        // fail.
        click(readOnly, R.id.rl_remind_desensitization);

        HealthRecordActivity record = openRecord("102", false);
        assertEquals(View.VISIBLE, visibility(record, R.id.ll_remind_health_record));
        assertEquals(View.VISIBLE, visibility(record, R.id.rl_remind_desensitization));
        assertEquals(View.VISIBLE, visibility(record, R.id.rl_remind_pef));
        assertEquals(View.VISIBLE, visibility(record, R.id.rl_remind_medicine));
        assertEquals(View.VISIBLE, visibility(record, R.id.rl_remind_diagnosis));
        // Remind-all sends one message per incomplete section but leaves PEF out, so the PEF row
        // is tapped on its own next.
        click(record, R.id.tv_remind_all);
        waitForToast("提醒成功");
        // Remind-all skips PEF (the review exists, only its list is empty); the row sends it.
        click(record, R.id.rl_remind_pef);
        // At least 5: four from remind-all plus the PEF one; the exact list is compared
        // afterwards.
        waitUntil("5 reminders", () -> messagesTo("user_102", before).size() >= 5);
        List<String> sent = new ArrayList<>();
        for (JSONObject m : messagesTo("user_102", before)) {
            assertEquals("doctor_1", m.optString("from"));
            JSONObject attributes = m.optJSONObject("attributes");
            // Each message carries one attribute, whose key names the section and whose value the
            // reminder kind; for example patientInfo=remind_health_record.
            String key = attributes.keys().next();
            sent.add(key + "=" + attributes.optString(key));
        }
        // Order matters: the four remind-all messages in the app's send order, then the PEF row's
        // message last.
        assertEquals(Arrays.asList("patientInfo=remind_health_record", "antianaphylaxis=remind_desensi",
                "medicationRecord=remind_medicine", "illnessDiagnosesRecord=remind_diagnosis_record",
                "asthma=remind_pef"), sent);
        // The first message, for the base info, carries the reminder text with CRLF between its
        // two lines.
        assertEquals("医生提醒:请完善健康档案记录\r\n合适的健康指导，基于真实准确的信息。",
                messagesTo("user_102", before).get(0).optJSONObject("body").optString("message"));
    }

    @Test
    public void viewBaseInfo() {
        PatientBaseInfoActivity info = openFromRecord(R.id.rl_baseinfo, PatientBaseInfoActivity.class);
        View root = info.getWindow().getDecorView();
        assertEquals("刘小宝", text(root, R.id.tv_name));
        assertEquals("宝宝妈妈", text(root, R.id.tv_nick_name));
        assertEquals("男", text(root, R.id.tv_sex));
        assertEquals("112 cm", text(root, R.id.tv_height));
        assertEquals("19 kg", text(root, R.id.tv_weight));
        assertEquals("支气管哮喘", text(root, R.id.tv_illness));
        assertEquals("尘螨", text(root, R.id.tv_allergy));
        assertEquals("2021年确诊为过敏性哮喘", text(root, R.id.tv_diagnosedDetails));
    }

    @Test
    public void viewAllDesensitizations() {
        DesensitizationsActivity screen = openFromRecord(R.id.rl_more_desensitizations, DesensitizationsActivity.class);
        ListView list = screen.findViewById(R.id.lv_desensitizations);
        // All three injections, newest first: row 0 is 第3针 and row 2 is 第1针.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("第3针", text(row(list, 0), R.id.tv_title));
        // startsWith because the time label may carry more after the date.
        assertTrue(text(row(list, 0), R.id.tv_time).startsWith(date(1699209600L)));
        assertEquals("1号瓶", text(row(list, 0), R.id.tv_bottle));
        assertEquals("0.4 ml", text(row(list, 0), R.id.tv_dosage));
        assertEquals("第1针", text(row(list, 2), R.id.tv_title));
        assertEquals("0.1 ml", text(row(list, 2), R.id.tv_dosage));
        click(screen, R.id.ll_back);
        // Back finishes the screen instead of starting another.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void viewPefReport() {
        PEFReportActivity report = openFromRecord(R.id.rl_more_pef, PEFReportActivity.class);
        View root = report.getWindow().getDecorView();
        assertEquals("2", text(root, R.id.tv_cough));
        assertEquals("1", text(root, R.id.tv_wake_up));
        assertEquals("1", text(root, R.id.tv_dyspnea));
        assertEquals("1", text(root, R.id.tv_breath));
        assertEquals("1", text(root, R.id.tv_emergency_medicine));
        assertEquals("2", text(root, R.id.tv_act_limit));
        assertEquals(View.VISIBLE, visibility(report, R.id.cv_pef));
    }

    @Test
    public void viewAllMedicineRecords() {
        MedicineRecordsActivity screen = openFromRecord(R.id.rl_more_medicine, MedicineRecordsActivity.class);
        ListView list = screen.findViewById(R.id.lv_medic_record);
        // Two rows, ongoing first; the ongoing row is titled 当前用药 and the stopped one by the year
        // and month it ended.
        assertEquals(2, list.getAdapter().getCount());
        View ongoing = row(list, 0);
        assertEquals("当前用药", text(ongoing, R.id.tv_title_content));
        assertEquals("布地奈德混悬液", text(ongoing, R.id.tv_medicine));
        assertEquals("用药中", text(ongoing, R.id.tv_not_stopped));
        // This list uses full-width colons and other spacing than the record screen's summary, so
        // each screen's exact string is checked separately.
        assertEquals("用药方式：1ml   每日两次", text(ongoing, R.id.tv_dosage_and_times));
        View stopped = row(list, 1);
        assertEquals(day(1692000000L).format(DateTimeFormatter.ofPattern("yyyy年MM月")),
                text(stopped, R.id.tv_title_content));
        assertEquals("用药结束", text(stopped, R.id.tv_not_stopped));
        assertEquals("结束时间：" + date(1692000000L), text(stopped, R.id.tv_end_time));
        assertEquals("用药天数：" + (ChronoUnit.DAYS.between(day(1690000000L), day(1692000000L)) + 1) + "天",
                text(stopped, R.id.tv_days));
    }

    @Test
    public void viewAllDiagnosisRecords() {
        DiagnosisRecordsActivity screen = openFromRecord(R.id.rl_more_diagnosis, DiagnosisRecordsActivity.class);
        ListView list = screen.findViewById(R.id.lv_diagnosis);
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals("支气管哮喘急性发作", text(newest, R.id.tv_title));
        assertEquals("第一人民医院", text(newest, R.id.tv_hospital));
        assertEquals("夜间咳嗽加重，听诊有哮鸣音。", text(newest, R.id.tv_note));
        // The newest diagnosis has two photos; viewDiagnosisPhotos opens the second.
        assertEquals(2, ((GridView) newest.findViewById(R.id.gv_photo)).getAdapter().getCount());
        assertEquals("支气管哮喘", text(row(list, 1), R.id.tv_title));
        assertEquals(date(1690000000L), text(row(list, 1), R.id.tv_time));
    }

    @Test
    public void viewDiagnosisPhotos() {
        DiagnosisRecordsActivity screen = openFromRecord(R.id.rl_more_diagnosis, DiagnosisRecordsActivity.class);
        ListView list = screen.findViewById(R.id.lv_diagnosis);
        // Uses the laid-out child rather than row(), so the clicked grid belongs to the list on
        // screen.
        GridView photos = list.getChildAt(0).findViewById(R.id.gv_photo);
        // Position 1 is the second photo, shown as 2/2.
        photos.performItemClick(null, 1, 0);
        ImageActivity image = next(screen, ImageActivity.class);
        View root = image.getWindow().getDecorView();
        assertEquals("图片", text(root, R.id.tv_title));
        assertEquals("2/2", text(root, R.id.tv_current_index));
        // No delete button when viewing a record's photos.
        assertEquals(View.GONE, visibility(image, R.id.iv_delete));
        View photo = image.findViewById(R.id.iv_photo);
        waitUntil("photo loaded", () -> ((ImageView) photo).getDrawable() != null);
        // Swipe right: the previous photo.
        swipe(photo, 10, 100, 200, 100);
        waitUntil("previous photo", () -> "1/2".equals(text(root, R.id.tv_current_index)));
        click(image, R.id.iv_back);
        assertTrue(image.isFinishing());
    }

    @Test
    public void changePatientGroups() {
        login();
        HealthRecordActivity record = openRecord("102", false);
        // Patient 102 starts in groups 1 (哮喘随访) and 2 (脱敏治疗), the pair restoreGroups puts back.
        assertEquals(" 哮喘随访 脱敏治疗", text(record.getWindow().getDecorView(), R.id.tv_patient_groups));
        click(record, R.id.rl_patient_group);
        SinglePatientGroupManageActivity manage = next(record, SinglePatientGroupManageActivity.class);
        ViewGroup chips = manage.findViewById(R.id.flow_Layout);
        // Three chips: the two groups at 0 and 1, and an edit box at 2 for a new group's name.
        assertEquals(3, chips.getChildCount());
        assertEquals("脱敏治疗", ((TextView) chips.getChildAt(1)).getText().toString());
        // Stays null unless the save created a group, so restoreGroups deletes a group only when
        // there is one.
        String newGroupId = null;
        try {
            // Tapping chip 1 drops 脱敏治疗; the edit box names a new group, expected on the server as
            // 复诊 with its spaces trimmed.
            chips.getChildAt(1).performClick();
            ((EditText) chips.getChildAt(2)).setText(" 复诊 ");
            click(manage, R.id.tv_save);
            // The second immediate tap is expected to be refused with the busy toast while the
            // first save goes on to succeed.
            click(manage, R.id.tv_save);
            assertEquals("系统繁忙,请稍后再试", ShadowToast.getTextOfLatestToast());
            waitForToast("修改成功");
            assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
            assertTrue(manage.isFinishing());
            // The friends row keyed doctor:patient (1:102) now lists group 1 and then the new
            // group's id.
            org.json.JSONArray groups = BackendServer.state().row("friends", "1:102").optJSONArray("groups");
            assertEquals(2, groups.length());
            assertEquals("1", groups.optString(0));
            newGroupId = groups.optString(1);
            assertEquals("复诊", BackendServer.state().row("patient_groups", newGroupId).optString("name"));
            // The record reloads and passes the result on.
            shadowOf(record).receiveResult(shadowOf(record).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, null);
            waitUntil("groups shown", () -> " 哮喘随访 复诊".equals(
                    text(record.getWindow().getDecorView(), R.id.tv_patient_groups)));
            assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        } finally {
            // Runs even when an assertion fails, so later tests find 102 in groups 1 and 2.
            restoreGroups(newGroupId);
        }
    }

    /** Puts patient 102 back into groups 1 and 2 and deletes the new group, for the other tests. */
    private static void restoreGroups(String newGroupId) {
        // The whole group list is passed, replacing whatever the test left behind.
        List<PatientGroupInfo> groups = Arrays.asList(new PatientGroupInfo("1"), new PatientGroupInfo("2"));
        call(cb -> ClientManager.getInstance().modifyPatientGroup("102", groups, null, cb));
        if (newGroupId != null) {
            call(cb -> ClientManager.getInstance().deletePatientGroup(newGroupId, cb));
        }
    }

    @Test
    public void namesAndAvatarsForImIds() {
        login();
        // A name nobody has fetched yet: the record's loader fetches it and keeps it.
        SimpleUserInfoManager.getInstance().removeSimpleUserInfo("user_103");
        HealthRecordActivity record = openRecord("103", false);
        waitUntil("name fetched", () -> ClientManager.getInstance().getSimpleUserInfo("user_103") != null);
        SimpleUserInfo user = ClientManager.getInstance().getSimpleUserInfo("user_103");
        assertEquals("周小乐", user.getName());
        assertEquals("img/patient_103.png", user.getPhoto());
        waitUntil("name shown", () -> "周小乐".equals(text(record.getWindow().getDecorView(), R.id.tv_realname)));
        assertNotNull(((ImageView) record.findViewById(R.id.iv_avatar)).getDrawable());
        // An unknown IM id: an error and nothing cached.
        assertFalse("0".equals(call(cb -> assertNull(ClientManager.getInstance().getSimpleUserInfo("user_999", cb)))));
        assertNull(ClientManager.getInstance().getSimpleUserInfo("user_999"));
    }
}
