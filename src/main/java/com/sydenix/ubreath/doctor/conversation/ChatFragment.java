/*
 * Specializes the Hyphenate EaseUI chat screen for a doctor. It sets up the title bar by peer
 * type: an id starting with "user_", "doctor_" or "server_", or a group chat. Extend-menu items
 * open picker activities, and onActivityResult turns their results into text or image messages
 * carrying extra attributes. A long press on a bubble opens a menu popup that acts on mCurrentMsg;
 * group @-mentions live in the input box as ImageSpans whose source holds the member id and become
 * a "remind" attribute on send. mHandler runs delayed UI work: the group notice check, the scroll
 * to the first unread message and the back-button unread count.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.RemindMessageManager;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.doctor.core.data.KnowledgeInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireInfo;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireModel;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.sydenix.ubreath.doctor.healthrecord.HealthRecordActivity;
import com.sydenix.ubreath.doctor.knowledge.KnowledgeDetailsActivity;
import com.sydenix.ubreath.doctor.knowledge.KnowledgesActivity;
import com.sydenix.ubreath.doctor.patients.DoctorDetailsActivity;
import com.sydenix.ubreath.doctor.questionnaire.QuestionnaireResultActivity;
import com.sydenix.ubreath.doctor.questionnaire.QuestionnairesActivity;
import com.sydenix.ubreath.doctor.selfinfo.ClinicTimeActivity;
import com.sydenix.ubreath.doctor.selfinfo.QuickResponseActivity;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.popwindow.BasePopwindow;
import com.sydenix.ubreath.doctor.widget.popwindow.EMMessageMenuPopWindow;
import com.sydenix.ubreath.doctor.widget.popwindow.GroupNoticePopWindow;
import com.sydenix.ubreath.doctor.widget.popwindow.RemindPopwindow;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseChatExtendMenu;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.util.PathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses fields inherited from EaseChatFragment: messageList, listView, inputMenu, conversation,
 * cameraFile, chatType and toChatUsername. chatType is compared with 1 for one-to-one chats and 2
 * for group chats throughout.
 */
public class ChatFragment extends EaseChatFragment {

    /**
     * Extend-menu ids are handed to registerExtendMenuItem and come back as itemId in
     * MyMenuItemClickListener.onClick, so each value must stay distinct.
     */
    private static final int ITEM_IMAGE = 0;
    private static final int ITEM_TAKE_PHOTO = 1;
    private static final int ITEM_QUICK_RESPOSNE = 2;
    private static final int ITEM_QUESTIONNAIRE = 3;
    private static final int ITEM_CLINIC_TIME = 4;
    private static final int ITEM_KNOWLEDGE = 5;
    private static final int ITEM_FLOW_VISIT = 6;

    // 聊天对象信息
    private DoctorInfo mDoctor;
    /**
     * Set only when the one-to-one peer id starts with "user_"; for any other chat it stays null,
     * which the star button handler checks before acting.
     */
    private PatientInfo mPatient;
    /**
     * Looked up from the ClientManager cache for group chats and may be null if the group is not
     * cached; the menu, @ and notice code each test it or run only after it was set.
     */
    private GroupInfo mGroup;

    private TextView titleTextView;
    private TextView memberCountTextView;
    private View backLayout;
    private TextView backTextView;
    private ImageView aiteImageView;
    private ImageView importantImageView;
    private ImageView menuImageView;
    private View unreadMsgLayout;
    private TextView unreadMsgTextView;

    /**
     * Cleared in onAnimationEnd once the banner is gone, so this animation serves a single hide
     * per fragment.
     */
    private Animation mHideScrollToUnreadAnim;

    // 重要联系人弹窗
    private RemindPopwindow mRemindPop;
    // 最新群助手弹窗
    private GroupNoticePopWindow mGroupNoticePop;
    // 消息操作弹窗
    private EMMessageMenuPopWindow mMenuPop;
    // 被长按的消息
    private EMMessage mCurrentMsg;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must differ from the others in this group.
     */
    private static final int REQ_CODE_SEND_QUESTIONNAIRE = 1;
    private static final int REQ_CODE_SEND_KNOWLEDGE = 2;
    private static final int REQ_CODE_SEND_QUICK_RESPONSE = 3;
    private static final int REQ_CODE_SEND_CLINIC_TIME = 4;
    private static final int REQ_CODE_CHATGROUP_DETAILS = 5;
    private static final int REQ_CODE_GROUP_NOTICES = 6;
    private static final int REQ_CODE_AITE_SOMEONE = 7;
    private static final int REQ_CODE_CAMERA = 8;
    private static final int REQ_CODE_LOCAL_IMAGE = 9;
    private static final int REQ_CODE_FORWARD_MSG = 10;
    private static final int REQ_CODE_HEALTH_RECORD = 11;

    /**
     * Permission request codes are a separate space from activity request codes, so sharing the
     * value 1 with REQ_CODE_SEND_QUESTIONNAIRE does not clash.
     */
    private static final int REQ_PERMISSION_CAMERA = 1;

    /**
     * Values for Message.what handled in mHandler.handleMessage.
     */
    private static final int MSG_TYPE_REFRESH_GROUP_NOTICE = 1;
    private static final int MSG_TYPE_SCORLL_TO_FIRST_UNREAD = 2;
    private static final int MSG_TYPE_NEW_MSG = 3;

    /**
     * itemIds, itemStrings and itemdrawables are parallel arrays: index i in all three describes
     * one menu item, and registerExtendMenuItem picks items by index, so adding an entry to one
     * array means adding it at the same index in all three.
     */
    protected int[] itemIds = new int[] {
            ITEM_IMAGE, ITEM_TAKE_PHOTO, ITEM_QUICK_RESPOSNE,ITEM_QUESTIONNAIRE, ITEM_CLINIC_TIME,
            ITEM_KNOWLEDGE
    };
    protected int[] itemStrings = new int[] { R.string.image, R.string.take_photo,
            R.string.quick_response, R.string.questionnaire, R.string.clinic_time, R.string.knowledge
    };
    protected int[] itemdrawables = new int[] { R.drawable.send_image,
            R.drawable.send_camera, R.drawable.send_quick_response, R.drawable.send_questionnaire, R.drawable.send_clinic_time,
            R.drawable.send_knowledge
    };
    protected MyMenuItemClickListener extendMenuItemClickListener = new MyMenuItemClickListener();

    // 环信重点消息回调
    private RemindMessageManager.OnRemindMessageReceivedListener mOnRemindMsgReceivedListener;


    /**
     * Set by findFirstUnreadMsg and cleared by hideUnreadMsgLayout; while it is non-null, the
     * scroll listener checks whether this message has come into view.
     */
    private EMMessage mFirstUnreadMsg;

    /**
     * Read once in initData and used as the fill colour of the @-mention chip bitmaps drawn in
     * atSomeone.
     */
    private int mRemindMessageBackColor;


    /**
     * Index of an '@' just typed in the input box, or -1 when none is pending; the
     * REQ_CODE_AITE_SOMEONE result deletes that one character before inserting the mention chip,
     * then resets this to -1.
     */
    private int mAtStart = -1;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the fragment; the loader callbacks and onMessageReceived post here so the view work
     * runs on that looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_REFRESH_GROUP_NOTICE:
                    setUpGroupNotice();
                    break;

