// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.adapter.EaseMessageAdapter: the rows of
// one conversation (its loaded messages, oldest first). Every row is an EaseChatRow: the kit's own
// rows for text, picture and voice, sent and received (view types 0-5), and the custom row
// provider's rows, whose types follow above them. Refresh on the main thread only.
package com.hyphenate.easeui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.ArrayList;
import java.util.List;

public class EaseMessageAdapter extends BaseAdapter {
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 2;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 3;
    private static final int MESSAGE_TYPE_RECV_VOICE = 4;
    private static final int MESSAGE_TYPE_SENT_VOICE = 5;
    private static final int OWN_TYPE_COUNT = 6;

    protected Context context;
    protected String toChatUsername;
    protected int chatType;
    protected ListView listView;
    /** Rows for the app's own message kinds, or null. Set it before the adapter goes to the list. */
    protected EaseCustomChatRowProvider customRowProvider;

    private final EMConversation conversation;
    private List<EMMessage> messages = new ArrayList<EMMessage>();
    private EaseChatMessageList.MessageListItemClickListener itemClickListener;

    public EaseMessageAdapter(Context context, String username, int chatType, ListView listView) {
        this.context = context;
        this.toChatUsername = username;
        this.chatType = chatType;
        this.listView = listView;
        // In this stub any chatType other than 1 opens a group conversation; the kit's adapter
        // maps 3 to a chat-room conversation.
        this.conversation = EMClient.getInstance().chatManager().getConversation(username,
                chatType == 1 ? EMConversation.EMConversationType.Chat : EMConversation.EMConversationType.GroupChat,
                true);
        this.messages = conversation.getAllMessages();
    }

    public void setCustomRowProvider(EaseCustomChatRowProvider customRowProvider) {
        this.customRowProvider = customRowProvider;
    }

    public void setItemClickListener(EaseChatMessageList.MessageListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** Takes the conversation's messages again and redraws the rows. */
    public void refresh() {
        // Runs at once on the calling thread and leaves the messages unread, whereas the kit's
        // adapter posts the refresh to its handler and marks the conversation's messages as read
        // there.
        messages = conversation.getAllMessages();
        notifyDataSetChanged();
    }

    /** Refreshes and shows the newest message. */
    public void refreshSelectLast() {
        refresh();
        if (!messages.isEmpty()) {
            listView.setSelection(messages.size() - 1);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The stub's own rows take 6 view types, so custom type 1 becomes view type 6 (6 + 1 - 1);
        // the kit reserves more types for its own rows, so its custom view type numbers differ.
        return OWN_TYPE_COUNT + (customRowProvider == null ? 0 : customRowProvider.getCustomChatRowTypeCount());
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage message = getItem(position);
        if (customRowProvider != null) {
            int customType = customRowProvider.getCustomChatRowType(message);
            if (customType > 0) {
                return OWN_TYPE_COUNT + customType - 1;
            }
        }
        boolean sent = message.direct() == EMMessage.Direct.SEND;
        switch (message.getType()) {
            case IMAGE:
                return sent ? MESSAGE_TYPE_SENT_IMAGE : MESSAGE_TYPE_RECV_IMAGE;
            case VOICE:
                return sent ? MESSAGE_TYPE_SENT_VOICE : MESSAGE_TYPE_RECV_VOICE;
            default:
                // Location, video, file and command messages fall back to the text rows in this
                // stub; the kit has its own rows for location, video and file messages.
                return sent ? MESSAGE_TYPE_SENT_TXT : MESSAGE_TYPE_RECV_TXT;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EMMessage message = getItem(position);
        EaseChatRow row = convertView instanceof EaseChatRow ? (EaseChatRow) convertView : null;
        if (row == null && customRowProvider != null && customRowProvider.getCustomChatRowType(message) > 0) {
            row = customRowProvider.getCustomChatRow(message, position, this);
        }
        if (row == null) {
            row = new EaseChatRow(context, message, position, this);
        }
        row.setUpView(message, position, itemClickListener);
        return row;
    }
}
