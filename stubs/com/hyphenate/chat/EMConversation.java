// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMConversation. Kept in memory only:
// "stored" plays the SDK's database (every message of the conversation, oldest first) and
// "loaded" its memory cache (what getAllMessages shows; clear() empties it, loadMoreMsgFromDB
// fills it again from the stored messages).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    /** The kind of conversation, as EMChatManager.getConversation(id, type, create) takes it. */
    public enum EMConversationType {
        Chat, GroupChat, ChatRoom
    }

    private final String username;
    private final boolean group;
    private final List<EMMessage> stored = new ArrayList<EMMessage>();
    private final List<EMMessage> loaded = new ArrayList<EMMessage>();

    EMConversation(String username, boolean group) {
        this.username = username;
        this.group = group;
    }

    /** The conversation id: the other party's IM id, or the group's IM id. */
    public String getUserName() {
        return username;
    }

    public boolean isGroup() {
        return group;
    }

    synchronized void appendMessage(EMMessage message) {
        if (!stored.contains(message)) {
            stored.add(message);
            loaded.add(message);
        }
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(loaded);
    }

    public synchronized int getMessagePosition(EMMessage message) {
        return loaded.indexOf(message);
    }

    public synchronized EMMessage getLastMessage() {
        return stored.isEmpty() ? null : stored.get(stored.size() - 1);
    }

    public synchronized EMMessage getMessage(String msgId, boolean markAsRead) {
        for (EMMessage message : stored) {
            if (message.getMsgId().equals(msgId)) {
                if (markAsRead) {
                    message.unread = false;
                }
                return message;
            }
        }
        return null;
    }

    public synchronized void removeMessage(String msgId) {
        EMMessage message = getMessage(msgId, false);
        if (message != null) {
            stored.remove(message);
            loaded.remove(message);
        }
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : stored) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : stored) {
            message.unread = false;
        }
    }

    /** Empties the memory cache; the stored messages stay. */
    public synchronized void clear() {
        loaded.clear();
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId (null: from the newest) in front
     * of the loaded ones and returns them, oldest first.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = stored.size();
        if (startMsgId != null) {
            EMMessage start = getMessage(startMsgId, false);
            end = start == null ? 0 : stored.indexOf(start);
        }
        List<EMMessage> more = new ArrayList<EMMessage>();
        for (EMMessage message : stored.subList(Math.max(0, end - pageSize), end)) {
            if (!loaded.contains(message)) {
                more.add(message);
            }
        }
        loaded.addAll(0, more);
        return more;
    }
}
