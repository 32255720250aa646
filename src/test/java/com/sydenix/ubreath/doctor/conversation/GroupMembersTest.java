/*
 * Robolectric tests that drive the group screens of 哮喘交流群 by clicks and then check both the
 * screens and the members array stored in the backend's chat_groups row for group 1. Each test
 * logs in and reaches the group details through openGroupDetails, which waits for each screen
 * before acting on it. The row helpers mostly read the list's laid-out child views by their
 * tv_name text, so they only find rows on screen. Tests that change membership put it back in a
 * finally block through ClientManager, so the other tests, which expect the four seeded members,
 * still find them.
 */
package com.sydenix.ubreath.doctor.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.healthrecord.HealthRecordActivity;
import com.sydenix.ubreath.doctor.patients.ChatGroupsActivity;
import com.sydenix.ubreath.doctor.patients.FriendsChooseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/**
 * The members of chat group 1 (哮喘交流群, owner doctor 1; doctors 王明 1 and 李华 2, patients
 * 刘小宝 101 and 陈小雨 102), reached from the patients tab → 我的群组 → the group's chat → its menu.
 */
@Config(qualifiers = "w360dp-h1000dp")
public class GroupMembersTest extends AppHarness {
    /**
     * Backend id of the group; GroupNoticesTest imports it as well.
     */
    static final String GROUP = "1";

    /** Patients tab → 我的群组 → the group's row → its chat → the menu icon: the group details. */
    static ChatGroupDetailsActivity openGroupDetails(MainActivity main, String name) {
        click(main, R.id.tv_tab_patients);
        // The 我的群组 row may not exist right after the tab click, so this polls until findViewById
        // finds it.
        waitUntil("我的群组 row", () -> main.findViewById(R.id.ll_my_chat_group) != null);
        click(main, R.id.ll_my_chat_group);
        ChatGroupsActivity groups = next(main, ChatGroupsActivity.class);
        ListView list = (ListView) groups.findViewById(R.id.lv_groups);
        // A one-element array lets the lambda store the position it finds, because a lambda can
        // only capture effectively final locals; the condition records the position and tests it
        // in one step.
        int[] at = {-1};
        waitUntil("group " + name, () -> (at[0] = rowShowing(list, name)) >= 0);
        list.performItemClick(null, at[0], 0);
        ChatActivity chat = next(groups, ChatActivity.class);
        // Tapping the menu before the title matches would act on a chat that has not loaded this
        // group yet.
        waitUntil("group chat title", () -> name.equals(((TextView) chat.findViewById(R.id.tv_title)).getText().toString()));
        waitForLoads(); // the details keep the group they open with: the start's reloads of the list end first
        click(chat, R.id.iv_menu);
        return next(chat, ChatGroupDetailsActivity.class);
    }

