/*
 * Exercises VerifiyActivity, the verification form reached when an unverified doctor logs in, and
 * VerifyInProgressActivity. Each test logs in through a fresh LoginActivity. The main test taps
 * submit before each field is filled, expecting the toast for the next missing field in a fixed
 * order. It fills text rows through the input screens and list rows through a picker popup, then
 * reads the saved doctor record from BackendServer. A second test reuses UploadTest's gallery and
 * crop helpers for the avatar, and a third shows that a doctor in review lands on the in-progress
 * screen.
 */
package com.sydenix.ubreath.doctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;
import com.sydenix.ubreath.doctor.widget.MyPickerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.BackendServer;

/** The older verification form (login state 30000), verification in progress. */
public class VerifyTest extends AppHarness {

    /**
     * Starts a new LoginActivity on each call and logs in with the shared PASSWORD; the caller
     * decides which screen to expect next.
     */
    private static LoginActivity login(String phone) {
        LoginActivity login = start(LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(phone);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        return login;
    }

    /**
     * Submits the form as it stands and waits for the given missing-field toast.
     */
    private static void expectMissing(VerifiyActivity form, String toast) {
        click(form, R.id.tv_submit);
        waitForToast(toast);
    }

    /** Opens the row's input screen, types the text, taps ok and hands the result back. */
    private static void input(VerifiyActivity form, int row, Class<? extends Activity> type, String text) {
        // The result code and intent are passed back to the form by hand, as Robolectric does not
        // deliver them.
        click(form, row);
        Activity input = next(form, type);
        if (input instanceof SingleLineTextInputActivity) {
            ((DeleteEditText) input.findViewById(R.id.det_input)).setText(text);
        } else {
            ((EditText) input.findViewById(R.id.et_input)).setText(text);
        }
        click(input, R.id.tv_ok);
        shadowOf(form).receiveResult(input.getIntent(), shadowOf(input).getResultCode(),
                shadowOf(input).getResultIntent());
    }

    /** Opens the row's picker and confirms its first item once the list has loaded. */
    private static void pickFirst(VerifiyActivity form, int row) {
        // The picker is taken from the latest popup window of the application, so it must be the
        // popup this row's click opened.
        click(form, row);
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Waits until MyPickerView has a selected item, which shows its list has loaded;
        // confirming earlier would have nothing selected.
        waitUntil("picker items", () -> ((MyPickerView) picker.findViewById(R.id.pv_data)).getSelected() != null);
        picker.findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void olderVerificationFormChecksFieldsAndSubmits() {
        LoginActivity login = login("13800000006");
        waitForToast("未认证");
        VerifiyActivity form = next(login, VerifiyActivity.class);
        waitUntil("profile", () -> form.findViewById(R.id.pb_waitting).getVisibility() != View.VISIBLE);

        // The form checks fields in a fixed order (name, hospital, department, title, specialty,
        // introduction), and each step fills exactly the field the previous toast named.
        expectMissing(form, "请输入姓名");
        input(form, R.id.rl_name, SingleLineTextInputActivity.class, "赵六");
        expectMissing(form, "请输入医院");
        pickFirst(form, R.id.rl_hospital);
        expectMissing(form, "请输入科室");
        pickFirst(form, R.id.rl_department);
        expectMissing(form, "请输入职称");
        pickFirst(form, R.id.rl_position);
        expectMissing(form, "请输入医生擅长");
        input(form, R.id.rl_good_at, TextInputActivity.class, "小儿哮喘");
        expectMissing(form, "请输入医生简介");
        input(form, R.id.rl_introduce, TextInputActivity.class, "儿科医生。");
        click(form, R.id.tv_submit);
        waitForToast("提交成功");

        JSONObject doctor = BackendServer.state().doctorByPhone("13800000006");
        assertEquals("赵六", doctor.optString("name"));
        // The first hospital in the picker is expected to have id "1".
        assertEquals("1", doctor.optString("hospital_id"));
        assertEquals("儿科医生。", doctor.optString("introduce"));
        // After submission the record's is_authenticate field must read 3.
        assertEquals(3, doctor.optInt("is_authenticate"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void olderFormUploadsAvatarFromTheGallery() throws Exception {
        LoginActivity login = login("13800000006");
        waitForToast("未认证");
        VerifiyActivity form = next(login, VerifiyActivity.class);
        waitUntil("profile", () -> form.findViewById(R.id.pb_waitting).getVisibility() != View.VISIBLE);
        // Green marks this upload, so the stored image and the shown avatar can be matched to it
        // by centre pixel.
        UploadTest.pickAndCrop(form, R.id.rl_avatar, Color.GREEN);
        waitForToast("提交成功");
        // The bytes stored under doctor 6's photo key must decode to a green centre pixel.
        assertEquals(Color.GREEN, UploadTest.stored("6", "photo"));
        waitUntil("served avatar", () -> UploadTest.shows(form.findViewById(R.id.iv_avatar), Color.GREEN));
    }

    @Test
    public void doctorInReviewSeesVerificationInProgress() {
        // Doctor 5's state is 3 in this test, the value UploadTest restores after its run; with
        // it, login opens VerifyInProgressActivity.
        VerifyInProgressActivity progress = next(login("13800000005"), VerifyInProgressActivity.class);
        click(progress, R.id.ll_back);
        assertTrue(progress.isFinishing());
    }
}
