// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.model.EaseNotifier: raises one Android
// notification for new messages that the settings provider allows. A subclass may change the
// title, text, icon and the intent that the notification opens.
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.controller.EaseUI;

import java.util.List;

public class EaseNotifier {
    protected static final String CHANNEL_ID = "ease_notifier";
    protected static final int NOTIFY_ID = 341;

    protected Context appContext;
    protected NotificationManager notificationManager;

    public EaseNotifier init(Context context) {
        appContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return this;
    }

    /** Notifies about the newest of these messages that the settings provider allows. */
    public synchronized void onNewMesg(List<EMMessage> messages) {
        if (notificationManager == null) {
            return;
        }
        // In this stub no sound is played, the phone never vibrates, and the settings provider is
        // never asked about sound or vibration, whereas the kit's notifier plays a tone and
        // vibrates when the provider allows them.
        EMMessage newest = null;
        for (EMMessage message : messages) {
            if (isNotifyAllowed(message)) {
                newest = message;
            }
        }
        if (newest != null) {
            sendNotification(newest);
        }
    }

    protected boolean isNotifyAllowed(EMMessage message) {
        EaseUI.EaseSettingsProvider provider = EaseUI.getInstance().getSettingsProvider();
        return provider == null || provider.isMsgNotifyAllowed(message);
    }

    protected void sendNotification(EMMessage message) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(appContext, CHANNEL_ID)
                : new Notification.Builder(appContext);
        String text = getContentText(message);
        builder.setSmallIcon(getSmallIcon(message))
                .setContentTitle(getContentTitle(message))
                .setContentText(text)
                .setTicker(text)
                .setWhen(message.getMsgTime())
                .setAutoCancel(true);
        Intent intent = getLaunchIntent(message);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(NOTIFY_ID, builder.build());
    }

    /** The sender's IM id. */
    protected String getContentTitle(EMMessage message) {
        return message.getFrom();
    }

    protected String getContentText(EMMessage message) {
        switch (message.getType()) {
            case TXT:
                return ((EMTextMessageBody) message.getBody()).getMessage();
            case IMAGE:
                return "[图片]";
            case VOICE:
                return "[语音]";
            case VIDEO:
                return "[视频]";
            case FILE:
                return "[文件]";
            case LOCATION:
                return "[位置]";
            default:
                return "新消息";
        }
    }

    protected int getSmallIcon(EMMessage message) {
        return android.R.drawable.stat_notify_chat;
    }

    /** The app's launcher activity. */
    protected Intent getLaunchIntent(EMMessage message) {
        return appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
    }
}
