// Stand-in for the EaseUI chat kit's com.hyphenate.easeui.widget.chatrow.EaseChatRow: one message
// row of the chat list, from the app's layouts ease_row_sent_message / ease_row_received_message
// (time, avatar, nick, bubble, resend mark, progress). The base row shows text, picture and voice
// messages itself; a custom row replaces onInflateBubble / onSetUpBubble to put its own views in
// the bubble. Taps go to the message list's MessageListItemClickListener.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.sydenix.ubreath.doctor.R;

/**
 * The constructor chooses the sent or received layout from message.direct() and calls
 * onInflateBubble once, so the layout and bubble views are fixed when the row is created.
 * setUpView shows the time line for the adapter's first item, or when the message comes more than
 * 300000 ms (5 minutes) after the item before it: 10:00 then 10:06 shows it, 10:00 then 10:04
 * hides it. It puts the sender id in the nick of a received row and the fail mark or progress bar
 * on a sent row, fills the bubble, then binds the listeners to the message now shown. A tap on the
 * bubble reaches the row's own onBubbleClick only when no listener is set or the listener returns
 * false. A picture is decoded from its local file with a power-of-two sample that keeps both sides
 * at least 140 dp when the file is that large, and falls back to image_alt when no picture can be
 * decoded.
 */
public class EaseChatRow extends LinearLayout {
    /** A time line is shown above a message sent this long after the one before it. */
    private static final long TIME_GAP = 5 * 60 * 1000L;

    protected final Context context;
    protected final LayoutInflater inflater;
    protected EMMessage message;
    protected int position;
    protected BaseAdapter adapter;
    protected EaseChatMessageList.MessageListItemClickListener itemClickListener;

    protected TextView timeStampView;
    protected ImageView userAvatarView;
    protected TextView usernickView;
    protected ViewGroup bubbleLayout;
    protected ImageView statusView;
    protected ProgressBar progressBar;

    /** The built-in content: text (also voice length) or picture. */
    private TextView contentView;
    private ImageView imageView;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        setOrientation(VERTICAL);
        inflater.inflate(message.direct() == EMMessage.Direct.SEND
                ? R.layout.ease_row_sent_message : R.layout.ease_row_received_message, this);
        timeStampView = (TextView) findViewById(R.id.tv_chat_time);
        userAvatarView = (ImageView) findViewById(R.id.iv_userhead);
        usernickView = (TextView) findViewById(R.id.tv_userid);
        bubbleLayout = (ViewGroup) findViewById(R.id.bubble);
        statusView = (ImageView) findViewById(R.id.msg_status);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        onInflateBubble();
    }

    public TextView getUsernickView() {
        return usernickView;
    }

    public ImageView getUserAvatarView() {
        return userAvatarView;
    }

    public EMMessage getMessage() {
        return message;
    }

    /** Puts the content views into bubbleLayout; runs once, from the constructor. */
    protected void onInflateBubble() {
        if (message.getType() == EMMessage.Type.IMAGE) {
            imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(dp(140));
            imageView.setMaxHeight(dp(140));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bubbleLayout.addView(imageView);
        } else {
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            contentView.setTextColor(message.direct() == EMMessage.Direct.SEND ? Color.WHITE : Color.parseColor("#FF333333"));
            contentView.setMaxWidth(dp(220));
            bubbleLayout.addView(contentView);
        }
    }

    /** Shows this.message in the bubble; runs for every (re)use of the row. */
    protected void onSetUpBubble() {
        switch (message.getType()) {
            case TXT:
                contentView.setText(EaseSmileUtils.getSmiledText(context,
                        ((EMTextMessageBody) message.getBody()).getMessage()));
                break;
            case IMAGE:
                Bitmap bitmap = decodeThumbnail(((EMImageMessageBody) message.getBody()).getLocalUrl(), dp(140));
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageResource(R.drawable.image_alt);
                }
                break;
            case VOICE:
                contentView.setText("语音 " + ((EMVoiceMessageBody) message.getBody()).getLength() + "\"");
                break;
            case VIDEO:
                contentView.setText("[视频]");
                break;
            case FILE:
                contentView.setText("[文件]");
                break;
            default:
                contentView.setText("[消息]");
                break;
        }
    }

    /** A tap on the bubble that the click listener left to the row: plays a voice message. */
    protected void onBubbleClick() {
        if (message.getType() == EMMessage.Type.VOICE) {
            new EaseChatRowVoicePlayClickListener(message, contentView, adapter, context).onClick(bubbleLayout);
        }
    }

    /** Shows the message at this position and routes the taps to the listener. */
    public void setUpView(EMMessage message, int position, EaseChatMessageList.MessageListItemClickListener itemClickListener) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;

        EMMessage previous = position > 0 ? (EMMessage) adapter.getItem(position - 1) : null;
        if (previous == null || message.getMsgTime() - previous.getMsgTime() > TIME_GAP) {
            timeStampView.setText(DateFormat.format("MM-dd HH:mm", message.getMsgTime()));
            timeStampView.setVisibility(View.VISIBLE);
        } else {
            timeStampView.setVisibility(View.GONE);
        }
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            usernickView.setText(message.getFrom());
        }
        if (message.direct() == EMMessage.Direct.SEND) {
            EMMessage.Status status = message.status();
            statusView.setVisibility(status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(status == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.GONE);
        }
        onSetUpBubble();
        setUpListeners();
    }

    private void setUpListeners() {
        final EMMessage shown = message;
        final EaseChatMessageList.MessageListItemClickListener listener = itemClickListener;
        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null || !listener.onBubbleClick(shown)) {
                    onBubbleClick();
                }
            }
        });
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onBubbleLongClick(shown);
                }
                return true;
            }
        });
        final String username = shown.direct() == EMMessage.Direct.SEND
                ? EMClient.getInstance().getCurrentUser() : shown.getFrom();
        userAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && username != null) {
                    listener.onUserAvatarClick(username);
                }
            }
        });
        userAvatarView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && username != null) {
                    listener.onUserAvatarLongClick(username);
                }
                return true;
            }
        });
        if (statusView != null) {
            statusView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResendClick(shown);
                    }
                }
            });
        }
    }

    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static Bitmap decodeThumbnail(String path, int size) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
