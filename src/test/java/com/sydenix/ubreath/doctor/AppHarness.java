package com.sydenix.ubreath.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVoicePlayClickListener;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.login.LoginActivity;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.backend.BackendServer;

/**
 * Drives the app's own screens under Robolectric against the backend stand-in, which is started
 * once per run and set as the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "abc123";

    /**
     * The managers that live as long as the app's process (each keeps its instance in mManager).
     * A manager gives its database reference back to DatabaseManager when it is finalized, so the
     * ones a test drops are kept here: they never finalize into a later test's databases.
     */
    private static final List<Object> ENDED_MANAGERS = new ArrayList<>();
    private static final String[] PROCESS_SINGLETONS = {"ArticleInfoManager", "CarouselInfoManager",
            "ChatGroupManager", "ClientManager", "DatabaseManager", "FriendManager", "HttpClientManager",
            "KnowledgeManager", "LoginManager", "PatientDetailsManager", "QuestionnaireManager",
            "QuickResponseManager", "RemindMessageManager", "SelfInfoManager", "ShareManager",
            "SimpleUserInfoManager"};

    @Before
    public void pointAppAtBackend() {
        HttpClientManager.URL = BackendServer.start();
    }

    /**
     * Each test is one run of the app's process: Robolectric gives the next test a new application
     * and preferences, so the process-wide singletons, the IM session and the EaseUI instance (one
     * per JVM in the stand-ins) end here too.
     */
    @After
    public void endProcess() throws Exception {
        EMClient client = EMClient.getInstance();
        client.logout(false);
        BackendServer.state().im().dropPending();
        for (Object sdkPart : new Object[]{client, client.chatManager(), client.groupManager()}) {
            for (Field field : sdkPart.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                if (Collection.class.isAssignableFrom(field.getType())) {
                    ((Collection<?>) field.get(sdkPart)).clear(); // listeners of this test's application
                } else if (Map.class.isAssignableFrom(field.getType())) {
                    ((Map<?, ?>) field.get(sdkPart)).clear(); // conversations kept in memory
                }
            }
        }
        if (EaseChatRowVoicePlayClickListener.isPlaying) {
            EaseChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }
        EaseChatRowVoicePlayClickListener.isPlaying = false;
        EaseChatRowVoicePlayClickListener.currentPlayListener = null;
        EaseChatRowVoicePlayClickListener.playMsgId = null;
        Field easeUi = EaseUI.class.getDeclaredField("instance"); // its notifier is the app's
        easeUi.setAccessible(true);
        easeUi.set(null, null);
        System.gc();
        System.runFinalization(); // managers the app itself dropped, e.g. at logout
        for (String name : PROCESS_SINGLETONS) {
            Field field = Class.forName("com.sydenix.ubreath.doctor.core." + name).getDeclaredField("mManager");
            field.setAccessible(true);
            ENDED_MANAGERS.add(field.get(null));
            field.set(null, null);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, advancing its clock, until the condition holds (background tasks run meanwhile). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the activity starts another one, checks its class and starts it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitUntil(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return start(expected, started[0]);
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a manager call and waits for its answer; returns its state ("0" on success). */
    protected static String call(Consumer<CommonCallback> request) {
        final String[] state = new String[1];
        request.accept(new CommonCallback() {
            @Override
            public void onSuccess() {
                state[0] = "0";
            }

            @Override
            public void onError(String s) {
                state[0] = String.valueOf(s);
            }
        });
        waitUntil("manager call", () -> state[0] != null);
        return state[0];
    }

    /** Waits until the app's HTTP tasks have all ended (e.g. the reloads that a login starts). */
    protected static void waitForLoads() {
        ThreadPoolExecutor http = (ThreadPoolExecutor) HttpClientManager.httpExecutor;
        waitUntil("loads done", () -> http.getActiveCount() == 0 && http.getQueue().isEmpty());
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    protected static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the login screen and returns the main screen it opens (home tab). */
    protected static MainActivity loginToMain(String phone) {
        LoginActivity login = start(LoginActivity.class);
        ((DeleteEditText) login.findViewById(R.id.det_phone)).setText(phone);
        ((DeleteEditText) login.findViewById(R.id.det_password)).setText(PASSWORD);
        click(login, R.id.tv_login);
        return next(login, MainActivity.class);
    }

    /** Switches to the patients tab, taps the patient's row and returns the chat it opens. */
    protected static ChatActivity openPatientChat(MainActivity main, String patientId) {
        click(main, R.id.tv_tab_patients);
        ExpandableListView patients = (ExpandableListView) main.findViewById(R.id.lv_patients);
        int[] row = new int[2];
        waitUntil("patient " + patientId + " in the list", () -> findPatient(patients.getExpandableListAdapter(), patientId, row));
        patients.expandGroup(row[0]);
        int flat = patients.getFlatListPosition(ExpandableListView.getPackedPositionForChild(row[0], row[1]));
        patients.performItemClick(null, flat, 0);
        return next(main, ChatActivity.class);
    }

    private static boolean findPatient(ExpandableListAdapter adapter, String id, int[] row) {
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                if (child instanceof PatientInfo && id.equals(((PatientInfo) child).getId())) {
                    row[0] = g;
                    row[1] = c;
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger drag on a view, from (x, y) to (toX, toY), moving halfway first. */
    protected static void swipe(View view, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Whether a shown view under root has this text. */
    protected static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
