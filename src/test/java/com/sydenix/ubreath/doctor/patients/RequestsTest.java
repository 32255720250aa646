/*
 * Drives the friend-request flows as doctor 1 against the in-process backend state: the
 * waiting-request badges, the requests list, accepting a patient inline, and the three detail
 * screens. Each test that changes backend rows first copies them with BackendServer.state().row
 * and hands the copy back to restore in a finally block, so the seeded requests, friends and
 * doctors rows are put back whether the test passes or fails. The screens are reached through
 * PatientsHarness: openRequests opens FriendRequestActivity from the main screen, and row waits
 * for a list row by its text.
 */
package com.sydenix.ubreath.doctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;

import org.json.JSONObject;
import org.junit.Test;

import standin.backend.BackendServer;

/** The pending-request count and the friend requests. */
public class RequestsTest extends PatientsHarness {

    @Test
    public void pendingCountOnTabAndRowFallsWhenHandled() {
        // Copies request 1, the patient request this test ignores, so the finally block can write
        // it back.
        JSONObject request = BackendServer.state().row("requests", "1");
        try {
            MainActivity main = loginToMain(PHONE);
            // The tab is opened first so that both badges, on the tab and on the new-friends row,
            // can be waited on together.
            click(main, R.id.tv_tab_patients);
            // seed.json: doctor 1 has three waiting requests (a patient, a doctor, a group join).
            waitUntil("badges 3", () -> shows(main.findViewById(R.id.tv_untreat_count), "3")
                    && shows(main.findViewById(R.id.tv_untreat_friend_request), "3"));
            // The ignore action is hidden until the row is swiped open, while the inline accept in
            // acceptPatientInlineMakesAContact is clicked directly.
            FriendRequestActivity requests = openRequests(main);
            swipeAndTap(row(requests, R.id.lv_requests, "医生您好，孩子咳嗽两周了，想请您看看。"), R.id.tv_ignore);
            waitForToast("已忽略");
            // Back on the main screen, both badges must fall from 3 to 2 once the ignored request
            // no longer counts as waiting.
            returnResult(requests, main);
            waitUntil("badges 2", () -> shows(main.findViewById(R.id.tv_untreat_count), "2")
                    && shows(main.findViewById(R.id.tv_untreat_friend_request), "2"));
        } finally {
            // Puts request 1 back as it was seeded, so the other tests still see three waiting
            // requests.
            BackendServer.state().restore("requests", "1", request);
        }
    }

    @Test
    public void requestsListPatientsDoctorsAndGroupJoins() {
        // Only reads the seeded requests, so there is nothing to restore.
        FriendRequestActivity requests = openRequests(loginToMain(PHONE));
        View list = requests.findViewById(R.id.lv_requests);
        View patient = row(list, "医生您好，孩子咳嗽两周了，想请您看看。");
        assertTrue(shows(patient, "吴小天"));
        // The doctor request is found by the doctor's name and must also show the department and
        // hospital.
        View doctor = row(list, "张强");
        assertTrue(shows(doctor, "科室: 变态反应科") && shows(doctor, "市妇幼保健院"));
        assertTrue(shows(row(list, "申请加入“哮喘交流群”"), "吴小天"));
    }

    @Test
    public void acceptPatientInlineMakesAContact() {
        // Request 1 changes and a friendship row 1:104 appears when the patient is accepted, so
        // both are undone in the finally block.
        JSONObject request = BackendServer.state().row("requests", "1");
        try {
            MainActivity main = loginToMain(PHONE);
            FriendRequestActivity requests = openRequests(main);
            String note = "医生您好，孩子咳嗽两周了，想请您看看。";
            row(requests, R.id.lv_requests, note).findViewById(R.id.tv_accept).performClick();
            waitForToast("已接受");
            assertTrue(shows(row(requests, R.id.lv_requests, note), "已添加"));
            // The accept is checked on the backend as well: a friends row keyed 1:104 must now
            // exist.
            assertNotNull(BackendServer.state().row("friends", "1:104"));
            returnResult(requests, main);
            // The new contact joins the ungrouped header, whose count rises from the seeded 1 to
            // 2.
            row(main, R.id.lv_patients, "未分组 (2)");
        } finally {
            BackendServer.state().restore("requests", "1", request);
            // Null is passed as the saved copy, since the friendship row 1:104 was created by this
            // test.
            BackendServer.state().restore("friends", "1:104", null);
        }
    }

    @Test
    public void detailsAcceptDoctorIgnoreGroupJoin() {
        // Saved in the same order as the keys array in the finally block, which pairs each copy
        // with its key by index.
        JSONObject[] saved = {BackendServer.state().row("requests", "2"), BackendServer.state().row("requests", "3"),
                BackendServer.state().row("doctors", "1"), BackendServer.state().row("doctors", "3")};
        try {
            MainActivity main = loginToMain(PHONE);
            FriendRequestActivity requests = openRequests(main);
            View list = requests.findViewById(R.id.lv_requests);
            tap(list, "医生您好，孩子咳嗽两周了，想请您看看。");
            FriendRequestDetailsActivity patientDetails = next(requests, FriendRequestDetailsActivity.class);
            assertTrue(shows(patientDetails.findViewById(R.id.tv_height), "100 cm"));

            // The requests list is tapped again while the patient details screen is still open, so
            // each details screen is opened from the same list.
            tap(list, "张强");
            DoctorRequestDetailsActivity doctorDetails = next(requests, DoctorRequestDetailsActivity.class);
            waitUntil("profile", () -> shows(doctorDetails.findViewById(R.id.tv_department_position), "变态反应科  主任医师"));
            click(doctorDetails, R.id.bt_accept);
            waitForToast("已接受");
            assertTrue(doctorDetails.isFinishing());
            // Accepting doctor 3 adds "3" to doctor 1's doctor_friends array; the check is a
            // substring search of the array's JSON text.
            assertTrue(BackendServer.state().row("doctors", "1").optJSONArray("doctor_friends").toString().contains("\"3\""));

            tap(list, "申请加入“哮喘交流群”");
            GroupRequestDetailsActivity groupDetails = next(requests, GroupRequestDetailsActivity.class);
            assertTrue(shows(groupDetails.findViewById(R.id.tv_note), "请求加入\"哮喘交流群\"群组"));
            click(groupDetails, R.id.tv_ignore);
            waitForToast("已忽略");
            // Ignoring the group-join request sets its state field to 2 on the backend.
            assertEquals(2, BackendServer.state().row("requests", "3").optInt("state"));
        } finally {
            String[][] keys = {{"requests", "2"}, {"requests", "3"}, {"doctors", "1"}, {"doctors", "3"}};
            for (int i = 0; i < keys.length; i++) {
                BackendServer.state().restore(keys[i][0], keys[i][1], saved[i]);
            }
        }
    }
}
