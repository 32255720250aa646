/*
 * Robolectric tests for the notices of group 1: reading the seeded notice, posting with length
 * checks, editing, and deleting from a row. They reach the screen through
 * GroupMembersTest.openGroupDetails and use its GROUP id. Each test checks the result both in the
 * list's rows and in the backend's notices table. Any test that creates notices deletes them by
 * title in a finally block and keeps seed notice 1, and the edit test also restores that seed row,
 * so the seed notice stays in place for the other tests.
 */
package com.sydenix.ubreath.doctor.conversation;

import static com.sydenix.ubreath.doctor.conversation.GroupMembersTest.GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/** The notices of chat group 1 (哮喘交流群; seed notice 入群须知 by 王明), from its details. */
@Config(qualifiers = "w360dp-h1000dp")
public class GroupNoticesTest extends AppHarness {
    private static final String SEED_CONTENT = "请家长在群内文明交流，急症请直接就医。";

    private static GroupNoticesActivity openNotices(MainActivity main) {
        ChatGroupDetailsActivity details = GroupMembersTest.openGroupDetails(main, "哮喘交流群");
        click(details, R.id.ll_group_notice);
        GroupNoticesActivity notices = next(details, GroupNoticesActivity.class);
        // The rows show the cache at once; the busy screen ignores a delete until the reload ends.
        waitUntil("notices reloaded", () -> !notices.findViewById(R.id.pb_waitting).isShown());
        return notices;
    }

    /** The titles the notice rows show, top to bottom. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.tv_title);
            // Only children that also have a tv_content count as notice rows, so other children
            // that carry a tv_title are left out.
            if (title instanceof TextView && list.getChildAt(i).findViewById(R.id.tv_content) != null) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    private static View row(ListView list, int index) {
        // The index counts notices only: adding the header count gives the adapter position, and
        // subtracting the first visible position gives the child index; for example, one header
        // with position 0 on top makes notice 0 child 1.
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Ids of group 1's notices with that title in the backend. */
    private static List<String> backendNotices(String title) {
        List<String> ids = new ArrayList<>();
        for (JSONObject n : BackendServer.state().rows("notices").values()) {
            // Filters every stored notice by group id and by title.
            if (GROUP.equals(n.optString("chat_group_id")) && title.equals(n.optString("name"))) {
                ids.add(n.optString("id"));
            }
        }
        return ids;
    }

    /** Deletes the group's notices with that title but not the seed notice 1 (the test's own). */
    private static void deleteNotices(String title) {
        for (String id : backendNotices(title)) {
            // Notice 1 is the seed; instead of being deleted, it is restored by the test that
            // changes it.
            if (!"1".equals(id)) {
                call(cb -> ClientManager.getInstance().deleteGroupNotice(id, cb));
            }
        }
    }

    /**
     * Each call is one save attempt, so a failed attempt can be followed by another with new text.
     */
    private static void fill(GroupNoticeEditActivity edit, String title, String content) {
        ((DeleteEditText) edit.findViewById(R.id.det_title)).setText(title);
        ((EditText) edit.findViewById(R.id.et_notice_content)).setText(content);
        click(edit, R.id.tv_save);
    }

    @Test
    public void readNoticesFromGroupDetails() {
        ListView list = (ListView) openNotices(loginToMain(PHONE)).findViewById(R.id.lv_notices);
        waitUntil("seed notice", () -> titles(list).equals(List.of("入群须知")));
        assertEquals(SEED_CONTENT, text(row(list, 0), R.id.tv_content));
        // The time comes from the stored timestamp in milliseconds, formatted in the default time
        // zone, after the author's name and a space.
        assertEquals("王明 " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(1700000000000L),
                text(row(list, 0), R.id.tv_author_and_time));
    }

