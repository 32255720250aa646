package com.sydenix.ubreath.doctor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.ArticlesFragment;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.ArticleInfo;
import com.sydenix.ubreath.doctor.knowledge.ArticleDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/** H2-H8: articles, the e-card, group-sending a text and the doctor team, from the home tab. */
public class HomeJobsTest extends AppHarness {

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The home tab's list of the given id, once its rows have arrived from the server. */
    private static ListView homeList(MainActivity main, int id) {
        waitUntil("home list", () -> main.findViewById(id) != null
                && ((ListView) main.findViewById(id)).getAdapter().getCount() > 0);
        return (ListView) main.findViewById(id);
    }

    /** The titles of the articles a list shows, in its order. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ArticleInfo) {
                titles.add(((ArticleInfo) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    /** Scrolls a pull-to-load list to its end and pulls its footer up, as a finger would. */
    private static void pullUp(ListView list) {
        list.setSelection(list.getCount() - 2); // the last row: the footer can't be selected
        waitUntil("list scrolled to its end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    @Test
    public void articleRowOpensItsPage() throws Exception {
        MainActivity main = loginToMain(PHONE);
        ListView articles = homeList(main, R.id.lv_articles);
        String id = ((ArticleInfo) articles.getAdapter().getItem(0)).getId();
        articles.performItemClick(null, 0, 0);
        ArticleDetailsActivity details = next(main, ArticleDetailsActivity.class);

        String url = shadowOf((WebView) details.findViewById(R.id.wv_article)).getLastLoadedUrl();
        assertEquals(HttpClientManager.URL + "/Home/Index/article?id=" + id, url);
        JSONObject article = BackendServer.state().row("articles", id);
        String page = fetch(url);
        assertTrue(page, page.contains(article.getString("title")) && page.contains(article.getString("content")));
    }

    @Test
    public void moreArticlesPagesThroughAllArticles() throws Exception {
        List<JSONObject> all = new ArrayList<>(BackendServer.state().rows("articles").values());
        all.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        List<String> newestFirst = new ArrayList<>();
        for (JSONObject a : all) {
            newestFirst.add(a.getString("title"));
        }
        assertTrue("the seed fills more than one page of 10", all.size() > 10);

        try {
            MainActivity main = loginToMain(PHONE);
            homeList(main, R.id.lv_articles);
            click(main, R.id.ll_more_articles);
            Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
            assertTrue(tab instanceof ArticlesFragment);
            ListView list = (ListView) tab.getView().findViewById(R.id.lv_articles);
            waitUntil("first page", () -> titles(list).equals(newestFirst.subList(0, 10)));
            pullUp(list);
            waitUntil("second page", () -> titles(list).equals(newestFirst));

            list.performItemClick(null, all.size(), 0); // position 0 is the pull header
            ArticleDetailsActivity details = next(main, ArticleDetailsActivity.class);
            assertEquals(HttpClientManager.URL + "/Home/Index/article?id=" + all.get(all.size() - 1).getString("id"),
                    shadowOf((WebView) details.findViewById(R.id.wv_article)).getLastLoadedUrl());
        } finally {
            // The app's database outlives a test (DatabaseManager is kept): leave the articles of a fresh start.
            ClientManager.getInstance().clearCaches();
        }
    }
}
