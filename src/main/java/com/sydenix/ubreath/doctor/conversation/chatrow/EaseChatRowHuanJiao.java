/*
 * Supplies the two values CardChatRow asks for: the label 环教知识 under the title and the
 * send_knowledge icon. Layout and title come from the base class.
 */
package com.sydenix.ubreath.doctor.conversation.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.sydenix.ubreath.doctor.R;

/**
 * @function 环教知识消息: 标题为知识标题, 点击打开知识详情
 */
public class EaseChatRowHuanJiao extends CardChatRow {
    public EaseChatRowHuanJiao(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected String getKind() {
        return "环教知识";
    }

    @Override
    protected int getIcon() {
        return R.drawable.send_knowledge;
    }
}
