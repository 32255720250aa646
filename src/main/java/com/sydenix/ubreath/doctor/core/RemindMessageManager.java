/*
 * Collects chat messages that mention the current user, keeping them in an in-memory list backed
 * by a per-user SQLite table and telling registered listeners when that set changes. After init()
 * registers a message listener with the chat client, three kinds of message are handled. Text
 * messages whose remind attribute lists the user's chat id are stored as unread. Text messages
 * flagged newFriend trigger a reload of the doctor friend list. Command messages with the revoke
 * action remove the named message from the store and the local conversation. A read-write lock
 * guards both the list and the listener set.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sydenix.ubreath.doctor.core.data.RemindMessageInfo;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindMessageManager {
    private static final String TAG = "RemindMessageManager";

    private static final String TABLE_REMIND_MSGS = "remind_msgs";

    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance.
     */
    private static volatile RemindMessageManager mManager;

    /**
     * Non-null exactly while a listener is registered with the chat manager; initListener and
     * releaseListener are synchronized on the instance, so there is at most one registration.
     */
    private EMMessageListener mEMMessageListener;
    private List<RemindMessageInfo> mRemindMessages = new ArrayList<>();
    private SQLiteDatabase mDatabase;
    private String mUserId;

    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock mReadLock = mLock.readLock();
    private ReentrantReadWriteLock.WriteLock mWriteLock = mLock.writeLock();

    /**
     * A HashSet, so registering the same listener twice keeps one entry and it is notified once.
     */
    private Set<OnRemindMessageReceivedListener> mListeners = new HashSet<>();

    private RemindMessageManager() {
        // Opens the logged-in user's database, creates the table and loads the stored reminders;
        // it does not register the chat listener, which init() does.
        setCurrentUserId(LoginManager.getInstance().getUserId());
    }

    public static RemindMessageManager getInstance() {
        if(mManager != null) {
            return mManager;
        }
        synchronized (TAG) {
            if(mManager != null) {
                return mManager;
            }

            mManager = new RemindMessageManager();
            return mManager;
        }
    }

    /**
     * Unregisters the chat listener before dropping the reference, so the discarded instance stops
     * receiving messages.
     */
    public static void releaseInstance() {
        synchronized(TAG) {
            if(mManager != null) {
                mManager.releaseListener();
            }

            mManager = null;
        }
    }

    @Override
    public void finalize() {
        DatabaseManager.getInstance().releaseDatabase(mUserId);
    }

    public void clearCaches() {
        try {
            mWriteLock.lock();
            Log.e(TAG, "clear remind messages");

            mRemindMessages.clear();
            clearRemindMsgsDB();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Nothing is captured from the chat client until this is called; repeated calls are no-ops
     * because initListener checks for an existing listener.
     */
    public void init() {
        initListener();
    }

    public String getUserId() {
        return mUserId;
    }

    private synchronized void initListener() {
        if(mEMMessageListener == null) {
            mEMMessageListener = new RemindMsgEventListener();
            EMClient.getInstance().chatManager().addMessageListener(mEMMessageListener);
        }
    }

    private synchronized void releaseListener() {
        if(mEMMessageListener != null) {
            EMClient.getInstance().chatManager().removeMessageListener(mEMMessageListener);
            mEMMessageListener = null;
        }
    }

    /**
     * Upsert by message id under the write lock; getRemindMessage re-enters the same lock from
     * this thread.
     */
    private void addRemindMessage(RemindMessageInfo message) {
        try {
            mWriteLock.lock();

            RemindMessageInfo oldMsg = getRemindMessage(message.getMessageId());
            if(oldMsg != null) {
                mRemindMessages.remove(oldMsg);
            }

            mRemindMessages.add(message);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Filters by group and optionally by sender: with group "g1" and a null user, every reminder
     * in g1 is returned; with user "u2", only the g1 reminders from u2 are.
     */
    public List<RemindMessageInfo> getRemindMessages(String groupHuanxinId, String userHuanxinId) {
        List<RemindMessageInfo> messages;

        try {
            mReadLock.lock();
            messages = new ArrayList<>();
            RemindMessageInfo message;

            for(int i = 0; i < mRemindMessages.size(); i++) {
                message = mRemindMessages.get(i);

                if(message.getGroupId().equals(groupHuanxinId)) {
                    if(userHuanxinId == null || message.getUserId().equals(userHuanxinId)) {
                        messages.add(message);
                    }
                }
            }
        } finally {
            mReadLock.unlock();
        }

        return messages;
    }

    /**
     * Takes the write lock even for a lookup, so it is exclusive; being reentrant, it can still be
     * called from methods that already hold that lock.
     */
    public RemindMessageInfo getRemindMessage(String msgId) {
        if(msgId == null) {
            return null;
        }

        RemindMessageInfo message;

        try {
            mWriteLock.lock();

            for (int i = 0; i < mRemindMessages.size(); i++) {
                message = mRemindMessages.get(i);

                if (msgId.equals(message.getMessageId())) {
                    return message;
                }
            }
        } finally {
            mWriteLock.unlock();
        }

        return null;
    }

    public void removeRemindMsg(String msgId) {
        if(msgId == null) {
            return;
        }

        try {
            mWriteLock.lock();
            Log.e(TAG, "remove single message");

            RemindMessageInfo message = getRemindMessage(msgId);
            if(message != null) {
                mRemindMessages.remove(message);
            }

            // The table row is deleted even when the id was not in the cache.
            deleteRemindMsgFromDB(msgId);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Matches are collected first and removed with removeAll, which avoids changing the list while
     * indexing through it; then the table rows go, and listeners are told.
     */
    public void removeRemindMsgs(String groupHuanxinId) {
        if(groupHuanxinId == null) {
            return;
        }

        try {
            mWriteLock.lock();
            Log.e(TAG, "remove Remind group messages");

            List<RemindMessageInfo> deleteMsgs = new ArrayList<>();
            RemindMessageInfo message;
            for(int i = 0; i < mRemindMessages.size(); i++) {
                message = mRemindMessages.get(i);

                if(groupHuanxinId.equals(message.getGroupId())) {
                    deleteMsgs.add(message);
                }
            }

            mRemindMessages.removeAll(deleteMsgs);

            deleteRemindMsgsByGroup(groupHuanxinId);
            refreshRemindMessageReceived();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Uses the write lock so registration cannot overlap with refreshRemindMessageReceived
     * iterating the set.
     */
    public void addOnRemindMsgReceivedListener(OnRemindMessageReceivedListener listener) {
        try {
            mWriteLock.lock();
            mListeners.add(listener);
        } finally {
            mWriteLock.unlock();
        }
    }

    public void removeOnRemindMsgReceivedListener(OnRemindMessageReceivedListener listener) {
        try {
            mWriteLock.lock();
            mListeners.remove(listener);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Checks each entry of the remind attribute's remind_id array against the current user's chat
     * id from ClientManager, stopping at the first match; for example ["a","b"] with id "b" gives
     * true. JSON and SDK exceptions propagate to the caller.
     */
    public boolean isRemindMe(EMMessage message) throws HyphenateException, JSONException {
        boolean isRemindMe = false;

        JSONObject js_remind = message.getJSONObjectAttribute("remind");
        JSONArray ja_remind_ids;

        if(js_remind != null) {
            ja_remind_ids = js_remind.getJSONArray("remind_id");
            for(int i = 0; i < ja_remind_ids.length(); i++) {
                if(ClientManager.getInstance().getHuanxinId().equals(ja_remind_ids.getString(i))) {
                    isRemindMe = true;
                    break;
                }
            }
        }

        return isRemindMe;
    }

    /**
     * Listeners run synchronously on the calling thread while the write lock is held, so other
     * threads block on the lock until every listener returns.
     */
    private void refreshRemindMessageReceived() {
        try {
            mWriteLock.lock();

            for(OnRemindMessageReceivedListener listener : mListeners) {
                listener.onRemindMessageReceived();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * The friend reload's result is ignored; both callbacks are empty.
     */
    private void filterNewFriendMessage(EMMessage message) {
        if(message.getType() == EMMessage.Type.TXT) {
            String text = message.getStringAttribute("newFriend", null);
            if("newFriend".equals(text)) {
                FriendManager manager = FriendManager.getInstance();
                manager.loadMyDoctorFriends(new CommonCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        }
    }

    /**
     * Handles a revoke command by removing the message it names.
     */
    private void filterRevokeMessage(EMMessage message) {
        if(message.getType() == EMMessage.Type.CMD) {
            EMCmdMessageBody body = (EMCmdMessageBody)message.getBody();
            if(body != null && "revoke".equals(body.action())) {
                String msgId = message.getStringAttribute("msgId", null);
                if(msgId != null) {
                    String targetId;
                    //获取撤回消息的的会话id
                    //如果为公聊，则会话id在getTo
                    //如果为私聊，则会话id在getFrom
                    if(message.getChatType() == EMMessage.ChatType.GroupChat) {
                        targetId = message.getTo();
                    } else {
                        targetId = message.getFrom();
                    }

                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(targetId);
                    String sender = message.getFrom();

                    //只允许撤回发送者自己的消息
                    if(conversation != null) {
                        EMMessage revokedMessage = conversation.getMessage(msgId, false);
                        // If the revoked message is found locally and its sender differs from the
                        // command's sender, or the command has no sender, the command is ignored.
                        // If the message is not found, the check falls through to the reminder
                        // store.
                        if(revokedMessage != null && (sender == null || !sender.equals(revokedMessage.getFrom()))) {
                            return;
                        }
                    }

                    RemindMessageInfo remindMessage = getRemindMessage(msgId);
                    // The same sender check applies to the stored reminder's user id. If neither
                    // store knows the message, the removal below runs anyway and changes nothing.
                    if(remindMessage != null && (sender == null || !sender.equals(remindMessage.getUserId()))) {
                        return;
                    }

                    removeRemindMsg(msgId);
                    if(conversation != null) {
                        conversation.removeMessage(msgId);
                    }

                    // Listeners are told even when nothing was removed.
                    refreshRemindMessageReceived();
                }
            }
        }
    }

    /**
     * Only text messages that mention the user become reminders. The time comes from the message
     * and the sender from getFrom; the group id, group name and nick come from the remind
     * attribute. Text and photo are not set here.
     */
    private void filterEMMessage(EMMessage message) throws HyphenateException, JSONException {
        if(message.getType() == EMMessage.Type.TXT &&
                isRemindMe(message)) {
            JSONObject js_remind = message.getJSONObjectAttribute("remind");

            if(js_remind != null) {
                RemindMessageInfo msg = new RemindMessageInfo(message.getMsgId());
                msg.setTime(message.getMsgTime());
                msg.setGroupId(js_remind.getString("group_id"));
                msg.setGroupName(js_remind.getString("group"));
                msg.setUserId(message.getFrom());
                msg.setUserNick(js_remind.getString("nick"));
                msg.setUnread(true);

                addRemindMessage(msg);
                // The order is cache first, then table, then notification, so listeners that query
                // the manager already see the new reminder.
                saveRemindMsgToDB(msg);
                refreshRemindMessageReceived();
            }
        }
    }

    private void setCurrentUserId(String userId) {
        this.mUserId = userId;

        // The table has to exist before loadRemindMsgsFromDB reads it, so initDB runs first.
        mDatabase = DatabaseManager.getInstance().getOrCreateDatabase(mUserId);
        initDB();
        loadRemindMsgsFromDB();
    }

    private void initDB() {
        if(mDatabase == null) {
            return;
        }

        // The column order here matters because saveRemindMsgToDB inserts positional values.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_REMIND_MSGS + " (" +
                "id TEXT PRIMARY KEY," +
                "time INTEGER," +
                "content TEXT," +
                "user_id TEXT," +
                "user_nick TEXT," +
                "group_id TEXT," +
                "group_name TEXT," +
                "img TEXT," +
                "unread INTEGER" +
                ")";
        mDatabase.execSQL(sql);
    }

    private void loadRemindMsgsFromDB() {
        if(mDatabase == null) {
            return;
        }

        String sql = "SELECT * FROM " + TABLE_REMIND_MSGS;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        RemindMessageInfo msg;
        while(cursor.moveToNext()) {
            String msgId = cursor.getString(cursor.getColumnIndex("id"));

            msg = new RemindMessageInfo(msgId);
            msg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            msg.setText(cursor.getString(cursor.getColumnIndex("content")));
            msg.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            msg.setUserNick(cursor.getString(cursor.getColumnIndex("user_nick")));
            msg.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
            msg.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
            msg.setPhoto(cursor.getString(cursor.getColumnIndex("img")));
            // The stored "1" maps to true and any other value maps to false.
            msg.setUnread(cursor.getInt(cursor.getColumnIndex("unread")) == 1 ? true : false);

            addRemindMessage(msg);
        }

        cursor.close();
    }

    private void saveRemindMsgToDB(RemindMessageInfo msg) {
        if(mDatabase == null){
            return;
        }

        // Values are bound as arguments since nick and group names come from received messages
        String sql = "REPLACE INTO " + TABLE_REMIND_MSGS + " VALUES(?,?,?,?,?,?,?,?,?)";
        // Nine values in the table's column order; REPLACE overwrites an existing row with the
        // same message id, and unread is written as "1" or "0".
        mDatabase.execSQL(sql, new Object[]{
                msg.getMessageId(),
                msg.getTime(),
                msg.getText(),
                msg.getUserId(),
                msg.getUserNick(),
                msg.getGroupId(),
                msg.getGroupName(),
                msg.getPhoto(),
                msg.isUnread() ? "1" : "0"
        });
    }

    private void deleteRemindMsgFromDB(String msgId) {
        if(mDatabase == null) {
            return;
        }

        String sql = "DELETE FROM " + TABLE_REMIND_MSGS +
                " WHERE id = ?";
        mDatabase.execSQL(sql, new Object[]{msgId});
    }

    private void deleteRemindMsgsByGroup(String groupId) {
        if(mDatabase == null) {
            return;
        }

        String sql = "DELETE FROM " + TABLE_REMIND_MSGS +
                " WHERE group_id = ?";
        // Removes every stored reminder of the group in one statement, matching the in-memory
        // removal in removeRemindMsgs.
        mDatabase.execSQL(sql, new Object[]{groupId});
    }

    private void clearRemindMsgsDB() {
        if(mDatabase == null) {
            return;
        }

        String sql = "DELETE FROM " + TABLE_REMIND_MSGS;
        mDatabase.execSQL(sql);
    }

    public interface OnRemindMessageReceivedListener {
        void onRemindMessageReceived();
    }

    /**
     * Handles only received messages and command messages; the read, delivery and change callbacks
     * do nothing.
     */
    private class RemindMsgEventListener implements EMMessageListener {

        @Override
        public void onMessageReceived(List<EMMessage> list) {
            for(int i = 0; i < list.size(); i++) {
                try {
                    // Each message is handled on its own: an SDK or JSON exception from the remind
                    // check is printed and the loop goes on. The new-friend check still runs for
                    // that message.
                    filterEMMessage(list.get(i));
                } catch (HyphenateException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                filterNewFriendMessage(list.get(i));
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
            for(int i = 0; i < list.size(); i++) {
                // Each command message goes through the revoke filter; other command actions fall
                // through without effect.
                filterRevokeMessage(list.get(i));
            }
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {

        }
    }
}
