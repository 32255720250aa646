// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMClient. It talks to the IM relay of the
// backend stand-in: login posts /im/login and starts one receiving thread that long-polls /im/poll
// and hands messages to the chat manager, group events to the group manager and a disconnect to
// the connection listeners; logout posts /im/logout.
package com.hyphenate.chat;

import android.content.Context;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final String TAG = "EMClient";
    /** Error codes as the real SDK numbers them. */
    private static final int ERROR_NETWORK = 2;
    private static final int ERROR_AUTHENTICATION_FAILED = 202;
    private static final int ERROR_LOGIN_ANOTHER_DEVICE = 206;
    private static final int POLL_WAIT = 2000;
    private static final int RETRY_DELAY = 1000;

    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final List<EMConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<EMConnectionListener>();
    private boolean debugMode;
    private volatile Session session;

    /** One login: its user and token, and whether its receiving thread should go on. */
    private static class Session {
        final String user;
        final String token;
        volatile boolean active = true;

        Session(String user, String token) {
            this.user = user;
            this.token = token;
        }
    }

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    /** Called by EaseUI.init: sets up PathUtil's folders for the app. */
    public void init(Context context, EMOptions options) {
        // The options argument is ignored here, whereas the real SDK's init configures the client
        // from EMOptions.
        PathUtil.getInstance().initDirs(context);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /** The logged-in IM id, or null. */
    public String getCurrentUser() {
        Session current = session;
        return current == null ? null : current.user;
    }

    String getToken() {
        Session current = session;
        return current == null ? null : current.token;
    }

    /**
     * Logs in on a new thread and calls back there. A session that is still open is closed first.
     * Errors: 202 for wrong credentials, 2 when the relay can't be reached.
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                endSession();
                JSONObject reply;
                try {
                    reply = EMRelay.post("/im/login", EMRelay.params("user", username, "password", password));
                } catch (Exception e) {
                    Log.e(TAG, "login failed", e);
                    callback.onError(ERROR_NETWORK, "relay not reachable: " + e);
                    return;
                }
                if (!EMRelay.isOk(reply)) {
                    callback.onError(ERROR_AUTHENTICATION_FAILED, reply.optString("error", "login failed"));
                    return;
                }
                Session newSession = new Session(username, reply.optString("token"));
                session = newSession;
                startReceiving(newSession);
                log("logged in as " + username);
                callback.onSuccess();
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }
        }, "EMClient-login");
        thread.start();
    }

    /** Closes the session (synchronously) and returns 0. */
    public int logout(boolean unbindToken) {
        // unbindToken is ignored and the result is always 0; the real SDK uses the flag to unbind
        // the push token and returns an error code.
        endSession();
        return 0;
    }

    private void endSession() {
        Session old = session;
        if (old == null) {
            return;
        }
        old.active = false;
        session = null;
        try {
            EMRelay.post("/im/logout", EMRelay.params("token", old.token));
        } catch (Exception e) {
            Log.e(TAG, "logout failed", e);
        }
        log("logged out " + old.user);
    }

    private void startReceiving(final Session receiving) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = true;
                while (receiving.active) {
                    JSONObject reply;
                    try {
                        reply = EMRelay.post("/im/poll",
                                EMRelay.params("token", receiving.token, "wait", String.valueOf(POLL_WAIT)));
                    } catch (Exception e) {
                        if (!receiving.active) {
                            break;
                        }
                        Log.e(TAG, "poll failed: " + e);
                        if (connected) {
                            connected = false;
                            notifyDisconnected(ERROR_NETWORK);
                        }
                        try {
                            Thread.sleep(RETRY_DELAY);
                        } catch (InterruptedException ie) {
                            break;
                        }
                        continue;
                    }
                    if (!receiving.active) {
                        break;
                    }
                    if (!connected) {
                        connected = true;
                        for (EMConnectionListener listener : connectionListeners) {
                            listener.onConnected();
                        }
                    }
                    if (!EMRelay.isOk(reply)) {
                        // The relay no longer knows the token.
                        receiving.active = false;
                        notifyDisconnected(ERROR_AUTHENTICATION_FAILED);
                        break;
                    }
                    handleEvents(receiving, reply.optJSONArray("events"));
                }
                log("receiving ended for " + receiving.user);
            }
        }, "EMClient-receive");
        thread.setDaemon(true);
        thread.start();
    }

    /** Messages in a row go to the chat manager as one batch; other events in their order. */
    private void handleEvents(Session receiving, JSONArray events) {
        if (events == null) {
            return;
        }
        List<EMMessage> messages = new ArrayList<EMMessage>();
        for (int i = 0; i < events.length() && receiving.active; i++) {
            try {
                JSONObject event = events.getJSONObject(i);
                String kind = event.optString("kind");
                if ("message".equals(kind)) {
                    EMMessage message = EMMessage.fromJson(event.getJSONObject("message"));
                    log("received " + message);
                    messages.add(message);
                    continue;
                }
                deliver(messages);
                if ("group".equals(kind)) {
                    groupManager.onGroupEvent(event.optString("event"), event.optJSONArray("args"));
                } else if ("disconnected".equals(kind)) {
                    receiving.active = false;
                    notifyDisconnected(event.optInt("code", ERROR_LOGIN_ANOTHER_DEVICE));
                }
            } catch (Exception e) {
                Log.e(TAG, "event failed: " + events.opt(i), e);
            }
        }
        try {
            deliver(messages);
        } catch (RuntimeException e) {
            Log.e(TAG, "delivery failed", e);
        }
    }

    private void deliver(List<EMMessage> messages) {
        if (!messages.isEmpty()) {
            List<EMMessage> batch = new ArrayList<EMMessage>(messages);
            messages.clear();
            chatManager.onMessagesReceived(batch);
        }
    }

    private void notifyDisconnected(int code) {
        log("disconnected " + code);
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(code);
        }
    }

    private void log(String text) {
        if (debugMode) {
            Log.d(TAG, text);
        }
    }
}
