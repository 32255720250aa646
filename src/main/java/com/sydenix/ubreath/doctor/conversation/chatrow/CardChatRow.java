/*
 * Base row for card messages. The EaseChatRow constructor inflates the bubble through
 * onInflateBubble, then onSetUpBubble fills it with the subclass's icon, the message text and the
 * subclass's kind label. Sent and received cards share the received bubble background.
 */
package com.sydenix.ubreath.doctor.conversation.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.sydenix.ubreath.doctor.R;

/**
 * @function 卡片消息行(问卷、环教知识、随访): 图标, 消息文字作标题, 下面是类别; 发送和接收一样显示
 */
abstract class CardChatRow extends EaseChatRow {
    // 在父类构造函数中赋值, 因此不能有初始值
    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView kindTextView;

    CardChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    /** 卡片类别文字 */
    protected abstract String getKind();

    /** 卡片图标 */
    protected abstract int getIcon();

    @Override
    protected void onInflateBubble() {
        bubbleLayout.setBackgroundResource(R.drawable.ease_bubble_received);
        inflater.inflate(R.layout.chatrow_card, bubbleLayout);
        iconImageView = (ImageView) bubbleLayout.findViewById(R.id.iv_card_icon);
        titleTextView = (TextView) bubbleLayout.findViewById(R.id.tv_card_title);
        kindTextView = (TextView) bubbleLayout.findViewById(R.id.tv_card_kind);
    }

    @Override
    protected void onSetUpBubble() {
        iconImageView.setImageResource(getIcon());
        // The body is cast to EMTextMessageBody, so a card row works only for text messages; any
        // other body type throws a ClassCastException.
        titleTextView.setText(((EMTextMessageBody) message.getBody()).getMessage());
        kindTextView.setText(getKind());
    }
}
