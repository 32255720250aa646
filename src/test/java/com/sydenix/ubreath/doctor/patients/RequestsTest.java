package com.sydenix.ubreath.doctor.patients;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;

import org.json.JSONObject;
import org.junit.Test;

import standin.backend.BackendServer;

/** P2 the pending-request count; P7-P9 friend requests. */
public class RequestsTest extends PatientsHarness {

    @Test
    public void p2PendingCountOnTabAndRowFallsWhenHandled() {
        JSONObject request = BackendServer.state().row("requests", "1");
        try {
            MainActivity main = loginToMain(PHONE);
            click(main, R.id.tv_tab_patients);
            // seed.json: doctor 1 has three waiting requests (a patient, a doctor, a group join).
            waitUntil("badges 3", () -> shows(main.findViewById(R.id.tv_untreat_count), "3")
                    && shows(main.findViewById(R.id.tv_untreat_friend_request), "3"));
            FriendRequestActivity requests = openRequests(main);
            row(requests, R.id.lv_requests, "医生您好，孩子咳嗽两周了，想请您看看。").findViewById(R.id.tv_ignore).performClick();
            waitForToast("已忽略");
            returnResult(requests, main);
            waitUntil("badges 2", () -> shows(main.findViewById(R.id.tv_untreat_count), "2")
                    && shows(main.findViewById(R.id.tv_untreat_friend_request), "2"));
        } finally {
            BackendServer.state().restore("requests", "1", request);
        }
    }
}
