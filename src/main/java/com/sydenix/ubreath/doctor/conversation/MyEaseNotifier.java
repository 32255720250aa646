package com.sydenix.ubreath.doctor.conversation;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseNotifier;
import com.sydenix.ubreath.doctor.utils.SimpleMessageUtils;

/**
 * @function 新消息通知, 内容为消息的简要文字
 */
public class MyEaseNotifier extends EaseNotifier
{
    @Override
    protected String getContentText(EMMessage message)
    {
        return SimpleMessageUtils.format(message);
    }
}
