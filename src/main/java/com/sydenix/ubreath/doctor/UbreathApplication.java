/*
 * Sets up the app in every process: it creates a crash handler and exposes the instance through
 * getInstance. Only in the process named like the package does it also start the core and daemon
 * services, set up the Hyphenate/EaseUI chat client and initialize RemindMessageManager.
 * initEaseMob wires the chat callbacks. Group messages are filtered for notifications through
 * RemindMessageManager and ClientManager, and any group change reloads the group list. A
 * disconnection either retries auto-login or, for code 206, posts a forced logout to mHandler,
 * which logs out, reopens the login screen and shows a toast. getApkVersion and getNetworkState
 * are helpers that other code reads through the shared instance.
 */
package com.sydenix.ubreath.doctor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.conversation.MyEaseNotifier;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.RemindMessageManager;
import com.sydenix.ubreath.doctor.crash.UncaughtCrashHandler;
import com.sydenix.ubreath.doctor.login.LoginActivity;
import com.sydenix.ubreath.doctor.service.CoreService;
import com.sydenix.ubreath.doctor.service.DaemonService;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UbreathApplication extends Application
{
    /**
     * The only message type mHandler acts on; the connection listener posts it when the account is
     * signed in elsewhere.
     */
    private static final int MSG_TYPE_FORCE_LOGOUT = 1;
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static UbreathApplication instance;
    public static UbreathApplication getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Built in every process, before the main-process check below.
        new UncaughtCrashHandler(getApplicationContext());
        instance = this;
        //只在主进程中进行初始化工作
        if ("com.sydenix.ubreath.doctor".equals(getCurrentProcessName()))
        {
            startServices(getApplicationContext());
            initEaseMob();
            RemindMessageManager.getInstance().init();
        }
    }

    //初始化环信
    private void initEaseMob()
    {
        // The notifier is set before EaseUI is initialized, and the settings provider and
        // listeners are registered after it.
        EaseUI.getInstance().setNotifier(new MyEaseNotifier());
        EaseUI.getInstance().init(getApplicationContext(), null);
        EMClient.getInstance().setDebugMode(false);
        EaseUI.getInstance().setSettingsProvider(new EaseUI.EaseSettingsProvider()
        {
            @Override
            public boolean isMsgNotifyAllowed(EMMessage message)
            {
                // Notifications are allowed for all messages except those isSilenceChatGroup
                // marks; sound, vibration and speaker are always on.
                return !isSilenceChatGroup(message);
            }

            @Override
            public boolean isMsgSoundAllowed(EMMessage message)
            {
                return true;
            }

            @Override
            public boolean isMsgVibrateAllowed(EMMessage message)
            {
                return true;
            }

            @Override
            public boolean isSpeakerOpened()
            {
                return true;
            }

            private boolean isSilenceChatGroup(EMMessage message)
            {
                // Only group messages can be silenced. A message that RemindMessageManager reports
                // as reminding the user is always notified; otherwise the group's not-notified
                // setting in ClientManager decides.
                if (message.getChatType() == EMMessage.ChatType.GroupChat)
                {
                    try
                    {
                        if (RemindMessageManager.getInstance().isRemindMe(message))
                        {
                            return false;
                        }
                    }
                    catch (HyphenateException e)
                    {
                        // A failure in the reminder check is only logged, and the decision falls
                        // back to the group setting.
                        e.printStackTrace();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // For a group message the recipient field holds the group id, which is the key
                    // for the not-notified setting.
                    String chatGroupId = message.getTo();
                    if (ClientManager.getInstance().isChatGroupNotNotified(chatGroupId))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                return false;
            }

        });

        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener()
        {

            @Override
            public void onMessageReceived(List<EMMessage> list)
            {
                Log.e("UbreathApp", "new Msg");
                // Each batch of received messages goes to the EaseUI notifier, which consults the
                // settings provider above. Command, ack and change events are ignored.
                EaseUI.getInstance().getNotifier().onNewMesg(list);
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> list)
            {

            }

            @Override
            public void onMessageReadAckReceived(List<EMMessage> list)
            {

            }

            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> list)
            {

            }

            @Override
            public void onMessageChanged(EMMessage emMessage, Object o)
            {

            }
        });
        //注册群组监听
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener()
        {
            // 当前用户收到群邀请
            @Override
            public void onInvitationReceived(String groupId, String groupName, String inviter, String reason)
            {
                // Every group change event, whatever its arguments, triggers the same full reload
                // of the group list from the server.
                refreshChatGroups();
            }

            // 收到加群申请
            @Override
            public void onApplicationReceived(String groupId, String groupName, String applicant, String reason)
            {
                refreshChatGroups();
            }

            // 当前用户申请加群，被其他人同意
            @Override
            public void onApplicationAccept(String groupId, String groupName, String accepter)
            {
                refreshChatGroups();
            }

            @Override
            public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason)
            {
                refreshChatGroups();
            }

            // 别人同意了群邀请
            @Override
            public void onInvitationAccepted(String groupId, String inviter, String reason)
            {
                refreshChatGroups();
            }

            // 别人拒绝了群邀请
            @Override
            public void onInvitationDeclined(String groupId, String invitee, String reason)
            {
                refreshChatGroups();
            }

            // 您被从群中踢掉
            @Override
            public void onUserRemoved(String groupId, String groupName)
            {
                refreshChatGroups();
            }

            //群被解散
            @Override
            public void onGroupDestroyed(String groupId, String groupName)
            {
                refreshChatGroups();
            }

            //收到邀请，无需验证，直接加入群
            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage)
            {
                refreshChatGroups();
            }
        });

        // Connection events are acted on only when the connection drops; onConnected does nothing.
        EMClient.getInstance().addConnectionListener(new EMConnectionListener()
        {
            @Override
            public void onConnected()
            {
            }

            @Override
            public void onDisconnected(int i)
            {
                // 206：账号在其他设备上登录
                if (i == 206)
                {
                    // The logout is posted to mHandler rather than run here, so the logout,
                    // activity start and toast run on the handler's thread, 100 ms later.
                    Message msg = new Message();
                    msg.what = MSG_TYPE_FORCE_LOGOUT;
                    mHandler.sendMessageDelayed(msg, 100);
                }
                else
                {
                    // For any other disconnect code, auto-login is retried only while
                    // ClientManager still reports a logged-in user, and its result is ignored.
                    if (ClientManager.getInstance().isLogin())
                    {
                        //环信连接已经断开，重新请求登录
                        ClientManager.getInstance().tryAutoLogin(new CommonCallback()
                        {
                            @Override
                            public void onSuccess()
                            {

                            }

                            @Override
                            public void onError(String state)
                            {

                            }
                        });
                    }
                }

            }
        });
    }

    //请求服务器更新群组列表
    private void refreshChatGroups()
    {
        // Both outcomes of the reload are ignored here.
        ClientManager.getInstance().loadChatGroups(new CommonCallback()
        {
            @Override
            public void onSuccess()
            {

            }

            @Override
            public void onError(String state)
            {

            }
        });
    }

    /**
     * Created during application construction, so it is bound to the looper of the thread that
     * constructs the application.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case MSG_TYPE_FORCE_LOGOUT:
                    ClientManager.getInstance().logout(new CommonCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            // The login screen opens only after logout succeeds. NEW_TASK is
                            // required to start an activity from a non-activity context, and
                            // CLEAR_TASK removes the screens left from the old session.
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(String state)
                        {

                        }
                    });
                    // The toast is shown right away, before and regardless of the logout outcome.
                    Toast.makeText(getApplicationContext(), "您的账号在其他设备上登录", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

    };

    private String getCurrentProcessName()
    {
        // Finds this process's name by matching its pid against the running-process list; returns
        // null when no entry matches.
        int currentProcessId = android.os.Process.myPid();
        String processName = null;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            if (process.pid == currentProcessId)
            {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    /**
     * 启动服务
     */
    public static void startServices(Context context)
    {
        // Static, so callers can start both services with any Context; each call sends a start
        // request for CoreService, then DaemonService.
        Intent intentCore = new Intent(context, CoreService.class);
        intentCore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intentCore);
        Intent intentDaemon = new Intent(context, DaemonService.class);
        intentDaemon.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intentDaemon);
    }

    /**
     * 获取APK版本号
     */
    public String getApkVersion()
    {
        // Returns the manifest versionName, or null if the package lookup throws.
        String version = null;
        try
        {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取当前网络状态
     *
     * @return 组装成json的网络状态
     */
    public String getNetworkState()
    {
        // Returns the plain text "without network" when there is no active network. Otherwise it
        // returns JSON such as {"state":"CONNECTED","type":"WIFI"}; if a put fails, the JSON built
        // so far is returned.
        String result = null;
        ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if (activeInfo == null)
        {
            result = "without network";
        }
        else
        {
            JSONObject js_network = new JSONObject();
            try
            {
                js_network.put("state", String.valueOf(activeInfo.getState()));
                js_network.put("type", activeInfo.getTypeName());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            result = js_network.toString();
        }
        return result;
    }

}