                case MSG_TYPE_SCORLL_TO_FIRST_UNREAD:
                    // arg1 carries the list position that scrollToFirstUnreadMsg computed when the
                    // message was posted.
                    listView.smoothScrollToPosition(msg.arg1);
                    break;

                case MSG_TYPE_NEW_MSG:
                    refreshUnreadMsgCount();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates fragment_chat, which must contain every id looked up in initMyView (tv_title,
        // iv_aite, ll_unread_msg and the others) or those lookups yield null.
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call comes first because messageList, listView and conversation are read right
        // after it.
        super.onActivityCreated(savedInstanceState);
        // 消息列表: 昵称头像由ChatMessagesAdapter加载, 问卷、环教知识和随访消息显示为卡片
        messageList.setAdapter(new ChatMessagesAdapter(getActivity(), toChatUsername, chatType, listView),
                new MyCustomRowProvider(getActivity()));
        // Order matters: views are found before listeners are attached and before initData fills
        // them. initPop runs after initData, but the group notice check that setUpGroup schedules
        // arrives 200 ms later through mHandler, after mGroupNoticePop exists.
        initMyView();
        initMyOnAction();
        initAnimation();
        initData();
        initPop();
        initListeners();
    }

    @Override
    public void onDestroy() {
        // 清理此聊天对话框的未读消息，因为此聊天界面不会显示未读消息。
        conversation.markAllMessagesAsRead();

        // 某会话中接收到环信重点消息时，使用群聊环信ID来存放此重点消息
        if (chatType == 2) {
            // A remind message received in a group chat is stored under the group's chat id, so
            // leaving the screen drops the stored ones for this group.
            ClientManager.getInstance().removeRemindMsgsByGroup(toChatUsername);
        }

        // Unregisters the remind listener before the base class tears down, so no refresh reaches
        // messageList afterwards.
        releaseListeners();

        super.onDestroy();
    }

    private void initMyView() {
        titleTextView = (TextView) getView().findViewById(R.id.tv_title);
        memberCountTextView = (TextView)getView().findViewById(R.id.tv_member_count);
        backLayout = getView().findViewById(R.id.ll_back);
        backTextView = (TextView) getView().findViewById(R.id.tv_back);
        aiteImageView = (ImageView) getView().findViewById(R.id.iv_aite);
        importantImageView = (ImageView)getView().findViewById(R.id.iv_important);
        menuImageView = (ImageView) getView().findViewById(R.id.iv_menu);
        unreadMsgLayout = getView().findViewById(R.id.ll_unread_msg);
        unreadMsgTextView = (TextView) getView().findViewById(R.id.tv_unread_msg);

    }

