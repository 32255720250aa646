// Stand-in for the IM service's server (Hyphenate), reached by the IM stand-in (com.hyphenate.* in
// stubs/) through BackendServer at /im/login, /im/logout, /im/send and /im/poll. Messages wait in
// per-user queues until that user polls; group messages go to the members of the chat group whose
// huanxin_id is the message's "to". Also the Java API that tests use to act as other users.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static standin.backend.BackendState.obj;
import static standin.backend.BackendState.put;

public final class ImRelay {
    private static final long MAX_WAIT = 2000L;

    private final BackendState state;
    /** IM id -> IM password. */
    private final Map<String, String> passwords = new HashMap<>();
    /** token -> session. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** IM id -> its live token. */
    private final Map<String, String> live = new HashMap<>();
    /** IM id -> events waiting for that user (messages, group events). */
    private final Map<String, List<JSONObject>> queues = new HashMap<>();
    /** Every message relayed, in order, with "from" filled. */
    private final List<JSONObject> log = new ArrayList<>();

    private static final class Session {
        final String user;
        /** Logged in elsewhere: the token only serves its own pending events. */
        boolean kicked;
        final List<JSONObject> events = new ArrayList<>();

        Session(String user) {
            this.user = user;
        }
    }

    ImRelay(BackendState state) {
        this.state = state;
    }

    synchronized void setPassword(String user, String password) {
        passwords.put(user, password);
    }

    // ---------------------------------------------------------------- test API

    /**
     * Relays a message as if `from` had sent it (same routing as /im/send). The message is the
     * JSON of the protocol; a missing "id" or "time" is filled in. Returns the message id, or null
     * when a group message has no such group.
     */
    public String deliver(String from, JSONObject message) {
        JSONObject m = BackendState.copy(message);
        if (!m.has("id")) {
            put(m, "id", UUID.randomUUID().toString());
        }
        if (m.optLong("time") == 0) {
            put(m, "time", System.currentTimeMillis());
        }
        return route(from, m, false) == null ? m.optString("id") : null;
    }

    /** Relays a text message from `from` to `to`; chatType "Chat" or "GroupChat". */
    public String deliverText(String from, String to, String chatType, String text) {
        return deliver(from, obj("to", to, "chatType", chatType, "type", "TXT",
                "attributes", new JSONObject(), "body", obj("message", text)));
    }

    /** Queues a group event, e.g. ("onUserRemoved", users, groupId, groupName), for each user. */
    public synchronized void queueGroupEvent(String event, Collection<String> users,
            String... args) {
        JSONArray a = new JSONArray();
        for (String arg : args) {
            a.put(arg);
        }
        for (String user : users) {
            queue(user).add(obj("kind", "group", "event", event, "args", a));
        }
        notifyAll();
    }

    /**
     * Queues {"kind":"disconnected","code":206} for the user's live login, as when the account
     * logs in on another device; that token then serves only this event. False if not logged in.
     */
    public synchronized boolean queueDisconnect(String user) {
        String token = live.remove(user);
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            return false;
        }
        kick(session);
        return true;
    }

    /** Drops the events still waiting for their users (what one test leaves for the next). */
    public synchronized void dropPending() {
        queues.clear();
    }

    /** Whether the user has a live IM login. */
    public synchronized boolean isOnline(String user) {
        return live.containsKey(user);
    }

    /** The IM password of a user (issued by getHuanxin, or from the seed), or null. */
    public synchronized String password(String user) {
        return passwords.get(user);
    }

    /** Copies of every relayed message, oldest first. */
    public synchronized List<JSONObject> messages() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject m : log) {
            copy.add(BackendState.copy(m));
        }
        return copy;
    }

    // ---------------------------------------------------------------- protocol

    JSONObject handle(BackendServer.Call c) throws InterruptedException {
        switch (c.path) {
            case "/im/login":
                return login(c.p("user"), c.p("password"));
            case "/im/logout":
                return logout(c.p("token"));
            case "/im/send":
                return send(c.p("token"), c.p("message"));
            case "/im/poll":
                return poll(c.p("token"), PatientApi.parseInt(c.p("wait"), 0));
            default:
                return obj("state", "1", "error", "no such call: " + c.path);
        }
    }

    private synchronized JSONObject login(String user, String password) {
        String kept = user == null ? null : passwords.get(user);
        if (kept == null || !kept.equals(password)) {
            return obj("state", "1", "error", "invalid user or password");
        }
        String old = live.remove(user);
        if (old != null && sessions.containsKey(old)) {
            kick(sessions.get(old));
        }
        String token = BackendState.randomHex(16);
        sessions.put(token, new Session(user));
        live.put(user, token);
        return obj("state", "0", "token", token);
    }

    private synchronized JSONObject logout(String token) {
        Session session = token == null ? null : sessions.remove(token);
        if (session != null && token.equals(live.get(session.user))) {
            live.remove(session.user);
        }
        // A poll still waiting on this token ends now.
        notifyAll();
        return obj("state", "0");
    }

    private JSONObject send(String token, String text) {
        String user;
        synchronized (this) {
            Session session = token == null ? null : sessions.get(token);
            if (session == null || session.kicked) {
                return obj("state", "1", "error", "not logged in");
            }
            user = session.user;
        }
        JSONObject m;
        try {
            m = new JSONObject(text == null ? "" : text);
        } catch (JSONException e) {
            return obj("state", "1", "error", "bad message");
        }
        String error = route(user, m, true);
        return error == null ? obj("state", "0") : obj("state", "1", "error", error);
    }

    /** Queues the message for its receivers; returns an error text or null. */
    private String route(String from, JSONObject m, boolean checkMembership) {
        String to = m.optString("to", "");
        if (to.isEmpty()) {
            return "no receiver";
        }
        put(m, "from", from);
        List<String> receivers = new ArrayList<>();
        if ("Chat".equals(m.optString("chatType", "Chat"))) {
            receivers.add(to);
        } else {
            // Outside this lock: the state has its own.
            List<String> members = state.chatGroupMembers(to);
            if (members == null) {
                return "no such group";
            }
            if (checkMembership && !members.contains(from)) {
                return "not a group member";
            }
            receivers.addAll(members);
            receivers.remove(from);
        }
        synchronized (this) {
            log.add(BackendState.copy(m));
            for (String receiver : receivers) {
                queue(receiver).add(obj("kind", "message", "message", BackendState.copy(m)));
            }
            notifyAll();
        }
        return null;
    }

    private synchronized JSONObject poll(String token, int wait) throws InterruptedException {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            return obj("state", "1");
        }
        long end = System.currentTimeMillis() + Math.max(0, Math.min(wait, MAX_WAIT));
        while (pending(session) == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0 || sessions.get(token) != session) {
                break;
            }
            wait(left);
        }
        JSONArray events = new JSONArray();
        for (JSONObject e : session.events) {
            events.put(e);
        }
        session.events.clear();
        // A poll of a token that logged out meanwhile leaves the user's queue to the next login.
        if (!session.kicked && sessions.get(token) == session) {
            List<JSONObject> q = queue(session.user);
            for (JSONObject e : q) {
                events.put(e);
            }
            q.clear();
        } else {
            sessions.remove(token);
        }
        return obj("state", "0", "events", events);
    }

    private int pending(Session session) {
        return session.events.size() + (session.kicked ? 0 : queue(session.user).size());
    }

    private void kick(Session session) {
        session.kicked = true;
        session.events.add(obj("kind", "disconnected", "code", 206));
        notifyAll();
    }

    private List<JSONObject> queue(String user) {
        return queues.computeIfAbsent(user, k -> new ArrayList<>());
    }
}