    @Test
    public void postNoticeChecksLengths() {
        GroupNoticesActivity notices = openNotices(loginToMain(PHONE));
        ListView list = (ListView) notices.findViewById(R.id.lv_notices);
        click(notices, R.id.iv_edit);
        GroupNoticeEditActivity edit = next(notices, GroupNoticeEditActivity.class);
        // The padded title is four characters long, yet the test expects the too-short toast,
        // since only 停诊 (two characters) counts.
        fill(edit, " 停诊 ", "本周六门诊暂停。");
        waitForToast("标题长度不小于3");
        // Likewise, " 暂停 " counts as two characters, below the minimum of 3.
        fill(edit, "停诊通知", " 暂停 ");
        waitForToast("内容长度不小于3");
        try {
            fill(edit, "停诊通知", "本周六门诊暂停。");
            waitForToast("保存成功");
            // Exactly one stored notice carries the new title, and its id is the notice_id the
            // editor returns.
            assertEquals(backendNotices("停诊通知"), List.of(shadowOf(edit).getResultIntent().getStringExtra("notice_id")));
            returnResult(edit, notices);
            // The new notice is listed above the seed notice.
            waitUntil("new notice on top", () -> titles(list).equals(List.of("停诊通知", "入群须知")));
            assertEquals("本周六门诊暂停。", text(row(list, 0), R.id.tv_content));
        } finally {
            deleteNotices("停诊通知");
        }
    }

    @Test
    public void editNoticeReplacesIt() {
        GroupNoticesActivity notices = openNotices(loginToMain(PHONE));
        ListView list = (ListView) notices.findViewById(R.id.lv_notices);
        waitUntil("seed notice", () -> titles(list).equals(List.of("入群须知")));
        row(list, 0).findViewById(R.id.tv_edit).performClick();
        GroupNoticeEditActivity edit = next(notices, GroupNoticeEditActivity.class);
        assertEquals("入群须知", ((DeleteEditText) edit.findViewById(R.id.det_title)).getText());
        assertEquals(SEED_CONTENT, ((EditText) edit.findViewById(R.id.et_notice_content)).getText().toString());
        // Snapshot of the seed row taken before saving, because the edit removes the original; the
        // finally block writes it back.
        JSONObject seed = BackendServer.state().row("notices", "1");
        try {
            fill(edit, "入群须知", "请文明交流，勿发广告。");
            waitForToast("保存成功");
            returnResult(edit, notices);
            // No update request: the edit is a new notice and the original is deleted.
            waitUntil("edited notice on top", () -> list.getCount() > list.getHeaderViewsCount()
                    && "请文明交流，勿发广告。".equals(text(row(list, 0), R.id.tv_content)));
            assertEquals(List.of("入群须知"), titles(list));
            // Only one 入群须知 is left, so the original was replaced rather than kept alongside the
            // edit.
            assertEquals(1, backendNotices("入群须知").size());
        } finally {
            deleteNotices("入群须知");
            BackendServer.state().restore("notices", "1", seed);
        }
    }

    @Test
    public void deleteNoticeFromItsRow() {
        MainActivity main = loginToMain(PHONE);
        GroupNoticeInfo temp = new GroupNoticeInfo(null);
        temp.setTitle("临时通知");
        temp.setContent("明天下午义诊。");
        temp.setGroupId(GROUP);
        // Holds "0" on success or the error text, so the wait below passes only after a successful
        // add.
        String[] state = new String[1];
        ClientManager.getInstance().addGroupNotice(temp, new ParametersCallback<GroupNoticeInfo>() {
            @Override
            public void onSuccess(GroupNoticeInfo notice) {
                state[0] = "0";
            }

            @Override
            public void onError(String s) {
                state[0] = s;
            }
        });
        waitUntil("notice added", () -> "0".equals(state[0]));
        try {
            GroupNoticesActivity notices = openNotices(main);
            ListView list = (ListView) notices.findViewById(R.id.lv_notices);
            waitUntil("both notices", () -> titles(list).equals(List.of("临时通知", "入群须知")));
            // Row 0 is the newer 临时通知, listed above the seed notice.
            row(list, 0).findViewById(R.id.tv_delete).performClick();
            waitForToast("删除成功");
            assertEquals(List.of(), backendNotices("临时通知"));
            waitUntil("row gone", () -> titles(list).equals(List.of("入群须知")));
            // After a delete, the notices screen's result carries the edit flag set to true.
            assertTrue(shadowOf(notices).getResultIntent().getBooleanExtra("edit", false));
        } finally {
            deleteNotices("临时通知");
        }
    }
}
