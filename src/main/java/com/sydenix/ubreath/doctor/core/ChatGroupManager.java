/*
 * Keeps the signed-in doctor's chat groups, their notices and a set of group chat ids in memory,
 * mirrors all three into per-user SQLite tables, and syncs them with the server through background
 * tasks. A lazily built singleton binds itself to the current login user and fills its lists from
 * the database when it is first built. Public getters read the lists under a shared read lock, and
 * every change takes the matching write lock. Each remote action posts a form to a server path on
 * the HTTP executor, parses the JSON reply, updates the lists and tables when the reply's state is
 * "0", and then reports to the caller's callback on the main thread. Some tasks reuse another
 * task's doInBackground directly, so a follow-up reload runs inside the same worker thread.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.doctor.core.data.DoctorRegisterInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method is safe to call from any thread, because all three cached lists are guarded
 * by one ReentrantReadWriteLock; the database writes themselves are not done under that lock
 * unless the calling method already holds it.
 */
public class ChatGroupManager
{
    /**
     * Table names for the per-user database; each initDB call creates these three tables if they
     * are missing.
     */
    private static final String TABLE_CHAT_GROUPS = "chat_groups";
    private static final String TABLE_GROUP_NOTICES = "chat_group_notices";
    /**
     * Holds chat-service group ids, one per row, with the id as the primary key, so storing the
     * same id again overwrites the existing row instead of adding a second one.
     */
    private static final String TABLE_NOT_NOTIFIED = "not_notified_huanxinids";
    
    private static final String TAG = "ChatGroupManager";
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile ChatGroupManager mManager = null;

    private String mUserId;
    /**
     * Obtained from DatabaseManager for mUserId; may be null, and every database helper below
     * returns early in that case, leaving only the in-memory lists in use.
     */
    private SQLiteDatabase mDatabase;

    /**
     * In-memory cache of the user's groups; group ids are kept unique by addChatGroup, but
     * refreshGroups replaces the whole list with whatever the server returned.
     */
    private List<GroupInfo> mGroups = new ArrayList<>();
    /**
     * Notices of all groups in one list, unique by notice id through addGroupNotice; lookups scan
     * it linearly.
     */
    private List<GroupNoticeInfo> mGroupNotices = new ArrayList<>();
    /**
     * Chat-service group ids stored as plain strings, without duplicates because
     * addNotNotifiedGroup checks first.
     */
    private List<String> mNotNotifyGroups = new ArrayList<>();
    /**
     * One lock guards all three lists. ReentrantReadWriteLock lets a thread that holds the write
     * lock also take the read lock, which the write-side helpers rely on when they call
     * getChatGroup or getGroupNotice; taking the write lock while holding only the read lock would
     * block forever.
     */
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock mReadLock = mLock.readLock();
    private ReentrantReadWriteLock.WriteLock mWriteLock = mLock.writeLock();
    
    /**
     * Reads the logged-in user id at construction time, so the instance serves only that user
     * until releaseInstance drops it.
     */
    private ChatGroupManager()
    {
        setCurrentUserId(LoginManager.getInstance().getUserId());
    }
    
    /**
     * Double-checked locking: the fast path returns without locking, and the second check inside
     * the block stops two threads that both saw null from building two instances.
     */
    public static ChatGroupManager getInstance()
    {
        if(mManager != null) return mManager;
        // Locks on the TAG string constant; getInstance and releaseInstance share this monitor.
        synchronized(TAG)
        {
            if(mManager != null) return mManager;
            mManager = new ChatGroupManager();
            return mManager;
        }
    }
    
    /**
     * Only drops the reference; the next getInstance call builds a new manager for whoever is
     * logged in then, and the old object's database is released in finalize once it is garbage
     * collected.
     */
    public static void releaseInstance()
    {
        synchronized(TAG)
        {
            mManager = null;
        }
    }
    
    /**
     * Runs when the garbage collector finalizes this object and hands the per-user database back
     * to DatabaseManager by user id.
     */
    @Override
    public void finalize()
    {
        DatabaseManager.getInstance().releaseDatabase(mUserId);
    }
    
