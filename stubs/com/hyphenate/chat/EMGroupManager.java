// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMGroupManager: hands the group events
// that the IM relay queues ({"kind":"group","event":...,"args":[...]}) to the group listeners.
package com.hyphenate.chat;

import android.util.Log;

import com.hyphenate.EMGroupChangeListener;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a duplicate-free list of group listeners and, through onGroupEvent, calls the method named
 * by a relay event on each of them with up to four string arguments. Unlike the SDK's class, this
 * stub offers no group operations such as creating, joining or listing groups.
 */
public class EMGroupManager {
    private static final String TAG = "EMGroupManager";

    private final List<EMGroupChangeListener> groupChangeListeners =
            new CopyOnWriteArrayList<EMGroupChangeListener>();

    EMGroupManager() {
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (!groupChangeListeners.contains(listener)) {
            groupChangeListeners.add(listener);
        }
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        groupChangeListeners.remove(listener);
    }

    /** Calls the listener method named by event with args (missing args are null). */
    void onGroupEvent(String event, JSONArray args) {
        String[] a = new String[4];
        for (int i = 0; args != null && i < a.length && i < args.length(); i++) {
            a[i] = args.isNull(i) ? null : args.optString(i);
        }
        for (EMGroupChangeListener listener : groupChangeListeners) {
            switch (event) {
                case "onInvitationReceived":
                    listener.onInvitationReceived(a[0], a[1], a[2], a[3]);
                    break;
                case "onApplicationReceived":
                    listener.onApplicationReceived(a[0], a[1], a[2], a[3]);
                    break;
                case "onApplicationAccept":
                    listener.onApplicationAccept(a[0], a[1], a[2]);
                    break;
                case "onApplicationDeclined":
                    listener.onApplicationDeclined(a[0], a[1], a[2], a[3]);
                    break;
                case "onInvitationAccepted":
                    listener.onInvitationAccepted(a[0], a[1], a[2]);
                    break;
                case "onInvitationDeclined":
                    listener.onInvitationDeclined(a[0], a[1], a[2]);
                    break;
                case "onUserRemoved":
                    listener.onUserRemoved(a[0], a[1]);
                    break;
                case "onGroupDestroyed":
                    listener.onGroupDestroyed(a[0], a[1]);
                    break;
                case "onAutoAcceptInvitationFromGroup":
                    listener.onAutoAcceptInvitationFromGroup(a[0], a[1], a[2]);
                    break;
                default:
                    Log.w(TAG, "unknown group event " + event);
                    return;
            }
        }
    }
}
