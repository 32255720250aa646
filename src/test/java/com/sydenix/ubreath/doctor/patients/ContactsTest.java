/*
 * Tests the patients tab's expandable contact list and contact search. Group headers are located
 * by their text with a member count before being expanded by index. Rows open a chat, and swiping
 * a row removes a patient from key patients or from a group. Each test that changes a friends row
 * snapshots it from BackendServer and restores it in finally, so the seed data stays the same for
 * later tests.
 */
package com.sydenix.ubreath.doctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.conversation.SearchFriendsAndGroupsActivity;

import org.json.JSONObject;
import org.junit.Test;

import standin.backend.BackendServer;

/** Chat with a doctor contact, search contacts and groups, remove by sliding a row. */
public class ContactsTest extends PatientsHarness {

    @Test
    public void doctorRowOpensChat() {
        MainActivity main = loginToMain(PHONE);
        ExpandableListView list = (ExpandableListView) patientsTab(main);
        // Finding the header first makes sure the list has loaded; index 2 is the doctor team
        // group.
        row(list, "医生团队 (1)");
        list.expandGroup(2);
        // The click goes to the row's content view, the part that opens a chat.
        row(list, "李华").findViewById(R.id.rl_content).performClick();
        ChatActivity chat = next(main, ChatActivity.class);
        // Doctor contacts open a chat with a "doctor_" prefixed id.
        assertEquals("doctor_2", chat.getIntent().getStringExtra("userId"));
        // The title is set asynchronously, so the test waits for the doctor's name.
        waitUntil("chat title", () -> shows(chat.findViewById(R.id.tv_title), "李华"));
    }

    @Test
    public void searchJumpsToGroupChat() {
        MainActivity main = loginToMain(PHONE);
        // The search screen lists the contacts and chat groups loaded at the start.
        row(patientsTab(main), "搜索患者、医生和群组").performClick();
        SearchFriendsAndGroupsActivity search = next(main, SearchFriendsAndGroupsActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("交流");
        tap(search.findViewById(R.id.lv_friends), "哮喘交流群");
        // Search hands its pick back to MainActivity, which then opens the chat.
        returnResult(search, main);
        ChatActivity chat = next(main, ChatActivity.class);
        assertEquals("200000000001", chat.getIntent().getStringExtra("userId"));
        assertEquals(2, chat.getIntent().getIntExtra("chatType", 0));
    }

    @Test
    public void swipeTakesPatientOffKeyPatients() {
        // Snapshot of the friend row, restored in finally.
        JSONObject friend = BackendServer.state().row("friends", "1:101");
        try {
            ExpandableListView list = (ExpandableListView) patientsTab(loginToMain(PHONE));
            row(list, "重点患者 (1)");
            list.expandGroup(3);
            View patient = row(list, "刘小宝");
            // The row labels the illness as such (it read "过敏源: " before the mend).
            assertTrue(((TextView) patient.findViewById(R.id.tv_content)).getText().toString().endsWith(" 患病史: 支气管哮喘"));
            // Swiping reveals the delete action; the count drops to 0 and is_important becomes
            // false.
            swipeAndTap(patient, R.id.tv_delete);
            row(list, "重点患者 (0)");
            assertFalse(BackendServer.state().row("friends", "1:101").optBoolean("is_important"));
        } finally {
            BackendServer.state().restore("friends", "1:101", friend);
        }
    }

    @Test
    public void swipeRemovesPatientFromGroup() {
        JSONObject friend = BackendServer.state().row("friends", "1:102");
        try {
            ExpandableListView list = (ExpandableListView) patientsTab(loginToMain(PHONE));
            row(list, "脱敏治疗 (1)");
            // Group index 5 is the desensitisation group; removal leaves the patient only in group
            // "1".
            list.expandGroup(5);
            swipeAndTap(row(list, "陈小雨"), R.id.tv_delete);
            row(list, "脱敏治疗 (0)");
            assertEquals("[\"1\"]", BackendServer.state().row("friends", "1:102").optJSONArray("groups").toString());
        } finally {
            BackendServer.state().restore("friends", "1:102", friend);
        }
    }
}