    private void initMyOnAction() {
        // 返回按钮事件响应
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition is called straight after finish so the back animation
                // replaces the default exit transition.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        // 菜单按钮事件响应
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 如果是单聊，查看两者的个人主页
                if (chatType == 1) {
                    // 如果是聊天对象是患者,跳转到该患者的健康档案
                    if (toChatUsername.startsWith("user_")) {
                        // substring(5) strips the "user_" prefix, e.g. "user_42" becomes user_id
                        // "42".
                        Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
                        intent.putExtra("user_id", toChatUsername.substring(5));
                        // 启动查看健康档案界面，结果由onActivityResult统一处理
                        startActivityForResult(intent, REQ_CODE_HEALTH_RECORD);
                    }
                    else {
                        // 其它情况都跳转到医生详情界面
                        Intent intent = new Intent(getActivity(), DoctorDetailsActivity.class);
                        // initData hides the menu button for "server_" and other peers, so
                        // one-to-one clicks reaching this branch come from "doctor_" ids;
                        // substring(7) strips that prefix, e.g. "doctor_17" becomes "17".
                        intent.putExtra("doc_id", toChatUsername.substring(7));
                        intent.putExtra("from_chat", true);
                        startActivity(intent);
                    }

                }
                // 如果是群聊，查看群主页
                else if (chatType == 2 && mGroup != null) {
                    // Opened for a result so a rename or a group exit is picked up in
                    // onActivityResult under REQ_CODE_CHATGROUP_DETAILS.
                    Intent intent = new Intent(getActivity(), ChatGroupDetailsActivity.class);
                    intent.putExtra("group_id", mGroup.getGroupId());
                    startActivityForResult(intent, REQ_CODE_CHATGROUP_DETAILS);
                }
            }
        });

        // 加星按钮事件响应
        importantImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换患者的重点状态，成功后再更新图标
                if (mPatient != null) {
                    // The icon is not changed here; setPatientImportant refreshes it only in the
                    // server's success callback.
                    setPatientImportant(!mPatient.isImportant());
                }
            }
        });

        // 聊天消息项点击事件响应;并设置长按弹出菜单的回调
        messageList.setItemClickListener(new EaseChatMessageList.MessageListItemClickListener() {

            // 重发按钮点击事件 *********************************************************************************************
            @Override
            public void onResendClick(EMMessage message) {
                // Resend is allowed for a FAIL message, or for one still in CREATE more than 10 s
                // (10*1000 ms) after its timestamp. A message created 12 s ago qualifies; one
                // created 5 s ago does not.
                if(message.status() == EMMessage.Status.FAIL||(message.status() == EMMessage.Status.CREATE
                        &&System.currentTimeMillis()-message.getMsgTime()>10*1000)){
                    resendMessage(message);
                    // The timestamp is reset after resending, so the 10 s window starts again for
                    // the same message.
                    message.setMsgTime(System.currentTimeMillis());
                    Toast.makeText(getActivity(),"已重发",Toast.LENGTH_SHORT).show();

                }
            }


            // bubble点击事件 ***********************************************************************************************
            @Override
            public boolean onBubbleClick(EMMessage message) {
                // The attribute holds the URL built in sendKnowledge. Stripping the prefix by
                // length yields the id, e.g. URL + "/Home/Index/knowledge?id=" + "35" gives "35",
                // so the prefix here must match the one used when sending.
                if (message.getStringAttribute("huanjiao_zhishi", null) != null) {
                    // 点击环教知识项跳转到知识详情
                    Intent intent = new Intent(getActivity(), KnowledgeDetailsActivity.class);
                    //取出url
                    String url = message.getStringAttribute("huanjiao_zhishi", null);

                    String firstpart = HttpClientManager.URL + "/Home/Index/knowledge?id=";
                    int length = firstpart.length();
                    //得到url的ID
                    String knowledge_id = url.substring(length);
                    //传递id
                    intent.putExtra("knowledge_id", knowledge_id);
                    startActivity(intent);
                } else if (message.getStringAttribute("survey_wenjuan", null) != null) {
                    // 点击问卷调查项跳转到问卷结果
                    Intent intent = new Intent(getActivity(), QuestionnaireResultActivity.class);
                    //取出url
                    String url = message.getStringAttribute("survey_wenjuan", null);

                    // Same scheme as the knowledge branch, with the prefix written by
                    // sendQuestionnaire; e.g. URL + "/Home/Index/interview_write?id=" + "8" gives
                    // questionnaire_id "8".
                    String firstpart = HttpClientManager.URL + "/Home/Index/interview_write?id=";
                    int length = firstpart.length();
                    //得到url的ID
                    String questionnaire_id = url.substring(length);
                    //传递id
                    intent.putExtra("questionnaire_id", questionnaire_id);
                    startActivity(intent);
                }
                // Returns false even after opening a detail screen, so the click is reported to
                // the caller as not consumed.
                return false;
            }


            // bubble长按事件 ************************************************************************************************
            @Override
            public void onBubbleLongClick(EMMessage message) {
                // 如果是接收的消息，不能重发和撤回
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    // Received messages can be neither resent nor revoked, so both options are
                    // switched off before the menu is shown.
                    mMenuPop.setCanResend(false);
                    mMenuPop.setCanRevoke(false);
                }
                // 如果是发送的消息
                else {
                    // 能撤销
                    mMenuPop.setCanRevoke(true);
                    // 如果是发送失败的，要加上重发
                    mMenuPop.setCanResend(message.status() == EMMessage.Status.FAIL || message.status() == EMMessage.Status.CREATE);
                }

                // 如果是文本消息，可以复制
                if (message.getType() == EMMessage.Type.TXT) {
                    mMenuPop.setCanCopy(true);
                }
                else {
                    mMenuPop.setCanCopy(false);
                }

                // 如果是普通消息，可以转发
                MyCustomRowProvider provider = new MyCustomRowProvider(null);
                if (provider.getCustomChatRowType(message) == 0 &&
                        (message.getType() == EMMessage.Type.TXT || message.getType() == EMMessage.Type.IMAGE)) {
                    mMenuPop.setCanForward(true);
                }
                else {
                    mMenuPop.setCanForward(false);
                }

                // Kept for the popup's onSelected handler and, on forward, until the
                // REQ_CODE_FORWARD_MSG result arrives.
                mCurrentMsg = message;

                // 弹出消息操作弹窗
                mMenuPop.show(null, getView());
            }


            // user头像点击事件 *********************************************************************************************
            @Override
            public void onUserAvatarClick(String username) {
                // 医生的头像，前往医生详情
                if (username.startsWith("doctor_")) {
                    Intent intent = new Intent(getActivity(), DoctorDetailsActivity.class);
                    intent.putExtra("doc_id", username.substring(7));

                    // from_chat is set for one-to-one chats and for one's own avatar in a group;
                    // another doctor's avatar in a group opens the details screen without it.
                    if (chatType != 2 ||
                            ClientManager.getInstance().getHuanxinId().equals(username)) {
                        intent.putExtra("from_chat", true);
                    }

                    startActivity(intent);
                }
                else if(username.startsWith("user_")){
                    // The user id is the peer id minus the 5-character "user_" prefix.
                    Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
                    //取出用户id，不会为null
                    String user_id = username.substring(5);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("from_chat", true);
                    if(chatType == 2){
                        // from_group is added only when the avatar was tapped in a group chat.
                        intent.putExtra("from_group",true);
                    }
                    startActivity(intent);
                }
            }


            // user头像长按事件 *********************************************************************************************
            @Override
            public void onUserAvatarLongClick(String username) {
                // 群聊状态，长按别人头像，进行@
                if (chatType == 2 &&
                        !username.equals(ClientManager.getInstance().getHuanxinId())) {
                    // Long-pressing one's own avatar in a group does nothing; any other member's
                    // avatar inserts a mention chip.
                    atSomeone(username);
                }
            }

        });

        // @按钮事件响应
        aiteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Member selection needs the group id, so the button does nothing until mGroup is
                // known.
                if (mGroup == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), GroupMemberChooseActivity.class);
                intent.putExtra("group_id", mGroup.getGroupId());
                startActivityForResult(intent, REQ_CODE_AITE_SOMEONE);
                // Same picker and request code as typing '@', but mAtStart stays -1 here, so
                // nothing is deleted from the input box when the result comes back.
                getActivity().overridePendingTransition(R.anim.zoomupin, R.anim.zoomupout);
            }
        });

        // Tapping the banner scrolls to the first unread message; the scroll listener then hides
        // the banner once that row becomes visible.
        unreadMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToFirstUnreadMsg();
            }
        });

        // The scroll listener is attached after 700 ms, the same delay initData uses before
        // deciding whether to show the unread banner.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // 如果第一个可见的项即为未读消息，那么不显示
                        if (mFirstUnreadMsg != null) {
                            int firstUnreadMsgPosition = conversation.getMessagePosition(mFirstUnreadMsg);
                            // Tests whether the unread message lies in the visible range, e.g.
                            // firstVisibleItem 10 with 8 visible items covers positions 10 to 17,
                            // so an unread message at 12 hides the banner.
                            if (firstVisibleItem <= firstUnreadMsgPosition && firstVisibleItem + visibleItemCount > firstUnreadMsgPosition) {
                                // hideUnreadMsgLayout also removes this scroll listener, so the
                                // banner is hidden only once.
                                hideUnreadMsgLayout();
                            }
                        }
                    }
                });
            }
        }, 700);

        // @某人功能所需
        if (chatType == 2) {
            // The '@' watcher is added only in group chats, where mentions make sense.
            inputMenu.getPrimaryMenu().getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 新增一个字符情况考虑弹出@窗
                    if (count == 1 && s.charAt(start) == '@' && mGroup != null) {
                        Intent intent = new Intent(getActivity(), GroupMemberChooseActivity.class);
                        intent.putExtra("group_id", mGroup.getGroupId());
                        startActivityForResult(intent, REQ_CODE_AITE_SOMEONE);
                        getActivity().overridePendingTransition(R.anim.zoomupin, R.anim.zoomupout);
                        // 保存当前位置
                        mAtStart = start;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void initAnimation() {
        // Slides the unread banner out to the right when hideUnreadMsgLayout starts it.
        mHideScrollToUnreadAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hidetoright);
        mHideScrollToUnreadAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The layout is set to GONE only when the animation ends, so it stays in place
                // while sliding out.
                unreadMsgLayout.setVisibility(View.GONE);
                mHideScrollToUnreadAnim = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // 加载界面信息
    private void initData() {
        // Cached once so every mention chip drawn later uses the same background colour.
        mRemindMessageBackColor = getResources().getColor(R.color.colorBackgroundLight);

        // The loader fills the title from the peer id; the branches below may set the title again
        // from cached patient or doctor data, or from group data.
        UserNickandAvatarLoader.with(getActivity()).client(HttpClientManager.getInstance().getClient())
                .key(toChatUsername).into(titleTextView);
        // 根据聊天类型找到相应的对象的信息并显示
        switch (chatType) {
            // One-to-one chat: the @ button is hidden, and the menu icon and star button depend on
            // the peer's id prefix.
            case 1:
                aiteImageView.setVisibility(View.GONE);
                menuImageView.setImageResource(R.drawable.icon_healthrecord);
                // 如果聊天对象是用户，加星按钮可见
                if (toChatUsername.startsWith("user_")) {
                    importantImageView.setVisibility(View.VISIBLE);
                    // The patient comes from the ClientManager cache and may be null, in which
                    // case setUpPatient leaves the title and star icon untouched.
                    mPatient = ClientManager.getInstance().getPatient(toChatUsername.substring(5));
                    setUpPatient();
                }
                // 如果聊天对象是医生，加星按钮不可见
                else if (toChatUsername.startsWith("doctor_")) {
                    importantImageView.setVisibility(View.GONE);
                    // Doctor peers get the doctor-details icon instead of the health-record icon
                    // set above.
                    mDoctor = ClientManager.getInstance().getDoctorFriend(toChatUsername.substring(7));
                    menuImageView.setImageResource(R.drawable.icon_doctor_detail);
                    setUpDoctor();
                }
                // 客服对话
                else if (toChatUsername.startsWith("server_")) {
                    // Customer-service chats get a fixed title, and both header buttons are hidden
                    // so neither click handler can run.
                    titleTextView.setText("优呼吸客服");
                    importantImageView.setVisibility(View.GONE);
                    menuImageView.setVisibility(View.GONE);
                }
                // 其它情况下，加星按钮不可见
                else {
                    // Any other peer id is shown as the raw id with no header buttons.
                    titleTextView.setText(toChatUsername);
                    importantImageView.setVisibility(View.GONE);
                    menuImageView.setVisibility(View.GONE);
                }
                break;

            // Group chat: the @ button is shown and the star button is hidden.
            case 2:
                // 如果聊天对象是群组，@按钮可见，加星按钮不可见
                aiteImageView.setVisibility(View.VISIBLE);
                menuImageView.setImageResource(R.drawable.icon_group_info);
                importantImageView.setVisibility(View.GONE);

                // 获取群信息，成员加载完成后刷新群公告
                mGroup = ClientManager.getInstance().getChatGroupByHuanxinId(toChatUsername);
                // Member loading is started only for a cached group; its success posts a notice
                // refresh through mHandler instead of touching views from the callback.
                if (mGroup != null) {
                    ClientManager.getInstance().loadChatGroupMembers(mGroup.getGroupId(),
                            new CommonCallback() {
                                @Override
                                public void onSuccess() {
                                    Message msg = new Message();
                                    msg.what = MSG_TYPE_REFRESH_GROUP_NOTICE;
                                    mHandler.sendMessage(msg);
                                }

                                @Override
                                public void onError(String state) {

                                }
                            });
                }

                // setUpGroup also schedules a notice refresh after 200 ms, so the notice may be
                // checked twice; it is shown only while still unread.
                setUpGroup();
                break;

            default:
                break;
        }

        // Runs before the delayed runnable because it may reload messages into the conversation
        // and sets mFirstUnreadMsg, both used when the banner is decided.
        final int unreadMsgCount = findFirstUnreadMsg();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 如果未读消息个数小于等于屏幕中的项数，则不显示未读消息按钮，大于的话就显示
                if (unreadMsgCount <= listView.getChildCount()) {
                    unreadMsgLayout.setVisibility(View.GONE);
                }
                else {
                    if (unreadMsgCount > 99) {
                        unreadMsgLayout.setVisibility(View.VISIBLE);
                        unreadMsgTextView.setText("99+条新消息");
                    }
                    else {
                        unreadMsgLayout.setVisibility(View.VISIBLE);
                        unreadMsgTextView.setText(unreadMsgCount + "条新消息");
                    }
                }

                // 显示其它会话的未读消息个数
                refreshUnreadMsgCount();
            }
        }, 700);
    }

    // 初始化弹窗
    private void initPop() {
        // The popups are built once here and reused for every later show call.
        mRemindPop = new RemindPopwindow(getActivity());
        mGroupNoticePop = new GroupNoticePopWindow(getActivity());
        mGroupNoticePop.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String selected) {
                // 点击最新群助手弹窗，进入群助手界面
                if ("more".equals(selected)) {
                    // Only the "more" choice opens the full notices screen, and its result is
                    // handled with the group details result.
                    Intent intent = new Intent(getActivity(), GroupNoticesActivity.class);
                    intent.putExtra("group_id", mGroup.getGroupId());
                    startActivityForResult(intent, REQ_CODE_GROUP_NOTICES);
                }
            }

            @Override
            public void onCancel() {

            }
        });

        mMenuPop = new EMMessageMenuPopWindow(getActivity());
        mMenuPop.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String selected) {
                // Dispatches on the action string from the message menu. Each finished action
                // clears mCurrentMsg, except forward, which keeps it for the REQ_CODE_FORWARD_MSG
                // result.
                switch (selected) {
                    case "resend":
                        // Goes through the overridden sendMessage, so a customer-service message
                        // gets its visitor attribute again.
                        sendMessage(mCurrentMsg);
                        mCurrentMsg = null;
                        break;
                    case "forward":
                        // An image is forwarded by its local file path in copyEMMessage, so the
                        // file must exist on the device first.
                        if (mCurrentMsg.getType() == EMMessage.Type.IMAGE) {
                            String filePath = ((EMImageMessageBody)mCurrentMsg.getBody()).getLocalUrl();
                            File file = new File(filePath);
                            // 如果文件不存在，不能转发
                            if (!file.exists()) {
                                Toast.makeText(getActivity(), "请先点击图片打开大图后再转发", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        Intent intent = new Intent(getActivity(), SearchFriendsAndGroupsActivity.class);
                        // The current conversation's id is passed as "remove" so the target picker
                        // can leave it out.
                        intent.putExtra("remove", conversation.getUserName());
                        startActivityForResult(intent, REQ_CODE_FORWARD_MSG);
                        break;
                    case "copy":
                        EMTextMessageBody body = (EMTextMessageBody) mCurrentMsg.getBody();
                        // Above API level 11 the content ClipboardManager with ClipData is used;
                        // older levels use the text ClipboardManager.
                        if (android.os.Build.VERSION.SDK_INT > 11) {
                            ClipboardManager c = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            c.setPrimaryClip(ClipData.newPlainText("ubreath", body.getMessage()));
                        }
                        else {
                            android.text.ClipboardManager c = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            c.setText(body.getMessage());
                        }
                        mCurrentMsg = null;
                        break;
                    case "revoke":
                        long sendTime = mCurrentMsg.getMsgTime();
                        long currentTime = System.currentTimeMillis();
                        // The revoke window is 2 * 60 * 1000 = 120000 ms; a message sent 3 minutes
                        // ago gets the toast and stays.
                        if (currentTime - sendTime > 2 * 60 * 1000) {
                            Toast.makeText(getActivity(), "发送时间超过2分钟的消息,不能被撤回", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // 发送命令消息，当对方收到时撤回本地消息
                        final EMMessage revokeMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                        revokeMsg.setTo(conversation.getUserName());
                        revokeMsg.setReceipt(conversation.getUserName());
                        HashMap<String, String> params = new HashMap<>();
                        params.put("msgId", mCurrentMsg.getMsgId());
                        // The msgId attribute names the message the receiving side should remove.
                        revokeMsg.setAttribute("msgId", mCurrentMsg.getMsgId());
                        // The command body's action string "revoke" marks this CMD message as a
                        // revoke request.
                        EMCmdMessageBody body1 = new EMCmdMessageBody("revoke");
                        revokeMsg.addBody(body1);
                        sendMessage(revokeMsg);
                        // The original is removed from the local conversation right after the
                        // command is sent.
                        conversation.removeMessage(mCurrentMsg.getMsgId());
                        mCurrentMsg = null;
                        break;
                    case "delete":
                        // Deletes the message only from the local conversation, then refreshes the
                        // list so the row disappears.
                        conversation.removeMessage(mCurrentMsg.getMsgId());
                        messageList.refresh();
                        mCurrentMsg = null;
                        break;
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    // 监听相关
    private void initListeners() {
        // 当会话中有重点消息时，刷新列表以取得各项消息的重点状态
        if (mOnRemindMsgReceivedListener == null) {
            // The null check keeps a second call from registering another listener.
            mOnRemindMsgReceivedListener = new RemindMessageManager.OnRemindMessageReceivedListener() {
                @Override
                public void onRemindMessageReceived() {
                    messageList.refresh();
                }
            };

            // Any remind message triggers a full list refresh so rows can redraw their remind
            // state.
            RemindMessageManager.getInstance().addOnRemindMsgReceivedListener(mOnRemindMsgReceivedListener);
        }
    }

    private void releaseListeners() {
        // Safe to call repeatedly: after the first call the field is null and the body is skipped.
        if (mOnRemindMsgReceivedListener != null) {
            RemindMessageManager.getInstance().removeOnRemindMsgReceivedListener(mOnRemindMsgReceivedListener);
            mOnRemindMsgReceivedListener = null;
        }
    }

    // 点击@某人
    private void atSomeone(String huanxinId) {
        // Mentions work only in a group chat with a known group.
        if (mGroup != null && chatType == 2) {
            // 如果编辑框中还不包含这个人的@信息，才将name从视图中取下来设置进编辑框中
            if (!isContainsAtUserId(huanxinId)) {
                String userName = null;
                // The name comes from the group member list first and otherwise from cached user
                // info; with neither available, a toast asks to try again.
                GroupInfo.GroupMemberInfo member = mGroup.getGroupMember(huanxinId);
                if (member != null) {
                    userName = member.getName();
                }
                // 依赖之前加载的好友信息
                else {
                    SimpleUserInfo simpleUser = ClientManager.getInstance().getSimpleUserInfo(huanxinId);
                    if (simpleUser != null) {
                        userName = simpleUser.getName();
                    }
                }

                if (userName == null) {
                    Toast.makeText(getActivity(), "网络不给力,请稍后", Toast.LENGTH_SHORT).show();
                }
                else {
                    // 隐藏输入法等
                    hideKeyboard();
                    // The keyboard and extend menu are hidden and the input switches to keyboard
                    // mode before the chip is inserted.
                    hideSoftKeyboard();
                    inputMenu.hideExtendMenuContainer();
                    inputMenu.getPrimaryMenu().setModeKeyboard();

                    // The trailing space follows the name, e.g. name "Li" gives "@Li " of length
                    // 4.
                    String atUserStr = "@" + userName + " ";
                    Spannable spannable = new SpannableString(atUserStr);
                    EditText editText = inputMenu.getPrimaryMenu().getEditText();

                    // The paint uses the edit text's text size so the chip text matches the
                    // surrounding input.
                    Paint paint = new Paint();
                    paint.setTextSize(editText.getTextSize());
                    paint.setAntiAlias(true);

                    // 获取文本的边框大小
                    Rect bounds = new Rect();
                    // Bounds of the whole string, including the trailing space, set the chip's
                    // size.
                    paint.getTextBounds(atUserStr, 0, atUserStr.length(), bounds);
                    // 高度多2px
                    int blockHeight = bounds.height() + 2;
                    // 左右各留5px边距
                    int blockWidth = bounds.width() + 10;

                    // 新建一个空的方块，准备将绘制的内容写进去
                    Bitmap bmp = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    // The rectangle covers the whole bitmap, and drawRoundRect fills it with
                    // 5-pixel corner radii.
                    RectF rect = new RectF(0, 0, blockWidth, blockHeight);
                    // 设置背景颜色
                    paint.setColor(mRemindMessageBackColor);
                    // Drawing goes into bmp through this canvas; the bitmap then becomes the
                    // span's image.
                    Canvas canvas = new Canvas(bmp);
                    // 绘制矩形框
                    canvas.drawRoundRect(rect, 5, 5, paint);
                    // 设置字体颜色
                    paint.setColor(Color.BLACK);
                    // 距离左和下方留出边距
                    canvas.drawText(atUserStr, 5, blockHeight - 10, paint);

                    // 将绘制的图片作为@文字的ImageSpan，source中记录环信Id
                    spannable.setSpan(new ImageSpan(getActivity(), bmp, ImageSpan.ALIGN_BASELINE) {
                        // The span image stands in for the text "@name", and its source carries
                        // the member id that getAtUserIds and isContainsAtUserId read back.
                        @Override
                        public String getSource() {
                            // The source is "huanxin_id:" followed by the id; that prefix is 11
                            // characters, matching the substring(11) calls that strip it.
                            return "huanxin_id:" + huanxinId;
                        }
                    }, 0, atUserStr.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // 添加到已有的输入框内容之前
                    editText.getEditableText().insert(0, spannable);
                }
            }
        }
    }

    /**
     * Returns the mentioned member ids in span order, or null when the input holds no mention
     * chips, so expandAtMessage can skip the attribute.
     */
    private JSONArray getAtUserIds() {
        JSONArray ja_atuser_ids = null;
        // 表情项必然是Spannable,所以用如下方法得到该Spannable,然后取出其中所有的imageSpan进行处理
        Editable editable = inputMenu.getPrimaryMenu().getEditText().getEditableText();
        // Spans are collected over the whole text, from index 0 to its length.
        ImageSpan[] spans = editable.getSpans(0, inputMenu.getPrimaryMenu().getEditText().getText().
                toString().length(), ImageSpan.class);
        if (spans != null && spans.length != 0) {
            ja_atuser_ids = new JSONArray();
            // 遍历结果，取出相对应的imagespan的source
            for (int i = 0; i < spans.length; i++) {
                String source = spans[i].getSource();
                if (source != null && source.startsWith("huanxin_id:")) {
                    // Drops the 11-character "huanxin_id:" prefix, e.g. "huanxin_id:doctor_5"
                    // gives "doctor_5".
                    ja_atuser_ids.put(source.substring(11));
                }
            }

            // A null result means no spans carried a member id, even if other image spans such as
            // emoji were found.
            if (ja_atuser_ids.length() == 0) {
                ja_atuser_ids = null;
            }
        }
        return ja_atuser_ids;
    }

    /**
     * Returns true for a null id, so atSomeone treats a missing id as already present and inserts
     * nothing.
     */
    private boolean isContainsAtUserId(String huanxinId) {
        if (huanxinId != null) {
            // 获取所有已设置的@信息id
            Editable editable = inputMenu.getPrimaryMenu().getEditText().getText();
            ImageSpan[] spans = editable.getSpans(0, editable.length(), ImageSpan.class);
            for (int i = 0; i < spans.length; i++) {
                String source = spans[i].getSource();
                if (source != null && source.startsWith("huanxin_id:")) {
                    if (huanxinId.equals(source.substring(11))) {
                        return true;
                    }
                }
            }
            return false;
        }

        return true;
    }

    @Override
    protected void registerExtendMenuItem() {
        // Items 0 to 2 (image, photo, quick response) are registered for every chat. Groups,
        // "doctor_" and "server_" peers add items 4 and 5; "user_" peers add 3, 4 and 5; any other
        // one-to-one peer gets only 0 to 2.
        inputMenu.registerExtendMenuItem(itemStrings[0], itemdrawables[0], itemIds[0],
                                    extendMenuItemClickListener);
        inputMenu.registerExtendMenuItem(itemStrings[1], itemdrawables[1], itemIds[1],
                                    extendMenuItemClickListener);
        inputMenu.registerExtendMenuItem(itemStrings[2], itemdrawables[2], itemIds[2],
                                    extendMenuItemClickListener);
        // 群组只添加部分功能

        if (chatType == 2) {
            inputMenu.registerExtendMenuItem(itemStrings[4], itemdrawables[4], itemIds[4],
                    extendMenuItemClickListener);
            inputMenu.registerExtendMenuItem(itemStrings[5], itemdrawables[5], itemIds[5],
                    extendMenuItemClickListener);
        }
        // 根据聊天对象的不同，按钮也会出现不同
        else {
            String huanxinId = toChatUsername;
            // 跟患者聊天时可以发问卷调查
            if (huanxinId.startsWith("user_")) {
                inputMenu.registerExtendMenuItem(itemStrings[3], itemdrawables[3], itemIds[3],
                        extendMenuItemClickListener);
                inputMenu.registerExtendMenuItem(itemStrings[4], itemdrawables[4], itemIds[4],
                        extendMenuItemClickListener);
                inputMenu.registerExtendMenuItem(itemStrings[5], itemdrawables[5], itemIds[5],
                        extendMenuItemClickListener);
            }
            else if (huanxinId.startsWith("doctor_")){
                inputMenu.registerExtendMenuItem(itemStrings[4], itemdrawables[4], itemIds[4],
                        extendMenuItemClickListener);
                inputMenu.registerExtendMenuItem(itemStrings[5], itemdrawables[5], itemIds[5],
                        extendMenuItemClickListener);
            }
            else if (huanxinId.startsWith("server_")) {
                inputMenu.registerExtendMenuItem(itemStrings[4], itemdrawables[4], itemIds[4],
                        extendMenuItemClickListener);
                inputMenu.registerExtendMenuItem(itemStrings[5], itemdrawables[5], itemIds[5],
                        extendMenuItemClickListener);
            }
        }
    }

    /**
     * Questionnaires are offered only for "user_" peers, so substring(5) yields the patient id,
     * e.g. "user_42" gives "42".
     */
    private void sendQuestionnaire(QuestionnaireModel questionnaireModel) {
        //设置用户Id,去除prefix
        String userId = toChatUsername.substring(5);
        ClientManager.getInstance().sendQuestionnaire(questionnaireModel, userId, new ParametersCallback<QuestionnaireInfo>() {
            @Override
            public void onSuccess(QuestionnaireInfo result){
                //通过返回的问卷得到Name,用问卷name填充content,和url字段一起发送消息
                QuestionnaireModel model = ClientManager.getInstance().getQuestionnaireFromRepertory(result.getModelId());
                String toAppendContent;
                if(model == null){
                    toAppendContent = "问卷调查";
                }else{
                    toAppendContent = model.getName();
                }
                Log.e("EaseChatFragment", "send questionnaires");
                //设置url: 前缀加上问卷id，作为消息的扩展字段
                String questionnaireURL = HttpClientManager.URL + "/Home/Index/interview_write?id="
                        + result.getId();
                EMMessage message = EMMessage.createTxtSendMessage(toAppendContent, toChatUsername);
                message.setAttribute("survey_wenjuan", questionnaireURL);
                sendMessage(message);
            }
            @Override
            public void onError(String state) {
                StateCodeUtils.alert(state, getActivity());
            }
        });
    }

    /**
     * Sends the knowledge title as text with the knowledge URL as the huanjiao_zhishi attribute,
     * which onBubbleClick uses to open the details screen.
     */
    private void sendKnowledge(KnowledgeInfo knowledgeInfo) {
        //string_url 就是要发送的知识的url
        String knowledgeURL = HttpClientManager.URL + "/Home/Index/knowledge?id=" +
                knowledgeInfo.getId();
        //对emMessage添加扩展字段
        EMMessage message = EMMessage.createTxtSendMessage(knowledgeInfo.getTitle(),
                toChatUsername);
        message.setAttribute("huanjiao_zhishi", knowledgeURL);
        sendMessage(message);
    }

    /**
     * The title and star icon are refreshed from mPatient; the solid star means important and the
     * outline star means not.
     */
    private void setUpPatient() {
        if (mPatient != null) {
            titleTextView.setText(mPatient.getName());
            if (mPatient.isImportant()) {
                importantImageView.setImageResource(R.drawable.star_white_solid);
            }
            else {
                importantImageView.setImageResource(R.drawable.star_white_stroke);
            }
        }
    }

    private void setUpDoctor() {
        if (mDoctor != null) {
            titleTextView.setText(mDoctor.getName());
        }
    }

    /**
     * Schedules the notice check 200 ms later through mHandler and shows the member count in
     * brackets, e.g. "(12)".
     */
    private void setUpGroup() {
        if (mGroup != null) {
            titleTextView.setText(mGroup.getGroupName());
            Message msg = new Message();
            msg.what = MSG_TYPE_REFRESH_GROUP_NOTICE;
            mHandler.sendMessageDelayed(msg, 200);
            memberCountTextView.setText("(" + mGroup.getMemberCount() + ")");
        }
    }

    /**
     * Shows the newest group notice only when it exists and is unread, so repeated refreshes do
     * not show a notice already read.
     */
    private void setUpGroupNotice() {
        // 群聊，如果有群公告（最新），弹出最新公告窗
        if (chatType == 2) {
            GroupNoticeInfo info = ClientManager.getInstance().getLastGroupNotice(
                    mGroup.getGroupId());
            if (info != null && info.isUnread()) {
                mGroupNoticePop.show(info, getView());
            }
        }
    }

    /**
     * Counts unread messages in other conversations: 130 in total with 20 here gives 110, shown as
     * "问诊(99+)"; 0 gives plain "问诊".
     */
    private void refreshUnreadMsgCount() {
        int unreadMsgCount = EMClient.getInstance().chatManager().getUnreadMsgsCount() -
                conversation.getUnreadMsgCount();
        if (unreadMsgCount > 99) {
            backTextView.setText("问诊(99+)");
        }
        else if (unreadMsgCount > 0) {
            backTextView.setText("问诊(" + unreadMsgCount + ")");
        }
        else {
            backTextView.setText("问诊");
        }
    }

    private synchronized void setPatientImportant(boolean isImportant) {
        // The star button is visible only for "user_" peers, so substring(5) gives the patient id
        // sent to the server.
        ClientManager.getInstance().setPatientImportant(toChatUsername.substring(5), isImportant, new CommonCallback() {
            @Override
            public void onSuccess() {
                // 更新重要标识图标状态
                setUpPatient();
                // 设置返回结果
                getActivity().setResult(Activity.RESULT_OK);
                // 显示弹窗提示
                if (mPatient.isImportant()) {
                    mRemindPop.update("已设置为重点患者", getActivity().getWindow().getDecorView());
                }
                else {
                    mRemindPop.update("已取消", getActivity().getWindow().getDecorView());
                }
            }

            @Override
            public void onError(String state) {
                StateCodeUtils.alert(state, getActivity());
            }
        });
    }

    @Override
    public void sendTextMessage(String content) {
        // expandAtMessage runs before sending so any mention chips in the input box become the
        // remind attribute of this message.
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        expandAtMessage(message);
        // 如果是给客服发消息，sendMessage中会额外添加些信息到message
        sendMessage(message);
    }

    @Override
    protected void sendMessage(EMMessage message) {
        // Every message sent through this override to a "server_" peer gets the visitor attribute,
        // including resends and revoke commands.
        if (toChatUsername.startsWith("server_")) {
            setUserInfoAttribute(message);
        }
        super.sendMessage(message);
    }


    /**
     * Rebuilds a text or image message addressed to another chat; for any other type, or a null
     * message, it returns null and the caller skips sending.
     */
    private EMMessage copyEMMessage(EMMessage msg, String toUserName, boolean isGroup) {
        EMMessage result = null;
        if (msg == null) {
            result = null;
        }
        else {
            switch (msg.getType()) {
                case TXT:
                    String content = ((EMTextMessageBody)msg.getBody()).getMessage();
                    result = EMMessage.createTxtSendMessage(content, toUserName);
                    if (isGroup && result != null) {
                        result.setChatType(EMMessage.ChatType.GroupChat);
                    }
                    break;
                case IMAGE:
                    // The local file path is reused with false as the second argument, so the
                    // image is sent without its original full size.
                    result = EMMessage.createImageSendMessage(((EMImageMessageBody)msg.getBody()).getLocalUrl(),
                            false, toUserName);
                    if (isGroup && result != null) {
                        result.setChatType(EMMessage.ChatType.GroupChat);
                    }
                    break;
            }
        }

        return result;
    }

    @Override
    protected void selectPicFromCamera() {
        // From API level 23 the camera permission is checked at run time; if it is missing,
        // permission is requested and the method returns, and onRequestPermissionsResult calls it
        // again once granted.
        if (Build.VERSION.SDK_INT >= 23){
            int checkCameraPermission = ContextCompat.checkSelfPermission(
                    getActivity(),
                    android.Manifest.permission.CAMERA);
            if (checkCameraPermission != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
                return;
            }
        }
        if(!EaseCommonUtils.isSdcardExist()) {
            Toast.makeText(getActivity(), R.string.sd_card_does_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        // The file name is the current user id plus the current time in milliseconds plus ".jpg",
        // so successive photos get distinct names.
        cameraFile = new File(PathUtil.getInstance().getImagePath(), EMClient.getInstance().getCurrentUser()
                + System.currentTimeMillis() + ".jpg");
        //noinspection ResultOfMethodCallIgnored
        cameraFile.getParentFile().mkdirs();
        // The camera app writes to cameraFile through EXTRA_OUTPUT; the REQ_CODE_CAMERA result
        // then sends that file if it exists.
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(cameraFile)),REQ_CODE_CAMERA);
    }

    @Override
    protected void selectPicFromLocal() {
        Intent intent;
        // Below API level 19 a generic image content picker is used; from 19 on, ACTION_PICK opens
        // the external images collection.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        }
        startActivityForResult(intent, REQ_CODE_LOCAL_IMAGE);
    }

    /**
     * Adds a "remind" JSON attribute holding the mentioned ids, the group chat id and the group
     * name, with both nick and real_name set to the user id. Chips appear only in group chats, so
     * mGroup is set whenever ids are found.
     */
    private void expandAtMessage(EMMessage message) {
        JSONArray ja_remind_id = getAtUserIds();
        if (ja_remind_id != null) {
            JSONObject js_remind = new JSONObject();
            try {
                js_remind.put("remind_id", ja_remind_id);
                js_remind.put("group_id", toChatUsername);
                js_remind.put("group", mGroup.getGroupName());
                js_remind.put("nick", ClientManager.getInstance().getUserId());
                js_remind.put("real_name", ClientManager.getInstance().getUserId());
                message.setAttribute("remind", js_remind);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the unread count, capped at 100, and sets mFirstUnreadMsg. With 150 unread and 20 in
     * memory, 100 are loaded from the database and the index is 100 - 100 = 0; with 5 unread and
     * 20 in memory, the index is 15.
     */
    private int findFirstUnreadMsg() {
        int unreadMsgCount = conversation.getUnreadMsgCount();
        if (unreadMsgCount > 0) {
            if (conversation.getAllMessages().size() < unreadMsgCount) {
                // 最多只加载100条未读消息
                if (unreadMsgCount >= 100) {
                    unreadMsgCount = 100;
                }

                // 加载未加载进内存的消息
                conversation.clear();
                conversation.loadMoreMsgFromDB(null, unreadMsgCount);
            }

            // 从消息列表找到第一条未读消息
            int index = conversation.getAllMessages().size() - unreadMsgCount;
            // Clamped to 0 when fewer messages are loaded than the unread count says.
            if (index < 0)
                index = 0;
            mFirstUnreadMsg = conversation.getAllMessages().get(index);
        }
        else {
            unreadMsgCount = 0;
        }

        return unreadMsgCount;

    }

    /**
     * The position is computed now and the scroll happens 200 ms later through mHandler.
     */
    private void scrollToFirstUnreadMsg() {
        if (mFirstUnreadMsg != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_SCORLL_TO_FIRST_UNREAD;
            msg.arg1 = conversation.getMessagePosition(mFirstUnreadMsg);
            mHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Hides the banner with the slide animation, forgets the unread target and removes the scroll
     * listener, so this runs once.
     */
    private void hideUnreadMsgLayout() {
        unreadMsgLayout.startAnimation(mHideScrollToUnreadAnim);
        mFirstUnreadMsg = null;
        listView.setOnScrollListener(null);
    }

    /**
     * Group and chat-room messages belong to the conversation named by getTo, and one-to-one
     * messages to the one named by getFrom.
     */
    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            String username;
            // 群组消息
            if (message.getChatType() == EMMessage.ChatType.GroupChat
                    || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                username = message.getTo();
            } else {
                // 单聊消息
                username = message.getFrom();
            }

            // 如果是当前会话的消息，刷新聊天页面
            if (username.equals(toChatUsername)) {
                // refreshSelectLast is used when the last visible row sits at the last message's
                // position; otherwise refresh keeps the user's scroll position.
                if (listView.getLastVisiblePosition() ==
                        conversation.getMessagePosition(conversation.getLastMessage())) {
                    messageList.refreshSelectLast();
                }
                else {
                    messageList.refresh();
                }
            }
        }

        // The unread count is refreshed for every batch, even when none of its messages belong to
        // this chat.
        Message msg = new Message();
        msg.what = MSG_TYPE_NEW_MSG;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_SEND_QUESTIONNAIRE:
                    if (data != null) {
                        String questionnaireId = data.getStringExtra("questionnaire_id");
                        QuestionnaireModel questionnaire =
                                ClientManager.getInstance().getQuestionnaireFromRepertory(questionnaireId);
                        if (questionnaire != null) {
                            sendQuestionnaire(questionnaire);
                        }
                    }
                    break;

                case REQ_CODE_SEND_KNOWLEDGE:
                    if (data != null) {
                        String knowledgeId = data.getStringExtra("knowledge_id");
                        KnowledgeInfo info = ClientManager.getInstance().getKnowledge(knowledgeId);
                        if (info != null) {
                            sendKnowledge(info);
                        }
                    }
                    break;

                case REQ_CODE_SEND_QUICK_RESPONSE:
                    // The chosen reply goes through sendTextMessage, so any mention chips still in
                    // the input box are attached to it.
                    String select = data.getStringExtra("select");
                    sendTextMessage(select);

                    break;

                case REQ_CODE_SEND_CLINIC_TIME:
                    String clinicStr = data.getStringExtra("clinic_time");
                    // A missing or empty clinic time is reported with a toast instead of sending
                    // an empty message.
                    if (clinicStr != null && clinicStr.length() != 0) {
                        sendTextMessage(clinicStr);
                    }
                    else {
                        Toast.makeText(getActivity(), "门诊时间未设置", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case REQ_CODE_CHATGROUP_DETAILS:
                case REQ_CODE_GROUP_NOTICES:
                    if (data != null) {
                        // 从群主页和群提醒界面回来，如果群信息有修改，这里要更新群信息
                        boolean editSuc = data.getBooleanExtra("edit", false);
                        if (editSuc) {
                            mGroup = ClientManager.getInstance().getChatGroupByHuanxinId(toChatUsername); // a reload replaces the cached groups
                            setUpGroup();
                        }

                        // 如果离开群组，返回到主页
                        boolean isExit = data.getBooleanExtra("exit", false);
                        if (isExit) {
                            // After leaving the group the chat screen closes.
                            getActivity().finish();
                        }
                    }

                    break;

                case REQ_CODE_CAMERA:
                    // The file is sent only if the camera app actually wrote it.
                    if (cameraFile != null && cameraFile.exists()) {
                        sendImageMessage(cameraFile.getAbsolutePath());
                    }
                    break;

                case REQ_CODE_LOCAL_IMAGE:
                    if (data != null) {
                        // The picked image arrives as a content Uri handed to sendPicByUri.
                        Uri selectedImage = data.getData();
                        if (selectedImage != null) {
                            sendPicByUri(selectedImage);
                        }
                    }
                    break;

                case REQ_CODE_AITE_SOMEONE:
                    if (data != null) {
                        // Removes the '@' typed by hand before the chip goes in, e.g. in "hi @"
                        // with mAtStart 3, the '@' at index 3 is deleted; atSomeone then inserts
                        // the chip at index 0.
                        if (mAtStart >= 0) {
                            inputMenu.getPrimaryMenu().getEditText().getText().delete(
                                    mAtStart, mAtStart + 1);
                            mAtStart = -1;
                        }

                        String huanxinId = data.getStringExtra("huanxin_id");
                        atSomeone(huanxinId);
                    }
                    break;

                case REQ_CODE_FORWARD_MSG:
                    // A "type" of "group" makes the copy a group chat message; any other value
                    // keeps it one-to-one.
                    String huanxinId = data.getStringExtra("huanxin_id");
                    String type = data.getStringExtra("type");
                    EMMessage copyMessage = copyEMMessage(mCurrentMsg, huanxinId, "group".equals(type));
                    if (copyMessage != null) {
                        // 调用sdk发送消息
                        EMClient.getInstance().chatManager().sendMessage(copyMessage);
                        Toast.makeText(getActivity(), "转发成功", Toast.LENGTH_SHORT).show();
                    }

                    break;

                case REQ_CODE_HEALTH_RECORD:
                    // Passes RESULT_OK on so the activity's caller knows the health record screen
                    // reported a change.
                    getActivity().setResult(Activity.RESULT_OK);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQ_PERMISSION_CAMERA:
                // Only a granted first result retries the camera; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectPicFromCamera();
                }
                break;
        }
    }

    /**
     * Returns the existing "weichat" attribute parsed as JSON, or a new empty object when the
     * message has none; malformed JSON throws JSONException to the caller.
     */
    private JSONObject getWeichatJasonObject(EMMessage msg) throws JSONException {
        String weichatString = null;
        weichatString = msg.getStringAttribute("weichat", null);
        JSONObject js_weichat;
        if (weichatString == null) {
            js_weichat = new JSONObject();
        }
        else {
            js_weichat = new JSONObject(weichatString);
        }
        return js_weichat;
    }
    // 设置发送者的用户信息（客服会话专用）
    private void setUserInfoAttribute(EMMessage msg) {
        // Without a stored name no attribute is added.
        String name = ClientManager.getInstance().getMyName();

        if (name != null) {
            JSONObject js_weichat;
            try {
                js_weichat = getWeichatJasonObject(msg);

                JSONObject js_visitor = new JSONObject();
                js_visitor.put("userNickname", name);
                js_visitor.put("trueName", name);
                js_visitor.put("description", "患者");
                // The visitor object is nested under "weichat", keeping any other keys the
                // attribute already held.
                js_weichat.put("visitor", js_visitor);

                msg.setAttribute("weichat", js_weichat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each extend-menu item to a local action or a picker opened with select=true; each
     * picker's request code matches a case in onActivityResult that sends the choice.
     */
    protected class MyMenuItemClickListener implements EaseChatExtendMenu.EaseChatExtendMenuItemClickListener{
        @Override
        public void onClick(int itemId, View view) {
            switch (itemId) {
                case ITEM_IMAGE:
                    selectPicFromLocal();
                    break;

                case ITEM_TAKE_PHOTO:
                    selectPicFromCamera();
                    break;

                case ITEM_QUICK_RESPOSNE: {
                    // 点击快捷响应按钮，进入快捷响应选择界面
                    Intent intent = new Intent(getActivity(), QuickResponseActivity.class);
                    intent.putExtra("select", true);
                    startActivityForResult(intent, REQ_CODE_SEND_QUICK_RESPONSE);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                }

                case ITEM_QUESTIONNAIRE: {
                    // 点击问卷调查按钮，进入问卷调查选择界面
                    Intent intent = new Intent(getActivity(), QuestionnairesActivity.class);
                    intent.putExtra("select", true);
                    startActivityForResult(intent, REQ_CODE_SEND_QUESTIONNAIRE);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                }

                case ITEM_CLINIC_TIME: {
                    Intent intent = new Intent(getActivity(), ClinicTimeActivity.class);
                    intent.putExtra("select", true);
                    startActivityForResult(intent, REQ_CODE_SEND_CLINIC_TIME);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                }

                case ITEM_KNOWLEDGE: {
                    // 点击环教知识按钮，进入环教知识选择界面
                    Intent intent = new Intent(getActivity(), KnowledgesActivity.class);
                    intent.putExtra("select", true);
                    startActivityForResult(intent, REQ_CODE_SEND_KNOWLEDGE);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                }


                default:
                    break;
            }

        }

    }
}
