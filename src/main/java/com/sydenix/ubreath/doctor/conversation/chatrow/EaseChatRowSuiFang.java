/*
 * Supplies the two values CardChatRow asks for: the label 随访 under the title and the
 * send_clinic_time icon. Layout and title come from the base class.
 */
package com.sydenix.ubreath.doctor.conversation.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.sydenix.ubreath.doctor.R;

/**
 * @function 随访消息: 标题为消息文字
 */
public class EaseChatRowSuiFang extends CardChatRow {
    public EaseChatRowSuiFang(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected String getKind() {
        return "随访";
    }

    @Override
    protected int getIcon() {
        return R.drawable.send_clinic_time;
    }
}
