/*
 * Tests the patient group management screens, which the patients tab opens. The tests list fixed
 * and custom groups with counts, delete a group by swiping, create a group and pick a patient for
 * it, and rename a group while swapping its members. Changes are checked in BackendServer rows:
 * group names and each friend's groups array. Each test snapshots the rows it changes and restores
 * them in finally; passing null removes a row it created. Results from the input and chooser
 * screens are passed back by hand with returnResult.
 */
package com.sydenix.ubreath.doctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.login.SingleLineTextInputActivity;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.time.Period;
import java.util.Map;

import standin.backend.BackendServer;

/** Pick patients, list and delete patient groups, create a group, rename it, change its members. */
public class PatientGroupsTest extends PatientsHarness {

    /**
     * Finds the "分组管理" row first so the tab is loaded, then opens group management.
     */
    private static PatientGroupManageActivity openGroups(MainActivity main) {
        row(patientsTab(main), "分组管理");
        click(main, R.id.ll_group_manage);
        return next(main, PatientGroupManageActivity.class);
    }

    /** Types a group name on the input screen that the name row opens. */
    private static void rename(PatientGroupEditActivity edit, String name) {
        click(edit, R.id.ll_name);
        SingleLineTextInputActivity input = next(edit, SingleLineTextInputActivity.class);
        ((DeleteEditText) input.findViewById(R.id.det_input)).setText(name);
        click(input, R.id.tv_ok);
        returnResult(input, edit);
    }

    @Test
    public void groupsListedWithFixedRowsAndDeleted() {
        // Snapshots of the group and of a friend in it, restored in finally.
        JSONObject group = BackendServer.state().row("patient_groups", "2");
        JSONObject friend = BackendServer.state().row("friends", "1:102");
        try {
            MainActivity main = loginToMain(PHONE);
            PatientGroupManageActivity groups = openGroups(main);
            View list = groups.findViewById(R.id.lv_groups);
            // Each fixed row must show its title with its current count.
            for (String title : new String[]{"哮喘随访 (2)", "医生团队 (1)", "重点患者 (1)", "未分组 (1)"}) {
                row(list, title);
            }
            // Swipe deletion removes group 2, and friend 1:102 keeps only group "1".
            swipeAndTap(row(list, "脱敏治疗 (1)"), R.id.tv_delete);
            waitForToast("删除成功");
            assertNull(BackendServer.state().row("patient_groups", "2"));
            assertEquals("[\"1\"]", BackendServer.state().row("friends", "1:102").optJSONArray("groups").toString());
        } finally {
            BackendServer.state().restore("patient_groups", "2", group);
            BackendServer.state().restore("friends", "1:102", friend);
        }
    }

    @Test
    public void p17p19CreateGroupWithPickedPatient() {
        // The created group's id is unknown until it is saved, so id starts null and is found by
        // name.
        JSONObject friend = BackendServer.state().row("friends", "1:103");
        String id = null;
        try {
            MainActivity main = loginToMain(PHONE);
            PatientGroupManageActivity groups = openGroups(main);
            // The add row opens the edit screen in create mode, titled "新建分组".
            tap(groups.findViewById(R.id.lv_groups), "+ 新建分组");
            PatientGroupEditActivity edit = next(groups, PatientGroupEditActivity.class);
            assertTrue(shows(edit.findViewById(R.id.tv_title), "新建分组"));
            // Saving with no name shows the empty-name toast.
            click(edit, R.id.tv_ok);
            waitForToast("群组名称不能为空");
            rename(edit, "复诊随访");
            click(edit, R.id.ll_add_patient);
            PatientChooseActivity choose = next(edit, PatientChooseActivity.class);
            // Confirming the chooser with nothing selected shows a toast instead of returning.
            click(choose, R.id.tv_ok);
            waitForToast("至少选择一个联系人");
            tap(choose.findViewById(R.id.lv_patients), "周小乐");
            click(choose, R.id.tv_ok);
            returnResult(choose, edit);
            // Born 2018-10-20 (seed.json): the row's age is counted from the birth in seconds.
            int age = Period.between(LocalDate.of(2018, 10, 20), LocalDate.now()).getYears();
            View row = row(edit, R.id.lv_content, "周小乐");
            // The row text starts with sex, then age with "岁", then a space.
            assertTrue(((TextView) row.findViewById(R.id.tv_content)).getText().toString().startsWith("男 " + age + "岁 "));
            click(edit, R.id.tv_ok);
            waitForToast("添加成功");
            // The id is taken from the group whose name is "复诊随访"; with several matches the last
            // one seen wins.
            for (Map.Entry<String, JSONObject> g : BackendServer.state().rows("patient_groups").entrySet()) {
                id = "复诊随访".equals(g.getValue().optString("name")) ? g.getKey() : id;
            }
            // Friend 1:103 must now belong to the new group alone.
            assertEquals("[\"" + id + "\"]", BackendServer.state().row("friends", "1:103").optJSONArray("groups").toString());
        } finally {
            BackendServer.state().restore("patient_groups", id, null);
            BackendServer.state().restore("friends", "1:103", friend);
        }
    }

    @Test
    public void renameGroupAndChangeMembers() {
        // Snapshots of group 1 and both friends whose membership changes.
        JSONObject group = BackendServer.state().row("patient_groups", "1");
        JSONObject[] friends = {BackendServer.state().row("friends", "1:102"), BackendServer.state().row("friends", "1:103")};
        try {
            PatientGroupManageActivity groups = openGroups(loginToMain(PHONE));
            // Tapping an existing group opens the edit screen in details mode.
            tap(groups.findViewById(R.id.lv_groups), "哮喘随访 (2)");
            PatientGroupEditActivity edit = next(groups, PatientGroupEditActivity.class);
            assertTrue(shows(edit.findViewById(R.id.tv_title), "分组详情"));
            rename(edit, "哮喘复诊");
            swipeAndTap(row(edit, R.id.lv_content, "陈小雨"), R.id.tv_delete);
            click(edit, R.id.ll_add_patient);
            PatientChooseActivity choose = next(edit, PatientChooseActivity.class);
            // 刘小宝 is already in the group, so the tap selects nothing and the counter stays at 1.
            tap(choose.findViewById(R.id.lv_patients), "刘小宝"); // in the group: not selectable
            tap(choose.findViewById(R.id.lv_patients), "周小乐");
            assertTrue(shows(choose.findViewById(R.id.tv_ok), "确定(1)"));
            click(choose, R.id.tv_ok);
            returnResult(choose, edit);
            // Two members before, minus 陈小雨, plus 周小乐, leaves 2.
            row(edit, R.id.lv_content, "分组患者 (2)");
            click(edit, R.id.tv_ok);
            waitForToast("修改成功");
            assertEquals("哮喘复诊", BackendServer.state().row("patient_groups", "1").optString("name"));
            // 陈小雨 leaves group 1 but stays in group 2; 周小乐 joins group 1.
            assertEquals("[\"2\"]", BackendServer.state().row("friends", "1:102").optJSONArray("groups").toString());
            assertEquals("[\"1\"]", BackendServer.state().row("friends", "1:103").optJSONArray("groups").toString());
        } finally {
            BackendServer.state().restore("patient_groups", "1", group);
            BackendServer.state().restore("friends", "1:102", friends[0]);
            BackendServer.state().restore("friends", "1:103", friends[1]);
        }
    }
}
