/*
 * Covers the recommended doctors screen opened from friend requests, and a doctor's profile and
 * introduction. One test sends a friend request, waits for the confirmation popup and looks up the
 * created request row by target and requesting doctor so it can be deleted in finally. The other
 * opens an existing friend's profile, checks its text and the introduction screen, and starts a
 * chat from the profile's function button.
 */
package com.sydenix.ubreath.doctor.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.backend.BackendServer;

/** A doctor's introduction, recommended doctors and friend requests, a profile then chat. */
public class DoctorsTest extends PatientsHarness {

    /**
     * Logs in, opens friend requests and taps the add button to reach the recommended list.
     */
    private static AddDoctorFriendsActivity openRecommended() {
        FriendRequestActivity requests = openRequests(loginToMain(PHONE));
        click(requests, R.id.iv_add_friends);
        return next(requests, AddDoctorFriendsActivity.class);
    }

    @Test
    public void recommendedDoctorsSendARequest() {
        AddDoctorFriendsActivity doctors = openRecommended();
        // Doctor 2 is a friend already; doctor 3 is not.
        assertTrue(shows(row(doctors, R.id.lv_doctors, "李华"), "已添加"));
        View zhang = row(doctors, R.id.lv_doctors, "张强");
        assertTrue(shows(zhang, "主任医师 变态反应科") && shows(zhang, "市妇幼保健院"));
        String id = null;
        try {
            zhang.findViewById(R.id.tv_add_friend).performClick();
            // The confirmation is a popup window, so the test waits for the application's latest
            // popup to show the sent text.
            waitUntil("pop", () -> {
                PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return pop != null && shows(pop.getContentView(), "请求已发送");
            });
            // Finds the request sent to doctor 3 by doctor 1; if several match, the last one seen
            // is kept.
            for (Map.Entry<String, JSONObject> q : BackendServer.state().rows("requests").entrySet()) {
                if ("3".equals(q.getValue().optString("doctor_id")) && "1".equals(q.getValue().optString("req_doctor_id"))) {
                    id = q.getKey();
                }
            }
            assertTrue(id != null);
        } finally {
            // Deletes the request row again by passing null.
            BackendServer.state().restore("requests", id, null);
        }
    }

    @Test
    public void p10p12ProfileIntroductionThenChat() {
        AddDoctorFriendsActivity doctors = openRecommended();
        tap(doctors.findViewById(R.id.lv_doctors), "李华");
        DoctorDetailsActivity profile = next(doctors, DoctorDetailsActivity.class);
        View root = profile.getWindow().getDecorView();
        // The profile shows department and title separated by two spaces, then the specialties.
        assertTrue(shows(root, "呼吸科  主治医师") && shows(root, "过敏性鼻炎 脱敏治疗"));
        click(profile, R.id.ll_desc);
        DoctorIntroduceActivity introduction = next(profile, DoctorIntroduceActivity.class);
        assertTrue(shows(introduction.findViewById(R.id.tv_desc), "擅长儿童过敏性疾病的脱敏治疗。"));
        // For a doctor who is already a friend, the button reads "发起聊天" and opens a chat with
        // doctor_2.
        assertEquals("发起聊天", ((android.widget.TextView) profile.findViewById(R.id.bt_function)).getText().toString());
        click(profile, R.id.bt_function);
        assertEquals("doctor_2", next(profile, ChatActivity.class).getIntent().getStringExtra("userId"));
    }
}
