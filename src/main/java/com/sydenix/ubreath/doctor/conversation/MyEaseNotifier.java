/*
 * Makes notifications show the message summary from SimpleMessageUtils and open ChatActivity on
 * that conversation.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Intent;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseNotifier;
import com.sydenix.ubreath.doctor.utils.SimpleMessageUtils;

/**
 * @function 新消息通知, 内容为消息的简要文字, 点击进入该会话
 */
public class MyEaseNotifier extends EaseNotifier
{
    @Override
    protected String getContentText(EMMessage message)
    {
        return SimpleMessageUtils.format(message);
    }

    @Override
    protected Intent getLaunchIntent(EMMessage message)
    {
        Intent intent = new Intent(appContext, ChatActivity.class);
        // A group message is addressed to the group, so its id is the recipient; a single chat
        // opens on the sender, leaving chatType at ChatActivity's default of 1.
        if (message.getChatType() == EMMessage.ChatType.GroupChat)
        {
            intent.putExtra("userId", message.getTo());
            intent.putExtra("chatType", 2);
        }
        else
        {
            intent.putExtra("userId", message.getFrom());
        }
        return intent;
    }
}
