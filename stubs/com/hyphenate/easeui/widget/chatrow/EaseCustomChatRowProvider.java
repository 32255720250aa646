// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider:
// the app's own row types for some messages. EaseMessageAdapter numbers them above its own types.
package com.hyphenate.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

public interface EaseCustomChatRowProvider {
    /** How many custom types there are; getCustomChatRowType returns 1 to this count. */
    int getCustomChatRowTypeCount();

    /** The message's custom type, or 0 (or less) when the provider does not handle it. */
    int getCustomChatRowType(EMMessage message);

    /** The row for a message of a custom type, or null. */
    EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
