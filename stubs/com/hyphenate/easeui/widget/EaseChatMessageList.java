// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.widget.EaseChatMessageList: the list of
// a conversation's messages. It holds the ListView and its EaseMessageAdapter (the kit's own, or
// one that the app gives with setAdapter) and passes the item click listener on to the rows.
// refresh and refreshSelectLast may be called from any thread; they run on the main thread.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseMessageAdapter;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

public class EaseChatMessageList extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListView listView;
    private EaseMessageAdapter messageAdapter;
    private MessageListItemClickListener itemClickListener;

    /** Taps on the rows. */
    public interface MessageListItemClickListener {
        void onResendClick(EMMessage message);

        /** True when the tap was handled; otherwise the row handles it (e.g. plays a voice message). */
        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message);

        void onUserAvatarClick(String username);

        void onUserAvatarLongClick(String username);
    }

    public EaseChatMessageList(Context context) {
        super(context);
        init(context);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setSelector(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows the conversation with the kit's own adapter and the given custom rows (may be null). */
    public void init(String toChatUsername, int chatType, EaseCustomChatRowProvider customChatRowProvider) {
        setAdapter(new EaseMessageAdapter(getContext(), toChatUsername, chatType, listView), customChatRowProvider);
    }

    /**
     * Shows the messages through this adapter (built for this list's ListView), with the given
     * custom rows (may be null), and scrolls to the newest.
     */
    public void setAdapter(EaseMessageAdapter adapter, EaseCustomChatRowProvider customChatRowProvider) {
        messageAdapter = adapter;
        adapter.setCustomRowProvider(customChatRowProvider);
        adapter.setItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        adapter.refreshSelectLast();
    }

    public ListView getListView() {
        return listView;
    }

    public EaseMessageAdapter getAdapter() {
        return messageAdapter;
    }

    /** Replaces the listener; the rows get it when they are drawn again. */
    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
        if (messageAdapter != null) {
            messageAdapter.setItemClickListener(listener);
            refresh();
        }
    }

    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null) {
                    messageAdapter.refresh();
                }
            }
        });
    }

    public void refreshSelectLast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null) {
                    messageAdapter.refreshSelectLast();
                }
            }
        });
    }

    /** The message at a list position. */
    public EMMessage getItem(int position) {
        return messageAdapter == null ? null : messageAdapter.getItem(position);
    }
}
