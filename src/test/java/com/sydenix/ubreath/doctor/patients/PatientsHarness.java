package com.sydenix.ubreath.doctor.patients;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;

import org.robolectric.annotation.Config;


/** Paths of the patients tab that the tests of this package share; a tall screen shows whole lists. */
@Config(qualifiers = "w360dp-h1000dp")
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

    /** Taps the row of a list (a ListView or ExpandableListView) that shows this text. */
    static void tap(View list, String text) {
        View row = row(list, text);
        AbsListView view = (AbsListView) list;
        view.performItemClick(row, view.getPositionForView(row), 0);
    }

    /** Swipes a row (a SlideView) to the left to show its hidden action, then taps the action. */
    static void swipeAndTap(View row, int actionId) {
        int y = row.getHeight() / 2;
        swipe(row, 300, y, 60, y);
        waitUntil("row slid open", () -> row.getScrollX() > 0);
        row.findViewById(actionId).performClick();
    }

    /** The patients tab of the main screen, once the loads that logging in started are done. */
    static View patientsTab(MainActivity main) {
        click(main, R.id.tv_tab_patients);
        waitForLoads(); // the tab shows the last run's cache until then
        return main.findViewById(R.id.lv_patients);
    }

    /** Taps the patients tab's "new friends" row. */
    static FriendRequestActivity openRequests(MainActivity main) {
        row(patientsTab(main), "新的朋友");
        click(main, R.id.ll_friend_request);
        return next(main, FriendRequestActivity.class);
    }
}
