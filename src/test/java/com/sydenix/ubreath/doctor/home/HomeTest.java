/*
 * Robolectric tests of the home dashboard. After login, the expected questionnaire-statistic rows,
 * article rows and carousel count are computed straight from BackendServer's state and compared
 * with what the home page's nested lists and CarouselsView draw. rowTexts turns a list's rows into
 * bar-joined strings, so both sides compare as plain string lists. Further tests check that one
 * tab page is visible after MainActivity is recreated, that a pull-to-refresh picks up a changed
 * carousel photo, and that CarouselsView survives auto-flow with no adapter and the same adapter
 * set twice.
 */
package com.sydenix.ubreath.doctor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.HomeFragment;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.login.LoginActivity;
import com.sydenix.ubreath.doctor.widget.CarouselsView;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.backend.BackendServer;

/** The home dashboard: carousels, questionnaire statistics and articles from the server. */
public class HomeTest extends AppHarness {

    /**
     * The texts of a list's rows as its adapter draws them (the nested lists are plain ListViews,
     * which inside the page row lay out only their first row).
     */
    private static List<String> rowTexts(ListView list, int... ids) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate and bind every row, including rows the
            // nested ListView never laid out.
            View row = adapter.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                // Each id's text is followed by '|', so a row titled A with brief B read with
                // tv_title and tv_content gives "A|B|". Every id must name a TextView in the row,
                // or the cast or lookup throws.
                text.append(((TextView) row.findViewById(id)).getText()).append('|');
            }
            texts.add(text.toString());
        }
        return texts;
    }

    @Test
    public void loginOpensHomeWithServerData() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(PHONE);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof HomeFragment);

        // What the server holds: doctor 1's questionnaires with sent/answered counts, the 3 newest articles.
        JSONObject me = BackendServer.state().doctorByPhone(PHONE);
        Map<String, JSONObject> sent = BackendServer.state().rows("sent_questionnaires");
        List<String> statistics = new ArrayList<>();
        JSONArray mine = me.getJSONArray("questionnaires");
        // Only the doctor's first two questionnaires are expected in the statistics list. Math.min
        // keeps a doctor with fewer from indexing past the array.
        for (int i = 0; i < Math.min(2, mine.length()); i++) {
            int total = 0, written = 0;
            // A sent row counts only when both the questionnaire id and this doctor's id match. It
            // counts as received when write_time is later than create_time, so create 100 with
            // write 0 adds to total only.
            for (JSONObject s : sent.values()) {
                if (mine.getString(i).equals(s.getString("questionnaire_id")) && me.getString("id").equals(s.getString("doctor_id"))) {
                    total++;
                    written += s.getLong("write_time") > s.getLong("create_time") ? 1 : 0;
                }
            }
            // The same bar-joined form rowTexts produces from tv_title, tv_send and tv_received,
            // e.g. "name|发出: 4份|收到: 1份|".
            statistics.add(BackendServer.state().row("questionnaires", mine.getString(i)).getString("name")
                    + "|发出: " + total + "份|收到: " + written + "份|");
        }
        List<JSONObject> articles = new ArrayList<>(BackendServer.state().rows("articles").values());
        // Newest first. optLong gives 0 for a missing time, so undated articles sort last.
        articles.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        List<String> articleRows = new ArrayList<>();
        // subList(0, 3) needs at least three articles on the server, or it throws
        // IndexOutOfBoundsException.
        for (JSONObject a : articles.subList(0, 3)) {
            articleRows.add(a.getString("title") + "|" + a.getString("brief") + "|");
        }
        int carousels = BackendServer.state().rows("carousels").size();

        // The page is the single row of lv_home_page: its views exist once the list has laid it out.
        waitUntil("home data", () -> main.findViewById(R.id.lv_articles) != null
                && ((ListView) main.findViewById(R.id.lv_articles)).getAdapter().getCount() == articleRows.size()
                && ((ListView) main.findViewById(R.id.lv_questionnaire_statistic)).getAdapter().getCount() == statistics.size());
        CarouselsView carouselsView = (CarouselsView) main.findViewById(R.id.cv_carousels);
        ListView statisticList = (ListView) main.findViewById(R.id.lv_questionnaire_statistic);
        ListView articleList = (ListView) main.findViewById(R.id.lv_articles);
        // With three carousel rows the adapter must report five pages.
        assertEquals(carousels + 2, carouselsView.getAdapter().getCount()); // looping pager: 1 extra page each side
        assertEquals(statistics, rowTexts(statisticList, R.id.tv_title, R.id.tv_send, R.id.tv_received));
        assertEquals(articleRows, rowTexts(articleList, R.id.tv_title, R.id.tv_content));
    }

    @Test
    public void recreatedMainShowsOnePage() {
        loginToMain(PHONE);
        // A second MainActivity driven through create, start and resume on the already stored
        // login.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Switching to the "me" tab leaves more than one tab fragment in the manager, so the
        // restored state has a hidden page to get wrong.
        click(main.get(), R.id.tv_tab_me);
        main.recreate(); // as on rotation: the tab pages come back from the saved state
        int shown = 0;
        // Counts restored fragments that are not hidden. Exactly one may be visible, so two
        // restored pages both left shown fails here.
        for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
            shown += page.isHidden() ? 0 : 1;
        }
        assertEquals(1, shown);
    }

    /** The photo keys that the carousel's pages show. */
    private static Set<String> photos(CarouselsView carousels) {
        Set<String> keys = new HashSet<>();
        // Only the pages currently attached as children are read, not every adapter position.
        for (int i = 0; i < carousels.getChildCount(); i++) {
            // The loader tags each view with its cache key, the photo key with the size appended.
            keys.add(String.valueOf(carousels.getChildAt(i).findViewById(R.id.iv_photo).getTag()).replaceAll("w\\d+h\\d+$", ""));
        }
        return keys;
    }

    @Test
    public void carouselPagesShowChangedPhotoAfterRefresh() throws Exception {
        MainActivity main = loginToMain(PHONE);
        waitUntil("carousel pages", () -> main.findViewById(R.id.cv_carousels) != null
                && photos((CarouselsView) main.findViewById(R.id.cv_carousels)).contains("img/carousel_1.png"));
        CarouselsView carousels = (CarouselsView) main.findViewById(R.id.cv_carousels);
        JSONObject first = BackendServer.state().row("carousels", "1");
        try {
            // The new row is a copy made from first's JSON text, so first stays unchanged for the
            // restore in finally.
            BackendServer.state().restore("carousels", "1", new JSONObject(first.toString()).put("photo", "img/carousel_2.png"));
            // A finger pulls the page down from below the carousel, which keeps the swipes that start on it.
            ListView page = (ListView) main.findViewById(R.id.lv_home_page);
            float x = page.getWidth() / 2f;
            // Ten pixels below the carousel's bottom edge, still inside the page list, and the
            // drag then runs 400 pixels down.
            float y = carousels.getBottom() + 10;
            swipe(page, x, y, x, y + 400);
            // Set equality means every attached page, the looping extras included, must show the
            // new photo and none the old one.
            waitUntil("pages show the new photo", () -> photos(carousels).equals(Set.of("img/carousel_2.png")));
        } finally {
            // Puts the original row back so later tests see the seeded carousel.
            BackendServer.state().restore("carousels", "1", first);
        }
    }

    @Test
    public void carouselFlowsBeforeItsAdapterAndTakesOneTwice() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions that escape any thread, so a crash outside the test thread while
        // auto-flow runs with no adapter is seen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CarouselsView carousels = new CarouselsView(context());
        try {
            carousels.setAutoFlow(true); // as the home page does, before its adapter
            // Gives auto-flow time to run with no adapter before it is turned off.
            Thread.sleep(300);
        } finally {
            // Both steps run even if the sleep is interrupted, so the default handler is always
            // restored.
            carousels.setAutoFlow(false);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);

        // An empty adapter: zero count and null views, which is enough to drive setAdapter.
        CarouselsView.BaseCarouselsAdapter adapter = new CarouselsView.BaseCarouselsAdapter() {
            public int getCount() { return 0; }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return null; }
            public void releaseView(int position, View convertView, ViewGroup parent) { }
        };
        carousels.setAdapter(adapter);
        // Setting the same adapter again must not throw; the test passes if no exception escapes.
        carousels.setAdapter(adapter);
    }
}
