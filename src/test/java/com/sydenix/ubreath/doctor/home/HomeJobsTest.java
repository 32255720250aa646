/*
 * Exercises the home tab's jobs end to end in Robolectric: the article list and article page,
 * paging through all articles, the doctor's e-card with its QR code, sharing and album saving,
 * group-sending a text, and the doctor team list. Expected values are computed from
 * BackendServer's tables rather than fixed, and sent messages are looked up in its IM message log.
 * Helpers turn adapters into comparable lists (titles, receivers, doctor rows) and fetch URLs over
 * HTTP to confirm the links the app builds really serve the content. The paging test clears the
 * client caches in finally because the app's database persists between tests.
 */
package com.sydenix.ubreath.doctor.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.AppHarness;
import com.sydenix.ubreath.doctor.ArticlesFragment;
import com.sydenix.ubreath.doctor.MainActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.ArticleInfo;
import com.sydenix.ubreath.doctor.knowledge.ArticleDetailsActivity;
import com.sydenix.ubreath.doctor.patients.DoctorDetailsActivity;
import com.sydenix.ubreath.doctor.patients.FriendsChooseActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.backend.BackendServer;

/** Articles, the e-card, group-sending a text and the doctor team, from the home tab. */
public class HomeJobsTest extends AppHarness {

