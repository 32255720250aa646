// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.controller.EaseUI. init keeps a notifier
// that the app set before it (only without one does it make its own) and initialises it.
package com.hyphenate.easeui.controller;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.model.EaseNotifier;

public class EaseUI {
    private static EaseUI instance;

    private EaseNotifier notifier;
    private EaseSettingsProvider settingsProvider;
    private boolean sdkInited;

    /** What the app allows for a message: notification, sound, vibration; and the speaker. */
    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);

        boolean isSpeakerOpened();
    }

    private EaseUI() {
    }

    public synchronized static EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    /** Initialises the IM client and the notifier once; later calls return true at once. */
    public synchronized boolean init(Context context, EMOptions options) {
        if (sdkInited) {
            return true;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EMClient.getInstance().init(appContext, options);
        if (notifier == null) {
            notifier = new EaseNotifier();
        }
        notifier.init(appContext);
        sdkInited = true;
        return true;
    }

    public void setNotifier(EaseNotifier notifier) {
        this.notifier = notifier;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public void setSettingsProvider(EaseSettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    /** The app's settings provider, or null when none was set. */
    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }
}
