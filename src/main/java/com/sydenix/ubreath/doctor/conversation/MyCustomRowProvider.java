/*
 * Chooses custom chat row layouts for text messages that carry one of three string attributes:
 * "survey_wenjuan", "huanjiao_zhishi" or "suifang". getCustomChatRowType maps each attribute and
 * message direction to one of six type ids, 1 to 6, and returns 0 otherwise. getCustomChatRow
 * builds the matching row class using the same attribute order.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Context;
import android.widget.BaseAdapter;

import com.sydenix.ubreath.doctor.conversation.chatrow.EaseChatRowHuanJiao;
import com.sydenix.ubreath.doctor.conversation.chatrow.EaseChatRowSuiFang;
import com.sydenix.ubreath.doctor.conversation.chatrow.EaseChatRowWenJuan;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

public class MyCustomRowProvider implements EaseCustomChatRowProvider {
    // questionnaire, 问卷
    private static final int MESSAGE_TYPE_SENT_WENJUAN = 1;    // sent
    private static final int MESSAGE_TYPE_RECV_WENJUAN = 2;    // received
    // patient education knowledge
    private static final int MESSAGE_TYPE_RECV_HUANJIAO = 3;   // received
    private static final int MESSAGE_TYPE_SENT_HUANJIAO = 4;   // sent
    // 随访
    private static final int MESSAGE_TYPE_RECV_SUIFANG = 5;    // received

    private static final int MESSAGE_TYPE_SENT_SUIFANG = 6;    // sent
    private Context context;
    public MyCustomRowProvider(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCustomChatRowTypeCount() {
        // Must equal the number of distinct ids returned by getCustomChatRowType apart from 0, so
        // that each id has its own view type.
        return 6;
    }

    @Override
    public int getCustomChatRowType(EMMessage message) {
        // 0 is returned for non-text messages and for text messages with none of the three
        // attributes.
        int type = 0;
        if (message.getType() == EMMessage.Type.TXT) {
            String survey_wenjuan = message.getStringAttribute("survey_wenjuan", null);
            String huanjiao_zhishi = message.getStringAttribute("huanjiao_zhishi",null);
            String suifang = message.getStringAttribute("suifang", null);
            // When several attributes are present, the first in this order wins, e.g. a message
            // with both "survey_wenjuan" and "suifang" is typed as a questionnaire.
            if (survey_wenjuan != null) {
                type = message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_WENJUAN : MESSAGE_TYPE_SENT_WENJUAN;
            } else if (huanjiao_zhishi!=null){
                type = message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_HUANJIAO : MESSAGE_TYPE_SENT_HUANJIAO;
            }else if (suifang!=null){
                type = message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_SUIFANG : MESSAGE_TYPE_SENT_SUIFANG;
            }
        }
        return type;
    }

    @Override
    public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
        EaseChatRow chatRow=null;
        // The message type and direction are not checked here, and the same row class is built for
        // sent and received messages. With none of the attributes present the result is null.
        String survey_wenjuan = message.getStringAttribute("survey_wenjuan", null);
        String huanjiao_zhishi = message.getStringAttribute("huanjiao_zhishi",null);
        String suifang = message.getStringAttribute("suifang", null);
        if(survey_wenjuan!=null){
            chatRow = new EaseChatRowWenJuan(context, message, position, adapter);
        }else if(huanjiao_zhishi!=null){
            chatRow = new EaseChatRowHuanJiao(context, message, position, adapter);
        }else if(suifang!=null){
            chatRow = new EaseChatRowSuiFang(context, message, position, adapter);
        }
        return chatRow;
    }

}
