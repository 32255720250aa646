/*
 * Robolectric tests for the screens reached from the main screen's own-page tab, checked against
 * the backend data held by BackendServer. Each test logs in through AppHarness.loginToMain and
 * taps the tab. It opens a row's activity with click and next, then waits for a loaded screen or a
 * toast and compares what it sees with BackendState rows. Tests that change doctor 3's password or
 * clinic hours put the old value back in a finally block through ClientManager, so the seeded data
 * holds for later tests.
 */
package com.sydenix.ubreath.doctor.selfinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.data.QuickResponseInfo;
import com.sydenix.ubreath.doctor.login.LoginActivity;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONObject;
import org.junit.Test;


import standin.backend.BackendServer;
import standin.backend.BackendState;

/**
 * Own profile, change password, clear cache, about us, log out, clinic hours, quick replies; all
 * reached from the main screen's own page (picking them for a chat is in conversation/ChatJobsTest). Doctor 3 takes the changes and gets its state back.
 */
public class SelfInfoTest extends AppHarness {
    /**
     * Account that takes the changes to password, clinic hours and quick replies; the profile and
     * settings tests use the harness's PHONE.
     */
    private static final String PHONE_3 = "13800000003";

    /**
     * Logs in fresh each time and switches to the own-page tab, so rows such as rl_setting can be
     * clicked.
     */
    private static MainActivity ownPage(String phone) {
        MainActivity main = AppHarness.loginToMain(phone);
        click(main, R.id.tv_tab_me);
        return main;
    }

    private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        click(from, row);
        return next(from, type);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen counts as loaded once its pb_waitting bar is no longer visible; backend replies
     * arrive asynchronously, so callers poll this inside waitUntil.
     */
    private static boolean idle(Activity activity) {
        return activity.findViewById(R.id.pb_waitting).getVisibility() != View.VISIBLE;
    }

    /**
     * Looked up anew on each call, so after a save it gives the backend's current row, not a copy
     * taken earlier.
     */
    private static JSONObject doctor3() {
        return BackendServer.state().doctorByPhone(PHONE_3);
    }

    @Test
    public void ownProfileShowsBackendData() {
        DoctorBaseInfoActivity info = open(ownPage(PHONE), R.id.rl_base_info, DoctorBaseInfoActivity.class);
        BackendState backend = BackendServer.state();
        JSONObject me = backend.doctorByPhone(PHONE);
        // Waiting for the name as well as the bar means the fields below are read only after the
        // profile has been filled in.
        waitUntil("profile", () -> idle(info) && me.optString("name").equals(text(info, R.id.tv_name)));
        assertEquals("男", text(info, R.id.tv_sex));
        // Hospital and position appear by name, looked up from the doctor's hospital_id and
        // position_id in their tables.
        assertEquals(backend.row("hospitals", me.optString("hospital_id")).optString("name"), text(info, R.id.tv_hospital));
        assertEquals(backend.row("positions", me.optString("position_id")).optString("name"), text(info, R.id.tv_position));
        assertEquals(me.optString("good_at"), text(info, R.id.tv_good_at));
        assertEquals(me.optString("introduce"), text(info, R.id.tv_introduce));
    }

    private static void typePasswords(ModifyPasswdActivity modify, String oldPassword, String newPassword) {
        ((DeleteEditText) modify.findViewById(R.id.det_old_passwd)).setText(oldPassword);
        ((DeleteEditText) modify.findViewById(R.id.det_new_passwd)).setText(newPassword);
        click(modify, R.id.tv_ok);
    }

    @Test
    public void changePasswordRefusesWrongOldOne() {
        SettingActivity setting = open(ownPage(PHONE_3), R.id.rl_setting, SettingActivity.class);
        ModifyPasswdActivity modify = open(setting, R.id.rl_modify_passwd, ModifyPasswdActivity.class);
        // The wrong old password must be refused with a toast; the screen stays open and is reused
        // for the correct attempt.
        typePasswords(modify, "wrong1", "newpw1");
        waitForToast("密码错误");
        typePasswords(modify, PASSWORD, "newpw1");
        try {
            waitForToast("修改成功");
            assertTrue(modify.isFinishing());
            // A direct login needs the password in CommonUtils.generatePassword form; call yields
            // the result code, and "0" is what these tests take as success.
            assertEquals("0", call(cb -> ClientManager.getInstance().login(PHONE_3, CommonUtils.generatePassword("newpw1"), cb)));
        } finally {
            // Runs even when an assertion fails, setting doctor 3 back to PASSWORD so later logins
            // as PHONE_3 work.
            call(cb -> ClientManager.getInstance().changePasswd(CommonUtils.generatePassword("newpw1"),
                    CommonUtils.generatePassword(PASSWORD), cb));
        }
    }

