// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMChatManager. Sends messages through the
// IM relay of the backend stand-in (POST /im/send) on its own thread, hands received messages to
// the message listeners, and keeps conversations in memory per logged-in user (keyed by the other
// party's IM id, or the group's IM id for group messages). Command messages are never stored.
package com.hyphenate.chat;

import android.util.Log;

import com.hyphenate.EMMessageListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EMChatManager {
    private static final String TAG = "EMChatManager";

    private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<EMMessageListener>();
    /** user -> (conversation id -> conversation) */
    private final Map<String, Map<String, EMConversation>> conversationsByUser =
            new HashMap<String, Map<String, EMConversation>>();
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EMChatManager-send");
            thread.setDaemon(true);
            return thread;
        }
    });

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    /**
     * Stores the message in its conversation (unless it is a command), marks it INPROGRESS and
     * sends it on the send thread; it then ends SUCCESS or FAIL, and its status callback is told.
     * Sending a stored message again
     * resends it.
     */
    public void sendMessage(final EMMessage message) {
        final String token = EMClient.getInstance().getToken();
        if (message.getFrom() == null) {
            message.setFrom(EMClient.getInstance().getCurrentUser());
        }
        message.setStatus(EMMessage.Status.INPROGRESS);
        if (message.getType() != EMMessage.Type.CMD) {
            EMConversation conversation = conversationFor(message.getTo(),
                    message.getChatType() != EMMessage.ChatType.Chat);
            if (conversation != null) {
                conversation.appendMessage(message);
            }
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    Log.e(TAG, "not logged in, cannot send " + message);
                    message.setStatus(EMMessage.Status.FAIL);
                    message.notifyStatus();
                    return;
                }
                try {
                    JSONObject reply = EMRelay.post("/im/send",
                            EMRelay.params("token", token, "message", message.toJson().toString()));
                    if (EMRelay.isOk(reply)) {
                        message.setStatus(EMMessage.Status.SUCCESS);
                    } else {
                        Log.e(TAG, "send failed: " + reply.optString("error") + " " + message);
                        message.setStatus(EMMessage.Status.FAIL);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "send failed: " + message, e);
                    message.setStatus(EMMessage.Status.FAIL);
                }
                message.notifyStatus();
            }
        });
    }

    /** The current user's conversation with this id, or null. */
    public synchronized EMConversation getConversation(String id) {
        Map<String, EMConversation> conversations = currentConversations();
        return conversations == null ? null : conversations.get(id);
    }

    /**
     * The current user's conversation with this id; when there is none and createIfNotExists is
     * set, a new empty one (kept for the user; when logged out it is not kept).
     */
    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
            boolean createIfNotExists) {
        EMConversation conversation = getConversation(id);
        if (conversation == null && createIfNotExists) {
            boolean group = type != EMConversation.EMConversationType.Chat;
            conversation = conversationFor(id, group);
            if (conversation == null) {
                conversation = new EMConversation(id, group);
            }
        }
        return conversation;
    }

    /** A copy of the current user's conversations by id (empty when logged out). */
    public synchronized Map<String, EMConversation> getAllConversations() {
        Map<String, EMConversation> conversations = currentConversations();
        return conversations == null ? new HashMap<String, EMConversation>()
                : new LinkedHashMap<String, EMConversation>(conversations);
    }

    /** All conversations are kept in memory already, so there is nothing to load. */
    public void loadAllConversations() {
    }

    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        Map<String, EMConversation> conversations = currentConversations();
        return conversations != null && conversations.remove(id) != null;
    }

    /** Unread messages across the current user's conversations. */
    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        Map<String, EMConversation> conversations = currentConversations();
        if (conversations != null) {
            for (EMConversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    private Map<String, EMConversation> currentConversations() {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        Map<String, EMConversation> conversations = conversationsByUser.get(user);
        if (conversations == null) {
            conversations = new LinkedHashMap<String, EMConversation>();
            conversationsByUser.put(user, conversations);
        }
        return conversations;
    }

    private synchronized EMConversation conversationFor(String id, boolean group) {
        Map<String, EMConversation> conversations = currentConversations();
        if (conversations == null || id == null) {
            return null;
        }
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id, group);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /**
     * One batch of received messages, called on the receiving thread: chat messages are stored
     * unread and go to onMessageReceived, command messages only to onCmdMessageReceived.
     */
    void onMessagesReceived(List<EMMessage> messages) {
        List<EMMessage> chatMessages = new ArrayList<EMMessage>();
        List<EMMessage> cmdMessages = new ArrayList<EMMessage>();
        for (EMMessage message : messages) {
            if (message.getType() == EMMessage.Type.CMD) {
                cmdMessages.add(message);
                continue;
            }
            boolean group = message.getChatType() != EMMessage.ChatType.Chat;
            EMConversation conversation = conversationFor(group ? message.getTo() : message.getFrom(), group);
            if (conversation != null) {
                conversation.appendMessage(message);
            }
            chatMessages.add(message);
        }
        for (EMMessageListener listener : messageListeners) {
            if (!chatMessages.isEmpty()) {
                listener.onMessageReceived(chatMessages);
            }
            if (!cmdMessages.isEmpty()) {
                listener.onCmdMessageReceived(cmdMessages);
            }
        }
    }
}
