package com.sydenix.ubreath.doctor.patients;

import android.view.View;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.SplashActivity;
import com.sydenix.ubreath.doctor.login.LoginActivity;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;
import com.sydenix.ubreath.doctor.widget.Pull2LoadExpandableListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The patients tab lists the doctor team, the key patients and the patient groups. */
@Config(qualifiers = "w360dp-h1000dp")
public class PatientsTabTest extends AppHarness {

    /** The titles of the group headers the list shows now. */
    private static List<String> shownHeaders(Pull2LoadExpandableListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title instanceof TextView) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void patientsTabShowsTeamKeyPatientsAndGroups() {
        LoginActivity login = next(start(SplashActivity.class), LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(PHONE);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        MainActivity main = next(login, MainActivity.class);

        click(main, R.id.tv_tab_patients);
        Pull2LoadExpandableListView list = (Pull2LoadExpandableListView) main.findViewById(R.id.lv_patients);
        // seed.json, doctor 1: friend doctor 2; patient 101 is important; group 1 holds 101 and 102,
        // group 2 holds 102; 103 is in no group (the backend's group "0", shown last).
        List<String> expected = List.of("医生团队 (1)", "重点患者 (1)", "哮喘随访 (2)", "脱敏治疗 (1)", "未分组 (1)");
        // The tab first shows what the last run cached, then the loaded groups.
        waitUntil("the patients tab's groups " + expected, () -> expected.equals(shownHeaders(list)));
    }
}
