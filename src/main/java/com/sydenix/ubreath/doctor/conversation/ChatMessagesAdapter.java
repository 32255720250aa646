/*
 * Renders each chat message row through the EaseUI base adapter, then overwrites that row's
 * nickname and avatar with the app's own loader. The lookup key is the id of whoever wrote the
 * message.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseMessageAdapter;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

public class ChatMessagesAdapter extends EaseMessageAdapter{
    protected Context context;

    public ChatMessagesAdapter(Context context, String username, int chatType, ListView listView) {
        super(context, username, chatType, listView);
        this.context = context;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter builds or recycles the row. The cast below relies on it returning an
        // EaseChatRow.
        View view = super.getView(position, convertView, parent);
        EMMessage message = getItem(position);
        String huanxin_id;
        // Outgoing messages are keyed by the logged-in user, so your own rows show your profile.
        // Incoming ones use the sender id.
        if (message.direct() == EMMessage.Direct.SEND) {
            huanxin_id = EMClient.getInstance().getCurrentUser();
        } else {
            huanxin_id = message.getFrom();
        }
        EaseChatRow row = (EaseChatRow) view;
        TextView tv_nick = row.getUsernickView();
        ImageView iv_avatar =  row.getUserAvatarView();
        // CENTER_CROP fills the avatar view and crops the loaded image instead of letting it
        // letterbox.
        iv_avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        UserNickandAvatarLoader.with(context).client(HttpClientManager.getInstance().getClient())
                .key(huanxin_id).avatar(iv_avatar).into(tv_nick);

        Log.e("MessagesAdapter", "row provider = " + customRowProvider);
        return view;

    }

}
