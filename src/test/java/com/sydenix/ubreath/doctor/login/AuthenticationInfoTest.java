/*
 * Robolectric tests of the verification profile form that login opens for a doctor who is not
 * verified yet. Helpers log in and wait for the form's load, open a chooser or text-input child
 * from a row, and pass the child's RESULT_OK intent back to the form through the shadow with
 * handBack. One test walks save's checks field by field until the profile is submitted and stored
 * on the server. Others check that hospital, department and title choosers return and re-mark the
 * chosen id, and that the specialty picker merges tapped chips with typed words.
 */
package com.sydenix.ubreath.doctor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/** The verification profile, its hospital, department, title and specialties. */
public class AuthenticationInfoTest extends AppHarness {

    /** Logs in as the unverified doctor 4, which opens the profile form, and waits for its load. */
    private static AuthenticationInfoActivity unverifiedForm() {
        return form("13800000004", "请填写认证信息");
    }

    /** Logs in as a doctor who is not verified yet (toast by status) and waits for the form's load. */
    static AuthenticationInfoActivity form(String phone, String toast) {
        LoginActivity login = start(LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(phone);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        AuthenticationInfoActivity form = next(login, AuthenticationInfoActivity.class);
        // The login toast is read right after the form opens, so it still reflects the doctor's
        // status.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Not VISIBLE is enough here, so both GONE and INVISIBLE count as loaded.
        waitUntil("profile load", () -> form.findViewById(R.id.pb_waitting).getVisibility() != View.VISIBLE);
        return form;
    }

    /** Checks the child finished with RESULT_OK and hands its result to the caller. */
    static Intent handBack(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        Intent data = shadowOf(child).getResultIntent();
        // Passing the child's own starting intent lets the shadow find the request under which the
        // caller started it.
        shadowOf(caller).receiveResult(child.getIntent(), Activity.RESULT_OK, data);
        return data;
    }

    private static ListView loaded(Activity chooser, int list) {
        ListView view = chooser.findViewById(list);
        // More than two rows means at least three, so position 2, which chooser() reads, exists.
        waitUntil("list", () -> view.getAdapter().getCount() > 2
                && chooser.findViewById(R.id.pb_waitting).getVisibility() != View.VISIBLE);
        return view;
    }

    private static View row(ListView list, int position, int id) {
        // Binds a fresh row for the position with no convertView and returns one view from it.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /** Opens a chooser from its row, taps the given row and returns the chooser's result. */
    private static Intent choose(AuthenticationInfoActivity form, int row, Class<? extends Activity> type,
            int list, int position) {
        click(form, row);
        Activity chooser = next(form, type);
        // Goes through the list's item-click path, as a tap on that row would.
        shadowOf(loaded(chooser, list)).performItemClick(position);
        return handBack(form, chooser);
    }

    private static void type(AuthenticationInfoActivity form, int row, Class<? extends Activity> type, String text) {
        click(form, row);
        Activity input = next(form, type);
        // TextInputActivity's field is et_input; the single-line screen uses det_input, a
        // DeleteEditText.
        View field = input.findViewById(type == TextInputActivity.class ? R.id.et_input : R.id.det_input);
        if (field instanceof DeleteEditText) {
            ((DeleteEditText) field).setText(text);
        } else {
            ((EditText) field).setText(text);
        }
        click(input, R.id.tv_ok);
        handBack(form, input);
    }

    private static void save(AuthenticationInfoActivity form, String toast) {
        click(form, R.id.tv_save);
        // Each save stops at the first empty field and toasts its message.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** A chooser returns the tapped id; the form shows its name and the chooser checks it next time. */
    private static void chooser(int row, Class<? extends Activity> type, int list, String extra, int label) {
        AuthenticationInfoActivity form = unverifiedForm();
        // Tapping position 2 must return id "3". The reopened chooser gets that id as an extra and
        // shows the check mark only on row 2.
        assertEquals("3", choose(form, row, type, list, 2).getStringExtra(extra));
        click(form, row);
        Activity again = next(form, type);
        assertEquals("3", again.getIntent().getStringExtra(extra));
        ListView view = loaded(again, list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row(view, i, R.id.iv_check).getVisibility());
        }
        // The form's label shows row 2's text.
        assertEquals(((TextView) row(view, 2, R.id.tv_content)).getText().toString(),
                ((TextView) form.findViewById(label)).getText().toString());
    }

    @Test
    public void submitsProfileOnceEveryFieldIsFilled() throws Exception {
        AuthenticationInfoActivity form = unverifiedForm();
        try {
            // Save checks the fields in order: name, hospital, department, title, specialties,
            // introduction. Each step fills the field named by the last toast.
            save(form, "请输入姓名");
            type(form, R.id.rl_name, SingleLineTextInputActivity.class, "赵医生");
            click(form, R.id.rl_sex);
            // The sex picker is a PopupWindow; tapping its OK keeps the preselected value, shown
            // below as 男.
            shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok).performClick();
            save(form, "请输入医院");
            choose(form, R.id.rl_hospital, HospitalsActivity.class, R.id.lv_hospital, 1);
            save(form, "请输入科室");
            choose(form, R.id.rl_department, DepartmentsActivity.class, R.id.lv_departments, 1);
            save(form, "请输入职称");
            choose(form, R.id.rl_position, DoctorPositionsActivity.class, R.id.lv_positions, 1);
            save(form, "请输入医生擅长");
            click(form, R.id.rl_goodAt);
            DoctorGoodAtActivity goodAt = next(form, DoctorGoodAtActivity.class);
            ((ViewGroup) goodAt.findViewById(R.id.fl_good_at)).getChildAt(0).performClick();
            click(goodAt, R.id.tv_ok);
            handBack(form, goodAt);
            save(form, "请输入医生简介");
            type(form, R.id.rl_introduce, TextInputActivity.class, "儿科十年");
            assertEquals("男", ((TextView) form.findViewById(R.id.tv_sex)).getText().toString());

            click(form, R.id.tv_save);
            waitForToast("提交成功");
            // A successful submit sends the app back to login.
            next(form, LoginActivity.class);
            JSONObject doctor = BackendServer.state().row("doctors", "4");
            // Expected values: position 1 in each chooser gives id 2, the first chip is 小儿咳嗽, and
            // 男 is stored as sex "0".
            assertEquals("赵医生 0 2 2 2 小儿咳嗽 儿科十年", String.join(" ", doctor.getString("name"),
                    doctor.getString("sex"), doctor.getString("hospital_id"), doctor.getString("department_id"),
                    doctor.getString("position_id"), doctor.getString("good_at"), doctor.getString("introduce")));
        } finally {
            // The submit put doctor 4 in review; other tests log in as the unverified doctor.
            BackendServer.state().setAuthenticate("4", 0);
        }
    }

    @Test
    public void choosesHospital() {
        chooser(R.id.rl_hospital, HospitalsActivity.class, R.id.lv_hospital, "hospital_id", R.id.tv_hospital);
    }

    @Test
    public void choosesDepartment() {
        chooser(R.id.rl_department, DepartmentsActivity.class, R.id.lv_departments, "department_id", R.id.tv_department);
    }

    @Test
    public void choosesTitle() {
        chooser(R.id.rl_position, DoctorPositionsActivity.class, R.id.lv_positions, "position_id", R.id.tv_position);
    }

    @Test
    public void choosesSpecialtiesFromChipsAndOwnWords() {
        DoctorGoodAtActivity goodAt = start(DoctorGoodAtActivity.class,
                new Intent(context(), DoctorGoodAtActivity.class).putExtra("good_at", "小儿哮喘 鼻窦炎"));
        EditText others = goodAt.findViewById(R.id.et_others);
        // Of the incoming "小儿哮喘 鼻窦炎", only 鼻窦炎 goes into the free-text field.
        assertEquals("鼻窦炎", others.getText().toString());
        ViewGroup chips = goodAt.findViewById(R.id.fl_good_at);
        chips.getChildAt(1).performClick();
        chips.getChildAt(5).performClick();
        // A selected chip's text turns wordblue.
        assertEquals(goodAt.getResources().getColor(R.color.wordblue),
                ((TextView) chips.getChildAt(5).findViewById(R.id.tv_content)).getCurrentTextColor());
        // Extra spaces, and words that are also chips, test how the picker trims and merges.
        others.setText(" 鼻窦炎  肺炎 哮喘 ");
        click(goodAt, R.id.tv_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(goodAt).getResultCode());
        // Words are joined by single spaces with no empty entries, and 小儿哮喘, tapped off above, is
        // gone.
        assertEquals("肺炎 鼻窦炎 哮喘", shadowOf(goodAt).getResultIntent().getStringExtra("good_at"));
    }
}