    private static String fetch(String url) throws Exception {
        // Reads the whole response body as UTF-8; used to confirm that the backend serves a URL
        // the app built.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The home tab's list of the given id, once its rows have arrived from the server. */
    private static ListView homeList(MainActivity main, int id) {
        // Checks for null first because the view may not be inflated yet, and returns only once
        // the adapter has at least one row.
        waitUntil("home list", () -> main.findViewById(id) != null
                && ((ListView) main.findViewById(id)).getAdapter().getCount() > 0);
        return (ListView) main.findViewById(id);
    }

    /** The titles of the articles a list shows, in its order. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // instanceof skips header, footer and other non-article items, including null ones, so
            // only article titles are collected.
            if (adapter.getItem(i) instanceof ArticleInfo) {
                titles.add(((ArticleInfo) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    /** Scrolls a pull-to-load list to its start or end and pulls its header down or footer up, as a finger would. */
    private static void pull(ListView list, boolean up) {
        if (up) {
            list.setSelection(list.getCount() - 2); // the last row: the footer can't be selected
        } else {
            list.smoothScrollToPosition(0);
        }
        // Waiting until the last visible position is count - 1 puts the footer on screen before
        // the drag starts; the down case waits for position 0, the header.
        waitUntil("list scrolled", () -> up ? list.getLastVisiblePosition() == list.getCount() - 1 : list.getFirstVisiblePosition() == 0);
        float x = list.getWidth() / 2f;
        // The drag starts 10 pixels inside the bottom or top edge and moves 400 pixels: upward to
        // pull the footer, downward to pull the header.
        float y = up ? list.getHeight() - 10 : 10;
        swipe(list, x, y, x, up ? y - 400 : y + 400);
    }

    @Test
    public void articleRowOpensItsPage() throws Exception {
        MainActivity main = loginToMain(PHONE);
        ListView articles = homeList(main, R.id.lv_articles);
        String id = ((ArticleInfo) articles.getAdapter().getItem(0)).getId();
        articles.performItemClick(null, 0, 0);
        ArticleDetailsActivity details = next(main, ArticleDetailsActivity.class);

        String url = shadowOf((WebView) details.findViewById(R.id.wv_article)).getLastLoadedUrl();
        // The web view loads the server's article page, with the row's id as the query parameter.
        assertEquals(HttpClientManager.URL + "/Home/Index/article?id=" + id, url);
        JSONObject article = BackendServer.state().row("articles", id);
        String page = fetch(url);
        // The page itself is fetched and must contain the article's stored title and content; the
        // page text is the failure message.
        assertTrue(page, page.contains(article.getString("title")) && page.contains(article.getString("content")));
    }

    @Test
    public void moreArticlesPagesThroughAllArticles() throws Exception {
        List<JSONObject> all = new ArrayList<>(BackendServer.state().rows("articles").values());
        // Sorted by "time" descending, the newest-first order the list must show.
        all.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        List<String> newestFirst = new ArrayList<>();
        for (JSONObject a : all) {
            newestFirst.add(a.getString("title"));
        }
        // At least 11 articles are needed, so the first page of 10 differs from the full list and
        // the footer pull has a second page to load.
        assertTrue("the seed fills more than one page of 10", all.size() > 10);

        try {
            MainActivity main = loginToMain(PHONE);
            homeList(main, R.id.lv_articles);
            click(main, R.id.ll_more_articles);
            Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
            assertTrue(tab instanceof ArticlesFragment);
            ListView list = (ListView) tab.getView().findViewById(R.id.lv_articles);
            // The first page is exactly the ten newest titles.
            waitUntil("first page", () -> titles(list).equals(newestFirst.subList(0, 10)));
            pull(list, true);
            // After the footer pull the list holds every article, still newest first.
            waitUntil("second page", () -> titles(list).equals(newestFirst));
            pull(list, false); // reloads the first page; the list stays newest first
            // The header shows the refresh text right after the pull.
            assertTrue(shows(list, "正在刷新..."));
            waitUntil("first page reloaded", () -> !shows(list, "正在刷新...")); // the header closes once the page is in
            assertEquals(newestFirst, titles(list));

            // With the header at position 0, position all.size() is the last article, the oldest.
            list.performItemClick(null, all.size(), 0); // position 0 is the pull header
            ArticleDetailsActivity details = next(main, ArticleDetailsActivity.class);
            assertEquals(HttpClientManager.URL + "/Home/Index/article?id=" + all.get(all.size() - 1).getString("id"),
                    shadowOf((WebView) details.findViewById(R.id.wv_article)).getLastLoadedUrl());
        } finally {
            // The app's database outlives a test (DatabaseManager is kept): leave the articles of a fresh start.
            ClientManager.getInstance().clearCaches();
        }
    }

    @Test
    public void ecardShowsMyProfileAndQrCode() throws Exception {
        JSONObject me = BackendServer.state().doctorByPhone(PHONE);
        MainActivity main = loginToMain(PHONE);
        click(main, R.id.iv_ecard);
        MyECardActivity card = next(main, MyECardActivity.class);

        waitUntil("my name", () -> shows(card.findViewById(R.id.tv_name), me.optString("name")));
        assertTrue(shows(card.findViewById(R.id.tv_depart_and_profess),
                name("departments", me.getString("department_id")) + " " + name("positions", me.getString("position_id"))));
        assertTrue(shows(card.findViewById(R.id.tv_hospital), name("hospitals", me.getString("hospital_id"))));
        // The QR bitmap is read pixel by pixel and decoded with ZXing; PURE_BARCODE tells the
        // reader the image holds only the code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // The code encodes the del_erweima URL with type 1 and the doctor's id.
        assertEquals(HttpClientManager.URL + "/Home/Index/del_erweima?type=1&id=" + me.getString("id"),
                new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void ecardIsSharedToWeChatAndQq() throws Exception {
        MainActivity main = loginToMain(PHONE);
        click(main, R.id.iv_ecard);
        MyECardActivity card = next(main, MyECardActivity.class);
        JSONObject me = BackendServer.state().doctorByPhone(PHONE);
        waitUntil("my card", () -> shows(card.findViewById(R.id.tv_name), me.optString("name")));
        // The shared link is the get_erweima URL, not the del_erweima URL inside the QR code.
        String url = HttpClientManager.URL + "/Home/Index/get_erweima?type=1&id=" + me.getString("id");
        String title = me.getString("name") + "的电子名片";
        // share item → stand-in's log tag, what the handed-over request says
        Object[][] targets = {{R.id.ll_share2weixin, "WXAPI", " to a chat: webpage " + url + ", title=" + title},
                {R.id.ll_share2moments, "WXAPI", " to Moments: webpage " + url + ", title=" + title},
                {R.id.ll_share2qq, "Tencent", "share to QQ "},
                {R.id.ll_share2qqzone, "Tencent", "share to QZone "}};
        // Each round reopens the share popup, taps one target and reads the newest log line under
        // that target's tag; clearing the log afterwards keeps the next round from reading this
        // one.
        for (Object[] target : targets) {
            click(card, R.id.ll_share_to_patient);
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            pop.getContentView().findViewById((Integer) target[0]).performClick();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag((String) target[1]);
            String request = logs.get(logs.size() - 1).msg;
            assertTrue(request, request.contains((String) target[2]));
            // The QQ entries only match a short prefix above, so the URL and title are checked
            // here for all four targets.
            assertTrue(request, request.contains(url) && request.contains(title));
            ShadowLog.clear();
        }
        // The shared link must serve a page naming the card.
        assertTrue(fetch(url).contains(title)); // the shared link opens my card
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the file with ImageDecoder
    public void ecardIsSavedToTheAlbum() throws Exception {
        MainActivity main = loginToMain(PHONE);
        click(main, R.id.iv_ecard);
        MyECardActivity card = next(main, MyECardActivity.class);
        String name = BackendServer.state().doctorByPhone(PHONE).getString("name");
        waitUntil("my card", () -> shows(card.findViewById(R.id.tv_name), name));
        click(card, R.id.ll_save_to_album);

        View box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(shows(box, "电子名片已保存到相册,请前往相册查看"));
        box.findViewById(R.id.tv_ok).performClick();
        // Confirming the dialog starts a view intent for the saved image file.
        Intent view = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        File file = new File(view.getData().getPath());
        // The file is saved in a UBreath folder under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "UBreath"), file.getParentFile());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2)); // a JPEG
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View ecard = card.findViewById(R.id.ll_ecard);
        // The saved image has the size of the card view ll_ecard, compared as WxH strings so a
        // mismatch shows both sizes.
        assertEquals(ecard.getWidth() + "x" + ecard.getHeight(), saved.getWidth() + "x" + saved.getHeight());
        boolean inAlbum = false;
        // Any insert into the external images table whose display name is the doctor's name plus
        // 的电子名片 counts as saving to the album; |= keeps a match once one is found.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(card.getContentResolver()).getInsertStatements()) {
            inAlbum |= MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())
                    && (name + "的电子名片").equals(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        }
        assertTrue(inAlbum);
    }

    /** Opens the group-send screen from the home tab (the contacts loaded at the start) and types the text. */
    private static MultiSendActivity openMultiSend(MainActivity main, String text) {
        waitForLoads();
        // The row is looked up by id and may appear only after the home page has loaded.
        waitUntil("home page row", () -> main.findViewById(R.id.ll_multi_sent) != null);
        click(main, R.id.ll_multi_sent);
        MultiSendActivity multi = next(main, MultiSendActivity.class);
        ((EditText) multi.findViewById(R.id.edt_input)).setText(text);
        return multi;
    }

    /** The IM ids that received this text from this sender, as the IM stand-in relayed it. */
    private static Set<String> receivers(String from, String text) {
        // A set, so duplicates and order don't matter; messages without a body are skipped.
        Set<String> to = new HashSet<>();
        for (JSONObject m : BackendServer.state().im().messages()) {
            JSONObject body = m.optJSONObject("body");
            if (from.equals(m.optString("from")) && body != null && text.equals(body.optString("message"))) {
                to.add(m.optString("to"));
            }
        }
        return to;
    }

    @Test
    public void textIsGroupSentToChosenFriends() throws Exception {
        // The nanoTime suffix makes the text unique, so receivers finds only this run's messages
        // in a log that may hold earlier tests' messages.
        String text = "本周六义诊，欢迎预约 " + System.nanoTime();
        MultiSendActivity multi = openMultiSend(loginToMain(PHONE), text);
        click(multi, R.id.tv_send);
        FriendsChooseActivity chooser = next(multi, FriendsChooseActivity.class);
        ExpandableListView friends = (ExpandableListView) chooser.findViewById(R.id.lv_friends);
        ExpandableListAdapter adapter = friends.getExpandableListAdapter();
        // group 0: doctor friends, 1: key patients, 2..: patient groups
        waitUntil("friends", () -> adapter.getGroupCount() > 2 && adapter.getChildrenCount(0) > 0 && adapter.getChildrenCount(2) > 0);
        // Picks the first child of group 0 (a doctor friend) and of group 2 (the first patient
        // group), expanding each so the child has a flat position to click.
        for (int group : new int[]{0, 2}) {
            friends.expandGroup(group);
            friends.performItemClick(null, friends.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        }
        click(chooser, R.id.tv_ok);
        // The result holds IM ids: exactly one doctor_ id and one user_ id are expected.
        List<String> chosen = shadowOf(chooser).getResultIntent().getStringArrayListExtra("selected");
        assertTrue(chosen.toString(), chosen.size() == 2 && chosen.stream().anyMatch(id -> id.startsWith("doctor_"))
                && chosen.stream().anyMatch(id -> id.startsWith("user_")));
        returnResult(chooser, multi);

        waitForToast("发送成功");
        assertTrue(multi.isFinishing());
        String me = "doctor_" + BackendServer.state().doctorByPhone(PHONE).getString("id");
        // Compared as sets: the log must show this text from this doctor to exactly the chosen
        // ids, no more and no fewer.
        waitUntil("the messages at the IM server", () -> receivers(me, text).equals(new HashSet<>(chosen)));
    }

    @Test
    public void groupSendNeedsTextAndSomeone() throws Exception {
        // Whitespace-only text counts as empty: a toast appears and no chooser is started.
        MultiSendActivity multi = openMultiSend(loginToMain(PHONE), "  ");
        click(multi, R.id.tv_send);
        waitForToast("输入的内容不能为空");
        assertNull(shadowOf(multi).getNextStartedActivity());

        String text = "复诊提醒 " + System.nanoTime();
        ((EditText) multi.findViewById(R.id.edt_input)).setText(text);
        click(multi, R.id.tv_send);
        FriendsChooseActivity chooser = next(multi, FriendsChooseActivity.class);
        // With nobody chosen, the confirm button stays hidden; ignore leaves the chooser, the send
        // screen stays open and nothing is relayed.
        assertEquals(View.GONE, chooser.findViewById(R.id.tv_ok).getVisibility()); // nothing to confirm yet
        click(chooser, R.id.tv_ignore);
        returnResult(chooser, multi);
        assertFalse(multi.isFinishing());
        assertTrue(receivers("doctor_" + BackendServer.state().doctorByPhone(PHONE).getString("id"), text).isEmpty());
    }

    @Test
    public void doctorTeamListsOtherDoctorsAndOpensOne() throws Exception {
        JSONObject me = BackendServer.state().doctorByPhone(PHONE);
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject d : BackendServer.state().rows("doctors").values()) {
            // Expected doctors: authenticated (is_authenticate 1) and not the logged-in doctor.
            if (d.optInt("is_authenticate") == 1 && !d.optString("id").equals(me.getString("id"))) {
                others.add(d);
            }
        }
        Collator pinyin = Collator.getInstance(Locale.CHINA);
        // Names are compared with a China-locale Collator, giving the order the team list must
        // match.
        others.sort((a, b) -> pinyin.compare(a.optString("name"), b.optString("name")));
        List<String> expected = new ArrayList<>();
        for (JSONObject d : others) {
            // Each row is name|department|hospital, with the ids resolved through name().
            expected.add(d.getString("name") + "|" + name("departments", d.getString("department_id"))
                    + "|" + name("hospitals", d.getString("hospital_id")));
        }

        MainActivity main = loginToMain(PHONE);
        waitUntil("home page row", () -> main.findViewById(R.id.ll_doctor_team) != null);
        click(main, R.id.ll_doctor_team);
        DoctorTeamActivity team = next(main, DoctorTeamActivity.class);
        ListView doctors = (ListView) team.findViewById(R.id.lv_doctors);
        List<String> rows = new ArrayList<>();
        // The rows are rebuilt on every poll, so the wait ends only when the whole list equals the
        // expected one; rows without tv_name, such as the header, are skipped.
        waitUntil("the doctors", () -> {
            rows.clear();
            for (int i = 0; i < doctors.getAdapter().getCount(); i++) {
                View row = doctors.getAdapter().getView(i, null, doctors);
                if (row.findViewById(R.id.tv_name) != null) {
                    rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + "|" + ((TextView) row.findViewById(R.id.tv_depart)).getText()
                            + "|" + ((TextView) row.findViewById(R.id.tv_hospital)).getText());
                }
            }
            return rows.equals(expected);
        });

        doctors.performItemClick(null, 1, 0); // position 0 is the pull header
        DoctorDetailsActivity details = next(team, DoctorDetailsActivity.class);
        // The first doctor in sorted order must be passed on as doc_id.
        assertEquals(others.get(0).getString("id"), details.getIntent().getStringExtra("doc_id"));
        waitUntil("the doctor's page", () -> shows(details.findViewById(R.id.tv_name), others.get(0).optString("name")));
    }

    private static String name(String table, String id) {
        // optString gives an empty string when the row has no name field.
        return BackendServer.state().row(table, id).optString("name");
    }
}