    /** The list position (headers counted) of the first row that shows the text, or -1. */
    static int rowShowing(AdapterView<?> list, String text) {
        // The adapter is checked on every pass, so the helper returns -1 instead of throwing while
        // the list has no adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A negative view type marks items such as the headers and footers a
            // HeaderViewListAdapter wraps, which are skipped; for the rest, the adapter builds a
            // fresh view with a null convertView, so rows scrolled out of view are found too.
            if (list.getAdapter().getItemViewType(i) >= 0 && shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans group 1's stored members; as the seed data shows, type "1" marks a doctor (ids 1 and
     * 2) and type "0" a patient (ids 101 and 102).
     */
    private static boolean member(String type, String id) {
        JSONArray members = BackendServer.state().row("chat_groups", GROUP).optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (type.equals(m.optString("type")) && id.equals(m.optString("member_id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addPatientFromDetailsAddTile() {
        ChatGroupDetailsActivity details = details();
        FriendsChooseActivity choose = openChooser(details);
        try {
            // 周小乐 (103) is doctor 1's patient but not in the group.
            ExpandableListView friends = (ExpandableListView) choose.findViewById(R.id.lv_friends);
            int flat = childShowing(friends, "周小乐");
            friends.performItemClick(null, flat, 0);
            click(choose, R.id.tv_ok);
            waitUntil("chooser closes", choose::isFinishing);
            // The backend already holds the new member when the chooser closes, before the details
            // screen hears of it.
            assertTrue(member("0", "103"));
            // Only after the chooser's result reaches the details screen does its count go from 4
            // to 5.
            returnResult(choose, details);
            waitUntil("details count", () -> "群组信息 (5)".equals(text(details, R.id.tv_title)));
            assertEquals("全部成员(5)", text(details, R.id.tv_all_members));
        } finally {
            // Removing patient 103 (type 0) puts the group back to its four seeded members, and
            // the check after the finally block proves the cleanup worked.
            call(cb -> ClientManager.getInstance().deleteChatGroupMember(GROUP, "103", 0, cb));
        }
        assertFalse(member("0", "103"));
    }

    @Test
    public void browseAllMembersDoctorsFirst() {
        GroupMemebersActivity members = openMembers(details());
        assertEquals("全部成员(4)", text(members, R.id.tv_title));
        ListView list = (ListView) members.findViewById(R.id.lv_members);
        // Doctors come before patients, each part in pinyin letter order: Li before Wang, and Chen
        // before Liu.
        waitUntil("names in letter order", () -> names(list).equals(List.of("李华", "王明", "陈小雨", "刘小宝")));
        assertEquals("儿科 副主任医师", rowText(list, "王明", R.id.tv_content));
        // The age is matched with \d+ because it depends on the current date; the trailing space
        // is part of the shown text.
        assertTrue(rowText(list, "刘小宝", R.id.tv_content).matches("男 \\d+岁 过敏源: 尘螨 患病史: 支气管哮喘 "));
        list.performItemClick(null, rowOf(list, "刘小宝"), 0);
        assertEquals("101", next(members, HealthRecordActivity.class).getIntent().getStringExtra("user_id"));
    }

    @Test
    public void deleteOneMemberFromItsRow() {
        GroupMemebersActivity members = openMembers(details());
        ListView list = (ListView) members.findViewById(R.id.lv_members);
        waitUntil("rows", () -> rowOf(list, "陈小雨") >= 0);
        try {
            // getChildAt takes an index among the laid-out children, so the adapter position is
            // shifted by the first visible position; for example, position 3 with position 0 at
            // the top gives child 3.
            View row = list.getChildAt(rowOf(list, "陈小雨") - list.getFirstVisiblePosition());
            swipe(row, 300, 20, 100, 20);
            View delete = row.findViewById(R.id.tv_delete);
            // Requiring a non-zero scroll rules out a match where both values are still 0 before
            // layout; scrolling exactly the delete button's width means the swipe has fully
            // revealed it.
            waitUntil("the owner's swipe shows 删除", () -> row.getScrollX() > 0 && row.getScrollX() == delete.getWidth());
            delete.performClick();
            waitForToast("删除成功");
            assertFalse(member("0", "102"));
            waitUntil("row gone", () -> names(list).equals(List.of("李华", "王明", "刘小宝")));
            assertEquals("全部成员(3)", text(members, R.id.tv_title));
        } finally {
            // Puts patient 102 back as type 0.
            call(cb -> ClientManager.getInstance().addChatGroupMembers(GROUP, List.of("102"), List.of(0), cb));
        }
    }

    @Test
    public void removeSeveralMembers() {
        ChatGroupDetailsActivity details = details();
        click(details, R.id.ll_remove_member);
        RemoveGroupMembersActivity remove = next(details, RemoveGroupMembersActivity.class);
        // With nothing selected, 确定 only shows the toast and the screen stays open.
        click(remove, R.id.tv_ok);
        waitForToast("至少选择一个群成员");
        ListView list = (ListView) remove.findViewById(R.id.lv_members);
        // The logged-in doctor 王明 is left out of the list of members that can be removed.
        waitUntil("rows without me", () -> names(list).equals(List.of("李华", "陈小雨", "刘小宝")));
        try {
            for (String name : List.of("李华", "陈小雨", "刘小宝")) {
                list.performItemClick(null, rowOf(list, name), 0);
            }
            assertEquals("确定(3)", text(remove, R.id.tv_ok));
            click(remove, R.id.tv_ok);
            waitForToast("删除成功");
            assertTrue(remove.isFinishing());
            // Once 李华, 陈小雨 and 刘小宝 are gone, only 王明 is left, which is why the details title then
            // reads (1).
            assertFalse(member("1", "2") || member("0", "101") || member("0", "102"));
            returnResult(remove, details);
            waitUntil("details count", () -> "群组信息 (1)".equals(text(details, R.id.tv_title)));
        } finally {
            // The two lists are matched by position: id 2 gets type 1 (doctor), while 101 and 102
            // get type 0 (patient).
            call(cb -> ClientManager.getInstance().addChatGroupMembers(GROUP, List.of("2", "101", "102"), List.of(1, 0, 0), cb));
        }
    }

    @Test
    public void searchMembersToSelectForRemoval() {
        ChatGroupDetailsActivity details = details();
        click(details, R.id.ll_remove_member);
        RemoveGroupMembersActivity remove = next(details, RemoveGroupMembersActivity.class);
        click(remove, R.id.v_search_bar);
        SearchGroupMembersActivity search = next(remove, SearchGroupMembersActivity.class);
        ListView found = (ListView) search.findViewById(R.id.lv_members);
        // Unlike the sorted members list, the search lists 刘小宝 before 陈小雨.
        waitUntil("everyone but me, unsorted", () -> names(found).equals(List.of("李华", "刘小宝", "陈小雨")));
        ((EditText) search.findViewById(R.id.et_search)).setText("小");
        waitUntil("patients match", () -> names(found).equals(List.of("刘小宝", "陈小雨")));
        found.performItemClick(null, rowOf(found, "刘小宝"), 0);
        // Choosing a row returns that member's huanxin_id to the removal screen.
        assertEquals("user_101", shadowOf(search).getResultIntent().getStringExtra("huanxin_id"));
        returnResult(search, remove);
        assertEquals("确定(1)", text(remove, R.id.tv_ok));
    }

    @Test
    public void searchFriendsToPickForTheGroup() {
        ChatGroupDetailsActivity details = details();
        FriendsChooseActivity choose = openChooser(details);
        click(choose, R.id.v_search_bar);
        SearchFriendsAndGroupsActivity search = next(choose, SearchFriendsAndGroupsActivity.class);
        ListView found = (ListView) search.findViewById(R.id.lv_friends);
        // The chooser searches doctors and patients, not groups.
        waitUntil("doctors and patients", () -> names(found).size() == 4 && names(found).contains("李华"));
        assertTrue(shows(found, "医生") && shows(found, "患者"));
        assertFalse(shows(found, "群组") || shows(found, "哮喘交流群"));
        ((EditText) search.findViewById(R.id.et_search)).setText(" 周 ");
        waitUntil("one match", () -> names(found).equals(List.of("周小乐")));
        found.performItemClick(null, rowOf(found, "周小乐"), 0);
        android.content.Intent picked = shadowOf(search).getResultIntent();
        // The picked friend is described by three extras: the kind of contact, its backend id and
        // its huanxin_id.
        assertEquals(List.of("patient", "103", "user_103"), List.of(picked.getStringExtra("type"),
                picked.getStringExtra("id"), picked.getStringExtra("huanxin_id")));
        returnResult(search, choose);
        assertEquals("确定(1)", text(choose, R.id.tv_ok));
    }

    /** Logs in and opens group 1's details once its four members are loaded. */
    private static ChatGroupDetailsActivity details() {
        ChatGroupDetailsActivity details = openGroupDetails(loginToMain(PHONE), "哮喘交流群");
        // The details title shows the member count; 4 means every seeded member has loaded.
        waitUntil("members loaded", () -> "群组信息 (4)".equals(text(details, R.id.tv_title)));
        return details;
    }

    /** The add tile, the last cell of the doctors' grid. */
    private static FriendsChooseActivity openChooser(ChatGroupDetailsActivity details) {
        GridView doctors = (GridView) details.findViewById(R.id.gv_doctors);
        // The add tile is the last cell, so its position is the adapter count minus one.
        doctors.performItemClick(null, doctors.getAdapter().getCount() - 1, 0);
        return next(details, FriendsChooseActivity.class);
    }

    private static GroupMemebersActivity openMembers(ChatGroupDetailsActivity details) {
        click(details, R.id.ll_all_members);
        return next(details, GroupMemebersActivity.class);
    }

    /** The names the list's rows show, top to bottom. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.tv_name);
            // isShown drops names whose view, or one of its parents, is hidden.
            if (name instanceof TextView && name.isShown()) {
                names.add(((TextView) name).getText().toString());
            }
        }
        return names;
    }

    /** The list position of the shown row with that name, or -1. */
    static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(R.id.tv_name);
            if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
                // Converts the child index back to an adapter position by adding the first visible
                // position.
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static String rowText(ListView list, String name, int id) {
        View row = list.getChildAt(rowOf(list, name) - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int childShowing(ExpandableListView list, String text) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each child view is built fresh from the adapter, because collapsed groups have
                // no laid-out children.
                if (shows(adapter.getChildView(g, c, false, null, list), text)) {
                    // The group is expanded first, because a child only has a flat list position
                    // while its group is expanded.
                    list.expandGroup(g);
                    return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                }
            }
        }
        // Throwing instead of returning -1 makes the test fail with the missing name.
        throw new AssertionError(text + " not in the list");
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