    /**
     * Empties the three lists and the three tables while holding the write lock, so no reader can
     * see lists that are only partly cleared.
     */
    public void clearCaches()
    {
        try
        {
            mWriteLock.lock();
            mGroups.clear();
            mGroupNotices.clear();
            mNotNotifyGroups.clear();
            
            clearChatGroupsDB();
            clearGroupNoticesDB();
            clearNotNotifiedsDB();
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Linear scan by server group id; it returns the shared cached object itself, so changes made
     * to it by the caller show up in the cache, and null comes back for a null or unknown id.
     */
    public GroupInfo getChatGroup(String groupId)
    {
        if(groupId == null) return null;
        
        try
        {
            mReadLock.lock();
            for(int i = 0; i < mGroups.size(); ++i)
            {
                GroupInfo group = mGroups.get(i);
                if(groupId.equals(group.getGroupId())) return group;
            }
            return null;
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Same scan as getChatGroup, but it matches the chat-service id stored with each group.
     */
    public GroupInfo getChatGroupByHuanxinId(String huanxinId)
    {
        if(huanxinId == null) return null;
        
        try
        {
            mReadLock.lock();
            for(int i = 0; i < mGroups.size(); ++i)
            {
                GroupInfo  group = mGroups.get(i);
                if(huanxinId.equals(group.getHuanxin_id())) return group;
            }
            return null;
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Returns a new list holding the cached elements, so the caller can iterate or change the list
     * without the lock; the GroupInfo objects themselves are shared with the cache.
     */
    public List<GroupInfo> getChatGroups()
    {
        try
        {
            mReadLock.lock();
            List<GroupInfo> result = new ArrayList<>();
            result.addAll(mGroups);
            return result;
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Linear scan by notice id; it is also called by the write-side helpers while they hold the
     * write lock.
     */
    public GroupNoticeInfo getGroupNotice(String noticeId)
    {
        if(noticeId == null) return null;
        
        try
        {
            mReadLock.lock();
            for(int i = 0; i < mGroupNotices.size(); ++i)
            {
                GroupNoticeInfo notice = mGroupNotices.get(i);
                if(noticeId.equals(notice.getId())) return notice;
            }
            return null;
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * A null groupId returns every cached notice; otherwise it returns only that group's notices,
     * in cache order. The caller gets a new list in both cases.
     */
    public List<GroupNoticeInfo> getGroupNotices(String groupId)
    {
        List<GroupNoticeInfo> notices = new ArrayList<>();
        try
        {
            mReadLock.lock();
            
            if(groupId == null)
            {
                notices.addAll(mGroupNotices);
                return notices;
            }

            for(int i = 0; i < mGroupNotices.size(); ++i)
            {
                GroupNoticeInfo notice = mGroupNotices.get(i);
                if(groupId.equals(notice.getGroupId()))
                    notices.add(notice);
            }
            return notices;
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Picks the notice with the largest time among the group's notices, or null if the group has
     * none.
     */
    public GroupNoticeInfo getLastGroupNotice(String groupId)
    {
        if(groupId == null) return null;

        try
        {
            mReadLock.lock();
            GroupNoticeInfo result = null;
            
            for(int i = 0; i < mGroupNotices.size(); ++i)
            {
                GroupNoticeInfo notice = mGroupNotices.get(i);
                if(!groupId.equals(notice.getGroupId())) 
                    continue;
                
                if(result == null)
                    result = notice;
                
                // The strict comparison keeps the first notice found when times are equal; for
                // times 5, 9 and 9 in list order, the first notice with 9 is returned.
                if(result.getTime() < notice.getTime())
                    result = notice;
            }
            return result;
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Marks every cached notice of the group, then rewrites the whole notice table, not just the
     * changed rows; saveGroupNoticesToDB takes the read lock while this thread holds the write
     * lock, which the lock allows.
     */
    public void setAllGroupNoticeUnread(String groupId, boolean isUnread)
    {
        if(groupId == null) return;

        try
        {
            mWriteLock.lock();
            for(int i = 0; i < mGroupNotices.size(); ++i)
            {
                GroupNoticeInfo notice = mGroupNotices.get(i);
                if(groupId.equals(notice.getGroupId()))
                    notice.setUnread(isUnread);
            }
            saveGroupNoticesToDB();
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Returning from inside the try still releases the write lock in the finally block; an unknown
     * id changes nothing.
     */
    public void setGroupNoticeUnread(String noticeId, boolean isUnread)
    {
        if(noticeId == null) return;

        try
        {
            mWriteLock.lock();
            // This read-lock acquisition happens while the write lock is held, which
            // ReentrantReadWriteLock permits for the same thread.
            GroupNoticeInfo notice = getGroupNotice(noticeId);
            if(notice == null) return;
            
            notice.setUnread(isUnread);
            saveGroupNoticeToDB(notice);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * All the async entry points below build a new AsyncTask and run it on the shared HTTP
     * executor; the callback is later invoked on the main thread by onPostExecute.
     */
    public void loadChatGroups(@NonNull CommonCallback callback)
    {
        new LoadChatGroupTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    public void loadGroupNotices(@NonNull String groupId, @NonNull CommonCallback callback)
    {
        new LoadGroupNoticesTask(groupId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    public void deleteGroupNotice(@NonNull String noticeId, @NonNull CommonCallback callback)
    {
        new DeleteGroupNoticeTask(noticeId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    /**
     * Only the notice's group id, title and content are sent; the server assigns the id and time,
     * and the callback receives the notice as it is cached after a reload.
     */
    public void addGroupNotice(@NonNull GroupNoticeInfo notice, @NonNull ParametersCallback<GroupNoticeInfo> callback)
    {
        new AddGroupNoticeTask(notice, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    public void loadChatGroupMembers(@NonNull String groupId, @NonNull CommonCallback callback)
    {
        new LoadChatGroupMembersTask(groupId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    /**
     * With an explicit name the task starts at once; with a null name the doctor's e-card is
     * loaded first, so creation takes two steps and fails through the same callback if either step
     * fails.
     */
    public void createChatGroup(String groupName, @NonNull List<String> patientIds, @NonNull List<String> doctorIds, @NonNull ParametersCallback<GroupInfo> callback)
    {
        // A null name only; an empty string is sent to the server unchanged.
        if(groupName == null)
        {
            // 使用默认群的名字
            SelfInfoManager.getInstance().loadMyEcard(new CommonCallback()
            {
                @Override
                public void onSuccess()
                {
                    DoctorRegisterInfo info = SelfInfoManager.getInstance().getMyDoctorEcard();
                    if(info == null)
                    {
                        callback.onError(null);
                    }
                    else
                    {
                        // Builds the default name from the doctor's name plus a fixed suffix; if
                        // the e-card loaded but is absent, onError receives null.
                        String groupName = info.getName() + "的群聊";
                        new CreateChatGroupTask(groupName, patientIds, doctorIds, callback).executeOnExecutor(HttpClientManager.httpExecutor);
                    }
                }
                
                @Override
                public void onError(String errState)
                {
                    callback.onError(errState);
                }
            });
        }
        else
        {
            new CreateChatGroupTask(groupName, patientIds, doctorIds, callback).executeOnExecutor(HttpClientManager.httpExecutor);
        }
    }
    
    public void changeChatGroupName(@NonNull String groupId, @NonNull String groupName, @NonNull CommonCallback callback)
    {
        new ChangeChatGroupNameTask(groupId, groupName, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    public void exitChatGroup(@NonNull String groupId, @NonNull CommonCallback callback)
    {
        new ExitChatGroupTask(groupId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    public void addChatGroupMembers(@NonNull String groupId, @NonNull List<String> memberIds, @NonNull List<Integer> memberTypes, @NonNull CommonCallback callback)
    {
        new AddChatGroupMembersTask(groupId, memberIds, memberTypes, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    public void deleteChatGroupMember(@NonNull String groupId, @NonNull String memberId, int memberType, @NonNull CommonCallback callback)
    {
        new DeleteChatGroupMemberTask(groupId, memberId, memberType, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    public void deleteChatGroupMembers(@NonNull String groupId, @NonNull List<String> memberIds, @NonNull List<Integer> memberTypes, @NonNull CommonCallback callback)
    {
        new DeleteChatGroupMembersTask(groupId, memberIds, memberTypes, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    
    /**
     * A true flag records the chat-service id in the list and the table, so isChatGroupNotNotified
     * then returns true for it; false removes it from both. The list is updated before the table.
     */
    public void setChatGroupNotNotified(@NonNull String groupHuanxinId, boolean notify)
    {
        if(notify)
        {
            addNotNotifiedGroup(groupHuanxinId);
            saveNotNotifiedToDB(groupHuanxinId);
        }
        else
        {
            removeNotNotifiedGroup(groupHuanxinId);
            deleteNotNotifiedFromDB(groupHuanxinId);
        }
    }
    
    /**
     * True only if the id is currently in the in-memory list, which is filled from the table when
     * the manager is built.
     */
    public boolean isChatGroupNotNotified(@NonNull String groupHuanxinId)
    {
        return getNotNotifiedGroup(groupHuanxinId) != null;
    }
    
    // ============= 非缓存干涉 ==============
    private void refreshGroups(List<GroupInfo> groups, boolean isDeleteDirtyConversations)
    {
        // Replaces the whole group list with the new one. When asked, it also deletes local group
        // conversations in the chat SDK whose id does not belong to any group in the new list; all
        // of this runs under the write lock.
        try
        {
            mWriteLock.lock();
            mGroups.clear();
            mGroups.addAll(groups);
            
            // 清理脏的本地会话
            if(isDeleteDirtyConversations)
            {
                // Conversations are only touched while a user is logged in to the chat service;
                // with no current user the cleanup is skipped.
                if(null != EMClient.getInstance().getCurrentUser())
                {
                    // Loads every conversation from the SDK's local store first, so that
                    // getAllConversations returns all of them and not only the ones already in
                    // memory.
                    EMClient.getInstance().chatManager().loadAllConversations();
                    Map<String, EMConversation> conversationTable = EMClient.getInstance().chatManager().getAllConversations();
                    // Copies the map's values into an array before the loop, so deleting
                    // conversations inside the loop does not change the collection being iterated.
                    Object[] conversations = conversationTable.values().toArray();
                    for(int i = 0; i < conversations.length; ++i)
                    {
                        EMConversation conversation = (EMConversation)conversations[i];
                        if(!conversation.isGroup()) continue;
                        // Only group conversations are checked. The second argument true asks the
                        // SDK to delete the conversation's stored messages as well.
                        if (!isMyGroupByHuanxinId(conversation.getUserName()))
                            EMClient.getInstance().chatManager().deleteConversation(conversation.getUserName(),true);
                    }
                }
            }
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Upsert by group id: an existing group with the same id is removed and the new object is
     * appended, so after a replace that group moves to the end of the list.
     */
    private void addChatGroup(GroupInfo group)
    {
        try
        {
            mWriteLock.lock();
            GroupInfo preGroup = getChatGroup(group.getGroupId());
            if(preGroup != null) mGroups.remove(preGroup);
            mGroups.add(group);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Takes no lock itself; its only caller, refreshGroups, already holds the write lock.
     */
    private boolean isMyGroupByHuanxinId(String groupHuanxinId)
    {
        for(int i = 0; i < mGroups.size(); ++i)
        {
            GroupInfo group = mGroups.get(i);
            if(groupHuanxinId.equals(group.getHuanxin_id())) return true;
        }
        return false;
    }
    
    /**
     * An unknown id is ignored; only the in-memory list changes, and the database row is removed
     * separately by the caller.
     */
    private void removeChatGroup(String groupId)
    {
        try
        {
            mWriteLock.lock();
            GroupInfo group = getChatGroup(groupId);
            if(group != null)
                mGroups.remove(group);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Upsert by notice id that keeps the earlier unread flag. A notice from the server comes in
     * marked unread, but if a cached notice with the same id had already been read, the new copy
     * is set to read before it replaces the old one.
     */
    private void addGroupNotice(GroupNoticeInfo notice)
    {
        try
        {
            mWriteLock.lock();
            GroupNoticeInfo preNotice = getGroupNotice(notice.getId());
            if(preNotice != null) 
            {
                // This copy is what keeps a notice marked read after a reload; without it, each
                // reload would mark every notice unread again.
                notice.setUnread(preNotice.isUnread());
                mGroupNotices.remove(preNotice);
            }
            mGroupNotices.add(notice);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Collects the matches first and removes them afterwards, so the list is not changed while it
     * is being indexed.
     */
    private void removeGroupNoticesByGroupId(String groupId)
    {
        if(groupId == null) return;
        
        try
        {
            mWriteLock.lock();
            List<GroupNoticeInfo> removeNotices = new ArrayList<>();
            for(int i = 0; i < mGroupNotices.size(); ++i)
            {
                if(groupId.equals(mGroupNotices.get(i).getGroupId()))
                    removeNotices.add(mGroupNotices.get(i));
            }
            mGroupNotices.removeAll(removeNotices);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Removes the given notice objects from the cache using List.removeAll, that is, by each
     * element's equals.
     */
    private void removeAllGroupNotices(List<GroupNoticeInfo> notices)
    {
        try
        {
            mWriteLock.lock();
            mGroupNotices.removeAll(notices);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * No-op for an unknown id; the database row is removed separately by the caller.
     */
    private void removeGroupNotice(String noticeId)
    {
        try
        {
            mWriteLock.lock();
            GroupNoticeInfo notice = getGroupNotice(noticeId);
            if(notice != null) mGroupNotices.remove(notice);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Keeps the list free of duplicates: if the id is already present, it returns without adding
     * it again.
     */
    private void addNotNotifiedGroup(String groupHuanxinId)
    {
        try
        {
            mWriteLock.lock();
            String preGroupHuanxinId = getNotNotifiedGroup(groupHuanxinId);
            // The check and the add both happen under the same write lock, so two threads cannot
            // add the same id at the same moment.
            if(preGroupHuanxinId != null) return;
            mNotNotifyGroups.add(groupHuanxinId);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Removes the string instance found in the list, at most one entry, which matches the
     * no-duplicate rule kept by addNotNotifiedGroup.
     */
    private void removeNotNotifiedGroup(String groupHuanxinId)
    {
        try
        {
            mWriteLock.lock();
            String preGroupHuanxinId = getNotNotifiedGroup(groupHuanxinId);
            if(preGroupHuanxinId != null) 
                mNotNotifyGroups.remove(preGroupHuanxinId);
        }
        finally
        {
            mWriteLock.unlock();
        }
    }
    
    /**
     * Returns the stored string equal to the given id, or null; it calls equals on each stored
     * element, so every stored element must be non-null.
     */
    private String getNotNotifiedGroup(String groupHuanxinId)
    {
        try
        {
            mReadLock.lock();
            for(int i = 0; i < mNotNotifyGroups.size(); ++i)
                if(mNotNotifyGroups.get(i).equals(groupHuanxinId))
                    return mNotNotifyGroups.get(i);
            return null;
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Binds the manager to one user's database and fills the cache from it; the tables must exist
     * before the three loads run, which is why initDB comes first.
     */
    private void setCurrentUserId(String userId)
    {
        mUserId = userId;
        // DatabaseManager returns a database for this user id; a null result leaves the manager
        // working only in memory.
        mDatabase = DatabaseManager.getInstance().getOrCreateDatabase(userId);
        initDB();
        
        // The three loads go through the normal add helpers, so duplicates in the tables are
        // merged, and a notice's unread flag is kept as it was stored.
        loadChatGroupsFromDB();
        loadGroupNoticesFromDB();
        loadNotNotifiedsFromDB();
    }

    // ================ 数据库操作 ====================
    // 转换为SQL字面量：null 或 "null" 写为 NULL，单引号转义
    private static String toSqlValue(Object value)
    {
        // String.valueOf turns a Java null into the text "null", so a null value and the literal
        // string "null" both end up as SQL NULL. Any other value is quoted, with each single quote
        // doubled: the text it's becomes 'it''s', and the number 42 becomes '42'.
        String text = String.valueOf(value);
        // Returns the unquoted keyword, which SQLite reads as NULL.
        if("null".equals(text)) return "null";
        return "'" + text.replace("'", "''") + "'";
    }
    
    /**
     * CREATE TABLE IF NOT EXISTS makes this safe to run on every start; the column order here must
     * match the order of the values in the REPLACE statements below, because those statements list
     * no column names.
     */
    private void initDB()
    {
        if(mDatabase == null) return;
        
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_GROUPS + " ("
                   + "id TEXT PRIMARY KEY,"
                   + "name TEXT,"
                   + "huanxin_id TEXT,"
                   + "doctor_names TEXT,"
                   + "owner_id TEXT,"
                   + "owner_name TEXT,"
                   + "photo_resource TEXT,"
                   + "photo_checksum TEXT,"
                   + "max_capacity INTEGER,"
                   + "member_count INTEGER)";
        mDatabase.execSQL(sql);
        
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_NOTICES + " ("
            + "id TEXT PRIMARY KEY,"
            + "title TEXT,"
            + "content TEXT,"
            + "time INTEGER,"
            + "doctor_id TEXT,"
            + "doctor_name TEXT,"
            + "group_id TEXT,"
            + "unread INTEGER)";
        mDatabase.execSQL(sql);
        
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NOT_NOTIFIED + " ("
            + "huanxin_id TEXT PRIMARY KEY)";
        mDatabase.execSQL(sql);
    }
    
    /**
     * Stores the doctor names and photo resources as JSON array text, such as ["A","B"], in a
     * single column, and loadChatGroupsFromDB parses them back with JSONArray.
     */
    private String generateChatGroupInsertSql(GroupInfo group)
    {
        JSONArray ja_doctors = new JSONArray();
        for(int n = 0; n < group.getDoctorCount(); ++n)
            ja_doctors.put(group.getDoctor(n));
        JSONArray ja_photos = new JSONArray();
        String[] photos = group.getPhotos();
        for(int n = 0; n < photos.length; ++n)
            ja_photos.put(photos[n]);
        
        // REPLACE INTO deletes any row with the same primary key id and then inserts this one. The
        // integer counts are passed as quoted text, and SQLite's INTEGER affinity stores them as
        // numbers again.
        String sql = "REPLACE INTO " + TABLE_CHAT_GROUPS + " VALUES("
                   + toSqlValue(group.getGroupId()) + ","
                   + toSqlValue(group.getGroupName()) + ","
                   + toSqlValue(group.getHuanxin_id()) + ","
                   + toSqlValue(ja_doctors.toString()) + ","
                   + toSqlValue(group.getOwnerId()) + ","
                   + toSqlValue(group.getOwnerName()) + ","
                   + toSqlValue(ja_photos.toString()) + ","
                   + toSqlValue(group.getPhotoKey()) + ","
                   + toSqlValue(group.getMaxCount()) + ","
                   + toSqlValue(group.getMemberCount()) + ")";
        return sql;
    }
    
    /**
     * Writes a single group row; used after a rename so that the rest of the table does not have
     * to be rewritten.
     */
    private void saveChatGroupIntoDB(GroupInfo group)
    {
        if(mDatabase == null) return;

        JSONArray ja_doctors = new JSONArray();
        for(int n = 0; n < group.getDoctorCount(); ++n)
            ja_doctors.put(group.getDoctor(n));
        
        String sql = generateChatGroupInsertSql(group);
        mDatabase.execSQL(sql);
    }
    
    /**
     * Clears the table and then inserts one row per cached group while holding the read lock, so
     * the table ends up matching the list as it was during the rewrite.
     */
    private void saveChatGroupsIntoDB()
    {
        if(mDatabase == null) return;
        
        try
        {
            mReadLock.lock();
            // Deleting first is what removes the rows of groups that have left the list; REPLACE
            // alone would leave them in place.
            clearChatGroupsDB();
            for(int i = 0; i < mGroups.size(); ++i)
            {
                GroupInfo group = mGroups.get(i);
                String sql = generateChatGroupInsertSql(group);
                mDatabase.execSQL(sql);
            }
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Deletes by primary key; deleting an id that is not present has no effect.
     */
    private void deleteChatGroupFromDB(String groupId)
    {
        if(mDatabase == null) return;
        
        String sql = "DELETE FROM " + TABLE_CHAT_GROUPS
                   + " WHERE id = " + toSqlValue(groupId);
        mDatabase.execSQL(sql);
    }
    
    /**
     * Rebuilds each GroupInfo column by column and passes it through addChatGroup, so a row in the
     * table becomes the cached object for that id.
     */
    private void loadChatGroupsFromDB()
    {
        if(mDatabase == null) return;

        try
        {
            String sql = "SELECT * FROM " + TABLE_CHAT_GROUPS;
            Cursor cursor = mDatabase.rawQuery(sql, null);
            while(cursor.moveToNext())
            {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                GroupInfo group = new GroupInfo(id);
                group.setGroupName(cursor.getString(cursor.getColumnIndex("name")));
                group.setHuanxin_id(cursor.getString(cursor.getColumnIndex("huanxin_id")));
                // doctor names
                JSONArray ja_doctors = new JSONArray(cursor.getString(cursor.getColumnIndex("doctor_names")));
                // Each name is added through addDoctor in stored order, which is the same order
                // the names were written in by generateChatGroupInsertSql.
                for(int i = 0; i < ja_doctors.length(); ++i)
                    group.addDoctor(ja_doctors.getString(i));
                group.setOwnerId(cursor.getString(cursor.getColumnIndex("owner_id")));
                group.setOwnerName(cursor.getString(cursor.getColumnIndex("owner_name")));
                // photos
                JSONArray ja_photos = new JSONArray(cursor.getString(cursor.getColumnIndex("photo_resource")));
                // The photo array is sized from the stored JSON array, so an empty stored array
                // gives an empty, non-null array.
                String[] photos = new String[ja_photos.length()];
                for(int i = 0; i < photos.length; ++i)
                    photos[i] = ja_photos.getString(i);
                group.setPhotos(photos);
                group.setPhotoKey(cursor.getString(cursor.getColumnIndex("photo_checksum")));
                group.setCapacity(cursor.getInt(cursor.getColumnIndex("max_capacity")),
                                  cursor.getInt(cursor.getColumnIndex("member_count")));
                
                // addChatGroup takes the write lock; at this point no read lock is held, so there
                // is no lock upgrade.
                addChatGroup(group);
            }
            cursor.close();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes every group row but leaves the table itself in place.
     */
    private void clearChatGroupsDB()
    {
        if(mDatabase == null) return;
        
        String sql = "DELETE FROM " + TABLE_CHAT_GROUPS;
        mDatabase.execSQL(sql);
    }
    
    /**
     * Same pattern as the group load, with no JSON columns; a notice's unread flag comes back true
     * only when the stored integer is exactly 1.
     */
    private void loadGroupNoticesFromDB()
    {
        if(mDatabase == null) return;
        
        String sql = "SELECT * FROM " + TABLE_GROUP_NOTICES;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while(cursor.moveToNext())
        {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            GroupNoticeInfo notice = new GroupNoticeInfo(id);
            notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
            notice.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            notice.setDoctorId(cursor.getString(cursor.getColumnIndex("doctor_id")));
            notice.setDoctorName(cursor.getString(cursor.getColumnIndex("doctor_name")));
            notice.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
            // Any value other than 1, including NULL, is read as read.
            notice.setUnread(cursor.getInt(cursor.getColumnIndex("unread")) == 1);
            
            addGroupNotice(notice);
        }
        cursor.close();
    }
    
    /**
     * The column order matches the notice table, ending with unread stored as '1' or '0'; REPLACE
     * keeps one row per notice id.
     */
    private String generateNoticeInsertSql(GroupNoticeInfo notice)
    {
        String sql = "REPLACE INTO " + TABLE_GROUP_NOTICES + " VALUES("
                   + toSqlValue(notice.getId()) + ","
                   + toSqlValue(notice.getTitle()) + ","
                   + toSqlValue(notice.getContent()) + ","
                   + toSqlValue(notice.getTime()) + ","
                   + toSqlValue(notice.getDoctorId()) + ","
                   + toSqlValue(notice.getDoctorName()) + ","
                   + toSqlValue(notice.getGroupId()) + ","
                   + toSqlValue(notice.isUnread() ? "1" : "0") + ")";
        return sql;
    }
    
    /**
     * Writes a single notice row; used where only that notice has changed.
     */
    private void saveGroupNoticeToDB(GroupNoticeInfo notice)
    {
        if(mDatabase == null) return;
        
        String sql = generateNoticeInsertSql(notice);
        mDatabase.execSQL(sql);
    }
    
    /**
     * Rewrites the whole notice table from the cache under the read lock; callers that hold the
     * write lock may call it, but callers holding only the read lock may not then take the write
     * lock.
     */
    private void saveGroupNoticesToDB()
    {
        if(mDatabase == null) return;
        
        try
        {
            mReadLock.lock();
            clearGroupNoticesDB();
            for(int i = 0; i < mGroupNotices.size(); ++i)
            {
                GroupNoticeInfo notice = mGroupNotices.get(i);
                String sql = generateNoticeInsertSql(notice);
                mDatabase.execSQL(sql);
            }
        }
        finally
        {
            mReadLock.unlock();
        }
    }
    
    /**
     * Deletes by primary key; an unknown id deletes nothing.
     */
    private void deleteGroupNoticeFromDB(String noticeId)
    {
        if(mDatabase == null) return;
        
        String sql = "DELETE FROM " + TABLE_GROUP_NOTICES
                   + " WHERE id = " + toSqlValue(noticeId);
        mDatabase.execSQL(sql);
    }
    
    private void clearGroupNoticesDB()
    {
        if(mDatabase == null) return;

        String sql = "DELETE FROM " + TABLE_GROUP_NOTICES;
        mDatabase.execSQL(sql);
    }
    
    /**
     * Deletes every notice of one group, matched on the group_id column.
     */
    private void clearGroupNoticesFromDB(String groupId)
    {
        if(mDatabase == null) return;
        
        String sql = "DELETE FROM " + TABLE_GROUP_NOTICES
                   + " WHERE group_id = " + toSqlValue(groupId);
        mDatabase.execSQL(sql);
    }
    
    /**
     * Each stored id passes through addNotNotifiedGroup, so the list is deduplicated as it loads.
     */
    private void loadNotNotifiedsFromDB()
    {
        if(mDatabase == null) return;
        
        String sql = "SELECT * FROM " + TABLE_NOT_NOTIFIED;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while(cursor.moveToNext())
        {
            String huanxinId = cursor.getString(cursor.getColumnIndex("huanxin_id"));
            addNotNotifiedGroup(huanxinId);
        }
        cursor.close();
    }
    
    /**
     * REPLACE on the primary-key column makes storing the same id twice harmless.
     */
    private void saveNotNotifiedToDB(String huanxinId)
    {
        if(mDatabase == null) return;
        
        String sql = "REPLACE INTO " + TABLE_NOT_NOTIFIED + " VALUES(" + toSqlValue(huanxinId) + ")";
        mDatabase.execSQL(sql);
    }
    
    /**
     * Removes the row for one chat-service id; an id that is not stored is a no-op.
     */
    private void deleteNotNotifiedFromDB(String huanxinId)
    {
        if(mDatabase == null) return;
        
        String sql = "DELETE FROM " + TABLE_NOT_NOTIFIED 
                   + " WHERE huanxin_id = " + toSqlValue(huanxinId);
        mDatabase.execSQL(sql);
    }
    
    /**
     * Empties the table of chat-service ids.
     */
    private void clearNotNotifiedsDB()
    {
        if(mDatabase == null) return;
        
        String sql = "DELETE FROM " + TABLE_NOT_NOTIFIED;
        mDatabase.execSQL(sql);
    }
    
    // ======================= 同步机制 ========================
    private class LoadChatGroupTask extends AsyncTask<String, Void, String>
    {
        /**
         * May be null only when another task calls doInBackground directly, because onPostExecute,
         * the sole reader of this field, runs only for a task that was executed through the
         * executor.
         */
        private CommonCallback mCallback;
        
        public LoadChatGroupTask(CommonCallback callback)
        {
            this.mCallback = callback;
        }
        
        @Override 
        protected String doInBackground(String... params)
        {
            // A GET with no parameters; the server returns the groups of the session user, which
            // HttpClientManager's client presumably carries.
            String url = HttpClientManager.URL + "/Home/Doctor/getChatGroup";
            Request request = new Request.Builder()
                                         .url(url)
                                         .build();
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                // A non-200 reply closes the body to free the connection and returns null, which
                // onPostExecute reports as onError(null).
                if(200 != response.code()) 
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                // Any parse failure, a missing key, or any other exception while the reply is
                // being processed falls through to the catch blocks below and yields null.
                JSONObject js = new SupportJSONObject(result);
                
                String state = js.getString("state");
                // A non-zero state is passed straight to the callback as the error code, and the
                // cache is left unchanged.
                if(! "0".equals(state)) return state;
                
                // 获取群组信息
                JSONArray ja_groups = js.getJSONArray("chat_group");
                List<GroupInfo> groups = new ArrayList<>();
                for(int i = 0; i < ja_groups.length(); ++i)
                {
                    // 解析数据
                    JSONObject js_group = new SupportJSONObject(ja_groups.getString(i));
                    String groupId = js_group.getString("id");
                    String groupName = js_group.getString("name");
                    String huanxinId = js_group.getString("huanxin_id");
                    String ownerId = js_group.getString("owner");
                    String doctorName;
                    String doctorId;
                    JSONArray ja_doctors = js_group.getJSONArray("doctor_list");
                    JSONObject js_doctor;
                    
                    GroupInfo group = new GroupInfo(groupId);
                    group.setGroupName(groupName);
                    group.setHuanxin_id(huanxinId);
                    group.setOwnerId(ownerId);
                    // The doctor whose id equals the group owner becomes the owner name, and every
                    // other doctor is added to the doctor list; with doctors 7 (the owner) and 9,
                    // the owner name is 7's name and the list holds only 9's name.
                    for(int n = 0; n < ja_doctors.length(); ++n)
                    {
                        js_doctor = new SupportJSONObject(ja_doctors.getString(n));
                        doctorId = js_doctor.getString("doctor_id");
                        doctorName = js_doctor.getString("name");
                        if(doctorId.equals(group.getOwnerId()))
                            group.setOwnerName(doctorName);
                        else
                            group.addDoctor(doctorName);
                    }
                    JSONArray ja_photos = js_group.getJSONArray("photo_resource");
                    String[] photos = new String[ja_photos.length()];
                    for(int n = 0; n < ja_photos.length(); ++n)
                    {
                        photos[n] = ja_photos.getString(n);
                        // The text "null" in the photo array is turned into a Java null entry.
                        if("null".equals(photos[n])) photos[n] = null;
                    }
                    group.setPhotos(photos);
                    group.setPhotoKey(js_group.getString("photo_checksum"));
                    group.setCapacity(js_group.getInt("max_capacity"), js_group.getInt("member_count"));

                    groups.add(group);
                    
                    // 获取通知
                    String lastNoticeStr = js_group.getString("last_notice");
                    // Each group may carry its latest notice; it is merged into the notice cache
                    // as unread unless a cached copy was already read, and it is written to the
                    // table at once.
                    if(lastNoticeStr != null)
                    {
                        JSONObject js_notice = new SupportJSONObject(lastNoticeStr);
                        String noticeId = js_notice.getString("id");
                        String title = js_notice.getString("name");
                        String content = js_notice.getString("contents");
                        long time = js_notice.getLong("time");
                        String doctorId1 = js_notice.getString("doctor_id");
                        String doctorName1 = js_notice.getString("doctor_name");
                        String groupId1 = js_notice.getString("chat_group_id");

                        GroupNoticeInfo notice = new GroupNoticeInfo(noticeId);
                        notice.setTitle(title);
                        notice.setContent(content);
                        notice.setTime(time);
                        notice.setDoctorId(doctorId1);
                        notice.setDoctorName(doctorName1);
                        notice.setGroupId(groupId1);
                        // Marked unread here, but addGroupNotice copies the read flag from an
                        // earlier copy with the same id.
                        notice.setUnread(true);
                        
                        // Notices are merged before refreshGroups replaces the group list, and
                        // notices of groups that are missing from the reply are not removed here.
                        addGroupNotice(notice);
                        saveGroupNoticeToDB(notice);
                    }
                }
                
                // 更新本地信息
                refreshGroups(groups, true);
                // The group table is rewritten only after the in-memory list has been replaced, so
                // the two match.
                saveChatGroupsIntoDB();
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            // Reached only after an exception; null makes onPostExecute call onError with null.
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            // Runs on the main thread; only the state "0" counts as success, and any other value,
            // including null, is reported as an error.
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Downloads all notices of one group, merges them into the cache and rewrites the notice
     * table. It is also run synchronously by AddGroupNoticeTask, with a null callback.
     */
    private class LoadGroupNoticesTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private CommonCallback mCallback;
        
        public LoadGroupNoticesTask(String groupId, CommonCallback callback)
        {
            this.groupId = groupId;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/getNoticeOfChatGroup";

            // FormEncodingBuilder encodes the fields as an application/x-www-form-urlencoded POST
            // body.
            RequestBody body = new FormEncodingBuilder().add("chat_group_id", groupId)
                                                        .build(); 
            Request request = new Request.Builder()
                                         .post(body)
                                         .url(url)
                                         .build();
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // A non-zero state leaves the cache untouched and is returned to the callback as
                // it is.
                if("0".equals(state))
                {
                    // A snapshot of this group's cached notices, taken before the new ones are
                    // merged, so that the step after the loop can remove the old entries.
                    List<GroupNoticeInfo> notices = getGroupNotices(groupId);
                    JSONArray ja_notices = js.getJSONArray("notices_of_chat_group");
                    for(int i = 0; i < ja_notices.length(); ++i)
                    {
                        JSONObject js_notice = new SupportJSONObject(ja_notices.getString(i));
                        String id = js_notice.getString("id");
                        String title = js_notice.getString("name");
                        String content = js_notice.getString("contents");
                        long time = js_notice.getLong("time");
                        String doctorId = js_notice.getString("doctor_id");
                        String doctorName = js_notice.getString("doctor_name");
                        // This local shadows the task's groupId field inside the loop; each
                        // notice's group comes from the reply, while the field is still used for
                        // the snapshot and the request.
                        String groupId = js_notice.getString("chat_group_id");
                        
                        GroupNoticeInfo notice = new GroupNoticeInfo(id);
                        notice.setTitle(title);
                        notice.setContent(content);
                        notice.setTime(time);
                        notice.setDoctorId(doctorId);
                        notice.setDoctorName(doctorName);
                        notice.setGroupId(groupId);
                        // addGroupNotice overrides this with the read flag of an existing copy, so
                        // only notices the cache had not seen before stay unread.
                        notice.setUnread(true);
                        
                        addGroupNotice(notice);
                    }

                    // Removes from the cache the notice objects captured in the snapshot, then
                    // rewrites the whole table so that it matches the cache.
                    removeAllGroupNotices(notices);
                    saveGroupNoticesToDB();
                }
                // Returns the server's state even when it is not "0", so callers, including
                // AddGroupNoticeTask, see the real code.
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Deletes a notice on the server and, on success, removes it from the cache and from the
     * table.
     */
    private class DeleteGroupNoticeTask extends AsyncTask<String, Void, String>
    {
        private String noticeId;
        private CommonCallback mCallback;
        
        public DeleteGroupNoticeTask(String noticeId, CommonCallback callback)
        {
            this.noticeId = noticeId;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/deleteNoticeOfChatGroup";

            RequestBody body = new FormEncodingBuilder().add("id", noticeId)
                                                        .build(); 
            Request request = new Request.Builder()
                                         .post(body)
                                         .url(url)
                                         .build();
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                
                // Only the state field of the reply is read; a reply without it throws and ends up
                // returning null.
                String state = new SupportJSONObject(result).getString("state");
                if("20009".equals(state)) state = "0"; // 20009 视为删除成功
                if("0".equals(state))
                {
                    // The cache is updated before the table; both are skipped unless the state,
                    // after remapping, is "0".
                    removeGroupNotice(noticeId);
                    deleteGroupNoticeFromDB(noticeId);
                }
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Copies only the group id, title and content out of the given notice; newNotice holds the
     * server's version after the reload.
     */
    private class AddGroupNoticeTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private String title;
        private String content;
        
        private GroupNoticeInfo newNotice;
        private ParametersCallback<GroupNoticeInfo> mCallback;
        
        /**
         * The caller's notice object is not kept and is not changed.
         */
        public AddGroupNoticeTask(GroupNoticeInfo notice, ParametersCallback<GroupNoticeInfo> callback)
        {
            this.groupId = notice.getGroupId();
            this.title = notice.getTitle();
            this.content = notice.getContent();
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/addNoticeOfChatGroup";
            
            RequestBody body = new FormEncodingBuilder().add("chat_group_id", groupId)
                                                        .add("name", title)
                                                        .add("contents", content)
                                                        .build();
            Request request = new Request.Builder()
                                         .post(body)
                                         .url(url)
                                         .build();
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if("0".equals(state))
                {
                    // The id the server assigned to the new notice, used to find it in the cache
                    // after the reload.
                    String noticeId = js.getString("id");
                    // 添加后同步数据
                    new LoadGroupNoticesTask(groupId, null).doInBackground();
                    // Runs a full notice reload for this group on this worker thread; that
                    // reload's returned state is not checked, so newNotice is whatever
                    // getGroupNotice finds afterwards, null if the id is not in the cache.
                    newNotice = getGroupNotice(noticeId);
                }
                
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            // On success the callback may receive null, as described where newNotice is assigned.
            if("0".equals(result))
                mCallback.onSuccess(newNotice);
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Fetches the member list of one group, stores it on the cached GroupInfo and records each
     * member in SimpleUserInfoManager. Add and delete member tasks run it synchronously, with a
     * null callback.
     */
    private class LoadChatGroupMembersTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private CommonCallback mCallback;
        
        public LoadChatGroupMembersTask(String groupId, CommonCallback callback)
        {
            this.groupId = groupId;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/getChatGroupMember";
            
            RequestBody body = new FormEncodingBuilder().add("id", groupId)
                                                        .build();
            Request request = new Request.Builder()
                                         .post(body)
                                         .url(url)
                                         .build();
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if("0".equals(state))
                {
                    // Each element of the data array is parsed again as a JSON object string.
                    JSONArray ja_members = js.getJSONArray("data");
                    List<GroupInfo.GroupMemberInfo> members = new ArrayList<>();
                    for(int i = 0; i < ja_members.length(); ++i)
                    {
                        JSONObject js_member = new SupportJSONObject(ja_members.getString(i));
                        GroupInfo.GroupMemberInfo member = null;
                        // A type other than 0 or 1 leaves member null, so that entry is skipped.
                        int type = js_member.getInt("type");
                        // 0: 患者, 1: 医生
                        switch(type)
                        {
                        case 1: 
                            member = generateDoctorMember(js_member);
                            break;
                        case 0:
                            member = generatePatientMember(js_member);
                            break;
                        }
                        // Only entries that were recognised end up in the list, so the member
                        // count can be smaller than the array length.
                        if(member != null)
                            members.add(member);
                    }
                    // If the group is not cached, the parsed members are discarded, though the
                    // SimpleUserInfo entries made while parsing them remain.
                    GroupInfo group = getChatGroup(groupId);
                    if(group != null)
                        group.setGroupMembers(members);
                }
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
        
        /**
         * Prefixes the member id with "user_" to build the chat-service id, so member_id 15
         * becomes user_15; it also records name, photo and the current time as the refresh time in
         * the shared user-info manager.
         */
        private GroupInfo.GroupMemberInfo generatePatientMember(JSONObject js_member) throws JSONException
        {
            GroupInfo.PatientMemberInfo patient = new GroupInfo.PatientMemberInfo();
            // getString and getInt throw JSONException when a field is missing, which fails the
            // whole members load.
            patient.setHuanxinId("user_" + js_member.getString("member_id"));
            patient.setName(js_member.getString("name"));
            patient.setSex(js_member.getInt("sex"));
            patient.setBirth(js_member.getLong("birth"));
            patient.setAllergy(js_member.getString("allergy"));
            patient.setIllness(js_member.getString("illness"));
            
            // Keyed by the same prefixed id, so chat messages from this member can be matched to
            // the stored name and photo.
            SimpleUserInfo simpleUser = new SimpleUserInfo(patient.getHuanxinId());
            simpleUser.setName(patient.getName());
            simpleUser.setPhoto(js_member.getString("photo"));
            simpleUser.setRefreshTime(System.currentTimeMillis());
            SimpleUserInfoManager.getInstance().addSimpleUserInfo(simpleUser);
            
            return patient;
        }
        
        /**
         * Same as the patient builder, but with the "doctor_" prefix: member_id 15 becomes
         * doctor_15. Position, department and hospital are stored on the member.
         */
        private GroupInfo.DoctorMemberInfo generateDoctorMember(JSONObject js_member) throws JSONException
        {
            GroupInfo.DoctorMemberInfo doctor = new GroupInfo.DoctorMemberInfo();
            // The prefix is what keeps a doctor and a patient with the same member_id apart in the
            // chat service.
            doctor.setHuanxinId("doctor_" + js_member.getString("member_id"));
            doctor.setName(js_member.getString("name"));
            doctor.setPosition(js_member.getString("position"));
            doctor.setDepartment(js_member.getString("department"));
            doctor.setHospital(js_member.getString("hospital"));
            
            SimpleUserInfo simpleUser = new SimpleUserInfo(doctor.getHuanxinId());
            simpleUser.setName(doctor.getName());
            simpleUser.setPhoto(js_member.getString("photo"));
            simpleUser.setRefreshTime(System.currentTimeMillis());
            SimpleUserInfoManager.getInstance().addSimpleUserInfo(simpleUser);
            
            return doctor;
        }
    }
    
    /**
     * Posts the group name and two JSON arrays of ids, then reloads all groups so that the new
     * group can be returned.
     */
    private class CreateChatGroupTask extends AsyncTask<String, Void, String>
    {
        private String groupName;
        private List<String> patientIds;
        private List<String> doctorIds;
        private GroupInfo newGroup;
        private ParametersCallback<GroupInfo> mCallback;
        
        public CreateChatGroupTask(String groupName, List<String> patientIds, List<String> doctorIds, ParametersCallback<GroupInfo> callback)
        {
            this.groupName = groupName;
            this.patientIds = patientIds;
            this.doctorIds = doctorIds;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/addChatGroup";

            // The ids are sent as JSON array text, for example ["4","12"], in single form fields,
            // and an empty list is sent as [].
            JSONArray ja_doctors = new JSONArray();
            JSONArray ja_patients = new JSONArray();
            for(int i = 0; i < patientIds.size(); ++i)
                ja_patients.put(patientIds.get(i));
            for(int i = 0; i < doctorIds.size(); ++i)
                ja_doctors.put(doctorIds.get(i));
            
            RequestBody body = new FormEncodingBuilder().add("name", groupName)
                                                        .add("patient", ja_patients.toString())
                                                        .add("doctor", ja_doctors.toString())
                                                        .build();
            Request request = new Request.Builder()
                                         .post(body)
                                         .url(url)
                                         .build();
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                
                if("0".equals(state))
                {
                    // The id the server assigned to the new group.
                    String groupId = js.getString("id");
                    // 更新群组列表
                    state = new LoadChatGroupTask(null).doInBackground();
                    // Reads the new group through ClientManager rather than this class's own
                    // getChatGroup.
                    newGroup = ClientManager.getInstance().getChatGroup(groupId);
                }
                // After a successful create, this is the reload's state, so a failed reload is
                // reported as an error even though the server created the group.
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess(newGroup);
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Renames a group on the server; on success it updates the cached object and writes only that
     * group's row.
     */
    private class ChangeChatGroupNameTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private String groupName;
        private CommonCallback mCallback;
        
        public ChangeChatGroupNameTask(String groupId, String groupName, CommonCallback callback)
        {
            this.groupId = groupId;
            this.groupName = groupName;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/changeChatGroupName";

            RequestBody body = new FormEncodingBuilder().add("id", groupId)
                                                        .add("name", groupName)
                                                        .build();
            Request request = new Request.Builder()
                                         .url(url)
                                         .post(body)
                                         .build();
            
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                String state = new SupportJSONObject(result).getString("state");
                if("0".equals(state))
                {
                    // If the group is not cached, the rename still counts as success but nothing
                    // changes locally.
                    GroupInfo group = getChatGroup(groupId);
                    if(group != null) 
                    {
                        group.setGroupName(groupName);
                        saveChatGroupIntoDB(group);
                    }
                }
                
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Leaves a group on the server; on success it removes the group from the cache and from the
     * table. Chat-service conversations are not deleted here.
     */
    private class ExitChatGroupTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private CommonCallback mCallback;
        
        public ExitChatGroupTask(String groupId, CommonCallback callback)
        {
            this.groupId = groupId;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/exitChatGroup";

            RequestBody body = new FormEncodingBuilder().add("id", groupId)
                                                        .build();
            Request request = new Request.Builder()
                                         .url(url)
                                         .post(body)
                                         .build();
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                String state = new SupportJSONObject(result).getString("state");
                
                // Notices of the group stay in the notice cache and table after leaving.
                if("0".equals(state))
                {
                    removeChatGroup(groupId);
                    deleteChatGroupFromDB(groupId);
                }
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            // Only IOException and JSONException are caught in this task, unlike its siblings; any
            // other runtime exception escapes doInBackground.
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Sends parallel lists of member ids and member types; on success it reloads the group's
     * members on this worker thread.
     */
    private class AddChatGroupMembersTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private List<String> memberIds;
        private List<Integer> memberTypes;
        private CommonCallback mCallback;
        
        public AddChatGroupMembersTask(String groupId, List<String> memberIds, List<Integer> memberTypes, CommonCallback callback)
        {
            this.groupId = groupId;
            this.memberIds = memberIds;
            this.memberTypes = memberTypes;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/addChatGroupMember";

            // 转换参数
            JSONArray ja_memberIds = new JSONArray();
            JSONArray ja_memberTypes = new JSONArray();
            // memberTypes must have at least as many entries as memberIds; a shorter list or a
            // null element throws, which is caught below and reported as onError(null). For ids 3
            // and 8 with types 0 and 1, this sends member_id ["3","8"] and type [0,1].
            for(int i = 0; i < memberIds.size(); ++i)
            {
                ja_memberIds.put(memberIds.get(i));
                // The explicit int cast unboxes the Integer, so the JSON array holds numbers, not
                // strings.
                ja_memberTypes.put((int)memberTypes.get(i));
            }
            
            RequestBody body = new FormEncodingBuilder().add("id", groupId)
                                                        .add("member_id", ja_memberIds.toString())
                                                        .add("type", ja_memberTypes.toString())
                                                        .build();
            Request request = new Request.Builder()
                                         .url(url)
                                         .post(body)
                                         .build();
            
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                String state = new SupportJSONObject(result).getString("state");
                
                // The member reload's own state is ignored; this task reports only the add result.
                if("0".equals(state))
                {
                    // 同步
                    new LoadChatGroupMembersTask(groupId, null).doInBackground();
                }
                // A failed member reload does not change this returned state.
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * Removes one member, sending the type as a decimal string, and on success reloads the members
     * synchronously.
     */
    private class DeleteChatGroupMemberTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private String memberId;
        private int memberType;
        private CommonCallback mCallback;
        
        public DeleteChatGroupMemberTask(String groupId, String memberId, int memberType, CommonCallback callback)
        {
            this.groupId = groupId;
            this.memberId = memberId;
            this.memberType = memberType;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url = HttpClientManager.URL + "/Home/Doctor/DeleteChatGroupMember";

            // Posts to the same path as the batch delete, but with single values instead of JSON
            // arrays.
            RequestBody body = new FormEncodingBuilder().add("id", groupId)
                                                        .add("member_id", memberId)
                                                        .add("type", String.valueOf(memberType))
                                                        .build();
            Request request = new Request.Builder()
                                         .url(url)
                                         .post(body)
                                         .build();
            
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                String state = new SupportJSONObject(result).getString("state");
                
                if("0".equals(state))
                {
                    // 同步
                    new LoadChatGroupMembersTask(groupId, null).doInBackground();
                }
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
    
    /**
     * The batch form of member removal; the two lists are sent as JSON arrays, and the same length
     * rule applies as in AddChatGroupMembersTask.
     */
    private class DeleteChatGroupMembersTask extends AsyncTask<String, Void, String>
    {
        private String groupId;
        private List<String> memberIds;
        private List<Integer> memberTypes;
        private CommonCallback mCallback;
        
        public DeleteChatGroupMembersTask(String groupId, List<String> memberIds, List<Integer> memberTypes, CommonCallback callback)
        {
            this.groupId = groupId;
            this.memberIds = memberIds;
            this.memberTypes = memberTypes;
            this.mCallback = callback;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            // The same server path as the single delete; only the form values differ.
            String url = HttpClientManager.URL + "/Home/Doctor/DeleteChatGroupMember";

            // 转换参数
            JSONArray ja_memberIds = new JSONArray();
            JSONArray ja_memberTypes = new JSONArray();
            // Each id is paired with the type at the same index, so memberTypes must be at least
            // as long as memberIds.
            for(int i = 0; i < memberIds.size(); ++i)
            {
                ja_memberIds.put(memberIds.get(i));
                ja_memberTypes.put((int)memberTypes.get(i));
            }
            
            RequestBody body = new FormEncodingBuilder().add("id", groupId)
                                                        .add("member_id", ja_memberIds.toString())
                                                        .add("type", ja_memberTypes.toString())
                                                        .build();
            Request request = new Request.Builder()
                                         .url(url)
                                         .post(body)
                                         .build();
            
            try
            {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if(200 != response.code())
                {
                    response.body().close();
                    return null;
                }
                
                String result = response.body().string();
                String state = new SupportJSONObject(result).getString("state");
                
                if("0".equals(state))
                {
                    // 同步
                    new LoadChatGroupMembersTask(groupId, null).doInBackground();
                }
                return state;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        public void onPostExecute(String result)
        {
            if("0".equals(result))
                mCallback.onSuccess();
            else
                mCallback.onError(result);
        }
    }
}
