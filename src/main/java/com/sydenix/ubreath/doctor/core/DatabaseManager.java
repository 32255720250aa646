package com.sydenix.ubreath.doctor.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sydenix.ubreath.doctor.UbreathApplication;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps one open SQLite database per user with a reference count. Past three open, the oldest is
 * closed only once nothing holds it.
 */
public class DatabaseManager {
    private static final String TAG = "DatabaseManager";

    private static volatile DatabaseManager mManager = null;
    private String mVersion = "1.0";
    private LinkedList<UserDatabase> mDatabases = new LinkedList<>();

    private class UserDatabase {
        public String userId;
        public SQLiteDatabase databae;
        public int referenceCount = 0;
    }

    public static DatabaseManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            }
            mManager = new DatabaseManager();
            return mManager;
        }
    }

    private DatabaseManager() {
    }

    /**
     * Each non-null call adds one reference and must be matched by releaseDatabase. A null userId
     * returns null and counts nothing.
     */
    public synchronized SQLiteDatabase getOrCreateDatabase(String userId) {
        SQLiteDatabase result = null;
        if (userId != null) {
            UserDatabase dbObject = getDatabase(userId);
            if (dbObject != null) {
                dbObject.referenceCount++;
                result = dbObject.databae;
            } else {
                // For userId "42" and version "1.0" the file is "u42_1.0".
                String databaseName = "u" + userId + "_" + mVersion;
                SQLiteDatabase db = UbreathApplication.getInstance().openOrCreateDatabase(
                        databaseName, Context.MODE_PRIVATE, null
                );
                dbObject = addDatabase(userId, db);
                dbObject.referenceCount++;
                result = db;
            }
        }
        return result;
    }

    public synchronized void releaseDatabase(String userId) {
        UserDatabase dbObject = getDatabase(userId);
        if (dbObject != null) {
            dbObject.referenceCount--;
            int nRef = dbObject.referenceCount;
            // The last release closes the database and removes it, so the next open starts a fresh
            // count.
            if (nRef == 0) {
                closeSQLiteDatabase(dbObject);
            }
        }
    }

    private synchronized void closeSQLiteDatabase(UserDatabase sqLiteDatabase) {
        mDatabases.remove(sqLiteDatabase);
        sqLiteDatabase.databae.close();
    }

    private synchronized UserDatabase addDatabase(String userId, SQLiteDatabase db) {
        UserDatabase userDB = new UserDatabase();
        userDB.userId = userId;
        userDB.databae = db;
        // New entries go to the front and lookups do not reorder them, so the last entry is the
        // oldest opened, not the least used.
        mDatabases.addFirst(userDB);
        // A fourth database evicts and closes the oldest entry only when no reference holds it; a
        // held one stays open until its last release closes it. As that last release also removes
        // the entry, every entry listed here is held, and none is evicted.
        if (mDatabases.size() > 3 && mDatabases.getLast().referenceCount == 0) {
            UserDatabase outUserDB = mDatabases.getLast();
            outUserDB.databae.close();
            mDatabases.remove(outUserDB);
        }
        return userDB;
    }

    private synchronized UserDatabase getDatabase(String userId) {
        if (userId == null) {
            return null;
        }
        Iterator<UserDatabase> iterator = mDatabases.iterator();
        while (iterator.hasNext()) {
            UserDatabase userDB = iterator.next();
            if (userDB.userId.equals(userId)) {
                return userDB;
            }
        }
        return null;
    }
}
