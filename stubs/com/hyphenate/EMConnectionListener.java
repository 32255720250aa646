// Stand-in for the Hyphenate IM SDK's com.hyphenate.EMConnectionListener.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    /**
     * @param error 206 when the account logged in on another device; 202 when the relay no
     *              longer knows the session; 2 when the relay can't be reached
     */
    void onDisconnected(int error);
}
