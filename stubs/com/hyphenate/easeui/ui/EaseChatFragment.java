// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.ui.EaseChatFragment: the chat screen of
// one conversation (a support-v4 Fragment). It reads the arguments "userId" (the other party's or
// the group's IM id) and "chatType" (1 single, 2 group). The subclass inflates a layout holding the
// message list (R.id.message_list, EaseChatMessageList), the input menu (R.id.input_menu,
// EaseChatInputMenu) and the voice recorder (R.id.voice_recorder, an EaseVoiceRecorderView).
// Messages are not marked read on opening. While shown, the fragment is a message listener.
// Holding the talk button without the RECORD_AUDIO grant asks for it first.
package com.hyphenate.easeui.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseChatExtendMenu;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.easeui.widget.EaseVoiceRecorderView;
import com.hyphenate.util.PathUtil;
import com.sydenix.ubreath.doctor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class EaseChatFragment extends Fragment implements EMMessageListener {
    /**
     * Only types 1 and 2 exist in this stub, and setUpView opens any type other than 1 as a group;
     * the kit's fragment also has a chat room type, 3, which it joins before showing the messages.
     */
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;

    protected static final int REQUEST_CODE_CAMERA = 2;
    protected static final int REQUEST_CODE_LOCAL = 3;
    /** The fragment's own permission request (below 256, apart from the subclass's codes). */
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 0xEA;

    private static final int ITEM_PICTURE = 1;
    private static final int ITEM_TAKE_PICTURE = 2;

    protected Bundle fragmentArgs;
    protected int chatType;
    protected String toChatUsername;
    protected EMConversation conversation;
    protected EaseChatMessageList messageList;
    protected EaseChatInputMenu inputMenu;
    protected EaseVoiceRecorderView voiceRecorderView;
    protected ListView listView;
    protected File cameraFile;
    protected InputMethodManager inputManager;

    /** Redraws the list when a sent message ends (sent or failed). */
    private final EMCallBack sendStatusCallback = new EMCallBack() {
        @Override
        public void onSuccess() {
            if (messageList != null) {
                messageList.refresh();
            }
        }

        @Override
        public void onError(int code, String error) {
            if (messageList != null) {
                messageList.refresh();
            }
        }

        @Override
        public void onProgress(int progress, String status) {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentArgs = getArguments() != null ? getArguments() : new Bundle();
        chatType = fragmentArgs.getInt("chatType", CHATTYPE_SINGLE);
        toChatUsername = fragmentArgs.getString("userId");
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        initView();
        setUpView();
    }

    /** Finds the base views and sets up the input menu (after registerExtendMenuItem). */
    protected void initView() {
        View view = getView();
        voiceRecorderView = (EaseVoiceRecorderView) view.findViewById(R.id.voice_recorder);
        messageList = (EaseChatMessageList) view.findViewById(R.id.message_list);
        listView = messageList.getListView();
        inputMenu = (EaseChatInputMenu) view.findViewById(R.id.input_menu);
        registerExtendMenuItem();
        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                if (content != null && content.trim().length() > 0) {
                    sendTextMessage(content);
                }
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !mayRecordAudio()) {
                    // Asked once here; the next hold records.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD_AUDIO);
                    return true;
                }
                return voiceRecorderView.onPressToSpeakBtnTouch(v, event,
                        new EaseVoiceRecorderView.EaseVoiceRecorderCallback() {
                            @Override
                            public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
                                sendVoiceMessage(voiceFilePath, voiceTimeLength);
                            }
                        });
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                    inputMenu.hideExtendMenuContainer();
                }
                return false;
            }
        });
    }

    private boolean mayRecordAudio() {
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the conversation (creating it if new, without marking it read) and shows it. */
    protected void setUpView() {
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                chatType == CHATTYPE_SINGLE ? EMConversation.EMConversationType.Chat
                        : EMConversation.EMConversationType.GroupChat, true);
        messageList.init(toChatUsername, chatType, null);
    }

    /** Registers the items of the extend menu; the default has picture and camera. */
    protected void registerExtendMenuItem() {
        EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener =
                new EaseChatExtendMenu.EaseChatExtendMenuItemClickListener() {
                    @Override
                    public void onClick(int itemId, View view) {
                        if (itemId == ITEM_PICTURE) {
                            selectPicFromLocal();
                        } else if (itemId == ITEM_TAKE_PICTURE) {
                            selectPicFromCamera();
                        }
                    }
                };
        // The kit's fragment also registers a location item, with a map request code for its
        // result. This stub registers only picture and camera, so onActivityResult handles just
        // those two results.
        inputMenu.registerExtendMenuItem(R.string.image, R.drawable.send_image, ITEM_PICTURE, listener);
        inputMenu.registerExtendMenuItem(R.string.take_photo, R.drawable.send_camera, ITEM_TAKE_PICTURE, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (messageList != null) {
            messageList.refresh();
        }
        EMClient.getInstance().chatManager().addMessageListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    // ---------------------------------------------------------------- sending

    public void sendTextMessage(String content) {
        sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername));
    }

    protected void sendVoiceMessage(String filePath, int length) {
        if (filePath == null) {
            return;
        }
        sendMessage(EMMessage.createVoiceSendMessage(filePath, length, toChatUsername));
    }

    protected void sendImageMessage(String imagePath) {
        sendMessage(EMMessage.createImageSendMessage(imagePath, false, toChatUsername));
    }

    /** Sends the message (as a group message in a group chat) and then refreshes the list. */
    protected void sendMessage(EMMessage message) {
        if (message == null) {
            return;
        }
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.setMessageStatusCallback(sendStatusCallback);
        EMClient.getInstance().chatManager().sendMessage(message);
        messageList.refreshSelectLast();
    }

    public void resendMessage(EMMessage message) {
        message.setMessageStatusCallback(sendStatusCallback);
        EMClient.getInstance().chatManager().sendMessage(message);
        messageList.refresh();
    }

    /** Sends the picture behind a content or file Uri (a content Uri without a path is copied first). */
    protected void sendPicByUri(Uri selectedImage) {
        String path = null;
        if ("file".equals(selectedImage.getScheme())) {
            path = selectedImage.getPath();
        } else {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(selectedImage,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = column < 0 ? null : cursor.getString(column);
                }
            } catch (Exception e) {
                path = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (path == null || !new File(path).exists()) {
                // When the gallery row gives no usable file path, this stub copies the picture's
                // stream into PathUtil's image folder and sends the copy. The kit's fragment only
                // shows a "picture not found" toast in that case.
                path = copyToImageFolder(selectedImage);
            }
        }
        if (path == null || !new File(path).exists()) {
            Toast.makeText(getActivity(), "找不到图片", Toast.LENGTH_SHORT).show();
            return;
        }
        sendImageMessage(path);
    }

    private String copyToImageFolder(Uri uri) {
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File dir = PathUtil.getInstance().getImagePath();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, "pick" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /** Takes a picture into cameraFile (PathUtil's image folder). */
    protected void selectPicFromCamera() {
        if (!EaseCommonUtils.isSdcardExist()) {
            Toast.makeText(getActivity(), R.string.sd_card_does_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        cameraFile = new File(PathUtil.getInstance().getImagePath(),
                EMClient.getInstance().getCurrentUser() + System.currentTimeMillis() + ".jpg");
        //noinspection ResultOfMethodCallIgnored
        cameraFile.getParentFile().mkdirs();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
    }

    /** Picks a picture from the gallery. */
    protected void selectPicFromLocal() {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (cameraFile != null && cameraFile.exists()) {
                sendImageMessage(cameraFile.getAbsolutePath());
            }
        } else if (requestCode == REQUEST_CODE_LOCAL) {
            if (data != null && data.getData() != null) {
                sendPicByUri(data.getData());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ---------------------------------------------------------------- keyboard

    protected void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null || inputManager == null) {
            return;
        }
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void hideSoftKeyboard() {
        if (inputManager != null && inputMenu != null) {
            inputManager.hideSoftInputFromWindow(inputMenu.getPrimaryMenu().getEditText().getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- EMMessageListener (SDK thread)

    /** Refreshes the list when a message of this conversation arrives. */
    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        // Only the first message that belongs to this conversation triggers a redraw. Unlike the
        // kit's fragment, this stub does not mark received messages of the open conversation as
        // read.
        for (EMMessage message : messages) {
            String username = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
            if (toChatUsername.equals(username)) {
                messageList.refreshSelectLast();
                return;
            }
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
    }

    /**
     * Read and delivery receipts leave the list as it is in this stub, while the kit's fragment
     * refreshes the list when they arrive.
     */
    @Override
    public void onMessageReadAckReceived(List<EMMessage> messages) {
    }

    @Override
    public void onMessageDeliveryAckReceived(List<EMMessage> messages) {
    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {
        messageList.refresh();
    }
}
