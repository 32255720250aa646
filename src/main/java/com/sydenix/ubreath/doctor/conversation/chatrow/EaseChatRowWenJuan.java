/*
 * Supplies the two values CardChatRow asks for: the label 问卷调查 under the title and the
 * send_questionnaire icon. Layout and title come from the base class.
 */
package com.sydenix.ubreath.doctor.conversation.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.sydenix.ubreath.doctor.R;

/**
 * @function 问卷调查消息: 标题为问卷名称, 点击打开问卷结果
 */
public class EaseChatRowWenJuan extends CardChatRow {
    public EaseChatRowWenJuan(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected String getKind() {
        return "问卷调查";
    }

    @Override
    protected int getIcon() {
        return R.drawable.send_questionnaire;
    }
}
