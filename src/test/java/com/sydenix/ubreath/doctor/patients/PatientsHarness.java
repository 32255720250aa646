package com.sydenix.ubreath.doctor.patients;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;

/** Paths of the patients tab that the tests of this package share. */
abstract class PatientsHarness extends AppHarness {

    /** The shown row of a list (a direct child) that shows this text, once it does. */
    static View row(View list, String text) {
        View[] found = new View[1];
        waitUntil("row " + text, () -> {
            ViewGroup group = (ViewGroup) list;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    found[0] = group.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static View row(Activity activity, int listId, String text) {
        return row(activity.findViewById(listId), text);
    }

    /** The patients tab of the main screen. */
    static View patientsTab(MainActivity main) {
        click(main, R.id.tv_tab_patients);
        return main.findViewById(R.id.lv_patients);
    }

    /** Taps the patients tab's "new friends" row. */
    static FriendRequestActivity openRequests(MainActivity main) {
        row(patientsTab(main), "新的朋友");
        click(main, R.id.ll_friend_request);
        return next(main, FriendRequestActivity.class);
    }
}