    @Test
    public void settingClearsCacheShowsAboutUsAndLogsOut() {
        MainActivity main = ownPage(PHONE);
        // Loads quick replies first, so the list is non-empty and the emptiness check after clear
        // cache proves the clearing.
        assertEquals("0", call(cb -> ClientManager.getInstance().loadQuickResponse(cb)));
        assertFalse(ClientManager.getInstance().getQuickResponses().isEmpty());
        SettingActivity setting = open(main, R.id.rl_setting, SettingActivity.class);

        click(setting, R.id.rl_clear_cache);
        waitForToast("清除成功");
        assertTrue(ClientManager.getInstance().getQuickResponses().isEmpty());

        // Only checks that About us opens; the setting screen is then driven further.
        open(setting, R.id.rl_about_us, AboutUsActivity.class);

        click(setting, R.id.rl_quit);
        waitForToast("退出成功");
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Intent result = shadowOf(setting).getResultIntent();
        assertTrue(result.getBooleanExtra("quit", false));
        assertFalse(ClientManager.getInstance().isLogin());
        // Robolectric does not pass the result back by itself; handing main the quit result is
        // what should start LoginActivity and finish main.
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), Activity.RESULT_OK, result);
        next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void weeklyClinicHoursAreSaved() {
        // The clinic hours are a string of '0'/'1' slots; this test treats index 0 as Monday
        // morning and index 12 as Friday morning.
        String before = doctor3().optString("clinichours");
        ClinicTimeActivity clinic = open(ownPage(PHONE_3), R.id.rl_clinic_time, ClinicTimeActivity.class);
        waitUntil("clinic hours", () -> idle(clinic));
        // The Friday-morning tick shows only where the stored slot is '1', so the screen must
        // reflect the backend before anything is tapped.
        assertEquals(before.charAt(12) == '1' ? View.VISIBLE : View.INVISIBLE,
                clinic.findViewById(R.id.iv_fri_am).getVisibility());
        try {
            click(clinic, R.id.fl_mon_am);
            click(clinic, R.id.fl_fri_am);
            click(clinic, R.id.tv_save);
            waitForToast("保存成功");
            assertTrue(clinic.isFinishing());
            char[] expected = before.toCharArray();
            // Each tap toggles its slot, so the saved string is the old one with positions 0 and
            // 12 inverted: with '0' at 0 and '1' at 12, the result has '1' and '0' there.
            expected[0] = expected[0] == '1' ? '0' : '1';
            expected[12] = expected[12] == '1' ? '0' : '1';
            assertEquals(new String(expected), doctor3().optString("clinichours"));
        } finally {
            // Writes the original string back directly, whatever the save did.
            call(cb -> ClientManager.getInstance().submitClinicTime(before, cb));
        }
    }

    /**
     * Linear search of the adapter by reply text, with each item read as QuickResponseInfo;
     * returns -1 when no item has that text.
     */
    private static int rowOf(ListView list, String content) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (content.equals(((QuickResponseInfo) adapter.getItem(i)).getContent())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans every shortcuts row for one owned by this doctor id with exactly this content.
     */
    private static boolean hasShortcut(String doctorId, String content) {
        for (JSONObject row : BackendServer.state().rows("shortcuts").values()) {
            if (doctorId.equals(row.optString("doctor_id")) && content.equals(row.optString("content"))) {
                return true;
            }
        }
        return false;
    }

    /** Types into the edit screen, saves, and hands its result back to the list. */
    private static void saveEdit(QuickResponseActivity replies, QuickResponseEditActivity edit, String content,
            String toast) {
        ((EditText) edit.findViewById(R.id.et_content)).setText(content);
        click(edit, R.id.tv_ok);
        waitForToast(toast);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The later rowOf checks rely on the list screen acting on this result, which Robolectric
        // does not deliver by itself.
        shadowOf(replies).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
    }

    @Test
    public void quickRepliesAddedEditedAndDeleted() {
        // Doctor 3's id matches the doctor_id column of the shortcuts rows.
        String id = doctor3().optString("id");
        QuickResponseActivity replies = open(ownPage(PHONE_3), R.id.rl_quick_response, QuickResponseActivity.class);
        ListView list = (ListView) replies.findViewById(R.id.lv_quick_responses);
        waitUntil("quick replies", () -> idle(replies));

        QuickResponseEditActivity add = open(replies, R.id.tv_add, QuickResponseEditActivity.class);
        click(add, R.id.tv_ok);
        // Saving empty content is refused with a toast, and the same add screen is then reused to
        // type real content.
        waitForToast("快捷回复内容不能为空");
        saveEdit(replies, add, "请多喝水。", "添加成功");
        assertTrue(hasShortcut(id, "请多喝水。"));
        int row = rowOf(list, "请多喝水。");
        assertTrue(row >= 0);

        // Clicking the row opens the edit screen with that reply's text filled in.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        QuickResponseEditActivity edit = next(replies, QuickResponseEditActivity.class);
        assertEquals("请多喝水。", ((EditText) edit.findViewById(R.id.et_content)).getText().toString());
        saveEdit(replies, edit, "请多喝温水。", "修改成功");
        assertTrue(hasShortcut(id, "请多喝温水。"));

        row = rowOf(list, "请多喝温水。");
        // Builds the row's view from the adapter and clicks its delete control directly, rather
        // than looking it up among the list's children.
        list.getAdapter().getView(row, null, list).findViewById(R.id.tv_delete).performClick();
        waitForToast("删除成功");
        assertFalse(hasShortcut(id, "请多喝温水。"));
        // The reply must be gone from the shown list as well as from the backend.
        assertEquals(-1, rowOf(list, "请多喝温水。"));
    }
}
